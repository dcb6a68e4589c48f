/*
 * Finds the spec class of an XML spec text by parsing it and passing the result to the XML utility
 * functions. Any exception from parsing or extraction yields null instead of propagating.
 */
package com.zalrizo.report.specconverters.xml;

import com.zalrizo.report.specconverters.IRPTElementSpecClassExtractor;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlElementSpecClassExtractor implements IRPTElementSpecClassExtractor {
	public RPTXmlElementSpecClassExtractor() {
	}

	public Class extractElementSpecClass(String elementSpecText) {
		Class elementSpecClass = null;
		try {
        	elementSpecClass = RPTXmlUtilityFunctions.extractElementSpecClass(XMLData.valueOfWithException(elementSpecText));
        } catch (Exception e) {
        	// text that cannot be parsed yields null
        }
        return elementSpecClass;
	}
}
