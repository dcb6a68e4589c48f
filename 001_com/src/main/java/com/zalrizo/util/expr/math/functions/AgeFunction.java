/*
 * The current clock minus the argument. An argument 60000 ms in the past gives 60000, a future
 * time gives a negative value, and NaN gives NaN.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * AGE(t): milliseconds elapsed since the time t (milliseconds since epoch).
 */
public class AgeFunction extends AbstractFunction {

	public AgeFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		super(argument, unaryOperation);
	}

	public String getStringPresentation() {
		return "AGE";
	}

	protected double calculate(double arg) {
		return System.currentTimeMillis() - arg;
	}
}
