/*
 * ABS in interpreted expressions. The shared one-argument evaluation passes the argument's value
 * to calculate: -3 gives 3, and NaN stays NaN.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * ABS(x): absolute value of x.
 */
public class AbsoluteFunction extends AbstractFunction {

	public AbsoluteFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		super(argument, unaryOperation);
	}

	public String getStringPresentation() {
		return "ABS";
	}

	protected double calculate(double arg) {
		return Math.abs(arg);
	}
}
