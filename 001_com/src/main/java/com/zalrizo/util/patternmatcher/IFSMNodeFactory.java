package com.zalrizo.util.patternmatcher;

/**
 * Node factory used to create Finite State Machine (FSM) nodes.
 * 
 */
public interface IFSMNodeFactory<I,V> {
	/**
	 * Create a node.
	 * 
	 * @param keyIndex - key index associated with new node
	 * @param nodeId - id type keyIndex represents
	 * @return node
	 */
	public IFSMNode<I,V> createNode(int keyIndex, Object nodeId);
}
