/*
 * Addition operator '+' at low priority, the loosest level, shared with binary '-', returning the
 * plain double sum of both operands.
 */
package com.zalrizo.util.expr.math.operations;

public class PlusBinaryOperation extends AbstractBinaryMathOperation
{

	public static final PlusBinaryOperation VALUE = new PlusBinaryOperation();
    public static final String STRING_PRESENTATION = "+";
    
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
		return arg1 + arg2;
	}

}
