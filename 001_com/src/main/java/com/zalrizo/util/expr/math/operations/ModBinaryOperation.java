/*
 * Remainder operator '%' at middle priority using Java's double remainder, whose sign follows the
 * dividend: -7 % 3 gives -1.0, and x % 0 gives NaN.
 */
package com.zalrizo.util.expr.math.operations;

public class ModBinaryOperation extends AbstractBinaryMathOperation
{

    public static final ModBinaryOperation VALUE = new ModBinaryOperation();
    public static final String STRING_PRESENTATION = "%";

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
        return arg1 % arg2;
    }

}
