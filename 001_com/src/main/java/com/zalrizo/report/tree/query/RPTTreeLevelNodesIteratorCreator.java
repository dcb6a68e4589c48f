package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <P>Level node iterator creator for a multi-level filter: it iterates the nodes of the main level
 * under the subtree given by the group value path, descending only through nodes of the upper
 * levels that satisfy the filter expressions given for their levels. The main level's own
 * expression is left to the acceptor of the query.</P>
 *
 */
public class RPTTreeLevelNodesIteratorCreator extends RPTLevelNodesIteratorCreator {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Level identifiers, parallel to the filter expressions
	 */
	private Object [] levelIds;
	/**
	 * Filter expressions for the levels with the same index
	 */
	private String [] filterExpressions;
	/**
	 * Acceptors built from the filter expressions, created for each iterator
	 */
	private transient RPTExpressionNodeAcceptor [] acceptors;

	/**
	 * @param groupValuePathToRoot group value path to the root of subtree that is searched
	 * @param levelId main level identifier that nodes are searched for
	 * @param levelIds level identifiers in their order of presence in the expressions array
	 * @param filterExpressions filter expressions for the levels specified in <code>levelIds</code>
	 */
	public RPTTreeLevelNodesIteratorCreator(Object [] groupValuePathToRoot, Object levelId, Object [] levelIds, String [] filterExpressions) {
		super(groupValuePathToRoot, levelId);
		// The arrays must be parallel: index i of levelIds names the level that
		// filterExpressions[i] applies to.
		if(levelIds == null || filterExpressions == null || levelIds.length != filterExpressions.length) {
			throw new IllegalArgumentException("Level identifiers and filter expressions should be parallel arrays");
		}
		// The arrays are kept as given, not copied. Changing them afterwards changes hashCode and
		// equals.
		this.levelIds = levelIds;
		this.filterExpressions = filterExpressions;
	}

	/**
	 * Synchronized because the acceptors are built once and shared by every iterator of this
	 * creator. They are transient, so after deserialization the array is null again and is rebuilt
	 * here on first use.
	 */
	public synchronized IRPTNodeIterator createIterator(RPTTreeElement eventSource) {
		if(acceptors == null) {
			acceptors = new RPTExpressionNodeAcceptor[filterExpressions.length];
			for(int i = 0; i < filterExpressions.length; i++) {
				// A null or blank expression leaves a null acceptor, so nodes of that level are
				// not filtered.
				if(filterExpressions[i] != null && filterExpressions[i].trim().length() > 0) {
					acceptors[i] = new RPTExpressionNodeAcceptor(filterExpressions[i]);
				}
			}
		}
		for(int i = 0; i < acceptors.length; i++) {
			if(acceptors[i] != null) {
				// Each acceptor is rebound to the tree element the iterator is being created for,
				// before the iterator starts calling acceptNode.
				acceptors[i].updateForTreeElement(eventSource);
			}
		}
		return super.createIterator(eventSource);
	}

	/**
	 * A node of an upper level with a filter expression is accepted only when the expression
	 * holds for it; nodes of the main level are left to the query's acceptor.
	 */
	protected boolean acceptNode(RPTNode node, Object nodeId) {
		Object grouperId = node.getGrouperIdentifier();
		// Nodes without a grouper and nodes of the main level pass here. The main level is
		// filtered by the query's own acceptor.
		if(grouperId == null || grouperId.equals(nodeId)) {
			return true;
		}
		int index = UtilityFunctions.indexOfInArray(grouperId, levelIds);
		// A level that is not listed, or has no expression, passes. This relies on createIterator
		// having built the acceptors array first.
		return index < 0 || acceptors[index] == null || acceptors[index].acceptNode(node);
	}

	public int hashCode() {
		// Only the arrays' contents are hashed, matching equals. The acceptors are derived from
		// them and are left out.
		return super.hashCode() ^ Arrays.hashCode(levelIds) ^ Arrays.hashCode(filterExpressions);
	}

	public boolean equals(Object object) {
		if(object == this) {
			return true;
		}
		if(!(object instanceof RPTTreeLevelNodesIteratorCreator)) {
			return false;
		}
		RPTTreeLevelNodesIteratorCreator creator = (RPTTreeLevelNodesIteratorCreator) object;
		return super.equals(object) && Arrays.equals(levelIds, creator.levelIds) 
			&& Arrays.equals(filterExpressions, creator.filterExpressions);
	}
}
