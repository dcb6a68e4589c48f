package com.zalrizo.util.value;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;

import java.util.Objects;

public class ValueCopier {
    /**
     * Gets the value of the field identified by the given fieldIndex from the
     * given record and stores it in targetValue.
     */
    public void copyRPTRecordFieldByIndexToValue(IRPTRecord record,
            int fieldIndex, Value targetValue) {
        copyRPTRecordFieldByIndexToValueInternal(record.getRecordContext(),
                record, fieldIndex, null, targetValue);
    }

    /**
     * Gets the value of the field identified by the given fieldId from the
     * given record and stores it in targetValue.
     * 
     * @throws NullPointerException
     *         if the given fieldId is null
     * @throws IllegalArgumentException
     *         if thie given fieldId doesn't represent a field in the record
     *         context
     */
    public void copyRPTRecordFieldByIdToValue(IRPTRecord record,
            Object fieldId, Value targetValue) {

        Objects.requireNonNull(fieldId, "fieldId");
        IRPTRecordContext context = record.getRecordContext();
        // A negative index from the context is rejected by the internal method, with the fieldId
        // in the message.
        int fieldIndex = context.getFieldIndex(fieldId);
        copyRPTRecordFieldByIndexToValueInternal(context, record, fieldIndex,
                fieldId, targetValue);
    }

    /**
     * Internal method used to implement
     * {@link #copyRPTRecordFieldByIndexToValue(IRPTRecord, int, Value)} and
     * {@link #copyRPTRecordFieldByIdToValue(IRPTRecord, Object, Value)}. If the
     * given fieldIndex is negative, an exception will be thrown. The exception
     * message uses the fieldId if it is not null, otherwise it uses the
     * fieldIndex.
     * 
     * @throws IllegalArgumentException
     *         if fieldIndex is negative
     */
    void copyRPTRecordFieldByIndexToValueInternal(
            IRPTRecordContext recordContext, IRPTRecord record,
            int fieldIndex, Object fieldId, Value targetValue) {
        // For example, fieldId "X" gives the message fieldId=[X]; with a null fieldId and index -1
        // the message is fieldIndex=-1.
        if (fieldIndex < 0) {
            throw new IllegalArgumentException(fieldId != null ? "fieldId=["
                    + fieldId + "]" : "fieldIndex=" + fieldIndex);
        }
        int fieldType = recordContext.getFieldTypeAt(fieldIndex);
        // The type is set before the content so that the setter chosen below stores the content
        // for that type.
        targetValue.setType(fieldType);
        if (Value.canHaveNumericRepresentation(fieldType)) {
            // Nanosecond types are copied as raw nanoseconds, not through the numeric getter.
            if (Value.isNanosRepresentation(fieldType)) {
                targetValue.setNanosSinceEpoch(record
                        .getNanosSinceEpochAt(fieldIndex));

            } else {
                targetValue.setValue(record.getNumericFieldValueAt(fieldIndex));
            }
        } else {
            targetValue.setValue(record.getStringFieldValueAt(fieldIndex));
        }
    }
}
