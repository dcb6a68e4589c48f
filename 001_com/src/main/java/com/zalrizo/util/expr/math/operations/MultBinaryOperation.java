/*
 * Multiplication operator '*' at middle priority, so it binds tighter than '+' and '-'; the
 * product is a plain double multiply.
 */
package com.zalrizo.util.expr.math.operations;

public class MultBinaryOperation extends AbstractBinaryMathOperation
{

	public static final MultBinaryOperation VALUE = new MultBinaryOperation();
    public static final String STRING_PRESENTATION = "*";
    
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
		return arg1 * arg2;
	}

}
