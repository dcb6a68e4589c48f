package com.zalrizo.util.expr.bool.operations;

/**
 * Stateless apart from bounds; VALUE is a shared instance, so bounds set on it are shared by every
 * user of VALUE.
 */
public class AndBooleanOperation extends OperationInText
{
    public static final AndBooleanOperation VALUE = new AndBooleanOperation();
    public static final String STRING_PRESENTATION = "AND";

    @Override
    public boolean performOnArguments(boolean arg1, boolean arg2)
    {
        return arg1 && arg2;
    }

    @Override
    public String toString()
    {
        return STRING_PRESENTATION;
    }

    /**
     * Returning false lets the caller skip the right operand, since a false left side fixes AND at
     * false.
     */
    @Override
    public boolean shouldEvalRightArgument(boolean resultOfLeftArraugmentEvalutation)
    {
        // if left argument is false
        // hence full AND expression shall be FALSE
        // otherwise result depends on the right argument evaluation
        return resultOfLeftArraugmentEvalutation;
    }
}
