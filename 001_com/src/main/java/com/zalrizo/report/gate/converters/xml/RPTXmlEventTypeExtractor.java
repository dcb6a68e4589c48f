/*
 * Reads and writes the eventType attribute that routes XML event strings to their converter.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.gate.IRPTEventTypeExtractor;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlEventTypeExtractor implements IRPTEventTypeExtractor {

    public static final String EVENT_TYPE_TAG = "eventType";

    /**
     * Returns null both for XML that cannot be parsed and for a missing attribute. The registry
     * reports either case as an unsupported type.
     */
    public String extractEventTypeString(String evtString) {
        try {
            XMLData xmlData = XMLData.valueOfWithException(evtString);
            return xmlData.getAttributeStringValue(EVENT_TYPE_TAG, null);
        } catch ( XMLBadDataException xbde ) {
            return null;
        }
    }

    /**
     * Package-private, so only the XML converters in this package stamp the type.
     */
    static void putQueryTypeString(XMLData xmlData, String queryTypeString) {
        xmlData.setAttributeValue(EVENT_TYPE_TAG,queryTypeString);
    }

}
