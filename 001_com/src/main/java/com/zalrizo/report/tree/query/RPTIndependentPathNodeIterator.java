package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

import java.util.ArrayList;

/**
 * Node iterator that accepts references to individual nodes for access.
 * 
 */
public class RPTIndependentPathNodeIterator implements IRPTNodeIterator {
    /**
     * Index of the next node to be returned
     */
    private int nodeIndex = 0;
    
    /**
     * Stored nodes
     */
    private RPTNode[] nodes;
    
    /**
     * Creates a new iterator to access a set of nodes.
     *
     * @param elem Tree element from which nodes are to be accessed
     * @param pathSet Set of node paths from which nodes are to be the identified nodes contained
     *  within an internal container
     * 
     * @throws IllegalArgumentException The tree element or path set is null 
     */
    public RPTIndependentPathNodeIterator(RPTTreeElement elem, Object[][] pathSet)
    {
        if (elem == null)
            throw new IllegalArgumentException("Tree element cannot be null");
        if (pathSet == null)
            throw new IllegalArgumentException("Group value path array cannot be null");
        
        initialize(elem, pathSet);
    }
    
    /**
     * Creates the internal node array and initializes the container based on the provided paths.
     * 
     * @param elem Tree element providing nodes for the container
     * @param pathSet Paths to the nodes of interest
     */
    protected void initialize(RPTTreeElement elem, Object[][] pathSet)
    {
        // Paths that lead to no node are dropped, so the node count can be lower than the number
        // of paths. The kept nodes stay in path order.
        RPTNode root = elem.getRoot();
        int pathCount = pathSet.length;
        ArrayList nodeList = new ArrayList(pathCount);
        
        for (int i = 0; i < pathCount; i++)
        {
            RPTNode node = root.getNode(pathSet[i]);
            
            if (node != null)
                nodeList.add(node);
        }
        
        nodes = new RPTNode[nodeList.size()];
        nodeList.toArray(nodes);
    }

    /**
     * Provides the number of nodes currently available.
     *
     * @return Number of nodes; greater than or equal to zero
     */
    protected int getNodeCount()
    {
        return nodes.length;
    }
    
    /**
     * Retrieves the next node in the container.
     *
     * @return Next node
     * @see com.zalrizo.report.tree.query.IRPTNodeIterator#getNextNode()
     */
    public synchronized RPTNode getNextNode() {
        // Callers must check hasMoreNodes first, as reading past the end throws
        // ArrayIndexOutOfBoundsException.
        return nodes[nodeIndex++];
    }

    /**
     * Indicates whether the iterator has more nodes.
     *
     * @return true if more nodes are available; false otherwise
     * @see com.zalrizo.report.tree.query.IRPTNodeIterator#hasMoreNodes()
     */
    public synchronized boolean hasMoreNodes() {
        return nodeIndex < getNodeCount();
    }
}
