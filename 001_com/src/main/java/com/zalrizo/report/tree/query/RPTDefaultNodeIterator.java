package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;

/**
 * Default iterator for tree node containers. To initialize, it requires only
 * the array of nodes for sequential retrieval.
 * 
 */
public class RPTDefaultNodeIterator implements IRPTNodeIterator {

	/**
	 * Index of the next node to be returned
	 */
	private int nodeIndex = 0;

	/**
	 * Stored nodes
	 */
	private RPTNode[] nodes;

	/**
	 * Creates a new iterator to access a set of nodes.
	 * 
	 * @param nodeSet
	 *            Set of nodes to access
	 * @throws IllegalArgumentException Node array is null
	 */
	public RPTDefaultNodeIterator(RPTNode[] nodeSet) {
		// The array is kept by reference, not copied, so later changes to it are seen by this
		// iterator.
		if (nodeSet == null)
			throw new IllegalArgumentException("Node array cannot be null");
		this.nodes = nodeSet;
	}

	/**
	 * Provides the number of nodes currently available.
	 * 
	 * @return Number of nodes; greater than or equal to zero
	 */
	protected int getNodeCount() {
		return nodes.length;
	}

	/**
	 * Retrieves the next node in the container.
	 * 
	 * @return Next node
	 */
	public synchronized RPTNode getNextNode() {
		// Callers must check hasMoreNodes first; reading past the end throws
		// ArrayIndexOutOfBoundsException. The index is advanced under the same lock as
		// hasMoreNodes reads it.
		return nodes[nodeIndex++];
	}

	/**
	 * Indicates whether the iterator has more nodes.
	 * 
	 * @return true if more nodes are available; false otherwise
	 */
	public synchronized boolean hasMoreNodes() {
		return nodeIndex < getNodeCount();
	}
}
