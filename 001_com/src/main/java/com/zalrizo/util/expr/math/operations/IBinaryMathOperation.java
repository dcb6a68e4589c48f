package com.zalrizo.util.expr.math.operations;

import com.zalrizo.util.expr.math.IMathElement;

public interface IBinaryMathOperation extends IMathElement
{
    /**
     * Higher value binds tighter; shifts and power share the top level with each other.
     */
    int LOW_PRIORITY = 0;
    int MIDDLE_PRIORITY = 1;
    int HIGH_PRIORITY = 2;

    /**
     * Operands arrive as doubles; integer-style operations truncate them inside perform.
     */
    double perform(double left, double right);
    int getPriority();

    /**
     * Returns string representation of the operation. The returned string representation should be the same
     * as the one that was used when creating expression. For example, if one creates expression by using
     * "<strong><code>1+2</code></strong>" expression, then the string representation of the addition operation
     * must be "<strong><code>+</code></strong>".
     *
     * @return operation string representation, e.g. +, -, etc.
     */
    String toString();
}
