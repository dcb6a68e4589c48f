package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

import java.util.ArrayList;
import java.util.Arrays;

/**
* <P>Tree level node iterator creator creates a node iterator
* that iterates through all nodes with specified grouper identifiers that 
* are under subtree identified by the group value path to root specified
* in the constructor.</P>  
* 
*/
public class RPTLevelNodesIteratorCreator implements IRPTNodeIteratorCreator {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Group value path to the root of subtree that is searched in
	 */
	private Object [] groupValuePathToRoot;
	/**
	 * Level identifier, which nodes are searched
	 */
	private Object levelId;
	
	/**
	 * Constructor for node iterator creator
	 * 
     * @param groupValuePathToRoot group value path to the root of subtree that is searched
     * @param levelId level identifier that nodes are searched for
	 */
	public RPTLevelNodesIteratorCreator(Object [] groupValuePathToRoot, Object levelId) {
        // The path is checked for null here, so later code such as hashCode can iterate it without
        // a check.
        if(groupValuePathToRoot == null) {
            throw new IllegalArgumentException("Group value path to searching root cannot be null");
        }
		if(levelId == null) {
			throw new IllegalArgumentException("Level identifier to search for cannot be null");
		}
        this.groupValuePathToRoot = groupValuePathToRoot;
		this.levelId = levelId;
	}

	/**
	 * Constructor for node iterator creator that searches nodes
     * at level specified from the global root of the tree
	 * 
     * @param levelId level identifier that nodes are searched for
	 */
	public RPTLevelNodesIteratorCreator(Object levelId) {
        this(new Object [] {  }, levelId);
	}

	/**
	 * Create node iterator
	 * 
	 * @param eventSource event source that creates iterator
	 * 
	 * @return an instance of node iterator
	 */
	public IRPTNodeIterator createIterator(RPTTreeElement eventSource) {
		return new RPTDefaultNodeIterator(createNodeSet(eventSource, this.groupValuePathToRoot));
	}
	
    /**
     * Create node array with
     * nodes that are relevant to this query
     * 
     * @param eventSource tree element, created tree is a part of
     * @param groupValues group value path to the root that should be relative root in result node set
     * @return array with nodes that support this query
     */
    protected RPTNode[] createNodeSet(RPTTreeElement eventSource, Object [] groupValues) {
        // If the path does not lead to an existing node, the node set is empty rather than an
        // error.
        RPTNode levelStartNode = eventSource.getRoot().getNode(groupValues);
        RPTNode[] candidateNodes;
        if(levelStartNode != null) {
            ArrayList<RPTNode> nodeArray = new ArrayList<RPTNode>();
            selectNodesFromSubtree(levelStartNode, this.levelId, nodeArray);
            candidateNodes = new RPTNode[nodeArray.size()];
            nodeArray.toArray(candidateNodes);
        } else {
            candidateNodes = new RPTNode[0];
        }
        return candidateNodes;
    }	
			
	/**
	 * Add all nodes with specified id to the specified list
	 * 
	 * @param subtreeRoot node that is considered as intermediate subtree root in recursion
	 * @param nodeId node identifier to search for
	 * @param nodeArray array list to add selected nodes
	 */
	protected void selectNodesFromSubtree(RPTNode subtreeRoot, Object nodeId, ArrayList<RPTNode> nodeArray) {
	    // Returning false here prunes the whole subtree below this node, not just the node itself.
	    if(!acceptNode(subtreeRoot, nodeId)) {
	        return;
	    }
		// The search stops at the first match on each branch, so nodes under a matching node are
		// never collected even if their level id is the same.
		if(nodeId.equals(subtreeRoot.getGrouperIdentifier())) { 
			nodeArray.add(subtreeRoot);
		} else {
			int childCount = subtreeRoot.getChildCount();
			for(int i = 0; i < childCount; i++) {
				selectNodesFromSubtree((RPTNode) subtreeRoot.getChildAt(i), nodeId, nodeArray);
			}
		}
	}
	
	/**
	 * <P>Calls this function before node is processed in method <code>selectNodesFromSubtree</code>
	 * to find out  
	 * if node should be accepted for this set or not.</P>
	 * 
	 * <P>Override this method if you need to filter nodes that are added to this set.</P>
	 * 
	 * @param node node to check
	 * @param nodeId current node ID
	 * @return <code>true</code> if node is accepted for this set, <code>false</code> otherwise
	 */
	protected boolean acceptNode(RPTNode node, Object nodeId) {
	    return true;
	}
	    
	public int hashCode() {
		int pathHashCode = 0;
		for(int i = 0; i < this.groupValuePathToRoot.length; i++) {
			// The hash is a sum, so it does not depend on order, which is consistent with
			// Arrays.equals. It throws if an element of the path is null.
			pathHashCode += this.groupValuePathToRoot[i].hashCode();
		}
		// super.getClass() still gives the runtime class, so subclasses with the same path and
		// level hash differently.
		return super.getClass().hashCode() ^ pathHashCode ^ this.levelId.hashCode();
	}
	
	public boolean equals(Object object) {
		if(object == this) {
			return true;
		}
		if(!(object instanceof RPTLevelNodesIteratorCreator)) {
			return false;
		}
		RPTLevelNodesIteratorCreator creator = (RPTLevelNodesIteratorCreator) object;
		// equals accepts any subclass instance, but hashCode includes the class, so a subclass
		// instance can be equal to this one with a different hash.
		return this.levelId.equals(creator.levelId) && Arrays.equals(creator.groupValuePathToRoot, this.groupValuePathToRoot);
	}
}
