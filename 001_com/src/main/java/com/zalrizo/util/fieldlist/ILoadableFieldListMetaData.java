package com.zalrizo.util.fieldlist;

import com.zalrizo.util.ExtendedClassLoader;
import com.zalrizo.util.xml.XMLData;

/**
 * Field list metadata that is loaded from configuration data, with its own
 * class loader for the metadata, value container and editor classes.
 */
public interface ILoadableFieldListMetaData extends IFieldListMetaData{
	/**
     * The configuration attribute naming the metadata implementation class.
     */
    public static final String CFG_META_DATA_CLASS_NAME = "metaDataClassName";
    
    /**
     * The configuration attribute naming the value container implementation class.
     */
    public static final String CFG_VALUE_CONTAINER_CLASS_NAME = "valueContainerClassName";
    
    /**
     * The configuration attribute naming the editor implementation class.
     */
    public static final String CFG_EDITOR_CLASS_NAME = "editorClassName";
    
    /**
     * The configuration attribute holding the class path of the implementing classes.
     */
    public static final String CFG_CLASS_PATH = "classPath";
    
    /**
     * The configuration attribute naming the root element of the value container XML.
     */
    public static final String CFG_VALUE_CONTAINER_XML_ROOT_ELEMENT_NAME = "valueContainerXMLRootElementName";
    
    public ExtendedClassLoader getClassLoader();
	
    public void setClassLoader(ExtendedClassLoader classLoader);
    
    /**
     * The XML configuration element tag name for the editor configuration.
     */
    public static final String ELEMENT_EDITOR_CONFIG          = "EditorConfig";
    
	/**
	 * Loads the metadata from its configuration data.
	 */
	public void initialize(XMLData configurationData);
}
