/*
 * Converts table events to XML by reusing the record event converter, changing only the accepted
 * source class and the root element name.
 */
package com.zalrizo.report.converter.xml.table;

import com.zalrizo.report.converter.xml.record.RPTRecordEventToXmlConverter;
import com.zalrizo.report.table.RPTTableEvent;

public class RPTTableEventToXmlConverter extends RPTRecordEventToXmlConverter {

    public RPTTableEventToXmlConverter(Object identifier) {
        super(identifier);
    }

    public Class getSourceEventClass() {
        return RPTTableEvent.class;
    }

    protected String getRootName() {
    	return TABLE_EVENT_ELEMENT;
    }

    /**
     * Holds the same text as the root name used by the XML-to-table converter.
     */
    public static final String TABLE_EVENT_ELEMENT = "TableEvent";
}
