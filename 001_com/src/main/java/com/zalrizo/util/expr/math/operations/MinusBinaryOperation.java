/*
 * Subtraction operator '-' at low priority, the same level as '+', doing plain double subtraction
 * of the right operand from the left.
 */
package com.zalrizo.util.expr.math.operations;

public class MinusBinaryOperation extends AbstractBinaryMathOperation
{

	public static final MinusBinaryOperation VALUE = new MinusBinaryOperation();
    public static final String STRING_PRESENTATION = "-";

    public int getPriority()
    {
        return LOW_PRIORITY;
    }

	public String toString()
	{
		return STRING_PRESENTATION;
	}

	public double perform(double arg1, double arg2)
	{
		return arg1 - arg2;
	}

}
