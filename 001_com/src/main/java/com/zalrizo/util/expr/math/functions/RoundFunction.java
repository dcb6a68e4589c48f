/*
 * Two-argument ROUND: calculate scales x by ten to the power of n, rounds half up to a whole
 * number and scales back.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * ROUND(x, n): x rounded to n decimal places.
 */
public class RoundFunction extends AbstractBinaryFunction {

	public RoundFunction(IMathEvaluatable argument1, IMathEvaluatable argument2, IUnaryOperation unaryOperation) {
		super(argument1, argument2, unaryOperation);
	}

	public String getStringPresentation() {
		return "ROUND";
	}

	protected double calculate(double arg1, double arg2) {
		// n is rounded first, so 2.4 means two places; ROUND(3.14159, 2) uses scale 100, 314.159
		// rounds to 314 and the result is 3.14, while a negative n rounds to tens, hundreds and so
		// on.
		double scale = Math.pow(10, Math.round(arg2));
		// NaN is checked because Math.round(NaN) would return 0.
		return Double.isNaN(arg1) ? Double.NaN : Math.round(arg1 * scale) / scale;
	}
}
