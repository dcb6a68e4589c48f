/*
 * Converts events to and from XML strings by delegating to a pair of report converters, one for
 * each direction. Reading parses the string into XMLData and wraps it in an XML event, which the
 * reader converter turns into an event. Writing asks the writer converter for an XML event, stamps
 * this converter's type string into it as the eventType attribute, and serialises it. Failures on
 * either side are rewrapped in the gate's own conversion exception.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.IRPTEventConverter;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.gate.RPTEventConversionException;
import com.zalrizo.report.gate.converters.RPTAbstractEventConverter;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

public abstract class RPTXmlAbstractEventConverter extends RPTAbstractEventConverter {

    private IRPTEventConverter eventToXmlConverter;

    private IRPTEventConverter xmlToEventConverter;

    public RPTXmlAbstractEventConverter(IRPTEventConverter eventToXmlConverter,
            IRPTEventConverter xmlToEventConverter) {
        this.eventToXmlConverter = eventToXmlConverter;
        this.xmlToEventConverter = xmlToEventConverter;
    }

    public RPTEvent convertStringToEvent(String evtString) throws RPTEventConversionException {
        try {
            XMLData xmlData = XMLData.valueOfWithException(evtString);
            RPTXmlEvent xmlEvent = new RPTXmlEvent(this, xmlData, false);
            return this.xmlToEventConverter.convertEvent(xmlEvent);
        } catch ( XMLBadDataException xbde ) {
            throw new RPTEventConversionException(xbde);
        } catch ( com.zalrizo.report.converter.RPTEventConversionException ece ) {
            throw new RPTEventConversionException(ece);
        }
    }

    public String convertEventToString(RPTEvent evt) throws RPTEventConversionException {
        try {
            // The cast requires the writer converter to return an RPTXmlEvent; any other result
            // raises ClassCastException.
            RPTXmlEvent xmlEvent = (RPTXmlEvent) this.eventToXmlConverter.convertEvent(evt);
            // This stamp is what lets the type extractor route the string back to this converter
            // when it is read in again.
            RPTXmlEventTypeExtractor.putQueryTypeString(xmlEvent.getXMLData(), getEventTypeString());
            return xmlEvent.getXMLData().stringValue(false);
        } catch ( com.zalrizo.report.converter.RPTEventConversionException ece ) {
            throw new RPTEventConversionException(ece);
        }
    }

}
