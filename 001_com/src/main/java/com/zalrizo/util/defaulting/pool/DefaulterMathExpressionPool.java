/*
 * Builds a MathExpr from one calculated-value text when the base pool has none cached for this
 * thread and fields metadata.
 */
package com.zalrizo.util.defaulting.pool;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.math.MathExpr;

/**
 * Parsed math expressions of one calculated value.
 */
public class DefaulterMathExpressionPool extends AbstractDefaulterPool<MathExpr> {

	public DefaulterMathExpressionPool(String expression) {
		super(expression);
	}

	protected MathExpr create(String expression, IFieldsMetaData fieldsMetaData) throws DefaulterException {
		try {
			return new MathExpr(fieldsMetaData, expression);
		} catch (ExprException e) {
			// An ExprException from the constructor is rethrown as a DefaulterException that names
			// the expression.
			throw DefaulterException.createInvalidExpressionError(expression, e);
		}
	}
}
