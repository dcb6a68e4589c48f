package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;

/**
 * Used to sequentially retrieve nodes stored in a container.
 * 
 */
public interface IRPTNodeIterator {
    
    /**
     * Indicates whether this provides more nodes.
     * 
     * @return true if more nodes are available; false otherwise
     */
    public boolean hasMoreNodes();
    
    /**
     * Provides the next node, if one is available.
     * 
     * @return Next node
     */
    public RPTNode getNextNode();
}
