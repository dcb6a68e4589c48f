package com.zalrizo.report.tree.query;

/**
 * <P>Subtree set state query whose subtrees are rooted at the children of the nodes identified by
 * group value paths, optionally only those satisfying a filter expression.</P>
 *
 */
public class RPTRootSubtreeSetStateQuery extends RPTSubtreeSetStateQuery {
	static final long serialVersionUID = 3370845013584212611L;

	/**
	 * Group value paths to the parents of the subtree roots
	 */
	private Object [][] groupValuePaths;
	/**
	 * Filter expression used for node filtering
	 */
	private String filterExpression;

	/**
	 * @param groupValuePaths group value paths to the parents of the subtree roots
	 * @param lastLevelId level, nodes of which are the deepest nodes in the subtrees
	 */
	public RPTRootSubtreeSetStateQuery(Object [][] groupValuePaths, Object lastLevelId) {
		// The subtree roots are the children of the nodes at the given paths.
		super(new RPTRootNodeIteratorCreator(groupValuePaths), lastLevelId);
		this.groupValuePaths = groupValuePaths;
	}

	/**
	 * @param groupValuePaths group value paths to the parents of the subtree roots
	 * @param filterExpression filter expression the subtree roots should satisfy
	 * @param lastLevelId level, nodes of which are the deepest nodes in the subtrees
	 */
	public RPTRootSubtreeSetStateQuery(Object [][] groupValuePaths, String filterExpression, Object lastLevelId) {
		// The filter is applied to the subtree roots only, before their subtrees are built.
		super(new RPTSelectiveNodeIteratorCreator(new RPTRootNodeIteratorCreator(groupValuePaths), new RPTExpressionNodeAcceptor(filterExpression)), lastLevelId);
		// The paths and filter are kept as given, for the getters only.
		this.groupValuePaths = groupValuePaths;
		this.filterExpression = filterExpression;
	}

	public Object [][] getGroupValuePaths() {
		return groupValuePaths;
	}

	public String getFilterExpression() {
		return filterExpression;
	}
}
