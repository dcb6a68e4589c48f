/*
 * Numeric-only variant of the record value field that returns the absolute value of the parent's
 * numeric result.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;

/**
 * This class represents table field based on absolute value of a record field.
 */
public class RPTTableAbsoluteRecordValueField extends RPTTableRecordValueField {
    
    public RPTTableAbsoluteRecordValueField(IRPTTableFieldMetaData md) {
        super(md);
    }
    
	@Override
	public String getStringValue(IRPTTableRecord rec, RPTAbstractTableElement te, RPTEvent fp) {
		// Always fails, so this field can be read only through getNumericValue.
		throw new IllegalStateException(RPTTableAbsoluteRecordValueField.class.getSimpleName() + 
				" cannot work with String values, only double can be used");
	}

	@Override
	public double getNumericValue(IRPTTableRecord rec, RPTAbstractTableElement te, RPTEvent fp) {
		// Example: a parent value of -3.5 yields 3.5; NaN stays NaN.
		return Math.abs(super.getNumericValue(rec, te, fp));
	}
}
