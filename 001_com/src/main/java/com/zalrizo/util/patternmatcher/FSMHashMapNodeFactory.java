package com.zalrizo.util.patternmatcher;

/**
 * FSM node factory which generates hash map nodes.
 * 
 */
public class FSMHashMapNodeFactory<I,V> implements IFSMNodeFactory<I,V> {

	/* (non-Javadoc)
	 * 
	 * keyIndex ignored
	 * 
	 * @see com.zalrizo.util.patternmatcher.IFSMNodeFactory#createNode(int, java.lang.Object)
	 */
	public IFSMNode<I,V> createNode(int keyIndex, Object nodeId) {
		// Every node is a hash map node, whatever key position it serves.
		return new FSMHashMapNode<I,V>(nodeId);
	}

}
