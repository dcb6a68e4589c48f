/*
 * Evaluates one expression two ways for each record: through the JEL-compiled Java code inherited
 * from CompiledExpression, and by interpreting the expression tree with
 * UtilityFunctions.calculateExpression. It throws if the two numbers differ. The first record
 * fixes the record context, and later records must have the same field count until reset clears
 * it. getBooleanValue in the base class calls getNumericValue, so boolean results are
 * cross-checked as well.
 */
package com.zalrizo.util.expr.compile;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.value.Value;

import gnu.jel.CompilationException;

/**
 * A compiled expression implementation that performs calculation of the expression by two different means and
 * checks whether result is the same.
 */
class CompiledDebugExpression extends CompiledExpression
{
    private IExpression expression;
    /**
     * Chosen once in the constructor: boolean mode for a BoolExpr, double mode for any other
     * expression.
     */
    private int calcMode;

    /**
     * Context of the first record seen after construction or reset; only its field count is
     * compared for later records.
     */
    private IRPTRecordContext recordContext;
    /**
     * Scratch output of the interpreted calculation, reused on every call and replaced with a new
     * one in each clone.
     */
    private Value result = new Value();
    private RPTRecordFieldValueFiller fieldValueFiller = new RPTRecordFieldValueFiller();

    public CompiledDebugExpression(IExpression expression, String sourceExpression) throws CompilationException
    {
        super(sourceExpression);
        this.expression = expression;
        // calculation mode passed to UtilityFunctions.calculateExpression: boolean or numeric
        this.calcMode = (expression instanceof BoolExpr ? Value.typeBoolean : Value.typeDouble);
    }


    @Override
    public double getNumericValue(IRPTRecord record) throws Throwable
    {
        // The first call stores the context, so the first record decides which field layout later
        // records are checked against.
        if (recordContext == null) {
            recordContext = record.getRecordContext();
        }
        else if (recordContext.getFieldCount() != record.getRecordContext().getFieldCount()) {
            throw new Exception("Compiled expression cannot be calculated for records having different contexts ("
                + recordContext + " != " + record.getRecordContext() + ")");
        }

        final double compValue = super.getNumericValue(record);
        final double exprValue = calculateExprValue(record);

        // The values count as equal when Functions.equal accepts them or when both are infinite,
        // so +Infinity against -Infinity also passes.
        if (!(Functions.equal(compValue, exprValue) || (Double.isInfinite(compValue) && Double.isInfinite(exprValue)))) {
            throw new Exception("Compiled and native calculation of expression\n" + expression +
                "\ndiffers for record\n" + RPTUtilityFunctions.generateRecordTextRepresentation(
                new StringBuilder(), record, null, true, true) + "\n(" +
                compValue + "{compValue} != " + exprValue + "{exprValue})");
        }

        // The interpreted value is returned, not the compiled one, although the two have just been
        // checked to agree.
        return exprValue;
    }


    public void reset()
    {
        // invalidate context
        super.reset();
        recordContext = null;
    }

    /**
     * Synchronized because result and fieldValueFiller are shared by every call on this instance.
     */
    private synchronized double calculateExprValue(IRPTRecord record)
    {
        try {
            fieldValueFiller.setRecord(record);
            UtilityFunctions.calculateExpression(fieldValueFiller, expression, calcMode, result);
            return result.doubleValue();
        }
        finally {
            // Releases the record held by the filler, even when the calculation throws.
            fieldValueFiller.purge();
        }
    }


    /**
     * Gives the clone its own expression tree, result and filler so it shares no mutable state
     * with the source; recordContext is copied as it stands.
     */
    public CompiledExpression clone() throws CloneNotSupportedException
    {
        CompiledDebugExpression cloned = (CompiledDebugExpression)super.clone();
        cloned.expression = expression.clone();
        cloned.result = new Value();
        cloned.fieldValueFiller = new RPTRecordFieldValueFiller();
        return cloned;
    }
}
