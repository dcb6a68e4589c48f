/*
 * Rebuilds table events from XML on top of the record event converter. It names the TableEvent
 * root and wraps each record the parent builds in a default table record. It then creates a table
 * event, rather than a record event, from the parsed action, record and link flag.
 */
package com.zalrizo.report.converter.xml.table;

import com.zalrizo.report.converter.xml.record.RPTXmlToRecordEventConverter;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTDefaultTableRecord;
import com.zalrizo.report.table.RPTTableEvent;

public class RPTXmlToTableEventConverter extends RPTXmlToRecordEventConverter {

    public RPTXmlToTableEventConverter(Object identifier) {
        super(identifier);
    }

    public Class getResultEventClass() {
        return RPTTableEvent.class;
    }

	protected String getRootName() {
		return TABLE_EVENT_ELEMENT;
	}

    protected RPTRecordEvent createRecordEvent(Object source, int action,
            IRPTRecord record, boolean linkOnly) {
                // The cast expects a table record, such as the wrapper produced by createRecord
                // below.
                return new RPTTableEvent(source, action, (IRPTTableRecord)record, linkOnly);
    }
    
    protected IRPTRecord createRecord(Object identifier, Object[] fieldIdentifiers, 
            String[] fieldValues, int[] types) {
        // The parent builds the plain record from the parsed identifiers, values and types. That
        // record becomes the wrapper's second argument, with null as the first.
        return new RPTDefaultTableRecord(null, 
        		super.createRecord(identifier, fieldIdentifiers, fieldValues, types));
    }

    public static final String TABLE_EVENT_ELEMENT = "TableEvent";
}
