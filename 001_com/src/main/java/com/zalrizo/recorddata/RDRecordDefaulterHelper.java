/*
 * Lets a defaulting routine read and write fields of one IRDRecord by field name, converting
 * values through a Value built from the field's type in the record's context. setRecord must be
 * called first. Until then, setValue does nothing and getValue returns null. One helper can serve
 * several records in turn, because setRecord replaces the current one.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.value.Value;

/**
 * Defaulter Helper for RDRecord. 
 * Can set and get values by string name
 *
 */

public class RDRecordDefaulterHelper implements IDefaulterHelper<Object, Object> {

    // Fields
    
    private final BaseFieldsMetaData fieldsMetaData;
    private IRDRecord record;
    
    // Constructor
    
    public RDRecordDefaulterHelper(BaseFieldsMetaData fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
    }
    
    // Methods
    
    public void setRecord(IRDRecord record) {
        this.record = record;
    }
    
    protected IRDRecord getRecord() {
        return record;
    }

    @Override
    public void setValue(Object name, Object value) {
        if (record != null) {
            IRDRecordContext context = record.getContext();
            int fieldTag = context.getFieldTag(name.toString());
            // A name that the context does not know gives a negative tag, and the write is skipped
            // without an error.
            if (fieldTag >= 0) {
                // The incoming value is converted through a Value of the field's type. Numeric
                // fields are then stored as a double and all others as a string.
                Value v = new Value(context.getFieldType(fieldTag));
                v.setValue(value);
                if (context.isFieldNumeric(fieldTag)) {
                    record.setDoubleFieldValue(fieldTag, v.doubleValue());
                } else {
                    record.setStringFieldValue(fieldTag, v.stringValue());
                }
            }
        }
        
    }

    /** 
     * @see com.zalrizo.util.defaulting.IDefaulterHelper#getFieldsMetaData()
     */
    @Override
    public BaseFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }

    @Override
    public Object getValue(Object name) {
        // Stays null when there is no record or the name is unknown.
        Value v = null;
        if (record != null) {
            IRDRecordContext context = record.getContext();
            int fieldTag = context.getFieldTag(name.toString());
            if (fieldTag >= 0) {
                v = new Value(context.getFieldType(fieldTag));
                if (context.isFieldNumeric(fieldTag)) {
                    double value = record.getDoubleFieldValue(fieldTag);
                    // A NaN double or a null string is treated as no stored value, and the
                    // returned Value of the field's type is left unset rather than null.
                    if (!Double.isNaN(value)) {
                        v.setValue(value);
                    }
                } else {
                    String value =  record.getStringFieldValue(fieldTag);
                    if (value != null) {
                        v.setValue(value);
                    }
                }
            }
        }
        return v; 
    }

}
