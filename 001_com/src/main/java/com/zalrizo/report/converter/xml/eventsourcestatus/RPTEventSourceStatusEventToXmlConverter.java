/*
 * Converts an event-source status event into an XML event whose document is a single
 * EventSourceStatusEvent element, with the status action as its action attribute.
 */
package com.zalrizo.report.converter.xml.eventsourcestatus;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.util.xml.XMLData;

public class RPTEventSourceStatusEventToXmlConverter extends RPTXmlEventSourceStatusEventConverter {

    public RPTEventSourceStatusEventToXmlConverter(Object identifier) {
        this.identifier = identifier;
    }

    public Object getIdentifier() {
        return identifier;
    }

    /**
     * Returns null for any other event type. The result is not marked as a state event and names
     * this converter as its source; RPTXmlToEventSourceStatusEventConverter reads the same element
     * and attribute back.
     */
    public RPTEvent convertEvent(RPTEvent event) throws RPTEventConversionException {
        RPTXmlEvent result = null;
        if(event instanceof RPTEventSourceStatusEvent){
            RPTEventSourceStatusEvent statusEvent = (RPTEventSourceStatusEvent)event;
            XMLData xmlData = new XMLData();
            xmlData.setDocumentRoot(xmlData.createNewElement(getRootElementName()));
            xmlData.setAttributeValue(EVENT_SOURCE_EVENT_ACTION, statusEvent.getAction());
            result = new RPTXmlEvent(this, xmlData, false);
        }
        return result;
    }

    public Class getSourceEventClass() {
        return RPTEventSourceStatusEvent.class;
    }

    public Class getResultEventClass() {
        return RPTXmlEvent.class;
    }

    private Object identifier;
}
