/*
 * Binds table events to the type string "Table Event" using the report package's table XML writer
 * and reader. The registry registers it by default.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.converter.xml.table.RPTTableEventToXmlConverter;
import com.zalrizo.report.converter.xml.table.RPTXmlToTableEventConverter;
import com.zalrizo.report.table.RPTTableEvent;

public class RPTXmlTableEventConverter extends RPTXmlAbstractEventConverter {

    private static final String EVENT_TYPE_STRING = "Table Event";

    public RPTXmlTableEventConverter() {
        super(new RPTTableEventToXmlConverter(null),new RPTXmlToTableEventConverter(null));
    }

    public Class getEventClass() {
        return RPTTableEvent.class;
    }

    public String getEventTypeString() {
        return EVENT_TYPE_STRING;
    }
}
