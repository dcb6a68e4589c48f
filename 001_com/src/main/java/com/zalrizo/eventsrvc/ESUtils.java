package com.zalrizo.eventsrvc;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

/**
 * Utility class for working with event service subclass.
 * 
 */
public class ESUtils {
	// -----------------------------------------------------------------------------------------------
	/**
	 * Returns the adapter template if it is found in the configuration.
	 * 
	 * @param config
	 *            - adapter configuration.
	 * @return adapter configuration or null if it is not found.
	 */
	// -----------------------------------------------------------------------------------------------
	public static XMLData getAdapterTemplate(XMLData config) {
		// Only the first AdapterTemplate element is used; any others are ignored.
		ISizedIterator iter = config.getDocumentPartsByTagName("AdapterTemplate");
		XMLData template = null;

		if (iter.hasNext()) {
			template = (XMLData) iter.next();
		}

		return template;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Returns an appropriate connector configuration for the specified kind from an adapter template.
	 * 
	 * @param template
	 *            - adapter template;
	 * @param kind
	 *            - kind of the connector for which the configuration is needed.
	 * @return connector configuration or null if it is not found.
	 */
	// -----------------------------------------------------------------------------------------------
	public static XMLData getAppropriateConnector(XMLData template, String kind) {
		XMLData connector = null;
		ISizedIterator iter;
		XMLData data = null;

		// The first Connector whose kind attribute equals kind wins. A missing attribute is
		// treated as "", so it never matches a null kind and only matches an empty one.
		for (iter = template.getDocumentPartsByTagName("Connector"); iter.hasNext();) {
			data = (XMLData) iter.next();

			if (data.getAttributeStringValue("kind", "").equals(kind)) {
				connector = data;

				break;
			}
		}

		return connector;
	}
}
