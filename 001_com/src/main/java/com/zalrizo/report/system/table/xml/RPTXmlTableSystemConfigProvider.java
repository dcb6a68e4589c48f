package com.zalrizo.report.system.table.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.table.IRPTTableSystemConfigProvider;
import com.zalrizo.report.table.IRPTTableField;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTTableFieldFactory;
import com.zalrizo.report.table.RPTTableFieldFactoryRegistry;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

/**
 * Provides configuration information for {@link com.zalrizo.report.system.table.RPTTableSystem}.
 */
public class RPTXmlTableSystemConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTTableSystemConfigProvider
{

	/**
	 * Attribute name for specifying the fully-qualified class name of the table
	 * field factory registry to use with the TableSystem.
	 */
	protected static final String FIELD_FACTORY_REGISTRY_CLASS_ATTR = "fieldFactoryRegistryClass"; //$NON-NLS-1$

	
	/**
	 * The XML element name for this provider - {@value}. 
	 */
	protected static final String ELEMENT_TABLE_SYSTEM = "TableSystem"; //$NON-NLS-1$
	
	
	/**
	 * Creates a new instance of RPTXmlTableSystemConfigProvider.
	 * <br>
	 * The instance will not be configured with any information; the
	 * {@link #initFieldFactoryRegistry(XMLData)} and
	 * {@link #initTableMetaDatas(XMLData)} methods should be called manually.
	 */
	public RPTXmlTableSystemConfigProvider() {
	}

	/**
	 * Creates a new instance of RPTXmlTableSystemConfigProvider from a resource
	 * to an XMLData file.
	 * 
	 * @param configResourceName resource name of the resource that contains the
	 *        XML configuration data
	 * @throws RPTConfigurationException if the config resource contains no data
	 * @throws RPTBadClassException if the proper classes could not be determined
	 * @throws RPTBadResourceException if the specified resource could not be found
	 */
	public RPTXmlTableSystemConfigProvider(String configResourceName)
	throws RPTConfigurationException,RPTBadClassException, RPTBadResourceException {
		// Resource loading happens first, and its failures propagate before any field is set.
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(configResourceName));
	}

	/**
	 * Creates and initializes a new instance of RPTXmlTableSystemConfigProvider.
	 * 
	 * @param data XML data used to configure the new instance
	 * @throws RPTConfigurationException if the config resource contains no data
	 * @throws RPTBadClassException if a required class is missing
	 */
	public RPTXmlTableSystemConfigProvider(XMLData data) throws RPTConfigurationException,RPTBadClassException {

		if(data == null) {
			// Null data is rejected; the element name is used as the exception message.
			throw new RPTConfigurationException(ELEMENT_TABLE_SYSTEM);
		}
		// Uses a nested TableSystem part when present; otherwise the given data is treated as that
		// section.
		XMLData tableSysData = data.getDocumentPart(ELEMENT_TABLE_SYSTEM);
		if(tableSysData == null) {
			tableSysData = data;
		}

		// Runs during construction, so the result comes from the base class before any subclass
		// state exists; an additional provider never builds a registry.
		if(!isAdditionalInitialization()) {
			initFieldFactoryRegistry(tableSysData);
			// With no class attribute, a plain default registry is used, so
			// getFieldFactoryRegistry returns a value after a full initialization.
			if (fieldFactoryRegistry == null) {
				fieldFactoryRegistry = new RPTTableFieldFactoryRegistry();
			}	
		}
		
		initTableMetaDatas(tableSysData);
	}

	/**
	 * Initializes the fieldFactoryRegistry field. 
	 * 
	 * @param data XML file being processed
	 * @throws RPTBadClassException if the file contains an invalid class name
	 */
	protected void initFieldFactoryRegistry(XMLData data)
		throws RPTBadClassException {

		// The attribute is optional; null means no custom registry class was named.
		String className =
			data.getAttributeStringValue(FIELD_FACTORY_REGISTRY_CLASS_ATTR, null);

		if (className != null) {
			try {
				// The named class is instantiated by reflection; a class of the wrong type appears
				// as a ClassCastException, converted to RPTBadClassException.
				fieldFactoryRegistry =
					(RPTTableFieldFactoryRegistry) RPTUtilityFunctions.createObjectByReflection(className);
			} catch (ClassCastException e) {
				throw new RPTBadClassException(e);
			}
		}
	}

	/**
	 * Initializes the table metadata data within the table system.
	 * @param data the xml data provider containing the table metadata
	 * @throws RPTConfigurationException
	 */
	protected void initTableMetaDatas(XMLData data) throws RPTConfigurationException {
		
		// The XML argument is not read; the metadata comes from MetaDataRegistry.
		tableMetaDatas =
			MetaDataRegistry.getInstance().getAllMetaDatasByClass(IRPTTableMetaData.class);
		
		int num = tableMetaDatas.length;
		// One factory per metadata entry, in the same order, so index j of both arrays refers to
		// the same table. For example, 3 metadata entries give factories 0 to 2, one for each.
		tableFieldFactories = new RPTTableFieldFactory[num];
		for (int j=0; j<num; j++) {
			Object metaDataId = tableMetaDatas[j].getIdentifier();
			RPTTableFieldFactory tableFieldFactory = new RPTTableFieldFactory(metaDataId);
			Object[] fieldIds = tableMetaDatas[j].getFieldsMetaData().getAllFieldIds();
			for (int i=0; i<fieldIds.length; i++) {
				// Field metadata is assumed to implement IRPTTableFieldMetaData; any other type
				// throws ClassCastException here.
				IRPTTableFieldMetaData ftfmd = (IRPTTableFieldMetaData)tableMetaDatas[j].getFieldsMetaData().getFieldMetaDataById(fieldIds[i]);
				IRPTTableField tableField = ftfmd.getFieldInstance();
				
				// A missing field instance fails fast, with the table and field ids in the
				// message.
				if (tableField == null) throw new NullPointerException("metaDataId: " + metaDataId + ", fieldId: " + fieldIds[i]);
				
				tableFieldFactory.registerField(tableField);
			}
			tableFieldFactories[j] = tableFieldFactory;
		}

	}

	
	/**
	 * Stays null for additional providers and for the no-argument constructor until
	 * initFieldFactoryRegistry runs.
	 */
	private RPTTableFieldFactoryRegistry fieldFactoryRegistry = null;
	private RPTTableFieldFactory[] tableFieldFactories;
	private IRPTTableMetaData[] tableMetaDatas;

		
	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.table.IRPTTableSystemConfigProvider#getFieldFactoryRegistry()
	 */
	@Override
	public RPTTableFieldFactoryRegistry getFieldFactoryRegistry() {
		return fieldFactoryRegistry;
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.table.IRPTTableSystemConfigProvider#getTableMetaDataCount()
	 */
	@Override
	public int getTableMetaDataCount() {
		if (tableMetaDatas != null) {
			return tableMetaDatas.length;
		} else {
			return 0;
		}
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.table.IRPTTableSystemConfigProvider#getTableMetaDataAt(int)
	 */
	@Override
	public IRPTTableMetaData getTableMetaDataAt(int i) {
		IRPTTableMetaData tableMetaData = null;
		// Only the upper bound is checked; a negative index throws rather than returning null.
		if (tableMetaDatas != null && tableMetaDatas.length > i) {
			tableMetaData = tableMetaDatas[i];
		}
		
		return tableMetaData;
	}
	
	/**
	 * Returns the number of table field factories that are configured.
	 * 
	 * @return an integer greater than or equal to zero, represents the number
	 *         of table field factories that are configured
	 */
	@Override
	public int getTableFieldFactoryCount() {
		return tableFieldFactories != null ? tableFieldFactories.length : 0;
	}
	
	/**
	 * Requests the table field factory that is configured at the specified index.
	 * This method attempts to return a table field factory if there is one configured 
	 * at the specified index.  If none is configured at the specified index, or if
	 * the parameter is outside the indexed range, <code>null</code> is returned.  <code>null</code>
	 * is otherwise never intentionally returned.
	 * 
	 * @param index an integer parameter greater than or equal to zero that is
	 *        strictly less than <code>getTableFieldFactoryCount</code>.
	 * @return the table field factory that is configured at the specified index
	 */
	@Override
	public RPTTableFieldFactory getTableFieldFactoryAt(int index) {
		RPTTableFieldFactory factory = null;
		
		// Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException
		// despite the null contract above.
		if (tableFieldFactories != null && tableFieldFactories.length > index) {
			factory = tableFieldFactories[index];
		}
		
		return factory;
	}

}
