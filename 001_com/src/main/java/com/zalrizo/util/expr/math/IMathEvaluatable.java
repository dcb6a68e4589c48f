package com.zalrizo.util.expr.math;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Math expression which can be evaluated to double value
 */
@NotThreadSafe
public interface IMathEvaluatable extends IExpression {
	
	/**
	 * Evaluate expression
	 * 
	 * @param scope IValueProvider to get value of expression's fields
	 * @param numberConverter convertes result to double value
	 * @return result of expression evaluation as double value
	 * @throws ExprException if evaluation can't be performed
	 */
	double evaluate(final IValueProvider scope, final INumberConverter numberConverter) throws ExprException;

	/**
	 * Evaluate expression
	 * 
	 * @param valueFiller fills values of expression's fields
	 * @return result of expression evaluation as double value
	 * @throws ExprException if evaluation can't be performed
	 */
	double evaluate(final IValueFiller valueFiller) throws ExprException;
}
