package com.zalrizo.util.patternmatcher;

import java.util.Iterator;

/**
 * This class supports FSM (finite state machine) nodes based on array grouping. (i.e. keyed by integer
 * values). Patterns map to nodes, which map to arrays of children nodes, which represent sections of
 * a pattern. 
 *
 */
public class FSMArrayNode<I,V> extends FSMAbstractNode<I,V> {
    /**
     * Slot i holds the child for the numeric id base_ + i when read through getChildForNode.
     */
    protected IFSMNode<I,V> children_[];
    protected int base_;
	
    /**
     * Construct an array node to hold key items between the base and last in the FSM.
     * 
     * @param nodeId node ID for this node
     * @param base index of the base child node
     * @param last index of the last child node
     */
    public FSMArrayNode(int base, int last,Object nodeId) {
        super(nodeId);
   	 	// Holds last-base+1 slots; base must not exceed last.
   	 	this.children_ = new IFSMNode[last-base+1];
   	 	base_ = base;
    }
    
    public Object clone() {
    	FSMArrayNode clone = (FSMArrayNode)super.clone();
    	// A new array is needed because the clone of the superclass shares the original one.
    	clone.children_ = new IFSMNode[children_.length];
    	for (int i=0; i<children_.length;i++)
    		if (children_[i] != null)
    			clone.children_[i] = (IFSMNode<I,V>) children_[i].clone();
    	return clone;
    }
    

    /**
     * Treats nodeId as an array index directly, without subtracting base_; ids out of range give
     * null.
     */
    public IFSMNode<I,V> getChild(Object nodeId) {
        int index = getIndex(nodeId);
        return index >= 0 && index < children_.length ? children_[index]:null;
    }
    
    public Iterator<IFSMNode<I,V>> getChildren() {
        return new Iterator<IFSMNode<I,V>>() {
           int index = -1;
           IFSMNode<I,V> nextValue_;
           int lastIndex_ = -1;
    		   // Moves to the next non-null slot, returning null when past the end.
    		   IFSMNode<I,V> advanceIndex() {
	    			index++;
	    			while ((index < children_.length) && (children_[index] == null)) {;
                index++;
	    			}
	    			return (index < children_.length) ? children_[index]:null;
	    		}
    		  
    	  {
    	    nextValue_ = advanceIndex();
    	  }

        public boolean hasNext() {
          return nextValue_ != null;
        }

        public IFSMNode<I,V> next() {
        		IFSMNode<I,V> result = nextValue_;
        		lastIndex_ = index;
        		nextValue_ = advanceIndex();
        		return result;
        }
        
        // Clears the slot of the element last returned by next.
        public void remove() {
           children_[lastIndex_] = null;
        }
    	
       };
    }
   
    /**
     * Uses nodeId as a raw index; an id outside the array throws ArrayIndexOutOfBoundsException.
     */
    public void addChild(Object nodeId, IFSMNode<I,V> child) {
        int index = getIndex(nodeId);
        children_[index] = child;
    }
    
    /**
     * Converts an item to a slot index. Example: base 10, item 12 gives id 2.
     */
    public Integer getChildNodeId(I item) {
        return getIndex(item)-base_;
    }
    
    public IFSMNode<I,V> getChildForNode(I item) {
        int index = getIndex(item)-base_;
        return index >= 0 && index < children_.length ? children_[index]:null;
    }
    
    /**
     * Get the index associated with a NodeId
     * 
     * @param nodeId numeric node ID
     * @return the int value of the node ID
     */
    protected int getIndex(Object nodeId) {
    	  // nodeId must be a Number; fractional values are truncated.
    	  return ((Number)nodeId).intValue();
    }
}
