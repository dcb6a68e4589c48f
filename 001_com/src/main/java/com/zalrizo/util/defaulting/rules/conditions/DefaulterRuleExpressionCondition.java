/*
 * Condition backed by a boolean expression over the data fields. The trimmed expression text feeds
 * a DefaulterBooleanExpressionPool, from which a reusable BoolExpr is borrowed for each
 * evaluation, description or field listing. The expression's result is XORed with the inverted
 * flag.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.pool.DefaulterBooleanExpressionPool;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.HashMap;
import java.util.Map;

public class DefaulterRuleExpressionCondition extends AbstractDefaulterRuleCondition {

	/**
	 * Sets neither the expression nor the pool; only the two-argument constructor sets them.
	 */
	public DefaulterRuleExpressionCondition(boolean invert) {
		super(invert);
	}

	public DefaulterRuleExpressionCondition(String theExpression, boolean invert) throws DefaulterException {
		super(invert);
		// Blank text is rejected and surrounding whitespace is dropped, so " a = 1 " and "a = 1"
		// build equal conditions.
		if ((theExpression != null) && (theExpression.trim().length() > 0)) {
			this.expression = theExpression.trim();
			this.expressionPool = new DefaulterBooleanExpressionPool(this.expression);
		} else {
			throw DefaulterException.createExpressionIsEmptyError();
		}
	}

	public boolean evaluateImpl(IDefaulterDataProvider data) throws DefaulterException {
		try {
			return this.expressionPool.getReusable(data).evaluate(data) ^ isInverted();
		} catch (ExprException e) {
			// Evaluation errors are rethrown with the expression text attached.
			throw DefaulterException.createExpressionEvaluationError(this.expression, e);
		}
	}

	public String getExpression() {
		return this.expression;
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		if ((object instanceof DefaulterRuleExpressionCondition)) {
			DefaulterRuleExpressionCondition that = (DefaulterRuleExpressionCondition) object;
			return (super.equals(object)) && (this.expression.equals(that.expression));
		}
		return false;
	}

	public String toString(IFieldsMetaData fieldsMetaData, IDefaulterDataProvider data) {
		String expressionToDisplay = this.expression;

		// When data is given, the borrowed tree is rendered by ExprUtils against that data.
		// Without data, or when borrowing fails and is logged, the raw text is shown.
		if (data != null) {
			try {
				BoolExpr expressionTree = this.expressionPool.getReusable(data);
				if (expressionTree != null) {
					expressionToDisplay = ExprUtils.toString(expressionTree, data);
				}
			} catch (DefaulterException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}

		}

		return "if " + expressionToDisplay + " evaluates to " + (isInverted() ? " false" : "true");
	}

	/**
	 * Each field the expression refers to maps to null, because an expression gives no fixed list
	 * of values. Failures are logged and leave the map empty.
	 */
	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider data) {
		Map<Object, Object[]> result = new HashMap();

		try {
			BoolExpr expressionTree = this.expressionPool.getReusable(data);
			if (expressionTree != null) {
				String[] fields = expressionTree.getFieldNames();
				if (fields != null) {
					for (String f : fields)
						result.put(f, null);
				}
				else
					return result;
			} else {
				return result;
			}
		} catch (DefaulterException e) {
			GlobalSystem.getLogFacility().warning().write("Failed to get expression fields: " + e);
		}

		return result;
	}

	private String expression;
	private DefaulterBooleanExpressionPool expressionPool;
}
