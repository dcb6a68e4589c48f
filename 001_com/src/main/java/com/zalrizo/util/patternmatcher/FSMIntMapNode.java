/*
 * Non-leaf node whose children sit in an int-keyed map, so child ids and items must be Integers; a
 * node id of any other type fails with ClassCastException when cast.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.map.AbstractHashMap;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Iterator;

/**
 * This class supports FSM (finite state machine) nodes using a map of children keyed by an Integer value.
 * 
 */

public class FSMIntMapNode<I,V> extends FSMAbstractNode<I,V> {
    protected IntToObjectHashMap<IFSMNode<I,V>> children_ = new IntToObjectHashMap<IFSMNode<I,V>>(); 
	 
    public FSMIntMapNode(Object nodeId) {
	      super(nodeId);
    }
   
    public void addChild(Object nodeId, IFSMNode<I,V> child) {
    	children_.put(toIntKey(nodeId), child);
    }
    
    public IFSMNode<I,V> getChild(Object nodeId) {
    	return children_.get(toIntKey(nodeId));
    }
    
    public IFSMNode<I,V> getChildForNode(I item) {
    	return children_.get((Integer)item);
    }
    
    /**
     * The id is the item itself, so getChild(getChildNodeId(x)) and getChildForNode(x) find the
     * same child.
     */
    public Object getChildNodeId(I item) {
    	return item;
    }
    
    public Iterator<IFSMNode<I,V>> getChildren() {
    	return children_.values().iterator();
    }
    
    private int toIntKey(Object nodeId) {
    	return (Integer)nodeId; 
    }
    
    /**
     * Rebuilds the map with a clone of each child under the same key, so the copy shares no child
     * nodes with this one.
     */
    public Object clone() {
    	FSMIntMapNode clone = (FSMIntMapNode)super.clone();
    	clone.children_ = new IntToObjectHashMap();
    	for (AbstractHashMap.Entry entry:children_.entrySet()) {
    		IntToObjectHashMap.Entry item = (IntToObjectHashMap.Entry)entry;
    		clone.children_.put(item.getKey(), (IFSMNode<I,V>)((IFSMNode<I,V>)item.getValue()).clone());
    	}
    	return clone;
    }
}
