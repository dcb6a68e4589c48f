/*
 * Base for non-leaf FSM nodes, holding the node id and the default child that patterns with no
 * item at this level follow.
 */
package com.zalrizo.util.patternmatcher;

public abstract class FSMAbstractNode<I,V> implements IFSMNode<I,V> {
	private Object nodeId;
	
	/**
	 * Package-visible; null until a pattern adds a match-all branch here.
	 */
	IFSMNode<I,V> defaultChild_ = null;

	public FSMAbstractNode(Object nodeId) {
		this.nodeId = nodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}

    public IFSMNode<I,V> getDefaultChild() {
        return defaultChild_;
    }

    public void setDefaultChild(IFSMNode<I,V> defaultChild) {
        defaultChild_ = defaultChild;
    }

	/**
	 * Deep-copies the default child; subclasses call this first and then copy their own children.
	 */
	public Object clone() {
		try {
			FSMAbstractNode clone = (FSMAbstractNode)super.clone();
			if (defaultChild_ != null)
			   clone.defaultChild_ = (IFSMNode<I,V>) defaultChild_.clone();
			return clone; 
		} catch (CloneNotSupportedException e) {
			throw (InternalError)new InternalError(e.getMessage()).initCause(e);
		}
	}
	
	public boolean isLeaf() {
		return false;
	}
}
