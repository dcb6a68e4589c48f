/*
 * Builds a BoolExpr from one condition text, bound to one fields metadata, which is null when the
 * data is null. The base pool calls create only on a cache miss and reuses the result on this
 * thread.
 */
package com.zalrizo.util.defaulting.pool;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

/**
 * Parsed boolean expressions of one condition text.
 */
public class DefaulterBooleanExpressionPool extends AbstractDefaulterPool<BoolExpr> {

	public DefaulterBooleanExpressionPool(String expression) {
		super(expression);
	}

	protected BoolExpr create(String expression, IFieldsMetaData fieldsMetaData) throws DefaulterException {
		try {
			BoolExpr expr = new BoolExpr(fieldsMetaData);
			expr.parse(expression);
			return expr;
		} catch (ExprException e) {
			// A parse failure becomes a DefaulterException that names the expression text.
			throw DefaulterException.createInvalidExpressionError(expression, e);
		}
	}
}
