/*
 * Turns an arbitrary value into a double, reporting failure with ExprException.
 */
package com.zalrizo.util.expr;

public interface INumberConverter {
	public double convertToNumber(Object obj) throws ExprException;
}
