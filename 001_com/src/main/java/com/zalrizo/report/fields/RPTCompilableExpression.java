/*
 * Evaluates a report expression against a record or a tree node. It tries the compiled form first
 * and falls back to interpreting the expression. The first failure of the compiled form is logged
 * and turns compilation off for this instance, so every later call interprets. Interpretation
 * reuses one Value and one field-value filler held by the instance, so concurrent calls on one
 * instance would share them. clone gives the copy its own expression, Value, filler and compiled
 * form.
 */
package com.zalrizo.report.fields;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.compile.CompiledExpression;
import com.zalrizo.util.expr.compile.ExpressionCompiler;
import com.zalrizo.util.value.Value;

import gnu.jel.CompilationException;

public class RPTCompilableExpression
        implements
            Cloneable {
    private final Object identifier;
    private final int type;
    /**
     * Turned off by setCompile, by the metadata flag, or for good after the first
     * compiled-evaluation error.
     */
    private boolean compileEnabled = true;

    private IExpression expression;
    /**
     * Scratch result and record adapter, reused by every interpreted evaluation.
     */
    private Value value = new Value();
    private RPTRecordFieldValueFiller fieldValueFiller = new RPTRecordFieldValueFiller();
    /**
     * Built by the constructors; reset and setUseLowLevelFieldAccess act on it directly.
     */
    private CompiledExpression compiledExpression;

    /**
     * Parses the text with the given type and field metadata, then compiles it. Parse or compile
     * failures propagate as exceptions.
     */
    public RPTCompilableExpression( Object identifier, String expr, int type, IFieldsMetaData fieldsMetaData )
            throws ExprException, CompilationException {
        this( identifier, UtilityFunctions.createExpression( expr, type, fieldsMetaData ), type );
    }

    public RPTCompilableExpression( Object identifier, IExpression expression, int type )
            throws ExprException, CompilationException {
        this( identifier, expression, type, ExpressionCompiler.create( expression ) );
    }

    public RPTCompilableExpression( Object identifier, IExpression expression, int type,
            CompiledExpression compiledExpression ) {
        this.identifier = identifier;
        this.expression = expression;
        this.type = type;

        this.compiledExpression = compiledExpression;
    }

    /**
     * The metadata's compile flag is applied only after the compiled form has been built, so
     * compilation runs even when the flag disables it.
     */
    public RPTCompilableExpression( IRPTCompilableExprFieldMetaData expressionFieldMd )
            throws ExprException, CompilationException {
        this( expressionFieldMd.getIdentifier(), expressionFieldMd.getExpression(), expressionFieldMd.getType(),
                expressionFieldMd.getFieldsMetaData() );

        compileEnabled = expressionFieldMd.isCompile();
    }

    public void setCompile( boolean compile ) {
        compileEnabled = compile;
    }

    public void setUseLowLevelFieldAccess( boolean useLowLevelAccess ) {
        compiledExpression.setUseLowLevelFieldAccess( useLowLevelAccess );
    }

    /**
     * Field names come from the parsed expression, not from the compiled form.
     */
    public String[] getFieldNames() {
        return ExprUtils.getFieldNames( expression );
    }

    /**
     * Any Throwable from the compiled path, including errors, is logged and disables compilation.
     * The same call then returns the interpreted result.
     */
    public double getNumericValue( IRPTRecord record ) {
        if ( compileEnabled ) {
            try {
                return compiledExpression.getNumericValue( record );
            }
            catch ( Throwable ex ) {
                logCalculationError( record, ex );
            }
        }

        return getExprNumericValue( record );
    }

    /**
     * Same fallback as the record version. The node is passed to the record-based logger, so an
     * RPTNode is accepted as a record there.
     */
    public double getNumericValue( RPTNode tree ) {
        if ( compileEnabled ) {
            try {
                return compiledExpression.getNumericValue( tree );
            }
            catch ( Throwable ex ) {
                logCalculationError( tree, ex );
            }
        }

        return getExprNumericValue( tree );
    }

    /**
     * In the interpreted fallback, the result is true only when the numeric value equals Value.YES
     * exactly.
     */
    public boolean getBooleanValue( IRPTRecord record ) {
        if ( compileEnabled ) {
            try {
                return compiledExpression.getBooleanValue( record );
            }
            catch ( Throwable ex ) {
                logCalculationError( record, ex );
            }
        }

        return getExprBooleanValue( record );
    }

    private void logCalculationError( IRPTRecord record, Throwable ex ) {
        GlobalSystem.getLogFacility().error().write(
                "Cannot calculate compiled expression " + expression + " for field " + identifier
                        + " for record " + RPTUtilityFunctions.recordToString( record ), ex );

        // The flag is a plain field, so clones made later copy the false value, while earlier
        // clones keep their own flag.
        compileEnabled = false;
    }

    protected double getExprNumericValue( IRPTRecord record ) {
        try {
            // The filler exposes the record's fields to the interpreter. purge runs in finally
            // even when calculation throws.
            fieldValueFiller.setRecord( record );

            UtilityFunctions.calculateExpression( fieldValueFiller, expression, type, value );

            return value.doubleValue();
        }
        finally {
            fieldValueFiller.purge();
        }
    }

    protected boolean getExprBooleanValue( IRPTRecord record ) {
        return getExprNumericValue( record ) == Value.YES ;
    }

    /**
     * Tree evaluation needs no filler. The result is written into the shared Value and read back
     * as a double.
     */
    public double getExprNumericValue( RPTNode tree ) {
        UtilityFunctions.calculateExpression( tree, expression, type, value );

        return value.doubleValue();
    }

    /**
     * Resets only the compiled form; the compile flag and the interpreter scratch state are left
     * unchanged.
     */
    public void reset() {
        compiledExpression.reset();
    }

    public IExpression getExpression() {
        return expression;
    }

    @Override
    public RPTCompilableExpression clone() {
        try {
            // super.clone copies identifier, type and the compile flag; the mutable parts are
            // replaced below so the clone does not reuse this instance's objects.
            RPTCompilableExpression clone = ( RPTCompilableExpression)super.clone();

            clone.expression = expression.clone();
            clone.value = ( Value )value.clone();
            // A fresh filler is used instead of a copy, since the filler only holds the record of
            // a call in progress.
            clone.fieldValueFiller = new RPTRecordFieldValueFiller();

            clone.compiledExpression = compiledExpression.clone();

            return clone;
        }
        catch ( CloneNotSupportedException ex ) {
            GlobalSystem.getLogFacility().error().write( ex );
        }

        // Reached only when super.clone throws, which a Cloneable class does not do in practice;
        // callers then get null.
        return null;
    }

    @Override
    public String toString() {
        // Renders the parsed expression; the overloads below also take a source of parameter
        // values.
        return ExprUtils.toString( expression );
    }

    public String toString( IValueProvider parameterProvider ) {
        return ExprUtils.toString( expression, parameterProvider );
    }

    public String toString( IValueFiller parameterFiller ) {
        return ExprUtils.toString( expression, parameterFiller );
    }
}
