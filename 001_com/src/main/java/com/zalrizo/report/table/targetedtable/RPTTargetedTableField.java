/*
 * Table field whose value comes from a targeting source record, read through the metadata's record
 * field id. When the source value is empty (NaN or null) and the metadata disallows overriding
 * with empty values, the current table record's value is kept instead. Source and table field
 * indices are looked up lazily and cached, with -2 meaning not yet looked up. Caching of the
 * source index is switched on by the metadata.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.targeting.IRPTTargetedFieldMetaData;
import com.zalrizo.report.targeting.RPTTargetingEventSourceDependency;
import com.zalrizo.util.field.IValueChangedTracker;

public class RPTTargetedTableField<MetaData extends IRPTTargetedFieldMetaData & IRPTTableFieldMetaData> 
	extends RPTAbstractTargetedTableField<MetaData> implements IRPTIndicesCachingField, IValueChangedTracker {
	
	public RPTTargetedTableField(IRPTTableFieldMetaData fieldMetaData) {
		super(fieldMetaData);
		// The metadata must also be targeted, because dependencies and the record field id come
		// from it; any other metadata throws IllegalArgumentException.
		if (!(fieldMetaData instanceof IRPTTargetedFieldMetaData))
			throw new IllegalArgumentException("Wrong metadata for the table targeted field, should be "+IRPTTargetedFieldMetaData.class.getName());
	}
	
    @Override
    protected void setFieldMetaData(MetaData fieldMetaData) {
    	super.setFieldMetaData(fieldMetaData);
    	// Caching of the source index is on only for RPTTargetedTableFieldMetaData with its flag
    	// set; with any other metadata the index is looked up on each call.
    	cacheRecordFieldIndex = fieldMetaData instanceof RPTTargetedTableFieldMetaData &&
    					((RPTTargetedTableFieldMetaData)fieldMetaData).isCacheRecordFieldIndex();
    }

    public RPTTargetingEventSourceDependency[] getTargetingEventSourceDependencies() {
        return getFieldMetaData().getTargetingSourceDependencies();
    }

    protected int getFieldIndex(IRPTRecord record, Object recordFieldId) {
		// With caching on, the index found for the first record is reused for every later record,
		// so all source records must share one field layout.
		if(cacheRecordFieldIndex){
			if(cachedRecordFieldIndex == -2){
				cachedRecordFieldIndex = record.getRecordContext().getFieldIndex(recordFieldId);
			}
			return cachedRecordFieldIndex;
		} else {
			return  record.getRecordContext().getFieldIndex(recordFieldId);
		}
	}
    
    public void reset() {
    	// Makes the next getTableFieldIndex call look the index up again.
    	cachedTableFieldIndex = -2;
    }

	public boolean isValueChanged(double oldValue, double value) {
		// NaN counts as a change only if empty overrides are allowed. Otherwise, for example, old
		// 5.0 and new NaN give false and 5.0 stays.
		return (getFieldMetaData().isAllowToOverrideWithEmptyValue() || !Double.isNaN(value)) && RPTTargetedTableRecord.defaultShouldApplyNewValue(oldValue, value);
	}

	protected int getTableFieldIndex(IRPTRecord tableRecord){
		if (cachedTableFieldIndex == -2)
			cachedTableFieldIndex = tableRecord.getRecordContext().getFieldIndex(getIdentifier());
		return cachedTableFieldIndex;
	}
	
	public double getNumericValueBasedOnRecordFromDataSource(String targetingDataSourceId,IRPTRecord record, IRPTTableRecord tableRecord, RPTAbstractTableElement tableElement) {
		double value =  Double.NaN;
		
		// With no table record, or a source record without the field (negative index), the result
		// is NaN.
		if(tableRecord != null){
			int recordFieldIndex = getFieldIndex(record,getRecordFieldId());
			if (recordFieldIndex>=0){
				value = record.getNumericFieldValueAt(recordFieldIndex);
				// Example: the source value is NaN, override is not allowed and the table record
				// holds 7.5, so the result is 7.5.
				if (Double.isNaN(value) && !getFieldMetaData().isAllowToOverrideWithEmptyValue()) {
					// check current table record's value
					int tableRecordFieldIndex = getTableFieldIndex(tableRecord);
					if (tableRecordFieldIndex >= 0) {
						value = tableRecord.getNumericFieldValueAt(tableRecordFieldIndex);
					}
				}
			}
		}
		return value;
	}

	public String getStringValueBasedOnRecordFromDataSource(String sourceTargetingSourceId, IRPTRecord record, IRPTTableRecord tableRecord, RPTAbstractTableElement element) {
		String value =  null;
		// Same rule as the numeric version, with null as the empty value.
		if (tableRecord!=null) {
			int recordFieldIndex = getFieldIndex(record,getRecordFieldId());
			if (recordFieldIndex>=0) {
				value = record.getStringFieldValueAt(recordFieldIndex);
				if (value == null && !getFieldMetaData().isAllowToOverrideWithEmptyValue()){
					// check current table record's value
					int tableRecordFieldIndex = getTableFieldIndex(tableRecord);
					if (tableRecordFieldIndex >= 0) {
						value = tableRecord.getStringFieldValueAt(tableRecordFieldIndex);
					}
				}
			}
		}
		return value;
	}

	protected Object getRecordFieldId() {
		return getFieldMetaData().getRecordFieldId();
	}

	private int cachedRecordFieldIndex = -2;
	private boolean cacheRecordFieldIndex;
	private int cachedTableFieldIndex = -2;
}
