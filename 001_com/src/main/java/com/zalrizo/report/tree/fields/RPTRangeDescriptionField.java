/*
 * Maps a numeric source field of a record to a range group value, using an RPTRangeGrouperHelper
 * loaded from the range settings named in the metadata. The constructor loads the helper and, when
 * the metadata holds no values yet, has the helper fill in the valid values. Both getters look up
 * the source field index once, read the number and return the range group's double or string form.
 * The only dependency declared is on the source field at the same level.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.util.RPTRangeGrouperHelper;

/**
 * A field that "translates" stored data key values to range values.
 * Translation is defined by a range settings resource.
 */
public class RPTRangeDescriptionField extends RPTTreeFieldBase implements IRPTStatefulField {
    
    private RPTRangeGrouperHelper rangeGrouper;
    /**
     * -2 means not yet looked up. A negative index from getFieldIndex makes the getters return NaN
     * or null.
     */
    private int sourceFieldIndex;

    public RPTRangeDescriptionField(IRPTTreeFieldMetaData metaData) {
        super(metaData);
        // Checked first, because getDescriptionMetaData casts without checking.
        if (!(metaData instanceof RPTRangeDescriptionFieldMetaData)) {
            throw new IllegalStateException("Field metadata should be of \"" +
                    RPTRangeDescriptionFieldMetaData.class.getName() + "\" type");
        }
        
        rangeGrouper = RPTRangeGrouperHelper.load(getDescriptionMetaData().getRangeSettingsKeyFieldId(),
                getDescriptionMetaData().getRangeSettingsResource(), getDescriptionMetaData());
        
        // Valid values are filled from the range settings only when the metadata defines none of
        // its own.
        if (!metaData.hasValues()) {
            rangeGrouper.fillValidValues(getDescriptionMetaData());
        }
        resetFieldIndex();
    }
    

    /* implementation */
    
    protected RPTRangeGrouperHelper.RangeGroupValue getRangeGroupValue(IRPTRecord record) {
        // The index comes from the first record's context and is reused for every later record, so
        // all records must share one layout.
        if (sourceFieldIndex == -2) {
            sourceFieldIndex = record.getRecordContext().getFieldIndex(getDescriptionMetaData().getSourceDataFieldId());
        }
        
        // A missing source field gives null, which the public getters turn into NaN or null.
        return sourceFieldIndex >= 0 ? rangeGrouper.getRangeGroupValue(record.getNumericFieldValueAt(sourceFieldIndex), record) : null;
    }
    
    private RPTRangeDescriptionFieldMetaData getDescriptionMetaData() {
        return (RPTRangeDescriptionFieldMetaData)getFieldMetaData();
    }
    
    private void resetFieldIndex() {
        this.sourceFieldIndex = -2;
    }
    
    /**
     * Public API
     */
    
    public Object clone() {
        RPTRangeDescriptionField result = (RPTRangeDescriptionField)super.clone();
        // The copy clears its cached index and looks it up again from the next record it sees.
        result.resetFieldIndex();
        return result;
    }

    public Object[] getLowerLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public Object[] getSameLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        return new Object[] {getDescriptionMetaData().getSourceDataFieldId() };
    }

    public double getNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        // The node is passed where an IRPTRecord is expected, so its own field values are read as
        // the source data.
        RPTRangeGrouperHelper.RangeGroupValue value = getRangeGroupValue(node);
        return value != null ? value.doubleValue() : Double.NaN;
    }

    public String getStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        RPTRangeGrouperHelper.RangeGroupValue value = getRangeGroupValue(node);
        return value != null ? value.toString() : null;   
    }
}
