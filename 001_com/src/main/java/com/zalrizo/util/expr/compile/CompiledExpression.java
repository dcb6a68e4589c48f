/*
 * Wraps JEL-compiled Java source and evaluates it against report records. The first evaluation
 * picks a value provider and a field resolver from that record. It compiles the source with a
 * Library that exposes Functions for static helpers and the provider's class as the dynamic record
 * library, so field references become provider getter calls. Each evaluation sets the record on
 * the provider, passes the provider as the single dynamic argument and purges it afterwards. reset
 * drops both the compiled code and the provider; clone drops only the provider.
 */
package com.zalrizo.util.expr.compile;

import com.zalrizo.report.record.IRPTLowLevelRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.value.Value;

import gnu.jel.CompilationException;
import gnu.jel.Evaluator;

public class CompiledExpression implements Cloneable
{
    private final String sourceExpression;
    /**
     * Honoured only when the record and its context are also of the low-level types; see
     * isLowLevelAccess.
     */
    private boolean lowLevelFieldAccess = false;

    /* record property provider */
    private ICompiledRecordValueProvider valueProvider;

    /**
     * Single-element array passed to JEL on every evaluation; slot 0 is the value provider, which
     * matches the one dynamic library class given to the compiler.
     */
    private Object[] arguments;

    /**
     * A clone shares this holder object with its source, so whichever of them compiles first fills
     * it for both.
     */
    private ObjectHolder<gnu.jel.CompiledExpression> compiledHolder;

    private IFieldsMetaData fieldsMetaData;


    public CompiledExpression(String sourceExpression)
    {
        compiledHolder = new ObjectHolder<gnu.jel.CompiledExpression>();
        this.sourceExpression = sourceExpression;
    }

    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData)
    {
        this.fieldsMetaData = fieldsMetaData;
    }

    public void setUseLowLevelFieldAccess(boolean flag)
    {
        this.lowLevelFieldAccess = flag;
    }

    /**
     * The record must be of the same kind as later ones, because both the provider class and the
     * resolver are chosen from it. A repeat call builds a new provider but keeps compiled code
     * that already exists.
     */
    public void initialize(IRPTRecord record) throws Exception
    {
        valueProvider = createValueProvider(record);
        arguments = new Object[1];
        arguments[0] = valueProvider;

        // compile only once; the value provider is passed as an argument on evaluation
        if (compiledHolder.isNull()) {
            JELRecordResolver jelRecResolver = createRecordResolver(record);
            jelRecResolver.setFieldsMetaData(fieldsMetaData);

            Class[] funcLibs = { Functions.class };
            Class[] recordsLibs = { valueProvider.getClass() };

            // Functions supplies static helpers such as equal or in; the resolver maps field names
            // onto the provider's getters.
            Library lib = new Library(funcLibs, recordsLibs, null, jelRecResolver, null);

            try {
                compiledHolder.setObject(Evaluator.compile(sourceExpression, lib));
            }
            catch (CompilationException e) {
                throw new Exception("failed to compile '" + sourceExpression + "': " + e.getMessage(), e);
            }
        }
    }

    /**
     * Needs the flag, an IRPTLowLevelRecord and an RPTRecordContext; if any of them is missing,
     * positional access is used instead.
     */
    private boolean isLowLevelAccess(IRPTRecord record)
    {
        if (lowLevelFieldAccess == false)
            return false;
        final IRPTRecordContext recContext = record.getRecordContext();
        final boolean isLowLevel = (record instanceof IRPTLowLevelRecord) &&
            (recContext instanceof RPTRecordContext);

        return isLowLevel;
    }

    protected ICompiledRecordValueProvider createValueProvider(IRPTRecord record)
    {
        return isLowLevelAccess(record) ?
            new CompiledLowLevelRecordValueProvider() : new CompiledRecordValueProvider();
    }

    protected JELRecordResolver createRecordResolver(IRPTRecord record)
    {
        final boolean isLowLevel = isLowLevelAccess(record);
        final IRPTRecordContext recContext = record.getRecordContext();
        return isLowLevel ?
            new JELLowLevelRecordResolver((RPTRecordContext)recContext) :
            new JELRecordResolver(recContext);
    }


    /**
     * Clearing the holder forces the next evaluation to recompile against that record's context.
     */
    public void reset()
    {
        compiledHolder = new ObjectHolder<gnu.jel.CompiledExpression>();
        valueProvider = null;
        arguments = null;
    }

    public double getNumericValue(IRPTRecord record) throws Throwable
    {
        // check we have valueProvider (which also means everything is initialized)
        // if not - we must initialize beforehand otherwise NPE will be later
        gnu.jel.CompiledExpression expr = getCompiledExpression(record);
        try {
            valueProvider.setRecord(record);
            // The provider is also arguments[0], so the record set here is the one the compiled
            // getters read.
            return expr.evaluate_double(arguments);
        }
        finally {
            // Drops the record reference even when evaluation throws.
            valueProvider.purge();
        }
    }


    public boolean getBooleanValue(IRPTRecord record) throws Throwable
    {
        // True only when the result equals Value.YES, which boolean expressions produce through
        // the conditional added by ExprToJavaStringVisitor.getValue.
        return getNumericValue(record) == Value.YES;
    }

    public String getStringValue(IRPTRecord record) throws Throwable
    {
        gnu.jel.CompiledExpression expr = getCompiledExpression(record);
        try {
            valueProvider.setRecord(record);
            // Works only for Java code that yields a String; any other result makes the cast throw
            // ClassCastException.
            return (String)expr.evaluate(arguments);
        }
        finally {
            valueProvider.purge();
        }
    }

    public CompiledExpression clone() throws CloneNotSupportedException
    {
        CompiledExpression cloned = (CompiledExpression)super.clone();
        // null initialization marker is valueProvider
        cloned.valueProvider = null;
        cloned.arguments = null;

        return cloned;
    }


    /**
     * valueProvider is null after construction, reset or clone, so the first evaluation after any
     * of these initializes.
     */
    private gnu.jel.CompiledExpression getCompiledExpression(IRPTRecord record) throws Throwable
    {
        if (valueProvider == null)
            initialize(record);

        return compiledHolder.getObject();
    }
}
