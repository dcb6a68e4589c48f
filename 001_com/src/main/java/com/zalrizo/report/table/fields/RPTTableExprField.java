/*
 * Computes numeric table cells from an expression over other record fields. The constructor
 * requires compilable expression metadata and a numeric type. It builds an RPTCompilableExpression
 * with low-level field access and caches its field names without this field's own identifier.
 * Numeric reads and reset go straight to the compiled expression; string reads always fail.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTCompilableExprFieldMetaData;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.UtilityFunctions;

/**
 * This class represents calculated table field. The value for every cell is calculated from the fields
 * of the corresponding {@link com.zalrizo.report.record.IRPTRecord record}.
 */
public class RPTTableExprField<MetaData extends IRPTCompilableExprFieldMetaData & IRPTTableFieldMetaData>
		extends RPTTableFieldBase<MetaData> implements IRPTIndicesCachingField, IRPTStatefulField {
	private RPTCompilableExpression compilableExpression;
	/**
	 * Set at construction and not changed afterwards, so clones share the same array.
	 */
	private Object[] fieldNames;

	public RPTTableExprField(final IRPTTableFieldMetaData fieldMetaData) throws Exception {
		super(fieldMetaData);
		if (!(fieldMetaData instanceof IRPTCompilableExprFieldMetaData)) {
			throw new IllegalStateException("Field meta data should be of \""
					+ IRPTCompilableExprFieldMetaData.class.getName() + "\" type");
		}
		// numeric is set by the base constructor from the metadata type, so this check sees the
		// type given to the constructor.
		if (!isNumeric()) {
			throw new IllegalArgumentException("fields of " + getClass().getName()
					+ " class can only be numeric, but non-numeric metadata provided: "
					+ fieldMetaData);
		}
		final IRPTCompilableExprFieldMetaData md = (IRPTCompilableExprFieldMetaData) fieldMetaData;
		this.compilableExpression = new RPTCompilableExpression(md);
		compilableExpression.setUseLowLevelFieldAccess(true);
		fieldNames = compilableExpression.getFieldNames();
		// exclude own identifier
		if (UtilityFunctions.indexOfInArray(getIdentifier(), fieldNames) != -1) {
			fieldNames = UtilityFunctions.excludeFromArray(fieldNames, getIdentifier());
		}
	}

	public String getStringValue(final IRPTTableRecord rec, final RPTAbstractTableElement te,
			final RPTEvent fp) {
		throw new IllegalStateException("Field " + getIdentifier() + " has a non string type.");
	}

	public double getNumericValue(final IRPTTableRecord rec, final RPTAbstractTableElement te,
			final RPTEvent fp) {
		return compilableExpression.getNumericValue(rec);
	}

	public void reset() {
		compilableExpression.reset();
	}

	/** Returns the field names that are involved in the calculation of this field. */
	public Object[] getDependencies(final RPTTableElementSpec overrideList) {
		return fieldNames;
	}

	@Override
	public Object clone() {
		RPTTableExprField<MetaData> obj = (RPTTableExprField<MetaData>) super.clone();
		// Each clone gets its own copy of the compiled expression instead of sharing the
		// original's.
		obj.compilableExpression = compilableExpression.clone();
		return obj;
	}
}
