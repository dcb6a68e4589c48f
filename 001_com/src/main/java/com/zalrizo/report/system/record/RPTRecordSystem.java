package com.zalrizo.report.system.record;

import com.zalrizo.report.buffered.record.RPTBufferedRecordsElement;
import com.zalrizo.report.buffered.record.xml.RPTBufferedRecordsElementSpecToStringConverter;
import com.zalrizo.report.record.RPTRecordFilterElement;
import com.zalrizo.report.record.RPTRecordReport;
import com.zalrizo.report.record.xml.RPTRecordFilterElementSpecToStringConverter;
import com.zalrizo.report.record.xml.RPTRecordFilterMetaDataSerializer;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.util.SerializerRegistry;

/**
 * Provides a central means for initializing and installing record reporting.
 */ 
public class RPTRecordSystem  {

	private RPTRecordSystem() {}
	
	/**
	 * Equivalent to <code>initialize(null)</code>.
	 */
	public static void intitialize(){
 		// The name is spelled "intitialize"; callers must use that spelling for the no-argument
 		// form.
 		initialize(null);
 	}

	/**
	 * Calls <code>initialize(IRPTRecordSystemConfigProvider)</code> with 
	 * the configuration provider if it implements that interface; otherwise 
	 * <code>null</code> is passed.
	 * 
	 * @param configProvider the configuration provider to use when initializing the RPTRecordSystem
	 */
	public static void initialize(IRPTElementSystemConfigProvider configProvider) {
		// A provider of the wrong type is treated like null, so it falls back to the first-time
		// default path rather than failing.
		IRPTRecordSystemConfigProvider provider = null;
		if(configProvider instanceof IRPTRecordSystemConfigProvider){
			provider = (IRPTRecordSystemConfigProvider) configProvider;
 		}
		initialize(provider);
	}
	
	
	/**
	 * Initializes the RPTRecordSystem.  A <code>null</code> argument indicates
	 * a system default should be used.  Once initialized, further calls must pass a provider
	 * whose <code>isAdditionalInitialization()</code> returns <code>true</code>.
	 * 
	 * @param configProvider instance of IRPTRecordSystemConfigProvider to use for configuring the system; can be <code>null</code>
	 * if the system is not yet initialized.
	 * @throws IllegalStateException if already initialized and the provider is <code>null</code> or <code>isAdditionalInitialization</code> returns <code>false</code>,
	 * or if not yet initialized and <code>isAdditionalInitialization</code> returns <code>true</code>.
	 */
	public static void initialize(IRPTRecordSystemConfigProvider configProvider) {
			
		// A second call must be flagged as additional; a null or non-additional provider after
		// initialization is rejected before any state changes.
		if (isInitialized() && (configProvider == null || !configProvider.isAdditionalInitialization())) {
			throw new IllegalStateException("Already initialized");
		}
		// An additional-initialization provider needs a prior full initialization, so it cannot be
		// the first call.
		if(!isInitialized() && configProvider != null && configProvider.isAdditionalInitialization()){
			throw new IllegalStateException("Should be initialized before additional initialization");
		}
				
		//Once all else is good, ensure this flag is set.
		initialized = true;
	}
	
	/**
	 * Un-does the initialization performed by {@link #initialize(IRPTRecordSystemConfigProvider)}. Clears out the static field indicating 
	 * that {@link #initialize(IRPTRecordSystemConfigProvider)} has been called.
	 */
	public static void uninitialize(){
		// Only the flag is reset; registrations made by install are left in place.
		initialized = false;
	}
	
	public static void install() {
		// Registers the serializer and the element factories and spec converters with the global
		// registries; this is separate from initialize and touches no initialized flag.
		SerializerRegistry.getInstance().registerSerializer(new RPTRecordFilterMetaDataSerializer());
		
		RPTSystem.registerElementFactory(RPTRecordFilterElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(new RPTRecordFilterElementSpecToStringConverter());
		
		RPTSystem.registerElementFactory(RPTBufferedRecordsElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(RPTBufferedRecordsElementSpecToStringConverter.getDefaultConverter());
		
		RPTSystem.registerElementFactory(RPTRecordReport.getDefaultElementCreator());
		
	}
	
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Static and unsynchronized, so concurrent initialize calls can both pass the checks above.
	 */
	private static boolean initialized = false;
}
