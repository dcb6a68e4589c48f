/*
 * Left-shift operator '<<' at high priority: the value is truncated to long and the distance to
 * int, so 3.9 << 2.5 computes 3 << 2 = 12.0.
 */
package com.zalrizo.util.expr.math.operations;

public class LeftShiftBinaryOperation extends AbstractBinaryMathOperation
{

    public static final LeftShiftBinaryOperation VALUE = new LeftShiftBinaryOperation();
    public static final String STRING_PRESENTATION = "<<";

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
        return (long)arg1 << (int)arg2;
    }

}
