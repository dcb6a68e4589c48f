package com.zalrizo.util.expr.math;

/**
 * Constant in math expression
 */
public interface IMathExprValue extends IMathExprElement {

	/**
	 * Constant value returned as-is, before any unary operation of the element is applied.
	 */
	double getNumber();
	
}
