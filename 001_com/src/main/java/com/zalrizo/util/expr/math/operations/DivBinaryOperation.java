/*
 * Division operator '/' at middle priority, using plain double division, so 1 / 0 yields Infinity
 * and 0 / 0 yields NaN rather than throwing.
 */
package com.zalrizo.util.expr.math.operations;

public class DivBinaryOperation extends AbstractBinaryMathOperation
{

	public static final DivBinaryOperation VALUE = new DivBinaryOperation();
    public static final String STRING_PRESENTATION = "/";

    public int getPriority()
    {
        return MIDDLE_PRIORITY;
    }

	public String toString()
	{
		return STRING_PRESENTATION;
	}

	public double perform(double arg1, double arg2)
	{
		return arg1 / arg2;
	}

}
