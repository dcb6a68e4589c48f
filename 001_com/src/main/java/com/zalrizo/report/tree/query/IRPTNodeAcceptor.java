package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;

import java.io.Serializable;

/**
 * Determines whether nodes should be included in the sub-tree identified by a node set query.
 */
public interface IRPTNodeAcceptor extends Serializable {
    
    /**
     * Confirms whether a node is acceptable for being stored in a node set.
     * 
     * @param node Node to be tested
     * @return true if the node is acceptable; false otherwise
     */
    public boolean acceptNode(RPTNode node);
}
