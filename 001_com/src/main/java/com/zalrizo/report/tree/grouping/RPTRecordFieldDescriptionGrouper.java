package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

/**
 * Implements record field description grouper.
 * It's similar to  {@link RPTRecordFieldGrouper record field grouper}, 
 * except that this grouper tries to lookup and return a value description for group name instead of a plain data value. 
 * 
 */
public class RPTRecordFieldDescriptionGrouper extends RPTGrouperBase {
    
    /**
     * Grouper constructor.
     * @param metaData Grouper metadata.
     */
    public RPTRecordFieldDescriptionGrouper(IRPTGrouperMetaData metaData) {
        super(metaData);
        if (!(metaData instanceof RPTRecordFieldDescriptionGrouperMetaData))
            throw new IllegalStateException(
                "Grouper meta data should be of \""+
                RPTRecordFieldDescriptionGrouperMetaData.class.getName()+"\" type");
    }
    
    /**
     * {@inheritDoc}
     * @return {@link RPTRecordFieldDescriptionGrouperMetaData#getRecordFieldId()}
     */
    public Object getRecordFieldIdentifier() {
        return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldId();
    }
    
    /** 
     * This version looks up label/description for a particular data value associated with this grouper.
     * For numeric grouper types the result carries both the numeric value and its description.
     * In all other respects this method works in the same way as {@link RPTRecordFieldGrouper method with same name of the base class}.
     */
    public Object getGroupValue(IRPTRecord srcRecord) {
        // The type comes from the grouper metadata, not from the record, and decides whether the
        // result is a number or plain text.
        int fieldType = getGrouperMetaData().getType();
        // A missing field gives a NaN number described as "Undefined" for numeric types, and the
        // text "Undefined" otherwise.
        if (!RPTUtilityFunctions.isFieldSetInRecord(srcRecord, getRecordFieldIdentifier()))
            return Value.canHaveNumericRepresentation(fieldType) ? DEFAULT_GROUP_VALUE : "Undefined";
        int fieldIndex = srcRecord.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
        // The record's own field type is used here, so it can differ from the grouper type checked
        // above.
        Value fieldValue = new Value(srcRecord.getRecordContext().getFieldTypeAt(fieldIndex));
        if (srcRecord.getRecordContext().isFieldNumericAt(fieldIndex))
            fieldValue.setValue(srcRecord.getNumericFieldValueAt(fieldIndex));
        else
            fieldValue.setValue(srcRecord.getStringFieldValueAt(fieldIndex));
        // Descriptions are looked up by the value's text form, so metadata keys must match that
        // form.
        Object description = describeValue(fieldValue.toString());
        // Numeric groups keep the number for sorting and comparison, and the description for
        // display.
        return Value.canHaveNumericRepresentation(fieldType)
            ? new NumberWithDescription(fieldValue.doubleValue(), description.toString())
            : description;
    }
    
    private Object describeValue(String value) {
        RPTRecordFieldDescriptionGrouperMetaData gm = 
            (RPTRecordFieldDescriptionGrouperMetaData) getGrouperMetaData();
        Object description = gm.getValueDescription(value);
        // An empty description counts as missing, so a blank explicit entry falls through to field
        // metadata.
        if (description == null || description.toString().length() == 0) {       
            IFieldMetaData fmd = gm.getRecordFieldMetaData();
            if (fmd != null)
                description = fmd.getValueDescription(value);
        }
        // With no description from either source the raw value text is used, so the result is
        // never null or empty.
        if (description == null || description.toString().length() == 0) {
        	// By default returning corresponding value;
        	description = value;
        }
        return description;
    }
    
    /** 
     * This implementation returns these source record fields or their identifiers upon one of which
     * the type of values returned by the requested {@link RPTRecordFieldDescriptionGrouper grouper} depends.
     * @return 
     *  {@link RPTRecordFieldDescriptionGrouperMetaData#getRecordFieldId()}
     */
    @Override
    public Object[] getSourceRecordDependencies() {
        return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldDependencies();
    }
    
    /**
     * A single shared instance: NaN value with "Undefined" text.
     */
    static protected final Object DEFAULT_GROUP_VALUE = new NumberWithDescription();

    /**
     * A Number whose text is a description; equality and hashing use only the numeric value, so
     * equal numbers with different text group together.
     */
    static class NumberWithDescription extends Number {
        
        private static final long serialVersionUID = 1;
        
        private static final String UNDEFINED_TEXT = "Undefined"; 
        
        /**
         * Default constructor. 
         */
        public NumberWithDescription() {
        }
        
        /** 
         * Constructor.
         * @param value 
         *  Associated numeric value.
         * @param description
         *  Associated value description.
         */
        public NumberWithDescription(double value, String description) {
            this.value = value;
            this.description = description;
        }
        
        /**
         * Constructor.
         * @param description Description string.
         */
        public NumberWithDescription(String description) {            
            this.description = description;
        }
        
        public double doubleValue() {
            return value;
        }
        
        public float floatValue() { 
            return (float)doubleValue();
        }
        public int intValue() { 
            return (int)doubleValue();
        }
        public long longValue() {
            return (long)doubleValue();
        }
        
        public String toString() {
            return description;
        }
        
        public int hashCode() {
            // Truncates to an int; values in the same integer band share a hash, which is
            // consistent with equals.
            return intValue();
        }
        
        public boolean equals(Object obj) {
            // NaN never equals NaN with ==, so undefined instances are matched explicitly and
            // are equal to each other.
            return obj instanceof NumberWithDescription 
                && (value == ((NumberWithDescription)obj).value
                    || Double.isNaN(value) && Double.isNaN(((NumberWithDescription)obj).value));
        }
        
        private String description = UNDEFINED_TEXT;
        /**
         * NaN marks an instance made without a value.
         */
        private double value = Double.NaN;
    }
}
