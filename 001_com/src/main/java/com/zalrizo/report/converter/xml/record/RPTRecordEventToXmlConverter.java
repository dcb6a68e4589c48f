/*
 * Writes a record event as XML: a RecordEvent root carrying the action, one Record element with
 * the record's identifier, and one Field element per field with its identifier, type and value.
 * Only the event's new record is written. Numeric fields are formatted through a reused Value set
 * to the field's type, while string fields are copied as text.
 */
package com.zalrizo.report.converter.xml.record;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Element;

public class RPTRecordEventToXmlConverter extends RPTXmlRecordEventConverter {
    protected Object identifier_;
    /**
     * Scratch Value reused for every numeric field of every call, so its type and value are set
     * again before each use.
     */
    private Value numericValue = new Value();

    public RPTRecordEventToXmlConverter(Object identifier) {
        this.identifier_ = identifier;
    }

    @Override
    public Object getIdentifier() {
        return identifier_;
    }

    @Override
    public RPTEvent convertEvent(RPTEvent eventSource) {
        RPTXmlEvent result = null;

        if (eventSource instanceof RPTRecordEvent) {
            RPTRecordEvent recordEvent = (RPTRecordEvent) eventSource;
            XMLData dataRoot = new XMLData();
            Element eventElement = dataRoot.createNewElement(getRootName());

            dataRoot.setDocumentRoot(eventElement);

            XMLData.setAttributeValueImpl(eventElement, ACTION_ATTR, String.valueOf(recordEvent.getAction()));

            IRPTRecord newRecord = recordEvent.getNewRecord();
            XMLData recordData = new XMLData(dataRoot.createNewElement(RECORD_ELEMENT));

            recordData.setAttributeValue(RECORD_IDENTIFIER_ATTR,
                    String.valueOf(newRecord.getIdentifier()));

            IRPTRecordContext context = newRecord.getRecordContext();
            // Fields are indexed from zero over the sum of numeric and string counts, and the same
            // index i is passed to both the context and the record getters.
            int recordFieldCount = context.getNumericFieldCount() + context.getStringFieldCount();

            for (int i = 0; i < recordFieldCount; ++i) {
                XMLData fieldData = new XMLData(dataRoot.createNewElement(FIELD_ELEMENT));

                fieldData.setAttributeValue(FIELD_IDENTIFIER_ATTR, String.valueOf(context.getFieldIdentifierAt(i)));
                fieldData.setAttributeValue(FIELD_TYPE_ATTR, String.valueOf(context.getFieldTypeAt(i)));

                // A null string field gets no value attribute at all; the reverse converter then
                // reads it as an empty string, so null does not survive a round trip.
                if (context.isFieldNumericAt(i)) {
                    numericValue.setType(context.getFieldTypeAt(i));
                    numericValue.setValue(newRecord.getNumericFieldValueAt(i));
                    fieldData.setAttributeValue(FIELD_VALUE_ATTR, numericValue.stringValue());
                } else if (newRecord.getStringFieldValueAt(i) != null) {
                    fieldData.setAttributeValue(FIELD_VALUE_ATTR, newRecord.getStringFieldValueAt(i));
                }

                recordData.addData(fieldData);
            }

            dataRoot.addData(recordData);

            result = new RPTXmlEvent(this, dataRoot, false);
        }

        return result;
    }

    @Override
    public Class getSourceEventClass() {
        return RPTRecordEvent.class;
    }

    @Override
    public Class getResultEventClass() {
        return RPTXmlEvent.class;
    }
}
