package com.zalrizo.report.system.record.xml;

import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.record.IRPTRecordFilterMetaData;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.record.IRPTRecordSystemConfigProvider;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

/**
 * Provides configuration information for RPTRecordSystem.
 */
public class RPTXmlRecordSystemConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTRecordSystemConfigProvider {
			
	private static final String ELEMENT_RECORD_SYSTEM = "RecordSystem"; //$NON-NLS-1$
	
	/**
	 * Creates a new instance of <code>RPTXmlRecordSystemConfigProvider</code>. The instance will not be configured with any information; 
	 * the {@link #initialize(com.zalrizo.util.xml.XMLData)} method should be called manually.
	 */
	public RPTXmlRecordSystemConfigProvider(){
	}
	
	/**
	 * Creates a new instance of <code>RPTXmlRecordSystemConfigProvider</code> from a resource to an XMLData file.
	 * @param configResourceName
	 * @throws RPTConfigurationException
	 * @throws RPTBadResourceException
	 */
	public RPTXmlRecordSystemConfigProvider(String configResourceName) throws RPTConfigurationException, RPTBadResourceException {
		// Loads the resource as XML and delegates, so a missing resource fails before any provider
		// state is set.
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(configResourceName));
	}
	
	
	/**
	 * Creates and initializes a new instance of <code>RPTXmlRecordSystemConfigProvider</code>.
	 * @param data
	 * @throws RPTConfigurationException
	 */
 	public RPTXmlRecordSystemConfigProvider(XMLData data) throws RPTConfigurationException {
 		
		if(data == null) {
			// Null data is rejected outright; the element name is used as the exception message.
			throw new RPTConfigurationException(ELEMENT_RECORD_SYSTEM);
		} 
		
 		// A nested RecordSystem part is used when present; otherwise the whole document is treated
 		// as the provider section.
 		XMLData providerPart = data.getDocumentPart(ELEMENT_RECORD_SYSTEM);
		initialize(providerPart != null ? providerPart : data);
 	}
 	
 	/**
 	 * The XML argument is not read; the ids come entirely from whatever IRPTRecordFilterMetaData
 	 * is registered in MetaDataRegistry at this moment, so registration must happen first.
 	 */
 	protected void initialize(XMLData data) throws RPTConfigurationException {
 		//Collects the identifiers of all registered record filter metadata.
 		recordFilterMetaDataIds = MetaDataRegistry.getInstance().getAllMetaDataIdentifiersByClass(IRPTRecordFilterMetaData.class);
	}
 	
 	/**
 	 * Holds ids rather than metadata objects; each lookup in getRecordFilterMetaDataAt goes back
 	 * to the registry.
 	 */
 	private Object[] recordFilterMetaDataIds;
 	

 	@Override
 	public int getRecordFilterMetaDataCount(){
 		// Null until initialize runs, as with the no-argument constructor; a count of zero is
 		// reported then.
 		if(recordFilterMetaDataIds != null){
 			return recordFilterMetaDataIds.length;
 		}
 		return 0;
 	}
 	
 	@Override
 	public IRPTRecordFilterMetaData getRecordFilterMetaDataAt(int i){
 		IRPTRecordFilterMetaData metaData = null; 
 		
 		// Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException
 		// instead of returning null.
 		if(recordFilterMetaDataIds != null && recordFilterMetaDataIds.length > i){
 			metaData = (IRPTRecordFilterMetaData) MetaDataRegistry.getInstance().getMetaData(recordFilterMetaDataIds[i]);
 		}
 		
 		return metaData;
 		
 	}
	
}
