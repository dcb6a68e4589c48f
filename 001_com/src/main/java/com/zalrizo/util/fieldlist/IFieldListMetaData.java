package com.zalrizo.util.fieldlist;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

public interface IFieldListMetaData {
	/**
	 * Gets the validator for the type.
	 */
	IFieldListValidator getValidator();
	
    /**
     * Creates a new value holder that adheres to the meta data provided
     */
    IFieldListValueContainer createValueContainer();

    /**
     * Creates a new value holder that adheres to the meta data provided
     */
	IFieldListValueContainer createValueContainer(XMLData fieldList);
	
    /**
     * Creates an editor for this meta data.
     */
	Object createEditor();
	
	/**
	 * Configuration data for the editor.
	 */
	XMLData getEditorConfigData();
	
	/**
     * Returns the field of the given name (identifier).
     */
	IFieldListFieldMetaData getFieldMetaData(Object fieldId);
	
	/**
	 * The declared fields; updateFieldValues copies only these.
	 */
	IFieldListFieldMetaData[] getAllFieldMetaDatas();
	
	IFieldsMetaData getFieldsMetaData();
	
	/**
     * Returns the type name for the field list meta data, this is also the
     * type name for the value containers that this meta data defines.
     */
	String getType();
	
	/**
     * Returns the root element tag name in the value container XML.
     */
	String getValueContainerXMLRootElementName();
	
	  /**
     * The configuration data attribute in the meta data xml indicating the type of
     * the field list meta data (i.e. the name of the type).
     */
    public static final String CFG_TYPE = "type";
}
