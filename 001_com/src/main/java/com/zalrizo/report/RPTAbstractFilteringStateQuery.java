package com.zalrizo.report;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

/**
 * Abstract class which can be used as base class for IRPTStateQuery-derived classes
 * which use a filtering element.
 */
public abstract class RPTAbstractFilteringStateQuery extends RPTAbstractStateQuery implements IRPTCustomProcessingStateQuery {

    private final static long serialVersionUID = 1L;

    /**
     * Creates the instance of RPTAbstractFilteringStateQuery class.
     *
     * @param slicedResultPreferred - boolean flag which shows whether the sliced result should be returned or not
     */
    protected RPTAbstractFilteringStateQuery(boolean slicedResultPreferred) {
        super(slicedResultPreferred);
    }

    /**
     * Built lazily on first call and then reused. Being transient, it is rebuilt after
     * deserialization, and clone() clears it so a copy never shares its extractor with the
     * original.
     */
    public final IRPTStateExtractor getStateExtractor() {
        if (extractor_ == null) {
            extractor_ = createStateExtractor();
        }
        return extractor_;
    }

    public final IRPTElement createFlowConverterElement(IRPTStateExtractorHelper helper) throws RPTIllegalListenerException {
        // A new filter is created on every call unless sharing is on. With sharing on, the first
        // filter built is returned for every later attach until clone() clears it.
        if (filter_ == null || !shareFilterInstance_) {
            filter_ = createEventFilter(helper);
        }
        return filter_;
    }

    /**
     * Clones this instance and sets extractor and filter of the new instance to <code>null</code>.
     *
     * @return a clone of this instance.
     */
    public Object clone() {
        // Only the cached extractor and filter are reset. userTicket_, shareFilterInstance_ and
        // the inherited flags and context are copied over by the shallow clone.
        RPTAbstractFilteringStateQuery query = (RPTAbstractFilteringStateQuery)super.clone();
        query.extractor_ = null;
        query.filter_ = null;

        return query;
    }

    /**
     * Gets the user ticket the query belongs to.
     *
     * @return the user ticket the query belongs to.
     */
    public UserTicket getUserTicket() {
        return userTicket_;
    }

    /**
     * Factory method, returning IRPTStateExtractor instance.
     *
     * @return an instance of IRPTStateExtractor.
     */
    protected abstract IRPTStateExtractor createStateExtractor();

    /**
     * Factory method, returning the filtering IRPTElement instance.
     *
     * @param helper - IRPTStateExtractorHelper containing the context's information
     * @return the filtering IRPTElement.
     * @throws RPTIllegalListenerException - if the creation of element fails
     */
    protected abstract IRPTElement createEventFilter(IRPTStateExtractorHelper helper) throws RPTIllegalListenerException;

    public boolean isShareFilterInstance() {
        return shareFilterInstance_;
    }

    /**
     * Sets the flag which shows whether the filter element should be shared or not. By default it's turned off.
     *
     * @param shareFilterInstance - true if the instance of the filtering element should be shared and new instance should not
     * be created on the attach.
     */
    public void setShareFilterInstance(boolean shareFilterInstance) {
        this.shareFilterInstance_ = shareFilterInstance;
    }

    /**
     * The user ticket the query belongs to.
     */
    protected UserTicket userTicket_ = GlobalSystem.getUserTicket();

    /**
     * The state extractor which extracts state information.
     */
    protected transient IRPTStateExtractor extractor_;

    /**
     * The filtering element.
     */
    protected transient IRPTElement filter_ = null;

    /**
     * A flag which shows whether the filter element should be shared or not.
     */
    protected boolean shareFilterInstance_;
}
