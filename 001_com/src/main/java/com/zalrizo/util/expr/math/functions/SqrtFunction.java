/*
 * One-argument function named SQRT whose calculate step returns the square root of its argument.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * SQRT(x): square root of x.
 */
public class SqrtFunction extends AbstractFunction {

	public SqrtFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		super(argument, unaryOperation);
	}

	public String getStringPresentation() {
		return "SQRT";
	}

	protected double calculate(double arg) {
		// Negative or NaN arguments give NaN rather than an error, so SQRT(-4) is NaN and SQRT(9)
		// is 3.
		return Math.sqrt(arg);
	}
}
