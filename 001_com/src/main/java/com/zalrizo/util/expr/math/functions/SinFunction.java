/*
 * One-argument function named SIN whose calculate step returns the sine of its argument.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * SIN(x): sine of x (radians).
 */
public class SinFunction extends AbstractFunction {

	public SinFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		super(argument, unaryOperation);
	}

	public String getStringPresentation() {
		return "SIN";
	}

	protected double calculate(double arg) {
		// The argument is in radians: SIN(0) is 0 and SIN of pi/2 is 1; infinite or NaN arguments
		// give NaN.
		return Math.sin(arg);
	}
}
