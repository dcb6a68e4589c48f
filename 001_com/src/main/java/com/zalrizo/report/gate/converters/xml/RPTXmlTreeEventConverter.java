/*
 * Binds tree events to the type string "Tree Event" using the report package's tree XML writer and
 * reader. The registry's constructor does not register it, so it must be registered explicitly
 * before tree strings can be converted.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.converter.xml.tree.RPTTreeEventToXmlConverter;
import com.zalrizo.report.converter.xml.tree.RPTXmlToTreeEventConverter;
import com.zalrizo.report.tree.event.RPTTreeEvent;

public class RPTXmlTreeEventConverter extends RPTXmlAbstractEventConverter {

    private static final String EVENT_TYPE_STRING = "Tree Event";

    public RPTXmlTreeEventConverter() {
        super(new RPTTreeEventToXmlConverter(null),new RPTXmlToTreeEventConverter(null));
    }

    public Class getEventClass() {
        return RPTTreeEvent.class;
    }

    public String getEventTypeString() {
        return EVENT_TYPE_STRING;
    }
}
