/*
 * Query state that carries a node iterator creator. getNodeIterator builds a fresh iterator over a
 * given tree element, and createStateExtractor returns an RPTNodeRecordsStateExtractor bound to
 * this query, which pulls those nodes to build the state. Equality and hashing combine the base
 * query's state with the iterator creator.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTCustomProcessingStateQuery;
import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTAbstractFilteringStateQuery;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.tree.RPTTreeElement;

public class RPTNodeRecordsStateQuery extends RPTAbstractFilteringStateQuery implements IRPTCustomProcessingStateQuery
{
    static final long serialVersionUID = 3988157903127021590L;
    
    /**
     * Decides which nodes make up the state; the constructor rejects null.
     */
    private IRPTNodeIteratorCreator iteratorCreator;
    protected transient IRPTStateExtractor extractor_;

	public RPTNodeRecordsStateQuery(IRPTNodeIteratorCreator o_creator_)
	{
        super(true);
            
        if (o_creator_ == null)
            throw new IllegalArgumentException("Iterator creator cannot be null");
        
        this.iteratorCreator = o_creator_;
	}

    public IRPTNodeIterator getNodeIterator(RPTTreeElement treeElement)
    {
        return iteratorCreator.createIterator(treeElement);
    }

    protected IRPTStateExtractor createStateExtractor()
    {
        return new RPTNodeRecordsStateExtractor(this);
    }

    protected IRPTElement createEventFilter(IRPTStateExtractorHelper o_helper_) throws RPTIllegalListenerException
    {
        // Returns null instead of a filter element.
        return null;
    }
    

    public int hashCode()
    {
    	int hash = iteratorCreator.hashCode();
    	// When the creator's hash equals its identity hash, the creator's class hash is used
    	// instead, so queries whose creators share a class hash alike; this stays consistent with
    	// equals, which only requires equal objects to share a hash.
    	if (System.identityHashCode(iteratorCreator) == hash) 
    		hash = iteratorCreator.getClass().hashCode();

        return super.getClass().hashCode() ^ hash;
    }


	public boolean equals(Object o)
	{
	    if (o == this)
	        return true;

	    if (!(o instanceof RPTNodeRecordsStateQuery))
	        return false;
        
	    if (!super.equals(o))
	        return false;

	    // The creator's equals decides whether two queries with equal base state are the same.
	    return iteratorCreator.equals(((RPTNodeRecordsStateQuery)o).iteratorCreator);
	}
}
