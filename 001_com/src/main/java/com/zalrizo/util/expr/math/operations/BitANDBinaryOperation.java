/*
 * Bitwise AND operator '&' at middle priority: both operands are truncated to long, so 6.9 & 3.2
 * computes 6 & 3 = 2.0.
 */
package com.zalrizo.util.expr.math.operations;

public class BitANDBinaryOperation extends AbstractBinaryMathOperation
{

	public static final BitANDBinaryOperation VALUE = new BitANDBinaryOperation();
    public static final String STRING_PRESENTATION = "&";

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
		return (long)arg1 & (long)arg2;
	}

}
