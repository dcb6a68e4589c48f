/*
 * Two-argument function named MAX whose calculate step returns the larger of its two numbers, e.g.
 * MAX(3, 7) gives 7.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * MAX(a, b): the greater of a and b.
 */
public class MaxFunction extends AbstractBinaryFunction {

	public MaxFunction(IMathEvaluatable argument1, IMathEvaluatable argument2, IUnaryOperation unaryOperation) {
		super(argument1, argument2, unaryOperation);
	}

	public String getStringPresentation() {
		return "MAX";
	}

	protected double calculate(double arg1, double arg2) {
		// Math.max returns NaN if either argument is NaN, and treats 0.0 as greater than -0.0.
		return Math.max(arg1, arg2);
	}
}
