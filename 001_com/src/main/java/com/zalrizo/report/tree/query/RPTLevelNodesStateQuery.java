package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTCustomProcessingStateQuery;
import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * <P>Tree element level node state query creates node state containing nodes 
 * in underlying container. Level nodes are identified by specified level ID.</P>
 * 
 */
public class RPTLevelNodesStateQuery extends RPTAbstractStateQuery implements IRPTCustomProcessingStateQuery {
	/**
	 * Serial version UID
	 */
	static final long serialVersionUID = 2763191096378830798L;
	/**
	 * Name of query that is displayed to the user
	 */	
	private static final String NAME = "Level nodes state query";		

	/**
	 * Group value path to the root of the tree that this query applies to
	 */
	private Object [] groupValuePathToRoot;
	/**
	 * ID identifying level which meterialized view is to build
	 */
	private Object levelId;
	/**
	 * Level which nodes from, is to used for building grouping column labels 
	 */
	private Object lastLevelId;
	/**
	 * Filter expression used for node filtering
	 */
	private String filterExpression;
    /**
     * Node iterator that helps to iterate all nodes
     * associated with this query
     */
    private IRPTNodeIteratorCreator nodeIteratorCreator;
	/**
	 * Cached state extractor for this query
	 */
	transient protected IRPTStateExtractor extractor_;
	
	/**
	 * Query constructor
	 * 
	 * @param groupValuePathToRoot path group values to the root of the tree
	 * @param levelId level identifier, whose nodes are returned by this query
	 * @param lastLevelId last level, which nodes are used to be returned with all sublevel nodes
     *  in result set
	 */
	public RPTLevelNodesStateQuery(Object [] groupValuePathToRoot, Object levelId, Object lastLevelId) {
		super(true);
		this.nodeIteratorCreator = new RPTLevelNodesIteratorCreator(groupValuePathToRoot, levelId);
        this.groupValuePathToRoot = groupValuePathToRoot;
		this.levelId = levelId;
		this.lastLevelId = lastLevelId;
	}

	/**
	 * Query constructor that searches nodes from the root of the tree
	 * 
	 * @param levelId level identifier, whose nodes are returned by this query
	 * @param lastLevelId last level identifier
	 */
	public RPTLevelNodesStateQuery(Object levelId, Object lastLevelId) {
		this(new Object [] {  }, levelId, lastLevelId);
	}

	/**
	 * Query constructor
	 * 
	 * @param groupValuePathToRoot path group values to the root of the tree
	 * @param levelId level identifier, whose nodes are returned by this query
	 * @param lastLevelId last level, which nodes are used to be returned with all sublevel nodes
     *  in result set
	 * @param filterExpression expression that is used to filter returned nodes
	 */
	public RPTLevelNodesStateQuery(Object [] groupValuePathToRoot, Object levelId, Object lastLevelId, String filterExpression) {
	    super(true);
		this.nodeIteratorCreator = new RPTSelectiveNodeIteratorCreator(new RPTLevelNodesIteratorCreator(groupValuePathToRoot, levelId), new RPTExpressionNodeAcceptor(filterExpression));
        this.groupValuePathToRoot = groupValuePathToRoot;
		this.levelId = levelId;
		this.lastLevelId = lastLevelId;
		this.filterExpression = filterExpression;
	}
	
	/**
	 * Query constructor that searches nodes from the root of the tree
	 * 
	 * @param levelId level identifier, whose nodes are returned by this query
	 * @param lastLevelId last level identifier
	 * @param filterExpression expression that is used to filter returned nodes
	 */
	public RPTLevelNodesStateQuery(Object levelId, Object lastLevelId, String filterExpression) {
		this(new Object [] {  }, levelId, lastLevelId, filterExpression);
	}
		
	/**
     * Returns query meta data 
	 *
     * @return query meta data
	 */
	public static IRPTQueryMetaData getMetaData() {
		return new QueryMetaData();
	}	

    /**
     * Get node iterator that helps to iterate nodes associated
     * with query
     * 
     * @param eventSource element that created iterator for this query
     * @return node iterator for this query and tree
     */
    public IRPTNodeIterator getNodeIterator(RPTTreeElement eventSource) {
        return this.nodeIteratorCreator.createIterator(eventSource);
    }	
	
    /**
     * Get group value path to the root-level group value
     * 
     * @return group value path
     */
    public Object [] getGroupValuePathToRoot() {
        return this.groupValuePathToRoot;
    }
    
	/**
	 * Get tree level identifier
	 *
	 * @return tree level identifier
	 */
	public Object getLevelId() {
		return this.levelId;
	}

	/**
	 * Get tree last level identifier
	 *
	 * @return tree last level identifier
	 */
	public Object getLastLevelId() {
		return this.lastLevelId;
	}

	/**
	 * Get filter expression associated with this query
	 * 
	 * @return filter expression for this query
	 */
	public String getFilterExpression() {
		return this.filterExpression;
	}
	
	/**
	 * Get state extractor that is associated with this state query
	 *
	 * @return state extractor
	 */
	public IRPTStateExtractor getStateExtractor() {
		if(this.extractor_ == null) {
			this.extractor_ = new RPTLevelNodesStateExtractor(this);
		}
		return this.extractor_;
	}
	
	/**
	 * This query is not described by a flow converter element,
	 * so <code>null</code> is always returned.
	 *
	 * @param helper RPTListener helper 
	 * @return <code>null</code>
	 */
	public IRPTElement createFlowConverterElement(IRPTStateExtractorHelper helper) {
		return null;
	}
	
	public int hashCode() {
		int iteratorCreatorHash = this.nodeIteratorCreator.hashCode();
		// If the creator does not override hashCode, its class hash is used instead, so equal
		// queries built from separate creator instances still hash the same.
		if(System.identityHashCode(this.nodeIteratorCreator) == iteratorCreatorHash) {
		    iteratorCreatorHash = this.nodeIteratorCreator.getClass().hashCode();
		}
		int hashCode = super.hashCode() ^ iteratorCreatorHash;
		// A null last level leaves the hash unchanged, which matches equals treating two null
		// values as equal.
		return this.lastLevelId != null ? hashCode ^ this.lastLevelId.hashCode() : hashCode;
	}
	
	public boolean equals(Object object) {
		if(object == this) {
			return true;
		}
		if(!(object instanceof RPTLevelNodesStateQuery)) {
			return false;
		}
		Object comparingLastLevelId = ((RPTLevelNodesStateQuery) object).lastLevelId;
		
		return super.equals(object) 
                && (((comparingLastLevelId == null) && (this.lastLevelId == null)) 
                || ((comparingLastLevelId != null) && (this.lastLevelId != null) && this.lastLevelId.equals(comparingLastLevelId)))
                && this.nodeIteratorCreator.equals(((RPTLevelNodesStateQuery) object).nodeIteratorCreator);		
	}	
	
	public Object clone() {
		RPTLevelNodesStateQuery obj = (RPTLevelNodesStateQuery) super.clone();
		// The cached extractor holds the original query, so a clone must build its own extractor.
		obj.extractor_ = null;
		return obj;
	}
		
	/**
	 * <P>Metadata implementation for level nodes query</P>
	 * 
	 */
	static class QueryMetaData extends RPTAbstractTreeQueryMetaData {
		/**
		 * Meta data constructor
		 */
		public QueryMetaData() {
			super(RPTLevelNodesStateQuery.class, NAME, null);
		}
		
		/**
		 * Create default non-filterable query with specified spec
		 */
		public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec spec) {
			if(spec != null) {
				// The default query has no last level, so every event it produces carries a null
				// last level id.
				return new RPTLevelNodesStateQuery(spec.getGrouperIds()[0], null);
			} else {
				return null;
			}
		}
	}	
	
	/**
	 * This only prints equality and hash results for two queries built from equal but separate
	 * path arrays.
	 */
	public static void main(String [] argv) {
		Object [] groupValues = new Object [] { "1111", "2222", "3333" };
		Object [] groupValues1 = new Object [] { "1111", "2222", "3333" };

		RPTLevelNodesStateQuery obj1 = new RPTLevelNodesStateQuery(groupValues, "level1", "level2", "a > b");
		RPTLevelNodesStateQuery obj2 = new RPTLevelNodesStateQuery(groupValues1, "level1", "level2", "a > b");

		System.out.println("!!! VH_TEMP:obj2 == obj1 is " + obj2.equals(obj1));		
		System.out.println("!!! VH_TEMP:obj1 == obj2 is " + obj1.equals(obj2));
                
		System.out.println("!!! VH_TEMP:hashcode of obj1 is " + obj1.hashCode());
		System.out.println("!!! VH_TEMP:hashcode of obj2 is " + obj2.hashCode());

	}
}
