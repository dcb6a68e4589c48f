/*
 * Turns the numeric value of a source record field into a range-group value, which it returns both
 * as text and as a number. The constructor checks that the metadata is
 * RPTRangeDescriptionFieldMetaData and loads an RPTRangeGrouperHelper from its settings. When the
 * metadata lists no valid values, the constructor has the grouper fill them in. Each lookup
 * resolves the source field's index on the first record and caches it, then passes that record's
 * numeric value at the index to the grouper.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.util.RPTRangeGrouperHelper;

/**
 * Provides description for given range value. 
 */
public class RPTRangeDescriptionField extends RPTTableFieldBase<IRPTTableFieldMetaData> implements IRPTStatefulField {
    /**
     * Loaded once in the constructor; clones share this instance because the base clone is a
     * shallow copy.
     */
    private RPTRangeGrouperHelper rangeGrouper;
    /**
     * Index of the source field in the record, or -2 while unresolved; once set, it is reused for
     * every later record.
     */
    private int fieldIndex;

    public RPTRangeDescriptionField(IRPTTableFieldMetaData fieldMetaData) {
        super(fieldMetaData);
        if (!(fieldMetaData instanceof RPTRangeDescriptionFieldMetaData)) {
            throw new IllegalStateException("Field metadata should be of \"" + RPTRangeDescriptionFieldMetaData.class.getName() + "\" type");
        }
        rangeGrouper = RPTRangeGrouperHelper.load(
                getRangeMetaData().getRangeSettingsKeyFieldId(),
                getRangeMetaData().getRangeSettingsResource(),
                getRangeMetaData());
        // The grouper fills valid values only when the metadata has none, so values already
        // configured in the metadata are left as they are.
        if (!fieldMetaData.hasValues()) {
            rangeGrouper.fillValidValues(getRangeMetaData());
        }
        resetFieldIndex();
    }

    public String getStringValue(IRPTTableRecord record, RPTAbstractTableElement te, RPTEvent fp) {
    	RPTRangeGrouperHelper.RangeGroupValue rangeValue = getRangeGroupValue(record);
        return rangeValue != null ? rangeValue.toString() : null;
    }

	public double getNumericValue(IRPTTableRecord record, RPTAbstractTableElement te, RPTEvent fp) {
        RPTRangeGrouperHelper.RangeGroupValue rangeValue = getRangeGroupValue(record);
        return rangeValue != null ? rangeValue.doubleValue() : Double.NaN;
    }

    protected RPTRangeGrouperHelper.RangeGroupValue getRangeGroupValue(IRPTTableRecord record) {
        // -2 means the source field index has not been resolved yet
        if (fieldIndex == -2) {
            fieldIndex = record.getRecordContext().getFieldIndex(getRangeMetaData().getSourceDataFieldId());
        }
        // A negative index after resolution gives no value: the string getter then returns null
        // and the numeric getter returns NaN.
        return fieldIndex >= 0 ? rangeGrouper.getRangeGroupValue(record.getNumericFieldValueAt(fieldIndex), record) : null;
    }

	public Object[] getDependencies(RPTTableElementSpec override) {
        return new Object[] {getRangeMetaData().getSourceDataFieldId()};
    }

    private RPTRangeDescriptionFieldMetaData getRangeMetaData() {
        return (RPTRangeDescriptionFieldMetaData) getFieldMetaData();
    }

    private void resetFieldIndex() {
        fieldIndex = -2;
    }

    @Override
    public Object clone() {
        RPTRangeDescriptionField obj = (RPTRangeDescriptionField)super.clone();
        //the clone resolves its field index anew
        obj.resetFieldIndex();
        return obj;
    }

}
