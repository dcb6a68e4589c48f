/*
 * Bitwise OR operator '|' at middle priority: operands are truncated to long before combining, so
 * 5.7 | 2.1 computes 5 | 2 = 7.0.
 */
package com.zalrizo.util.expr.math.operations;

public class BitORBinaryOperation extends AbstractBinaryMathOperation
{

	public static final BitORBinaryOperation VALUE = new BitORBinaryOperation();
    public static final String STRING_PRESENTATION = "|";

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
		return (long)arg1 | (long)arg2;
	}

}
