package com.zalrizo.report.table.query;

import com.zalrizo.report.IRPTCustomProcessingStateQuery;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTAbstractFilteringStateQuery;
import com.zalrizo.report.RPTEventFilterElement;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.record.IRPTRecord;

/**
 * A query for getting table initial state up to a predefined number of records. The table record set query provides a
 * way of getting an initial state pretty much like state query does except that it is not based on expression but on an
 * implementation of the IRPTTableRecordAcceptor interface. There are implementations of the interface that provide
 * filtering based on tables and records or on filter expressions.
 * 
 * @see IRPTTableRecordAcceptor
 */
public class RPTTableRecordSetStateQuery extends RPTAbstractFilteringStateQuery implements IRPTCustomProcessingStateQuery {
    static final long serialVersionUID = 6377900125807588726L;
    static final int DEFAULT_STATE_LIMIT = 0;

    protected IRPTTableRecordAcceptor recordAcceptor_;
    protected int initialStateRecordLimit_; // numbers of state records to generate

    /**
     * Creates a TableRecordSet query using provided acceptor that will return all table records. If a filter expression
     * or a table name will be the property of the acceptor then all accepted records will be returned.
     * 
     * @param acceptor - table records filter
     */
    public RPTTableRecordSetStateQuery(IRPTTableRecordAcceptor acceptor) {
        this(acceptor, DEFAULT_STATE_LIMIT);
    }

    /**
     * Creates table records set query.
     * 
     * @param acceptor - table records filter
     * @param initialStateRecordLimit - the maximal number of generated records
     */
    public RPTTableRecordSetStateQuery(IRPTTableRecordAcceptor acceptor, int initialStateRecordLimit) {
        super(false);

        if (acceptor == null)
            throw new IllegalArgumentException("Record acceptor cannot be null");

        recordAcceptor_ = acceptor;
        // A negative limit falls back to DEFAULT_STATE_LIMIT, which is 0 and means no limit, so
        // every accepted record goes into the initial state.
        this.initialStateRecordLimit_ = initialStateRecordLimit >= 0 ? initialStateRecordLimit : DEFAULT_STATE_LIMIT;
    }

    /**
     * Creates a state extractor for this query.
     */
    public IRPTStateExtractor createStateExtractor() {
        return new RPTTableStateExtractor(this);
    }

    /**
     * This query creates no event filter, so null is returned.
     */
    public RPTEventFilterElement createEventFilter(IRPTStateExtractorHelper helper) throws RPTIllegalListenerException {
        return null;
    }

    /**
     * Updates the acceptor if needed (if it is an expression acceptor) using the given source spec.
     * 
     * @param spec - a new source spec to be used
     */
    public IRPTTableRecordAcceptor getRecordAcceptor(IRPTElementSpec spec) {
        // An expression acceptor is re-bound to the given source spec on every call, so the
        // returned acceptor reflects the most recent spec passed in.
        if (recordAcceptor_ instanceof RPTExpressionTableRecordAcceptor) {
            ((RPTExpressionTableRecordAcceptor) recordAcceptor_).updateForSourceSpec(spec);
        }
        return recordAcceptor_;
    }

    public int getInitialStateRecordLimit() {
        return initialStateRecordLimit_;
    }

    /**
     * Creates a new query from this query, assigning the new state limit.
     * 
     * @param newStateLimit - the new state limit assigned to the derived query
     * @return the derived query
     */
    public RPTTableRecordSetStateQuery deriveStateQuery(int newStateLimit) {
        // The clone shares this query's acceptor, so a later re-binding through getRecordAcceptor
        // affects both queries. The new limit is stored as given, without the negative check the
        // constructor applies.
        RPTTableRecordSetStateQuery retVal = (RPTTableRecordSetStateQuery) clone();
        retVal.initialStateRecordLimit_ = newStateLimit;
        return retVal;
    }

    public int hashCode() {
        int hashCode_ = recordAcceptor_.hashCode();
        // An acceptor whose hash equals its identity hash most likely does not override hashCode;
        // its class hash is used instead, so equal queries built with separate acceptor instances
        // can still hash alike.
        if (System.identityHashCode(recordAcceptor_) == hashCode_)
            hashCode_ = recordAcceptor_.getClass().hashCode();
        return super.hashCode() ^ hashCode_;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        // The cast assumes super.equals has already rejected objects of another class; the limit
        // takes part in equality, so deriving a query with a new limit yields an unequal query.
        return super.equals(obj) && recordAcceptor_.equals(((RPTTableRecordSetStateQuery) obj).recordAcceptor_)
            && initialStateRecordLimit_ == ((RPTTableRecordSetStateQuery) obj).initialStateRecordLimit_; 
    }

    /**
     * Adds accepted record to the event filter.
     */
    public void onRecordAcceptedForState(IRPTRecord record) {
        // Nothing is added unless the inherited filter is an event filter element.
        // createEventFilter here returns null, so with this class alone the call has no effect.
        if (filter_ instanceof RPTEventFilterElement) 
            ((RPTEventFilterElement) filter_).addSatisfiedEntity(record);
    }
}
