/*
 * Power operator '^' at high priority, delegating to Math.pow, so 2 ^ 10 gives 1024.0 and a
 * negative base with a fractional exponent gives NaN.
 */
package com.zalrizo.util.expr.math.operations;

public class PowerBinaryOperation extends AbstractBinaryMathOperation
{

	public static final PowerBinaryOperation VALUE = new PowerBinaryOperation();
    public static final String STRING_PRESENTATION = "^";

    public int getPriority()
    {
        return HIGH_PRIORITY;
    }

	public String toString()
	{
		return STRING_PRESENTATION;
	}

	public double perform(double arg1, double arg2)
	{
		return Math.pow(arg1, arg2);
	}

}
