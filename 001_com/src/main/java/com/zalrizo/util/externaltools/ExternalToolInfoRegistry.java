/*
 * Keeps a process-wide registry of external tools keyed by title, filled from an XML resource
 * whose root element is ExternalToolsList. getInstance creates the single instance on first call
 * and loads the resource found for the current process in the user profile. load parses each child
 * element with XMLExternalToolInfoConverter into the map, and save writes a given array back
 * through the same converter. Lookups and the array view read only that map.
 */
package com.zalrizo.util.externaltools;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.HashMap;
import java.util.Map;

public class ExternalToolInfoRegistry {

	protected static final String RESOURCE_NAME_SUFFIX = "externalTools.xml";
	protected static final String EXTERNAL_TOOLS_LIST_ELEMENT = "ExternalToolsList";

	private static ExternalToolInfoRegistry instance;
	protected XMLExternalToolInfoConverter externalToolInfoConverter_ = new XMLExternalToolInfoConverter();

	private Map<String,ExternalToolInfo> toolsByTitle = new HashMap<String,ExternalToolInfo>(1);

	private ExternalToolInfoRegistry() {
		// Do nothing, prevent direct instantiation
	}

	/**
	 * The instance is assigned before loading, so a missing resource name or a
	 * BadResourceException leaves an empty registry that later calls reuse. The exception is only
	 * logged as a warning.
	 */
	public static ExternalToolInfoRegistry getInstance() {
		if (instance == null) {
			instance = new ExternalToolInfoRegistry();
			try {
				String resourceName = SecurityUtilities.findResourceForProcessInUserProfile("", RESOURCE_NAME_SUFFIX);
				if (resourceName != null) {
					instance.load(resourceName);
				}
			} catch (BadResourceException e) {
				GlobalSystem.getLogFacility().warning().write(2, "No external tools found for process type '" + GlobalSystem.getProcessType() + "'");
			}
		}
		return instance;
	}

	public void load(String path) throws BadResourceException {
		// Load the resource as one large string of XML
		String xmlString;
		try {
			// The bytes are decoded with the platform default charset.
			xmlString = new String(ResourceLoader.load(path));
		} catch (ResourceLoaderException e) {
			throw new BadResourceException(e);
		}


		// Parse the XML
		XMLData xmlData = XMLData.valueOf(xmlString);
		XMLData externalToolsListElement = xmlData.getDocumentPart(EXTERNAL_TOOLS_LIST_ELEMENT);
		if (externalToolsListElement == null) {
			throw new BadResourceException(XMLException.createElementNotFound(EXTERNAL_TOOLS_LIST_ELEMENT));
		}


		// Convert the elements to external tool descriptions
		for (ISizedIterator i = externalToolsListElement.getChildElements(); i.hasNext(); ) {
			// Entries are added without clearing the map, and a repeated title replaces the
			// earlier entry. All separators share SEPARATOR_TEXT as their title, so they end up as
			// one entry.
			XMLData xmlExternalToolInfo = (XMLData)i.next();
			ExternalToolInfo externalToolInfo = externalToolInfoConverter_.convert(xmlExternalToolInfo.stringValue());
			toolsByTitle.put(externalToolInfo.getTitle(), externalToolInfo);
		}
	}

	public void save(String path, ExternalToolInfo[] externalTools) throws BadResourceException {
		// Create an XMLData with the external tool list as document part
		XMLData xmlData = new XMLData();
		xmlData.setDocumentRoot(xmlData.createNewElement(EXTERNAL_TOOLS_LIST_ELEMENT));
		// Each tool is turned into an XML string and parsed back so it can be added under the
		// root; the registry map is not changed.
		for (int i= 0 ; i < externalTools.length ; i++) {
			String xmlString = externalToolInfoConverter_.convert(externalTools[i]);
			XMLData externalToolXML = XMLData.valueOf(xmlString);
			xmlData.addData(externalToolXML);
		}

		// Write the XML text to the resource
		try {
			ResourceLoader.save(path, xmlData.stringValue(true, true).getBytes());
		} catch (ResourceLoaderException e) {
			throw new BadResourceException(e);
		}
	}

	public ExternalToolInfo getExternalToolInfo(String title) {
		return toolsByTitle.get(title);
	}

	public ExternalToolInfo[] getExternalToolInfos() {
		// The array order follows the HashMap, not the order of the loaded file.
		return toolsByTitle.values().toArray(new ExternalToolInfo[toolsByTitle.size()]);
	}


	public int getExternalToolInfoCount() {
		return toolsByTitle.size();
	}

}
