/*
 * Builds a name converter from XML configuration data.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.xml.XMLData;

public interface IRDNameConverterFactory {

	IRDNameConverter createNameConverter(XMLData pConfig);
}
