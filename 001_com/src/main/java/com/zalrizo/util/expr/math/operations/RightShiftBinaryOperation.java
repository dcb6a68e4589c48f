/*
 * Signed right-shift operator '>>' at high priority: the value is truncated to long and the
 * distance to int, so -8 >> 1 gives -4.0 with the sign kept.
 */
package com.zalrizo.util.expr.math.operations;

public class RightShiftBinaryOperation extends AbstractBinaryMathOperation
{

    public static final RightShiftBinaryOperation VALUE = new RightShiftBinaryOperation();
    public static final String STRING_PRESENTATION = ">>";

    public int getPriority()
    {
        return HIGH_PRIORITY;
    }

    public String toString()
    {
        return STRING_PRESENTATION;
    }

    public double perform(double arg1, double arg2) {
        return (long)arg1 >> (int)arg2;
    }
}
