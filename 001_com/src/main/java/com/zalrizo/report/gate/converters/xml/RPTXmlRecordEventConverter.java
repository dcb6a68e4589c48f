/*
 * Binds record events to the type string "Record Event" using the report package's record XML
 * writer and reader, with no overridden hooks. The registry registers it by default.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.converter.xml.record.RPTRecordEventToXmlConverter;
import com.zalrizo.report.converter.xml.record.RPTXmlToRecordEventConverter;
import com.zalrizo.report.record.RPTRecordEvent;

public class RPTXmlRecordEventConverter extends RPTXmlAbstractEventConverter {

    private static final String EVENT_TYPE_STRING = "Record Event";

    public RPTXmlRecordEventConverter() {
        super(new RPTRecordEventToXmlConverter(null),new RPTXmlToRecordEventConverter(null));
    }

    public Class getEventClass() {
        return RPTRecordEvent.class;
    }

    public String getEventTypeString() {
        return EVENT_TYPE_STRING;
    }

}
