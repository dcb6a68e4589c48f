/*
 * End of a full path through the FSM, holding the merger that collects every value added along
 * that path. Every child operation throws UnsupportedOperationException, so callers check isLeaf
 * before treating a node as a parent.
 */
package com.zalrizo.util.patternmatcher;

import java.util.Iterator;

/**
 * Leaf FSM node.
 * 
 */
class FSMLeafNode<I,V> implements IFSMNode<I,V> {
	private Object nodeId;
	
	/**
	 * Package-visible so FSMPatternMatcher can merge into it and return it from getResult.
	 */
	IResultMerger<V> resultMerger_;

	public FSMLeafNode(Object nodeId, IResultMerger<V> resultMerger) {
		this.nodeId = nodeId;
		resultMerger_ = resultMerger;
	}

	public Object getNodeId() {
		return nodeId;
	}
	
	public boolean isLeaf() {
		return true;
	}
	
	public Object clone() {
		try {
			FSMLeafNode clone = (FSMLeafNode)super.clone();
			// Clones the merger so a leaf copied under a specific-value node gathers its own
			// results apart from the match-all leaf it came from.
			clone.resultMerger_ = resultMerger_.clone(); 
			return clone; 
		} catch (CloneNotSupportedException e) {
			throw (InternalError)new InternalError(e.getMessage()).initCause(e);
		}
	}

    /* (non-Javadoc)
     * @see com.zalrizo.util.patternmatcher.IFSMNode#getChild(java.lang.Object)
     */
    public IFSMNode<I,V> getChild(Object nodeId) {
        throw new UnsupportedOperationException("Leaf node cannot have children");
    }
     
    public IFSMNode<I,V> getChildForNode(I item) {
        throw new UnsupportedOperationException("Leaf node cannot have children");
    }
    
    /**
     * Leaves have no default child either, so even asking for one throws.
     */
    public IFSMNode<I,V> getDefaultChild() {
       throw new UnsupportedOperationException("Leaf node cannot have children");
    }

    public void setDefaultChild(IFSMNode<I,V> defaultChild) {
       throw new UnsupportedOperationException("Leaf node cannot have children");
    }


    public Iterator<IFSMNode<I,V>> getChildren() {
       throw new UnsupportedOperationException("Leaf node cannot have children");
    }
    
    public void addChild(Object nodeId, IFSMNode<I,V> child) {
       throw new UnsupportedOperationException("Leaf node cannot have children");
    }
    
    public Object getChildNodeId(I item) {
       throw new UnsupportedOperationException("Leaf node cannot have children");
    }
}
