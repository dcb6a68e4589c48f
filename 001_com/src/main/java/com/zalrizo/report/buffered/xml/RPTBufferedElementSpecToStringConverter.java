/*
 * Turns buffered element specs into an XML string and back again. Writing builds a single root
 * element whose attributes hold the registered type, the timeout, the event count and, when
 * present, the significant field names. Reading parses the string, requires that root element, and
 * fills in defaults for missing attributes. Subclasses override getElementSpecClass() and the
 * factory methods to reuse this format for their own spec types.
 */
package com.zalrizo.report.buffered.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

public class RPTBufferedElementSpecToStringConverter implements IRPTElementSpecToStringConverter {
    
    public static final String ELEMENT_SPEC_TAG = "ReportElement";
    public static final String TIMEOUT_TAG = "timeout";
    public static final String EVENT_COUNT_TAG = "eventCount";
    public static final String SIGNIFICANT_FIELDS_TAG = "significantFields";
    public static final String TYPE_TAG = "type";

    
    public Class getElementSpecClass() {
        return RPTBufferedElementSpec.class;
    }

    /**
     * Rejects anything that is not a buffered spec by wrapping a bad class error. The type
     * attribute is looked up from getElementSpecClass() rather than from the spec's runtime class,
     * so subclasses control which type is written.
     */
    public String convertRPTElementSpecToString(IRPTElementSpec spec) throws RPTCannotConvertSpecException {
        if (!(spec instanceof RPTBufferedElementSpec)) {
            throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTBufferedElementSpec.class.getName(), spec.getClass().getName()));
        }
        RPTBufferedElementSpec bufferedSpec = (RPTBufferedElementSpec)spec;
        XMLData xmlData = new XMLData();
        xmlData.setDocumentRoot(xmlData.createNewElement(ELEMENT_SPEC_TAG));
        xmlData.setAttributeValue(TYPE_TAG, RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()));
        xmlData.setAttributeValue(TIMEOUT_TAG, bufferedSpec.getTimeout());
        xmlData.setAttributeValue(EVENT_COUNT_TAG, bufferedSpec.getEventCount());
        String[] significantFields = bufferedSpec.getSignificantFieldNames();
        // A null field name array leaves the attribute out entirely, and reading then maps the
        // missing attribute back to null.
        if (significantFields != null) {
            xmlData.setAttributeValue(SIGNIFICANT_FIELDS_TAG, significantFields);
        }
        return xmlData.stringValue(true, false);
    }

    public IRPTElementSpec convertStringToRPTElementSpec(String specString) throws RPTCannotConvertSpecException {
        // Null and empty strings fail early with the null string error instead of reaching the XML
        // parser.
        if (specString == null || specString.length() <= 0) {
            throw RPTCannotConvertSpecException.createStringIsNull();
        }
        XMLData xmlData = null;
        try {
            xmlData = XMLData.valueOfWithException(specString);
        }
        catch (XMLBadDataException bde) {
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(specString, bde);
        }
        // Parsing can succeed while the expected root element is absent, so that case gets its own
        // error naming the missing tag.
        XMLData specData = xmlData.getDocumentPart(ELEMENT_SPEC_TAG);
        if (specData == null) {
            throw new RPTXmlCannotConvertSpecException(ELEMENT_SPEC_TAG);
        }
    
        // Missing attributes fall back to defaults, so "<ReportElement/>" yields timeout 500,
        // event count 50 and no significant fields.
        int timeout = specData.getAttributeIntegerValue(TIMEOUT_TAG, 500);
        int eventCount = specData.getAttributeIntegerValue(EVENT_COUNT_TAG, 50);
        String[] significantFieldNames = specData.getAttributeArrayValue(SIGNIFICANT_FIELDS_TAG, (String[])null);
        
        return new RPTBufferedElementSpec(timeout, eventCount, significantFieldNames);
    }

    public IRPTElementSpec createDefaultSpec() {
        return new RPTBufferedElementSpec();
    }
    

}
