/*
 * Two-argument function named RANDOMINT whose calculate step draws a uniformly random whole number
 * between its two bounds, given in either order.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * RANDOMINT(a, b): a random integer between a and b, both included.
 */
public class RandomIntFunction extends AbstractBinaryFunction {

	public RandomIntFunction(IMathEvaluatable argument1, IMathEvaluatable argument2, IUnaryOperation unaryOperation) {
		super(argument1, argument2, unaryOperation);
	}

	public String getStringPresentation() {
		return "RANDOMINT";
	}

	protected double calculate(double arg1, double arg2) {
		// The bounds are narrowed to the whole numbers inside them, so for 4.2 and 1.5 from is 2
		// and to is 4, and the result is 2, 3 or 4.
		long from = (long) Math.ceil(Math.min(arg1, arg2));
		long to = (long) Math.floor(Math.max(arg1, arg2));
		// Math.random() is below 1, so the truncated product lies in 0..to-from; when no whole
		// number lies between the bounds, as for 1.2 and 1.8, from exceeds to, the product is 0
		// and the result is from.
		return from + (long) (Math.random() * (to - from + 1));
	}
}
