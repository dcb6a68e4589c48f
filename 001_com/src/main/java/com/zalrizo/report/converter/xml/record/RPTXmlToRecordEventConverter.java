/*
 * Parses the RecordEvent XML layout back into a record event. The action, the Record element and
 * its identifier are required, and each missing piece raises a conversion exception. Field
 * elements are read into parallel arrays of identifiers, values and types. createRecord then
 * builds a default record whose context comes from those arrays, and createRecordEvent wraps it,
 * using the record-update form for updated actions. Input that is not an XML event, lacks XML data
 * or lacks a RecordEvent part yields null.
 */
package com.zalrizo.report.converter.xml.record;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.api.impl.RPTRecordConverter;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlToRecordEventConverter extends RPTXmlRecordEventConverter {
    protected Object identifier_;
    /**
     * Scratch Value used to parse numeric field text; its type and text are set again for each
     * field.
     */
    private Value numericValue = new Value();


    public RPTXmlToRecordEventConverter(Object identifier) {
        this.identifier_ = identifier;
    }

    @Override
    public Object getIdentifier() {
        return identifier_;
    }

    @Override
    public RPTEvent convertEvent(RPTEvent eventSource) throws RPTEventConversionException {
        RPTRecordEvent result = null;

        if (eventSource instanceof RPTXmlEvent) {
            RPTXmlEvent xmlEvent = (RPTXmlEvent) eventSource;

            XMLData data = xmlEvent.getXMLData();
            if (data != null) {
                XMLData eventData = data.getDocumentPart(getRootName());
                if (eventData != null) {
                    try {
                        // Integer.MIN_VALUE serves as the absent default, so a document whose
                        // action really is that number is rejected too.
                        int action = eventData.getAttributeIntegerValue(ACTION_ATTR, Integer.MIN_VALUE);
                        if (action == Integer.MIN_VALUE) {
                            throw new RPTEventConversionException(
                                    new XMLException(ACTION_ATTR, eventData.getName())
                            );
                        }

                        XMLData recordData = eventData.getDocumentPart(RECORD_ELEMENT);
                        if (recordData == null) {
                            throw new RPTEventConversionException(
                                    XMLException.createElementNotFoundInElement(RECORD_ELEMENT, getRootName())
                            );
                        }

                        String recordIdentifier = recordData.getAttributeStringValue(RECORD_IDENTIFIER_ATTR, null);
                        if (recordIdentifier == null) {
                            throw new RPTEventConversionException(
                                    new XMLException(RECORD_IDENTIFIER_ATTR, eventData.getName())
                            );
                        }

                        ISizedIterator it = recordData.getDocumentPartsByTagName(FIELD_ELEMENT);
                        int recordFieldCount = it.size();
                        int[] types = new int[recordFieldCount];
                        String[] identifiers = new String[recordFieldCount];
                        String[] values = new String[recordFieldCount];

                        for (int i = 0; i < recordFieldCount; ++i) {
                            XMLData fieldData = (XMLData) it.next();
                            // Field identifiers come back as strings whatever their original type,
                            // and a missing value becomes an empty string.
                            identifiers[i] = fieldData.getAttributeStringValue(FIELD_IDENTIFIER_ATTR);
                            values[i] = fieldData.getAttributeStringValue(FIELD_VALUE_ATTR, "");
                            types[i] = fieldData.getAttributeIntegerValue(FIELD_TYPE_ATTR);
                        }

                        result = createRecordEvent(this, action,
                                createRecord(recordIdentifier, identifiers, values, types), false);
                    } catch (Throwable e) {
                        throw new RPTEventConversionException(e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Class getSourceEventClass() {
        return RPTXmlEvent.class;
    }

    @Override
    public Class getResultEventClass() {
        return RPTRecordEvent.class;
    }

    protected RPTRecordEvent createRecordEvent(Object source, int action, IRPTRecord newRecord, boolean flag) {
        // action 3 carries the record as a record update
        if (action == RPTRecordEvent.EVENT_RECORD_UPDATED) {
            // The update-form constructor takes no action argument, so the record is first turned
            // into an IRPTRecordUpdate.
            IRPTRecordUpdate recordUpdate = (IRPTRecordUpdate) RPTRecordConverter.convertRecordUpdate(newRecord);
            return new RPTRecordEvent(source, recordUpdate, flag);
        }

        return new RPTRecordEvent(source, action, newRecord, flag);
    }

    /**
     * Field i is numeric when Value.canHaveNumericRepresentation accepts its type; its text is
     * then parsed through numericValue and stored as a double, and otherwise the text is stored as
     * is. The three arrays must have equal length, with types driving the loop.
     */
    protected IRPTRecord createRecord(Object identifier, Object[] fieldIdentifiers, String[] fieldValues, int[] types) {
        RPTDefaultRecord result = new RPTDefaultRecord(identifier, createRecordContext(fieldIdentifiers, types));

        for (int i = 0; i < types.length; ++i) {
            if (Value.canHaveNumericRepresentation(types[i])) {
                numericValue.setType(types[i]);
                numericValue.setValue(fieldValues[i]);
                result.setNumericFieldValueAt(numericValue.doubleValue(), i);
            } else {
                result.setStringFieldValueAt(fieldValues[i], i);
            }
        }

        return result;
    }

    protected RPTRecordContext createRecordContext(Object[] fieldIdentifiers, int[] types) {
        return new RPTRecordContext(fieldIdentifiers, types);
    }

    // Round-trips a record event through XML and prints whether the XML text is unchanged.
    public static void main(String[] args) throws RPTEventConversionException {

        // Three fields, f1, f2 and f3, with types 3, 2 and 6; only index 1 is given a value,
        // 123.456, and the others are left unset.
        RPTRecordContext context = new RPTRecordContext(new Object[] { "f1", "f2", "f3" },
                new int[] { 3, 2, 6 });

        RPTDefaultRecord rec0 = new RPTDefaultRecord("id", context);

        rec0.setNumericFieldValueAt(123.456, 1);

        RPTRecordEventToXmlConverter toXml = new RPTRecordEventToXmlConverter(null);
        RPTXmlToRecordEventConverter fromXml = new RPTXmlToRecordEventConverter(null);

        // xml0 is the XML text of an insert event for rec0, with an empty source string and null
        // converter identifiers.
        String xml0 = ((RPTXmlEvent) toXml.convertEvent(new RPTRecordEvent("", RPTRecordEvent.EVENT_RECORD_INSERTED, rec0, false))).getXMLData()
                .toString();

        // The text is parsed back with XMLData.valueOf, converted to a record event and written to
        // XML again, so xml1 matches xml0 only if every field survives both directions.
        String xml1 = ((RPTXmlEvent) toXml.convertEvent(fromXml.convertEvent(new RPTXmlEvent("",
                XMLData.valueOf(xml0), false)))).getXMLData().toString();

        System.out.println(xml0.equals(xml1));

    }
}
