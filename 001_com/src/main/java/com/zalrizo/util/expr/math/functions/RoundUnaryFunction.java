/*
 * One-argument ROUND: calculate rounds to the nearest whole number with halves going up, so 2.5
 * gives 3 and -2.5 gives -2.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * ROUND(x): x rounded to the nearest integer (halves up).
 */
public class RoundUnaryFunction extends AbstractFunction {

	public RoundUnaryFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		super(argument, unaryOperation);
	}

	public String getStringPresentation() {
		return "ROUND";
	}

	protected double calculate(double arg) {
		// The NaN check keeps NaN, since Math.round(NaN) returns 0.
		return Double.isNaN(arg) ? Double.NaN : Math.round(arg);
	}
}
