/*
 * Contract for a binary logical operator: combine two boolean results, decide from the left result
 * whether the right needs evaluating, and carry text bounds and visitor support.
 */
package com.zalrizo.util.expr.bool.operations;

import com.zalrizo.util.expr.IBoundedInText;
import com.zalrizo.util.expr.visitor.IExprVisitable;

public interface IBooleanOperation extends IBoundedInText, IExprVisitable
{
    public abstract boolean performOnArguments(boolean arg1, boolean arg2);

    public String toString();

    public boolean shouldEvalRightArgument(boolean resultOfLeftArgumentEvalutation);
}
