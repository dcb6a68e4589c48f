/*
 * Builds records of one configured implementation class and binds each one to a record context
 * chosen by its name. For each name, the context assigner yields a context id, and the
 * multi-record context turns that id into an index and a context. The record is initialized with
 * the index and context, and only then given its name.
 */
package com.zalrizo.recorddata;

import java.lang.reflect.UndeclaredThrowableException;

public class RDRecordFactory implements IRDRecordFactory
{
    private final Class<? extends IRDRecord> recordClass;
    private final IRDContextAssigner d_contextAssigner;
    private final RDMultiRecordContext d_recordContext;

    public RDRecordFactory(RDConfigProvider configProvider, RDMultiRecordContext recordContext)
    {
        // Takes the implementation class and the context assigner from the configuration provider.
        this(configProvider.getRecordImplementationClass(), configProvider.getContextAssigner(), recordContext);
    }

    public RDRecordFactory(Class<? extends IRDRecord> recordClass, IRDContextAssigner contextAssigner,
                           RDMultiRecordContext recordContext)
    {
        this.recordClass = recordClass;
        d_contextAssigner = contextAssigner;
        d_recordContext = recordContext;
    }

    @Override
    public IRDRecord createRecord(String recordName)
    {
        IRDRecord rec;
        try
        {
            // Reflective creation requires an accessible no-argument constructor on the record
            // class.
            rec = recordClass.newInstance();
        }
        catch (InstantiationException e)
        {
            // Here and below, reflection failures become the matching linkage Error, with the
            // original exception kept as its cause.
            throw (Error) new InstantiationError(e.getMessage()).initCause(e);
        }
        catch (IllegalAccessException e)
        {
            throw (Error) new IllegalAccessError(e.getMessage()).initCause(e);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Class.newInstance can pass on any checked exception the constructor throws, so such
            // exceptions are wrapped here rather than declared.
            throw new UndeclaredThrowableException(e);
        }

        String contextName = d_contextAssigner.getContextId(recordName);
        // A null context id means no specific context, so the record gets index -1 together with
        // the default context.
        if (contextName == null)
        {
            rec.initialize(-1, d_recordContext.getDefaultContext());
        }
        else
        {
            int index = d_recordContext.getIndex(contextName);
            rec.initialize(index, d_recordContext.getContext(index));
        }
        rec.setName(recordName);
        return rec;
    }
}
