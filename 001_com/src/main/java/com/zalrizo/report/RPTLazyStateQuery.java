package com.zalrizo.report;

import com.zalrizo.util.GlobalSystem;

/**
 * A state query that makes underlying query lazy.
 */
public class RPTLazyStateQuery implements IRPTCustomProcessingStateQuery, IRPTStateQueryWrapper
{
    static final long serialVersionUID = -6798126836259677955L;

    /**
     * The wrapped query; the constructor guarantees it is never null.
     */
    private IRPTStateQuery sourceQuery;
    private boolean live;

    /**
     * Created on first use and not serialized, so a deserialized query builds a new one.
     */
    private transient IRPTStateExtractor stateExtractor;

    /**
     * Constructor with wrapped query.
     *
     * @param source a query to wrap.
     */

    public RPTLazyStateQuery(IRPTStateQuery source)
    {
        this(source, true);

    }

    /**
     * Constructor that allows suppression of state forwarding. If <code>live</code> is <code>false</code> the result of
     * this query will never trigger state request.
     * @param source a query to wrap.
     * @param live specifies if this query preforms a forwarding. If <code>false</code> this query provides empty state and
     *             never forwards state requests to the wrapped query.
     */

    public RPTLazyStateQuery(IRPTStateQuery source, boolean live)
    {
        if(source == null)
        {
            // Null is rejected up front because hashCode, equals and the delegating methods
            // dereference the source without checks.
            throw new NullPointerException("wrappedQuery");
        }
        this.sourceQuery = source;
        this.live = live;
    }

    public static IRPTQueryMetaData getMetaData()
    {
        return new RPTDefaultQueryMetaData(RPTLazyStateQuery.class, "Lazy", null);
    }

    class StateExtractor implements IRPTStateExtractor
    {
        public void extractState(IRPTEventListener listener, IRPTStateExtractorHelper helper)
        {
            // A live query forwards the request to the helper's event source with the wrapped
            // query. A query that is not live sends nothing, so the listener gets no state from
            // it. Access and listener errors are logged and not passed to the caller.
            if(live)
            {
                try
                {
                    helper.getEventSource().requestState(listener, sourceQuery);
                }
                catch(RPTAccessException ex)
                {
                    GlobalSystem.getLogFacility().error().write(ex);
                }
                catch(RPTIllegalListenerException ex)
                {
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
        }
    }

    public IRPTStateExtractor getStateExtractor()
    {
        if(stateExtractor == null)
        {
            stateExtractor = createStateExtractor();
        }
        return stateExtractor;
    }
    
    public IRPTElement<?> createFlowConverterElement(IRPTStateExtractorHelper helper)
    {
    	return new RPTStubElement();
    }   

    /**
     * Indicates if a query result is expected to return sliced state. This method will return the same result as the
     * wrapped query.
     * @return if query result is sliced.
     */
    public boolean isSlicedResultPreferred()
    {
        return sourceQuery.isSlicedResultPreferred();
    }

    /**
     * Returns an event context that this query would like to be considered for processing. This method will return the same result as the
     * wrapped query.
     * @return a preferred event context.
     */
    public IRPTEventContext getPreferredEventContext()
    {
        return sourceQuery.getPreferredEventContext();
    }

    public IRPTStateQuery deriveWithContext(IRPTEventContext eventContext)
    {
        // The derived query keeps this query's live flag.
        return new RPTLazyStateQuery(sourceQuery.deriveWithContext(eventContext), live);
    }

    public Object clone()
    {
        try
        {
            RPTLazyStateQuery result = (RPTLazyStateQuery)super.clone();
            // The wrapped query is cloned too, so the copy does not share it. A clone failure is
            // treated as an internal error.
            result.sourceQuery = (IRPTStateQuery)sourceQuery.clone();
            return result;
        }
        catch(CloneNotSupportedException ex)
        {
            GlobalSystem.getLogFacility().error().write(ex);
            throw (InternalError)new InternalError(ex.getMessage()).initCause(ex);
        }
    }

    public IRPTStateQuery getSourceQuery()
    {
        return sourceQuery;
    }

    protected IRPTStateExtractor createStateExtractor()
    {
        return new StateExtractor();
    }

    public int hashCode()
    {
        // Only the wrapped query is used. Equal instances have equal sources, so this stays
        // consistent with equals, which also compares the live flag.
        return sourceQuery.hashCode();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof RPTLazyStateQuery &&
                sourceQuery.equals(((RPTLazyStateQuery)obj).sourceQuery) && ((RPTLazyStateQuery)obj).live == live;
    }


    public String toString()
    {
        return sourceQuery.toString() + " [not live]";
    }
}
