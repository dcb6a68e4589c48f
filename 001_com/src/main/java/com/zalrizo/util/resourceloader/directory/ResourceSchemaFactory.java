/*
 * Turns the Schema elements of an XML configuration into a registry that maps each name to a class
 * name and its Config part. createSchema creates a new instance on every call and hands it that
 * Config when it implements IXmlConfigurableSchema. As a result, callers never share variable
 * state such as a chosen resource.
 */
package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class ResourceSchemaFactory {
	private static final String SCHEMA_TAG = "Schema";
	private static final String CLASS_ATTR = "class";
	private static final String NAME_ATTR = "name";
	private static final String CONFIG_TAG = "Config";

	private Map<String, Schema> schemas;
	
	public ResourceSchemaFactory(XMLData config) {
		ISizedIterator<XMLData> schemaElements = config.getDocumentPartsByTagName(SCHEMA_TAG);
		schemas = new HashMap<String, Schema>();
		while (schemaElements.hasNext()) {
			XMLData data = schemaElements.next();
			String schemaName = data.getAttributeStringValue(NAME_ATTR);
			String className = data.getAttributeStringValue(CLASS_ATTR);
			XMLData schemaConfig = data.getDocumentPart(CONFIG_TAG, false);
			// If two Schema elements share a name, the later one replaces the earlier one.
			schemas.put(schemaName, new Schema(className, schemaConfig));
		}
	}
	
	public boolean isSchemaAvailable(String schemaName) {
		return schemas.containsKey(schemaName);
	}
	
	public IDirectoryResourceSchema createSchema(String schemaName) {
		Schema schema = schemas.get(schemaName);
		if (schema != null) {
			// A new object is created on every call rather than cached, so settings like
			// setChosenResourceName affect only that caller's instance.
			IDirectoryResourceSchema sc = UtilityFunctions.instantiateObject(
				schema.getClassName());
			if (sc instanceof IXmlConfigurableSchema)
			    ((IXmlConfigurableSchema)sc).setConfiguration(schema.getConfig());			
			return sc;			
		}
		// Unknown names always throw; isSchemaAvailable lets callers check first.
		throw new IllegalArgumentException("No schema with name '" + schemaName + "'");
	}
	
	/**
	 * Holds an entry's class name and Config exactly as read; it is never modified after
	 * construction.
	 */
	private static class Schema {
		private String className;
		private XMLData config;
		
		private Schema(String className, XMLData config) {
			this.className = className;
			this.config = config;
		}
		
		private String getClassName() {
			return className;
		}
		
		private XMLData getConfig() {
			return config;
		}
	}
}
