/*
 * Lets generic defaulting logic read and write fields of one report record by field key, using
 * Value objects. setRecord chooses the record. getValue and setValue look the key up in the
 * record's context and convert between Value and the record's numeric or string storage according
 * to the field type. All reads and writes of field data go through the protected accessors, so a
 * subclass can redirect them.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.value.Value;

public class RPTRecordDefaulterHelper implements IDefaulterHelper {

    protected IRPTRecord record_;
    private IFieldsMetaData fieldsMetaData = null;

    public RPTRecordDefaulterHelper(IFieldsMetaData utMetaData) {
        fieldsMetaData = utMetaData;
    }

    public void setRecord(IRPTRecord rec) {
        record_ = rec;
    }

    public IRPTRecord getRecord() {
        return record_;
    }

    @Override
    public com.zalrizo.util.IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }

    @Override
    public Value getValue(Object fieldKey) {
        // Null means no record is set or the field is unknown; a known field whose value is NaN or
        // null yields an empty Value of the field's type.
        Value result = null;
        if (record_ != null) {
            IRPTRecordContext ctx = record_.getRecordContext();
            int fldIndex = ctx.getFieldIndex(fieldKey);
            if (fldIndex >= 0) {
                Value value = new Value(ctx.getFieldTypeAt(fldIndex));
                if (ctx.isFieldNumericAt(fldIndex)) {
                    double dValue = getNumericFieldValue(fldIndex);
                    if (!Double.isNaN(dValue)) {
                        value.setValue(dValue);
                    }

                } else {
                    String sValue = getStringFieldValue(fldIndex);
                    if (sValue != null) {
                        value.setValue(sValue);
                    }
                }
                result = value;
            }
        }
        return result;
    }

    @Override
    public void setValue(Object fieldKey, Object value) {
        if (record_ != null) {
            IRPTRecordContext ctx = record_.getRecordContext();
            int fldIndex = ctx.getFieldIndex(fieldKey);
            if (fldIndex >= 0) {
                // The incoming object is first converted to the field's type; a null result is
                // stored as NaN in numeric fields and as null in string fields.
                Value tempValue = new Value(ctx.getFieldTypeAt(fldIndex));
                tempValue.setValue(value);
                if (ctx.isFieldNumericAt(fldIndex)) {
                    setNumericFieldValue(!tempValue.isNull() ? tempValue.doubleValue() : Double.NaN, fldIndex);
                } else {
                    setStringFieldValue(!tempValue.isNull() ? tempValue.stringValue() : null, fldIndex);
                }
            }
        }
    }

    protected void setNumericFieldValue(double numericValue, int index) {
        // A record that is not an IRPTMutableRecord is left unchanged, with no error.
        if (record_ instanceof IRPTMutableRecord) {
            ((IRPTMutableRecord) record_).setNumericFieldValueAt(numericValue, index);
        }
    }

    protected void setStringFieldValue(String stringValue, int index) {
        if (record_ instanceof IRPTMutableRecord) {
            ((IRPTMutableRecord) record_).setStringFieldValueAt(stringValue, index);
        }
    }

    protected double getNumericFieldValue(int index) {
        // Called only after getValue has found the index in the record's context, so the record is
        // set.
        return record_.getNumericFieldValueAt(index);
    }

    protected String getStringFieldValue(int index) {
        return record_.getStringFieldValueAt(index);
    }

}
