package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.value.Value;

/**
 * Implements simple "record field" grouper.
 * <p>
 * <b>Description:</b><br>
 * Groups data by values of a record field associated with this grouper. 
 * The value returned by this grouper is the value of specified record field.
 * <p>
 * <b>Configuration parameters for this grouper class:</b><br>
 * - 
 * {@link RPTRecordFieldGrouperMetaData#setRecordFieldId(String) recordFieldId} - Identifies record field whose value 
 *     will be used to group data.
 *
 */
public class RPTRecordFieldGrouper extends RPTGrouperBase {

    /**
     * Grouper constructor.
     * @param metaData Grouper metadata.
     */
    public RPTRecordFieldGrouper(IRPTGrouperMetaData metaData) {
        super(metaData);
        // Each instance gets its own reusable Value, since getGroupValue changes it on every call.
        initialize();
    }

    /**
     * {@inheritDoc}
     * @return {@link RPTRecordFieldGrouperMetaData#getRecordFieldId()}
     */
    public Object getRecordFieldIdentifier() {
        return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldId();
    }
    
    /** 
     * Returns value of the record field associated with this grouper.
     * If this field is not present in the source record or its value is blank,
     * a default value "Undefined" is returned. 
     * 
     * @param srcRecord 
     *  Source data record.
     */
    public Object getGroupValue(IRPTRecord srcRecord) {
        Object result = null;
        if (RPTUtilityFunctions.isFieldSetInRecord(srcRecord, getRecordFieldIdentifier())) {
            int index = srcRecord.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
            int fieldType = srcRecord.getRecordContext().getFieldTypeAt(index);
            // The one Value is re-typed for each record, so a single grouper instance must not be
            // used by two threads at once.
            value_.setType(fieldType);
            if (Value.canHaveNumericRepresentation(fieldType))
                value_.setValue(srcRecord.getNumericFieldValueAt(index));
            else
                value_.setValue(srcRecord.getStringFieldValueAt(index));
            // The group value is always the string form, even for numeric fields.
            result = value_.stringValue();
    	}
    	// Blank or whitespace-only values group under "Undefined" together with missing fields.
    	return (result==null || result.toString().trim().length()<=0)?
            DEFAULT_GROUP_VALUE : result;
    }

    /** 
     * {@inheritDoc}
     */
    public Object clone() {
        RPTRecordFieldGrouper cloned = (RPTRecordFieldGrouper)super.clone();
        // Without this the clone would share the working Value with the original.
        cloned.initialize();
        return cloned;
    }

    protected void initialize() {
        value_ = new Value();
    }

    /** 
     * This implementation returns these source record fields or their identifiers upon one of which
     * the type of values returned by the requested {@link RPTRecordFieldGrouper grouper} depends.
     * @return {@link RPTRecordFieldGrouper#getRecordFieldIdentifier()}
     */
    @Override
    public Object[] getSourceRecordDependencies() {
        return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldDependencies();
    }

    protected Value value_;

    protected static final Object DEFAULT_GROUP_VALUE = "Undefined";
}
