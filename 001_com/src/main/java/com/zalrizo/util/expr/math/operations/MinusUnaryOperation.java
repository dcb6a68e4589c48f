/*
 * Unary negation written '-', kept as one shared VALUE instance; perform flips the operand's sign
 * and accept hands it to a visitor.
 */
package com.zalrizo.util.expr.math.operations;

import com.zalrizo.util.expr.visitor.IExprVisitor;

public class MinusUnaryOperation implements IUnaryOperation
{

    public static final MinusUnaryOperation VALUE = new MinusUnaryOperation();
    public static final String STRING_PRESENTATION = "-";

    public String toString()
    {
        return STRING_PRESENTATION;
    }

    public double perform(double arg)
    {
        return -arg;
    }
    public void accept(IExprVisitor visitor)
    {
        visitor.visit(this);
    }

}
