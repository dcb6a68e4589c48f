/*
 * Holds the settings of a conditional text format field: the condition expression, the true and
 * false templates, and the fields metadata they refer to. checkStructure validates the condition
 * by building it. getParameterIds gathers parameter ids from the condition and then from each
 * template in turn. getDescription falls back to the condition text when no description is set.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.fields.RPTTextFormatFieldMetaDataDependencyHelper;
import com.zalrizo.report.table.RPTTableMetaDataException;
import com.zalrizo.util.ExpressionFieldMetaDataDependencyHelper;
import com.zalrizo.util.IExpressionFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;

/**
 * Table field with template string.
 * 
 */
public class RPTTableConditionalTextFormatFieldMetaData extends RPTTableFieldMetaData implements IExpressionFieldMetaData,
		IParameterProvider {
	/**
	 * Matches the expression type used by RPTTableConditionalTextFormatField, so validation builds
	 * the condition with the same type the field uses.
	 */
	private static final int EXPRESSION_TYPE = 11;

	protected String expr_;
	protected String ifTrueTemplateString_;
	protected String ifFalseTemplateString_;
	protected IFieldsMetaData fieldsMetaData_;

	public RPTTableConditionalTextFormatFieldMetaData() {
		super();
	}

	public RPTTableConditionalTextFormatFieldMetaData(Object attrs) {
		super(attrs);
	}

	public static String getTypeDescription() {
		return "Conditional text format field";
	}

	public String getExpression() {
		return expr_;
	}

	public void setExpression(String expr) {
		this.expr_ = expr;
	}

	public String getIfTrueTemplateString() {
		return ifTrueTemplateString_;
	}

	public void setIfTrueTemplateString(String template) {
		this.ifTrueTemplateString_ = template;
	}

	public String getIfFalseTemplateString() {
		return ifFalseTemplateString_;
	}

	public void setIfFalseTemplateString(String template) {
		this.ifFalseTemplateString_ = template;
	}

	public void setFieldsMetaData(IFieldsMetaData fmd) {
		this.fieldsMetaData_ = fmd;
	}

	public IFieldsMetaData getFieldsMetaData() {
		return fieldsMetaData_;
	}

	public void checkStructure() throws RPTMetaDataException {
		try {
			// The built expression is discarded; only whether creation throws matters. Any
			// exception is wrapped into a metadata error naming this field.
			UtilityFunctions.createExpression(expr_, EXPRESSION_TYPE, fieldsMetaData_);
		} catch (final Exception e) {
			throw RPTTableMetaDataException.createErrorInFieldExpression(
					getIdentifier(), e);
		}
	}

	@Override
	public String getDescription() {
		String result = super.getDescription();
		if (result == null) {
			result = expr_;
		}
		return result;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public <C extends Collection<Object>> C getParameterIds(final C parameterIds) {
		// Each helper call is given the collection returned by the previous one, chaining the
		// condition, then the true template, then the false template.
		final Collection result = ExpressionFieldMetaDataDependencyHelper.getParameterIds(
				this, parameterIds);
		final Collection withTrueTemplate = RPTTextFormatFieldMetaDataDependencyHelper.getParameterIds(
				getIfTrueTemplateString(), getFieldsMetaData(), null, result);
		return (C) RPTTextFormatFieldMetaDataDependencyHelper.getParameterIds(getIfFalseTemplateString(),
				getFieldsMetaData(), null, withTrueTemplate);
	}
}
