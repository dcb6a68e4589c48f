/*
 * COS with the argument in radians. NaN or infinite arguments give NaN through Math.cos.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * COS(x): cosine of x (radians).
 */
public class CosFunction extends AbstractFunction {

	public CosFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		super(argument, unaryOperation);
	}

	public String getStringPresentation() {
		return "COS";
	}

	protected double calculate(double arg) {
		return Math.cos(arg);
	}
}
