/*
 * Table data that also keeps targeting state in a helper, so targeted-field changes are tracked
 * beside the base change flags. init builds the helper, which processes only fields that are local
 * to this data, and every change-flag call is passed on to it. prepareCalculationOrders adds an
 * order for the TARGETED_FIELDS_UPDATED reason, listing the fields that depend on any targeted
 * field. clone gives each copy its own helper clone.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.table.RPTCalculationReason;
import com.zalrizo.report.table.RPTTableData;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.targeting.IRPTTargetedField;
import com.zalrizo.report.targeting.IRPTTargetedReportRecordContext;
import com.zalrizo.report.targeting.RPTTargetedReportRecordContextHelper;
import com.zalrizo.report.targeting.RPTTargetingFieldSet;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.iterator.IteratorUtils;

public class RPTTargetedTableData extends RPTTableData implements IRPTTargetedReportRecordContext {
	
	private static final long serialVersionUID = 7434074234704148139L;
	
	/**
	 * Transient, so it is not serialized; only init and clone assign it.
	 */
	protected transient RPTTargetedReportRecordContextHelper targetedReportRecordContextHelper_;
	
	public RPTTargetedTableData(RPTTableElementSpec tableElementSpec) {
		super(tableElementSpec);
	}
	
    protected RPTTargetedReportRecordContextHelper createTargetedReportRecordContextHelper(RPTTableElementSpec tableElementSpec) {
    	// Anonymous subclass: a targeted field that is not local at its index is skipped instead
    	// of being processed.
    	return new RPTTargetedReportRecordContextHelper(this) {
    		@Override
    		protected void processTargetedField(IRPTTargetedReportRecordContext context, int fieldIndex, IRPTTargetedField targetedField) {
    			if (RPTTargetedTableData.this.isFieldLocalAt(fieldIndex))
    				super.processTargetedField(context, fieldIndex, targetedField);
    		}
    	};
    }

	@Override
	protected void init(RPTTableElementSpec tableElementSpec) {
		super.init(tableElementSpec);
		// Built only after super.init returns, so the field is null until then.
		targetedReportRecordContextHelper_ = createTargetedReportRecordContextHelper(tableElementSpec);
	}

	@Override
	protected void prepareCalculationOrders() {
		super.prepareCalculationOrders();
		// Collects, for the TARGETED_FIELDS_UPDATED reason, each field index i that depends on a
		// targeted field index of some field set. For example, if field 3 depends on targeted
		// field 1, index 3 is listed.
		IntArrayList changedFieldIndices = new IntArrayList();
		for (int i=0; i<getFieldCount(); i++) {
			RPTTargetingFieldSet[] fieldSets = targetedReportRecordContextHelper_.getFieldSets();
			for (RPTTargetingFieldSet fieldSet : fieldSets) {
				for (int fieldIndex : fieldSet.getTargetedFieldIndices())
					if (doesFieldDependOn(i,fieldIndex)) {
						changedFieldIndices.add(i);
						break;
					}
			}
		}
		calculationOrderByReason_.put(RPTCalculationReason.TARGETED_FIELDS_UPDATED, IteratorUtils.createIntIterator(changedFieldIndices.toArray()));
	}

	@Override
	public RPTTargetedReportRecordContextHelper getTargetedReportRecordContextHelper() {
		return targetedReportRecordContextHelper_;
	}

	@Override
	public void setFieldChangedAt(int fieldIndex) {
		// The helper is null until init creates it, so changes flagged before that reach only the
		// base data.
		if (targetedReportRecordContextHelper_!=null)
			targetedReportRecordContextHelper_.setFieldChangedAt(fieldIndex);
		super.setFieldChangedAt(fieldIndex);
	}

	@Override
	public void markAllFieldsNonChanged() {
		super.markAllFieldsNonChanged();
		targetedReportRecordContextHelper_.markAllFieldsNonChanged();
	}

	@Override
	public void markAllFieldsChanged() {
		super.markAllFieldsChanged();
		targetedReportRecordContextHelper_.markAllFieldsChanged();
	}

    public final boolean wereSubscriptionFieldsChanged() {
    	return targetedReportRecordContextHelper_.wereSubscriptionFieldsChanged();
    }

    @Override
	public Object clone() throws CloneNotSupportedException {
    	RPTTargetedTableData tableData = (RPTTargetedTableData)super.clone();
    	// The copy gets the helper's clone, so marking fields on the copy goes to that clone and
    	// not to this object's helper.
    	tableData.targetedReportRecordContextHelper_ = targetedReportRecordContextHelper_.clone();
		return tableData;
	}
}
