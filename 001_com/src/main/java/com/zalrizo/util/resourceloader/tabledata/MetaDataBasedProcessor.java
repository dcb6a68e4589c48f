package com.zalrizo.util.resourceloader.tabledata;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.tabledata.DefaultNameMapping;
import com.zalrizo.util.tabledata.INameMapping;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

/**
 * This class is intended to work with XMLData containing attribute 
 * fieldsMetaDataResourceName, which should contain name of XML data model
 * resource with fields metadata (corresponding to {@link IFieldsMetaData}) in it. 
 * Based on it subclasses can implement processing of rows and the header in
 * their implementation or use provided getters of this class. 
 * <p> Metadata may also be passed to the constructor instead. 
 */
public abstract class MetaDataBasedProcessor implements ITableRowProcessor {
	/**
	 * Attribute giving the resource name that holds the fields metadata.
	 */
	private static final String FIELDS_META_DATA_ATTR = "fieldsMetaDataResourceName";
	private static final String NAME_MAPPING_ATTR = "nameMapping";

	private IFieldsMetaData fieldsMetaData;
	private INameMapping nameMapping;
	
	/**
	 * Default constructor, which is used when {@link #initialize(XMLData)}
	 * method will be called to create metadata. Otherwise use another constructor.
	 */
	public MetaDataBasedProcessor() {
	}
	
	public MetaDataBasedProcessor(IFieldsMetaData fieldsMetaData) {
		this.fieldsMetaData = fieldsMetaData;
	}
	
	/**
	 * Replaces any metadata passed to the constructor; the name mapping stays null when the
	 * attribute is absent.
	 */
	public void initialize(XMLData config) {
		try {
			fieldsMetaData = new XMLBaseFieldsMetaData(
				config.getAttributeStringValue(FIELDS_META_DATA_ATTR)).getFieldsMetaData();
			
			String nameMappingText = config.getAttributeStringValue(NAME_MAPPING_ATTR, null);
			if (nameMappingText != null) {
				Configurator nameMappingConf = new Configurator();
				nameMappingConf.loadFromString(nameMappingText);
				nameMapping = new DefaultNameMapping(nameMappingConf);
			}	
		} catch (XMLBadDataException e) {
			// Bad metadata XML is rethrown unchecked since initialize declares no exception.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Headers pass through unchanged unless a subclass overrides this.
	 */
	public String[] processLoadingHeader(String[] header) {
		return header;
	}
	
	public String[] processSavingHeader(String[] header) {
		return header;
	}
	
	protected final IFieldsMetaData getFieldsMetaData() {
		return fieldsMetaData;
	}
	
	protected final INameMapping getNameMapping() {
		return nameMapping;
	}
	
	/**
	 * If {@link INameMapping name mapping} was set in configuration and maps
	 * the name, returns the mapped name, otherwise returns same name.
	 */
	protected final Object getFieldName(String fieldName) {
		// An unmapped name, or no mapping at all, falls back to the given name, so the result is
		// never null for a non-null input.
		Object result = nameMapping != null ? nameMapping.getFieldName(fieldName) : null;
		if (result == null) {
			result = fieldName;
		}
		return result;
	}
}
