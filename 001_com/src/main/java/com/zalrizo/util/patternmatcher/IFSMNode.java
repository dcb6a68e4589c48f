package com.zalrizo.util.patternmatcher;

import java.util.Iterator;

/**
 * A FSMNode is a "node" in a finite state machine composed of Nodes.
 *
 */
public interface IFSMNode<I,V> extends Cloneable {
	/**
	 * Is this a leaf node?
	 * @return <code>true</code> if this node is a leaf node, <code>false</code> otherwise
	 */
	public boolean isLeaf();

	/**
	 * Return's this nodes ID.
	 * @return this nodes ID
	 */
	public Object getNodeId();

    /**
     * Returns the child node for the specific child node ID
     * 
     * @param childId child node's ID
     * @return Child node associated with the ID. Null if no match is found.
     */
    public IFSMNode<I,V> getChild(Object childId);
    
   /**
    * Returns the child node associated with the specified transition item 
    * 
    * @param item Input transition item
    * @return Child node associated with item. Null if no child node found.
    */
	 public IFSMNode<I,V> getChildForNode(I item);

	 /**
	  * Get the default child node.
	  * 
	  * @return default child node; null if there is no default child node
	  */
     public IFSMNode<I,V> getDefaultChild();

     /**
      * Set the default child node.
      * 
      * @param defaultChild default child node 
      */
     public void setDefaultChild(IFSMNode<I,V> defaultChild);

     /**
      * Get an iterator for this nodes' children.
      * 
      * @return child iterator
      */
     public Iterator<IFSMNode<I,V>> getChildren();
     
     /**
      * Add a child node.
      * 
      * @param nodeId child node's ID
      * @param childNode child node
      */
     public void addChild(Object nodeId, IFSMNode<I,V> childNode);
     
     /**
      * Return the ID that is associated with the specified transition item.
      * 
      * @param item Input transition item
      * @return nodeId child node's ID
      */
     public Object getChildNodeId(I item);
       
     public Object clone();
  }
