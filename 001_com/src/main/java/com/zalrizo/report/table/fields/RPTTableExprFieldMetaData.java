/*
 * Holds the settings of an expression field: the expression text, the fields metadata it is
 * resolved against, and whether it should be compiled. checkStructure validates the expression by
 * building it, and parameter ids come from the expression helper. Equality adds the expression
 * text to the inherited comparison.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.fields.IRPTCompilableExprFieldMetaData;
import com.zalrizo.report.table.RPTTableMetaDataException;
import com.zalrizo.util.ExpressionFieldMetaDataDependencyHelper;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;

/**
 * Table field with expressions.
 */
public class RPTTableExprFieldMetaData extends RPTTableFieldMetaData implements
		IRPTCompilableExprFieldMetaData, IParameterProvider {
	protected String expr_;
	protected IFieldsMetaData fieldsMetaData_;
	/**
	 * Starts at DEFAULT_COMPILE and changes only through setCompile.
	 */
	private boolean compile = DEFAULT_COMPILE;

	public RPTTableExprFieldMetaData() {
		super();
	}

	public RPTTableExprFieldMetaData(Object attrs) {
		super(attrs);
	}

	public String getExpression() {
		return expr_;
	}

	public static String getTypeDescription() {
		return "Expression field";
	}

	public void setExpression(String expr) {
		this.expr_ = expr;
	}

	public void setFieldsMetaData(IFieldsMetaData fmd) {
		this.fieldsMetaData_ = fmd;
	}

	public IFieldsMetaData getFieldsMetaData() {
		return fieldsMetaData_;
	}

	public void checkStructure() throws RPTMetaDataException {
		try {
			// Uses the field's own type, unlike the conditional field, which uses a fixed type; a
			// failure is wrapped into a metadata error naming this field.
			UtilityFunctions.createExpression(expr_, getType(), fieldsMetaData_);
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

	public <C extends Collection<Object>> C getParameterIds(final C parameterIds) {
		return ExpressionFieldMetaDataDependencyHelper.getParameterIds(this, parameterIds);
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj)
				&& UtilityFunctions.propertiesEqual(expr_, ((RPTTableExprFieldMetaData) obj).expr_);
	}

	public void setCompile(String value) {
		// Only "true" in any letter case gives true; any other text, or null, gives false.
		this.compile = Boolean.parseBoolean(value);
	}

	@Override
	public boolean isCompile() {
		return compile;
	}
}
