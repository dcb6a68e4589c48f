package com.zalrizo.util.expr.bool.operations;

/**
 * Stateless apart from bounds; VALUE is a shared instance, so bounds set on it are shared by every
 * user of VALUE.
 */
public class OrBooleanOperation extends OperationInText
{
    public final static OrBooleanOperation VALUE = new OrBooleanOperation();
    public static final String STRING_PRESENTATION = "OR";

    @Override
    public boolean performOnArguments(boolean arg1, boolean arg2)
    {
        return arg1 || arg2;
    }

    @Override
    public String toString()
    {
        return STRING_PRESENTATION;
    }

    /**
     * A true left side fixes OR at true, so the right side is evaluated only when the left is
     * false.
     */
    @Override
    public boolean shouldEvalRightArgument(boolean resultOfLeftArraugmentEvalutation)
    {
        // if left argument is true
        // hence full OR expression shall be TRUE
        // otherwise result depends on the right argument evaluation
        return !resultOfLeftArraugmentEvalutation;
    }
}
