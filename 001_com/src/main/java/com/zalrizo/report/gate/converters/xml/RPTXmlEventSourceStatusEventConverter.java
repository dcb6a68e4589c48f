/*
 * Binds event source status events to the type string "Event Source Status Event", using the
 * report package's source-status XML writer and reader. The registry registers this converter by
 * default.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.converter.xml.eventsourcestatus.RPTEventSourceStatusEventToXmlConverter;
import com.zalrizo.report.converter.xml.eventsourcestatus.RPTXmlToEventSourceStatusEventConverter;

public class RPTXmlEventSourceStatusEventConverter extends RPTXmlAbstractEventConverter {

    /**
     * Must differ from every other registered converter's type string, because the registry keys
     * converters on it.
     */
    private static final String EVENT_TYPE_STRING = "Event Source Status Event";

    public RPTXmlEventSourceStatusEventConverter() {
        super(new RPTEventSourceStatusEventToXmlConverter(null),new RPTXmlToEventSourceStatusEventConverter(null));
    }

    public Class getEventClass() {
        return RPTEventSourceStatusEvent.class;
    }

    public String getEventTypeString() {
        return EVENT_TYPE_STRING;
    }
}
