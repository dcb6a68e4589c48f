/*
 * Converts an XML event back into an event-source status event by reading the action attribute of
 * its EventSourceStatusEvent element.
 */
package com.zalrizo.report.converter.xml.eventsourcestatus;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlToEventSourceStatusEventConverter extends RPTXmlEventSourceStatusEventConverter {

    public RPTXmlToEventSourceStatusEventConverter(Object identifier) {
        this.identifier = identifier;
    }

    public Object getIdentifier() {
        return identifier;
    }

    /**
     * Returns null for non-XML events and for XML events without a document. It throws a
     * conversion exception when the document lacks the expected element.
     */
    public RPTEvent convertEvent(RPTEvent event) throws RPTEventConversionException {
        RPTEventSourceStatusEvent result = null;
        if(event instanceof RPTXmlEvent){
            XMLData xmlData = ((RPTXmlEvent)event).getXMLData();
            if(xmlData != null){
                xmlData = xmlData.getDocumentPart(getRootElementName());
                if(xmlData == null){
                    throw new RPTEventConversionException(XMLException.createElementNotFound(EVENT_SOURCE_EVENT_ELEMENT));
                }
                int action = xmlData.getAttributeIntegerValue(EVENT_SOURCE_EVENT_ACTION);
                // Only the action survives the round trip; the rebuilt event takes this converter
                // as its source and null for the other two arguments.
                result = new RPTEventSourceStatusEvent(this, null, null, action);
            }
        }
        return result;
    }

    public Class getSourceEventClass() {
        return RPTXmlEvent.class;
    }

    public Class getResultEventClass() {
        return RPTEventSourceStatusEvent.class;
    }

    private Object identifier;

}
