/*
 * Reads two kinds of elements from the configuration. Each ResourceType element becomes a map of
 * that type's attributes, keyed by its type value. Each Variable element becomes a schema
 * variable. getParamValue looks up one attribute for a type and substitutes variables into it;
 * subclasses use this for file extensions and profile sub-paths. setConfiguration must run before
 * any lookup, because it creates the map.
 */
package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.resourceloader.VariableConfiguredResourceSchema;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class XmlConfigurableSchema extends VariableConfiguredResourceSchema
	implements IXmlConfigurableSchema {
	
	public static final String USER_ID_VARIABLE = "USER_ID";

	private static final String RESOURCE_TYPE_TAG = "ResourceType";
	private static final String TYPE_ATTR = "type";
	private static final String EXTENSION_ATTR = "extension";
	private static final String VARIABLE_TAG = "Variable";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";
	
	private Map<String, Map<String, String>> resourceTypeParams;
	
	public void setConfiguration(XMLData config) {
		// The map is rebuilt on each call, so calling setConfiguration again discards the
		// previously configured types.
		resourceTypeParams = new HashMap<String, Map<String, String>>();
		ISizedIterator<XMLData> typeElems = config.getDocumentPartsByTagName(RESOURCE_TYPE_TAG);
		while (typeElems.hasNext()) {
			XMLData typeElem = typeElems.next();
			String type = typeElem.getAttributeStringValue(TYPE_ATTR);
			Map<String, String> params = new HashMap<String, String>();
			for (XMLData.XMLAttrNameValuePair param : typeElem.getAttributeList()) {
				String name = param.getKey();
				if (!name.equals(type))
					params.put(name, param.getValue());
			}
			// A repeated type value replaces the earlier element's parameters.
			resourceTypeParams.put(type, params);
		}
		
		ISizedIterator<XMLData> varElems = config.getDocumentPartsByTagName(VARIABLE_TAG);
		while (varElems.hasNext()) {
			XMLData varElem = varElems.next();
			String varName = varElem.getAttributeStringValue(NAME_ATTR);
			String varValue = varElem.getAttributeStringValue(VALUE_ATTR);
			// Variables defined here can be referenced by the parameter values that applyVariables
			// later expands.
			putVariable(varName, varValue);
		}
	}
	
	public String getFileExtensionForResource(IResourceInfo<?> info) {
		// Returns the type's extension attribute. If the attribute is absent the parameter is
		// missing, and the profile schemas then build names without a dot suffix.
		return getParamValue(info.getResourceType(), EXTENSION_ATTR);
	}

	public Set<String> getAllResourceTypes() {
		// Returns a copy, so callers cannot change the set of configured types.
		return new HashSet<String>(resourceTypeParams.keySet());
	}
	
	protected String getParamValue(String resourceType, String paramName) {
		Map<String, String> params = resourceTypeParams.get(resourceType);
		if (params != null)
			return applyVariables(params.get(paramName));
		// An unknown type is logged with the known types and a stack trace before the exception,
		// so misconfiguration can be traced even if callers swallow it.
		GlobalSystem.getLogFacility().error().write("Resource type '" + resourceType + "' " +
			"is not configured. Known types: " + resourceTypeParams.keySet(), new Exception("Stack trace"));
		throw new IllegalStateException("Resource type '" + resourceType + "' is not configured.");
	}
}
