/*
 * Names the function EXP and maps its single argument x to e to the power x, so EXP(0) gives 1 and
 * EXP(1) about 2.718.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * EXP(x): e raised to x.
 */
public class ExpFunction extends AbstractFunction {

	public ExpFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		super(argument, unaryOperation);
	}

	public String getStringPresentation() {
		return "EXP";
	}

	protected double calculate(double arg) {
		// Arguments above about 709.78 overflow to Infinity, and NaN stays NaN.
		return Math.exp(arg);
	}
}
