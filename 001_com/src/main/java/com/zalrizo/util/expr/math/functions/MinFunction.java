/*
 * Two-argument function named MIN whose calculate step returns the smaller of its two numbers,
 * e.g. MIN(3, 7) gives 3.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * MIN(a, b): the lesser of a and b.
 */
public class MinFunction extends AbstractBinaryFunction {

	public MinFunction(IMathEvaluatable argument1, IMathEvaluatable argument2, IUnaryOperation unaryOperation) {
		super(argument1, argument2, unaryOperation);
	}

	public String getStringPresentation() {
		return "MIN";
	}

	protected double calculate(double arg1, double arg2) {
		// Math.min returns NaN if either argument is NaN, and treats -0.0 as less than 0.0.
		return Math.min(arg1, arg2);
	}
}
