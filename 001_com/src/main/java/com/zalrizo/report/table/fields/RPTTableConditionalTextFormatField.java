/*
 * Formats a record as text with one of two templates, picked by a condition expression evaluated
 * on that record. The constructor compiles the condition against the fields metadata. prepare
 * builds the two quick formatters and a caching value filler large enough for either template. For
 * each record, getFormatter evaluates the condition through a record filler into a reused Value
 * and returns the matching formatter. The field is text-only, and its dependencies are the field
 * names used by the condition and both templates.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTCachingRecordValueFiller;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;

import java.util.HashSet;
import java.util.Set;

/**
 * Text format field that chooses one of two templates depending on
 * the value of a condition expression evaluated on the record.
 */
public class RPTTableConditionalTextFormatField extends
		RPTTableTextFormatField {
	/**
	 * Same expression type as RPTTableConditionalTextFormatFieldMetaData uses in checkStructure,
	 * so the check and this field build the condition with the same type.
	 */
	private static final int EXPRESSION_TYPE = 11;

	private IExpression expression;
	private RPTRecordFieldValueFiller recordFiller;
	/**
	 * Scratch result reused by every evaluation; clones get their own copy.
	 */
	private Value conditionValue = new Value();

	private TextFormatter.QuickFormatter ifTrueFormatter;
	private TextFormatter.QuickFormatter ifFalseFormatter;

	public RPTTableConditionalTextFormatField(IRPTTableFieldMetaData fieldMetaData) throws Exception {
		super(fieldMetaData);
		expression = UtilityFunctions.createExpression(getConditionalFieldMetaData().getExpression(),
				EXPRESSION_TYPE, getConditionalFieldMetaData().getFieldsMetaData());
	}

	@Override
	protected void checkMetaData(IRPTTableFieldMetaData fieldMetaData) {
		if (!(fieldMetaData instanceof RPTTableConditionalTextFormatFieldMetaData)) {
	            throw new IllegalStateException("Field meta data should be of \""
	                    + RPTTableConditionalTextFormatFieldMetaData.class.getName() + "\" type");
	        }
	    }

	@Override
	protected void prepare() {
		recordFiller = new RPTRecordFieldValueFiller();

		String ifTrueTemplateString = getConditionalFieldMetaData().getIfTrueTemplateString();
		String ifFalseTemplateString = getConditionalFieldMetaData().getIfFalseTemplateString();

		ifTrueFormatter = new TextFormatter().createQuickFormatter(ifTrueTemplateString);
		ifFalseFormatter = new TextFormatter().createQuickFormatter(ifFalseTemplateString);

		// Sized for the larger template: with 3 keys in the true template and 5 in the false one,
		// the filler holds 5.
		valueFiller_ = new RPTCachingRecordValueFiller(Math.max(ifTrueFormatter.getKeyCount(),
				ifFalseFormatter.getKeyCount()));
	}

	private RPTTableConditionalTextFormatFieldMetaData getConditionalFieldMetaData() {
		return (RPTTableConditionalTextFormatFieldMetaData) getFieldMetaData();
	}

	/**
	 * Needs prepare to have run, since it reads both formatters; with no fields metadata the field
	 * reports no dependencies.
	 */
	public Object[] getDependencies(final RPTTableElementSpec te) {
		final IFieldsMetaData fmd = getConditionalFieldMetaData().getFieldsMetaData();
		Object[] result = NO_FIELD_DEPENDENCIES;
		if (fmd != null) {
			Set<Object> deps = new HashSet<Object>();
			UtilityFunctions.addAll(deps, ExprUtils.getFieldNames(expression));
			UtilityFunctions.addAll(deps, ifTrueFormatter.getKeyIdentifiers());
			UtilityFunctions.addAll(deps, ifFalseFormatter.getKeyIdentifiers());
			Object[] filedIds = fmd.getAllFieldIds();
			// Names that are not field ids of the metadata are dropped. Example: a condition on a,
			// a true template using a and b, and a false template using c, with field ids a, c and
			// d, give a and c.
			result = UtilityFunctions.findIntersectionOfArrays(deps.toArray(), filedIds);
		}
		return result;
	}

	public double getNumericValue(final IRPTTableRecord rec, final RPTAbstractTableElement te,
			final RPTEvent fp) {
		throw new IllegalStateException(RPTTableConditionalTextFormatField.class.getName()
				+ " cannot work with double values, only String can be used");
	}

	@Override
	protected TextFormatter.QuickFormatter getFormatter(IRPTRecord rec) {
		return evaluateCondition(rec) ? ifTrueFormatter : ifFalseFormatter;
	}

	private boolean evaluateCondition(IRPTRecord rec) {
		try {
			// purge sits in the finally block so it runs even when calculating the expression
			// throws.
			recordFiller.setRecord(rec);
			UtilityFunctions.calculateExpression(recordFiller, expression, EXPRESSION_TYPE,
					conditionValue);
			return conditionValue.booleanValue();
		} finally {
			recordFiller.purge();
		}
	}

	@Override
	public Object clone() {
		RPTTableConditionalTextFormatField field = (RPTTableConditionalTextFormatField) super.clone();
		field.conditionValue = (Value) conditionValue.clone();
		try {
			// If the expression cannot be cloned, the error is logged and the clone keeps the
			// original expression.
			field.expression = expression.clone();
		} catch (CloneNotSupportedException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		return field;
	}
}
