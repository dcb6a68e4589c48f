package com.zalrizo.util.patternmatcher;

import java.util.Iterator;

/**
 * This class supports fast pattern lookup for patterns having attributes of variable lengths.
 * The IPatternMatcher interface is implemented using a Finite State Machine (FSM) structure.
 * 
 */
public class FSMPatternMatcher<K,I,V> implements IPatternMatcher<K,I,V> {
    private K[] keys;
    
    private IFSMNodeFactory<I,V> nodeFactory;

    private IResultMergerFactory<V> mergerFactory; 
	
    private IFSMNode<I,V> root;
	
	/**
	 * Constructor.
	 * 
	 * @param keys list of keys which will be used to look for matching entries
	 */
	public FSMPatternMatcher(K[] keys, IFSMNodeFactory<I,V> nodeFactory, IResultMergerFactory<V> mergerFactory) {
	    this.keys = keys;
	    this.nodeFactory = nodeFactory;
	    this.mergerFactory = mergerFactory;
	    // With no keys the root is a single leaf that gathers every value.
	    root = (this.keys.length > 0) ? this.nodeFactory.createNode(0, null) : new FSMLeafNode(null,this.mergerFactory.createResultMerger());
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IPatternMatcher#addResult(com.zalrizo.util.patternmatcher.IPattern, java.lang.Object)
	 */
	public void addResult(IPattern<K,I> pattern, V value) {
	   addResultImpl(pattern,value,root,0);
	}
  
	// Recursively apply pattern to node/sub-nodes, building nodes as needed.
	//
  public void addResultImpl(IPattern<K,I> pattern, V value, IFSMNode<I,V> node, int idx) {	
     // One level per key; the node for key i chooses the child for the item of key i.
     for (int i = idx; i < keys.length; i++) {
    	   I keyValue = pattern.getPatternItem(keys[i]);
    	   // A null item routes to the default child, which stands for match-all.
    	   Object nodeId = (keyValue != null) ? node.getChildNodeId(keyValue) : null;
    	   IFSMNode<I,V> childNode =  (nodeId != null) ? node.getChild(nodeId) : node.getDefaultChild();

         // Create node if it doesn't exist yet.
         //
         if (childNode == null) {  
        	   // The last key leads to a leaf; others get a node from the factory for position
        	   // i+1.
        	   childNode = (i < (keys.length-1)) ? nodeFactory.createNode(i+1, nodeId) : new FSMLeafNode(nodeId, mergerFactory.createResultMerger());    // the last item in the pattern maps to a leaf.
        	   
        	   if (nodeId != null) {
        		   node.addChild(nodeId, childNode);	  	
          	       // If this is a specific-value node, and there's a "match-all" node, inject the match-all node into
        		   // this node. Because we put pattern members with a "match-all" into all nodes, we should
        		   // only need to go one level deep to be able to share the "match-all" node.
        		   //
        		   IFSMNode<I,V> nextNode = node.getDefaultChild();
        		   if (nextNode != null) {
        		       if (nextNode.isLeaf()) 
        			       ((FSMLeafNode<I,V>)childNode).resultMerger_.merge(((FSMLeafNode<I,V>)nextNode).resultMerger_);
        		       else {
        			       // for each sub-node of the match-all, copy it to the child node
        			       //
        			       Iterator<IFSMNode<I,V>> i2 = nextNode.getChildren();
        			       while (i2.hasNext()) {
        				       IFSMNode<I,V> n2 = i2.next();
        				       // Clones so later additions under one branch do not alter the
        				       // other.
        				       childNode.addChild(n2.getNodeId(), (IFSMNode<I,V>)n2.clone());
        			       }
        			       IFSMNode<I,V> defaultNode = nextNode.getDefaultChild();
        			       if (defaultNode != null) 
        				       childNode.setDefaultChild((IFSMNode<I,V>)defaultNode.clone());
        		       }
        	      }
        	   }
        	   else
        	       node.setDefaultChild(childNode);
         }

         // If we're adding an item to a match-any node, you need to add the item to all of the other
         // child nodes as well. Recursively call all of the children nodes.
         //
         if (nodeId == null) {
        	   Iterator<IFSMNode<I,V>> i2 = node.getChildren();
        	   while (i2.hasNext()) {
        		   addResultImpl(pattern, value, i2.next(), i+1);  
        	   } 
         }
         // Continues the walk down the chosen child.
         node = childNode;
     }
	 
     ((FSMLeafNode<I,V>)node).resultMerger_.merge(value);
  }
	

	/* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IPatternMatcher#getResult(com.zalrizo.util.patternmatcher.IPattern)
	 */
	public IResultMerger<V> getResult(IPattern<K,I> pattern) {
    // Follows a single path; wildcard values were already copied into specific branches when
    // added.
    IFSMNode<I,V> node = root;
    
    for (K key:keys) {
       // A null item becomes a lookup with a null key, which the node resolves to the default
       // child or fails on.
       IFSMNode<I,V> childNode = node.getChildForNode(pattern.getPatternItem(key));
        
       // If a child node based on the pattern item doesn't exist, try to get a match-any node if it exists. 
       //
      if (childNode == null) {
         childNode = node.getDefaultChild();
         // If there are no match-any nodes, then this pattern doesn't exist on this FSM.
         if (childNode == null)
            return null;
      }
      node = childNode;
    }
    
    // Returns the stored merger itself, so changing it changes the matcher.
    return(((FSMLeafNode<I,V>)node).resultMerger_); 
  }
	
	public String toString() {
	    StringBuffer strBuffer = new StringBuffer();
	    nodeToString(root,"", strBuffer);
	    return strBuffer.toString();
	}
	
	// Recursively tromp through the data structure.
	//
   public void nodeToString(IFSMNode<I,V> node, String prefix, StringBuffer strBuffer) {
	   if (node.isLeaf()) {
		   strBuffer.append("\n").append(prefix).append(((FSMLeafNode<I,V>)node).resultMerger_.toString());
		   return;
	   }
		   
	   Iterator<IFSMNode<I,V>> i = node.getChildren();
	   
	   while (i.hasNext()) {
		   IFSMNode<I,V> n = i.next();
		   // Child ids must be non-null here; the default child is printed separately.
		   strBuffer.append("\n").append(prefix).append(n.getNodeId().toString());
		   nodeToString(n, prefix+"    ", strBuffer);
	   }
	   IFSMNode<I,V> defaultNode = node.getDefaultChild();
	   if (defaultNode != null) {
	       strBuffer.append("\n").append(prefix).append("default");
	       nodeToString(defaultNode, prefix+"    ", strBuffer);
	   }
	}
}
