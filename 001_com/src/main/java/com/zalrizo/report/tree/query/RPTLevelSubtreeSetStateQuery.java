package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * <P>Level subtree set state query creates a materialized view refreshment 
 * that includes all nodes 
 * under specified level that this particular subtree belongs to. Grouping labels are included into set
 * until last label of last level identifier is found.</P>
 * 
 */
public class RPTLevelSubtreeSetStateQuery extends RPTSubtreeSetStateQuery {
	/**
	 * Serial version UID
	 */
	static final long serialVersionUID = 5657949504255719198L;
	/**
	 * Query type name
	 */
	public final static String QUERY_TYPE = "Level subtree set state query";	
	/**
	 * Group value path to the root of the tree that this query applies to
	 */
	private Object [] groupValuePathToRoot;
	/**
	 * ID identifying level which subtree sets are to be part of 
	 * materialized view
	 */
	private Object levelId;
	/**
	 * Filter expression used for node filtering
	 */
	private String filterExpression;
	
	/**
	 * Query constructor for non-filtered subtree sets of the same level
	 * 
	 * @param groupValuePathToRoot path group values to the root of the tree
	 * @param levelId level identifier, whose subtrees are used to build materialized view elements
	 * @param lastLevelId level, nodes of which are used to build set contents for elements 
     *  of this materialized view 	 
	 */	
	public RPTLevelSubtreeSetStateQuery(Object [] groupValuePathToRoot, Object levelId, Object lastLevelId) {
	    // The last level decides how deep the set contents for each found subtree go. The level id
	    // only picks the subtree roots.
	    super(new RPTLevelNodesIteratorCreator(groupValuePathToRoot, levelId), lastLevelId);
		this.groupValuePathToRoot = groupValuePathToRoot;
		this.levelId = levelId;
	}
	

	/**
	 * Query constructor for non-filtered subtree sets of the same level
	 * assuming that nodes at that level are found under the
	 * root of the entire tree
	 * 
	 * @param levelId level identifier, whose subtrees are used to build materialized view elements
	 * @param lastLevelId level, nodes of which are used to build set contents
	 */	
	public RPTLevelSubtreeSetStateQuery(Object levelId, Object lastLevelId) {
		this(new Object [] {  }, levelId, lastLevelId);
	}
	
	/**
	 * Query constructor for filtered subtree sets of the same level
	 * assuming that nodes at that level are found under the
	 * root specified
	 * 
	 * @param groupValuePathToRoot path group values to the root of the tree
	 * @param levelId level identifier, whose subtrees are used to build materialized view elements
	 * @param filterExpression filter expression applied to node
     * @param lastLevelId level, nodes of which are used to build set contents for elements 
     *  of this materialized view
	 */		
    public RPTLevelSubtreeSetStateQuery(Object [] groupValuePathToRoot, Object levelId, String filterExpression, Object lastLevelId) {
        // The filter expression is applied to each node found on the level before its subtree is
        // included.
        super(new RPTSelectiveNodeIteratorCreator(new RPTLevelNodesIteratorCreator(groupValuePathToRoot, levelId), new RPTExpressionNodeAcceptor(filterExpression)), lastLevelId);
        this.groupValuePathToRoot = groupValuePathToRoot;
        this.levelId = levelId;
        this.filterExpression = filterExpression;
    }	

	/**
	 * Query constructor for filtered subtree sets of the same level
	 * assuming that nodes at that level are found under the
	 * root of the entire tree
	 * 
	 * @param levelId level identifier, whose subtrees are used to build materialized view elements
	 * @param filterExpression filter expression applied to node
	 * @param lastLevelId level, nodes of which are used to build set contents
	 */		
	public RPTLevelSubtreeSetStateQuery(Object levelId, String filterExpression, Object lastLevelId) {
		this(new Object [] {  }, levelId, filterExpression, lastLevelId);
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
	 * Get group value path to the root-level group value
	 *
	 * @return group value path to the root-level group value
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
	 * Get filter expression associated with this query
	 *
	 * @return filter expression
	 */
	public String getFilterExpression() {
		return this.filterExpression;
	}
				
	/**
	 * <P>Metadata implementation for subtree elements query</P>
	 * 
	 */
	static class QueryMetaData extends RPTAbstractTreeQueryMetaData {
		/**
		 * Meta data constructor
		 */
		public QueryMetaData() {
		    // This name literal is the same text as QUERY_TYPE.
		    super(RPTLevelSubtreeSetStateQuery.class, "Level subtree set state query", null);
		}
		
		/**
		 * Create default non-filterable query with specified spec
		 * 
		 * @param spec tree element spec 
		 * @return default query with specified spec
		 */
		public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec spec) {
			if(spec != null) {
                Object [] levels = spec.getGrouperIds();
				// The default query uses the first grouper as the subtree level and the last
				// grouper as the last level; with only one grouper, both are the same level.
				return new RPTLevelSubtreeSetStateQuery(levels[0], levels[levels.length - 1]);
			} else {
				return null;
			}
		}
	}
}
