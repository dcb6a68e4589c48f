package com.zalrizo.report.system.table;

import com.zalrizo.report.RPTQueryMetaDataRegistry;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.table.RPTCopyingTableElement;
import com.zalrizo.report.table.RPTPassThroughStatelessTableElement;
import com.zalrizo.report.table.RPTPassThroughTableElement;
import com.zalrizo.report.table.RPTStatelessTableElement;
import com.zalrizo.report.table.RPTTableElement;
import com.zalrizo.report.table.RPTTableFieldFactoryRegistry;
import com.zalrizo.report.table.persisting.RPTPersistingTableElement;
import com.zalrizo.report.table.persisting.RPTPersistingTableElementSpecToStringConverter;
import com.zalrizo.report.table.query.RPTPermissionedTableStateQuery;
import com.zalrizo.report.table.query.RPTTableStateQuery;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableElement;
import com.zalrizo.report.table.targetedtable.xml.RPTTargetedTableElementSpecToStringConverter;
import com.zalrizo.report.table.xml.RPTCopyingTableElementSpecToStringConverter;
import com.zalrizo.report.table.xml.RPTPassThroughStatelessTableElementSpecToStringConverter;
import com.zalrizo.report.table.xml.RPTPassThroughTableElementSpecToStringConverter;
import com.zalrizo.report.table.xml.RPTStatelessTableElementSpecToStringConverter;
import com.zalrizo.report.table.xml.RPTTableElementSpecToStringConverter;
import com.zalrizo.report.table.xml.RPTXmlTableMetaDataSerializer;
import com.zalrizo.util.SerializerRegistry;

/**
 * Provides a central means for initializing and installing table reporting.
 */
public class RPTTableSystem
{

	/**
	 * Private constructor; all members are static.
	 */
	private RPTTableSystem() {
		super();
	}

	/**
	 * Initializes the table system using a <code>null</code> configuration provider.
	 */
	public static void intitialize() {
		// The name is spelled "intitialize"; it passes null, which selects the default registry on
		// first use and throws if already initialized.
		initialize(null);
	}

	/**
	 * Initializes the table system using the specified configuration provider.  If the configuration provider
	 * is an {@link IRPTTableSystemConfigProvider} the cast instance is passed to {@link #initialize(IRPTTableSystemConfigProvider)};
	 * otherwise <code>null</code> is passed.
	 * 
	 * @param provider a non-null reference that is an instance of <tt>IRPTTableSystemConfigProvider</tt> for
	 * appropriate initialization.
	 * A <code>null</code> implies a default configuration.
	 */
	public static void initialize(IRPTElementSystemConfigProvider provider) {

		// Providers that do not implement IRPTTableSystemConfigProvider are replaced by null, so
		// their settings are ignored and defaults apply.
		initialize((provider instanceof IRPTTableSystemConfigProvider) ? (IRPTTableSystemConfigProvider) provider
				: null);

	}

	/**
	 * Initializes table reporting using a table system configuration provider instance.  Subsequent configurations
	 * must provide an implementation that signifies it is a continuation of the previous initialization.
	 * <p>
	 * Initialization involves initializing the table field factory registry, installing the table field
	 * factories made available by the provider, if any, and registering the table state query metadata.
	 * 
	 * @param provider configuration provider instance to use for initialization; if <code>null</code>
	 *                 default values are used.
	 * @exception IllegalStateException On attempting configuration with an implementation that does not signify
	 *                                  additional initialization or does not signify it should be initialized on calling.
	 */
	public static void initialize(IRPTTableSystemConfigProvider provider) {

		// The same state rules as the record system: after initialization only an additional
		// provider is accepted, and before it an additional provider is refused.
		if (isInitialized() && (provider == null || !provider.isAdditionalInitialization())) {
			throw new IllegalStateException("Already initialized");
		}
		if (!isInitialized() && provider != null && provider.isAdditionalInitialization()) {
			throw new IllegalStateException("Should be initialized before additional initialization");
		}

		// Only a first, full initialization replaces the global field factory registry; additional
		// initialization adds factories to the existing one.
		if ((provider == null || !provider.isAdditionalInitialization())) {
			
			RPTTableFieldFactoryRegistry fieldFactoryReg = 
				(provider != null) ? provider.getFieldFactoryRegistry() : null;
				
			// Falls back to a fresh default registry when no provider is given or the provider
			// configured none.
			if (fieldFactoryReg == null) {
				fieldFactoryReg = new RPTTableFieldFactoryRegistry();
			}
			RPTTableFieldFactoryRegistry.initialize(fieldFactoryReg);
			
		}
		
		if(provider != null){
			// Each factory is added to whatever registry is current; a null returned by
			// getTableFieldFactoryAt is passed through unchanged.
			for(int i = 0; i < provider.getTableFieldFactoryCount(); i++){
				RPTTableFieldFactoryRegistry.getInstance().registerTableFieldFactory(provider.getTableFieldFactoryAt(i)); 
			}
		}

		//Register the table state query metadata.
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTTableStateQuery.getMetaData());
		// Both query metadata entries are registered again on every call, including additional
		// initializations.
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTPermissionedTableStateQuery.getMetaData());
		
		// Set last, so a failure during the steps above leaves the system uninitialized.
		initialized = true;

	}

	/**
	 * Un-does the initialization performed by {@link #initialize(IRPTTableSystemConfigProvider)}.  Releases the
	 * table field factory registry. 
	 */
	public static void uninitialize() {
		// The global registry is released along with the flag; the next initialize must be a full
		// one.
		RPTTableFieldFactoryRegistry.uninitialize();
		initialized = false;
	}

	/**
	 * Installs the table elements as available to reports.
	 */
	public static void install() {
		
		//install the metadata serializer for table metadata
		SerializerRegistry.getInstance().registerSerializer(new RPTXmlTableMetaDataSerializer());
		
		// Each table element type gets its factory and its spec converter, registered as a pair.
		RPTSystem.registerElementFactory(RPTTableElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(RPTTableElementSpecToStringConverter.getDefaultConverter());
		
		RPTSystem.registerElementFactory(RPTStatelessTableElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(RPTStatelessTableElementSpecToStringConverter.getDefaultConverter());
		
		RPTSystem.registerElementFactory(RPTPassThroughTableElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(RPTPassThroughTableElementSpecToStringConverter.getDefaultConverter());
		
		RPTSystem.registerElementFactory(RPTPassThroughStatelessTableElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(RPTPassThroughStatelessTableElementSpecToStringConverter.getDefaultConverter());
		
		RPTSystem.registerElementFactory(RPTCopyingTableElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(RPTCopyingTableElementSpecToStringConverter.getDefaultConverter());
		
		RPTSystem.registerElementFactory(RPTTargetedTableElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(RPTTargetedTableElementSpecToStringConverter.getDefaultConverter());

		RPTSystem.registerElementFactory(RPTPersistingTableElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(new RPTPersistingTableElementSpecToStringConverter());
		
	}

	/**
	 * Indicates whether or not the system is already initialized.
	 * @return a <tt>boolean</tt> value indicating whether or not the system is already initialized.
	 */
	public static boolean isInitialized() {
		return initialized;
	}
	
	private static boolean initialized = false;

}
