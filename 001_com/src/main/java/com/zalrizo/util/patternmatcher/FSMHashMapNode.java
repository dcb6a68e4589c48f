package com.zalrizo.util.patternmatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class supports FSM (finite state machine) nodes containing a HashMap of child nodes. 
 * Patterns map to nodes, which map to maps of children nodes, which represent sections of a 
 * pattern. 
 *  
 */
public class FSMHashMapNode<I,V> extends FSMAbstractNode<I,V> {
    /**
     * Children keyed by their node id, which is the transition item itself.
     */
    protected Map<Object,IFSMNode<I,V>> children_;

    public FSMHashMapNode(Object nodeId) {
        super(nodeId);
        children_ = new HashMap<Object,IFSMNode<I,V>>();
    }

    /**
     * Children are re-keyed by each clone's getNodeId, which must equal the key they were stored
     * under.
     */
    public Object clone() {
    	FSMHashMapNode clone = (FSMHashMapNode)super.clone();
    	clone.children_ = new HashMap<Object,IFSMNode<I,V>>();
    	for (IFSMNode<I,V> child:children_.values())
    		clone.children_.put(child.getNodeId(), (IFSMNode<I,V>) child.clone());
    	return clone;
    }

    public IFSMNode<I,V> getChild(Object nodeId) {
    	return children_.get(nodeId);
    }
    
    public IFSMNode<I,V> getChildForNode(I item) {
    	return children_.get(getChildNodeId(item));
    }
    
    public Iterator<IFSMNode<I,V>> getChildren() {
    	return children_.values().iterator();
    }

    public void addChild(Object nodeId, IFSMNode<I,V> child) {
    	children_.put(nodeId, child);
    }
    
    /**
     * The item is its own id, so items need consistent equals and hashCode.
     */
    public Object getChildNodeId(I item) {
      return item;
    }
}
