package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

import java.util.ArrayList;

/**
 * Node iterator creator that accesses the root nodes of the subtrees found under a set of nodes
 * identified by their group value paths: the children of each identified node. An empty path
 * identifies the root of the tree, so its iterator yields the top level nodes.
 *
 */
public class RPTRootNodeIteratorCreator extends RPTIndependentPathNodeIteratorCreator {
    /**
     * Universal version identifier for a serializable class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Initializes the iterator with a set of paths.
     *
     * @param paths Set of paths to the nodes whose children are iterated
     * @throws IllegalArgumentException The path set is null.
     */
    public RPTRootNodeIteratorCreator(Object[][] paths)
    {
        super(paths);
    }

    /**
     * Collects the children of every node found at the given paths; paths that resolve to no
     * node are skipped.
     *
     * @param elem Tree element from which nodes are to be accessed
     * @param pathSet Set of paths to the parents of the nodes to be retrieved
     * @return Found nodes; never null
     */
    protected RPTNode[] createNodeSet(RPTTreeElement elem, Object[][] pathSet) {
        // The superclass resolves the paths to the parent nodes.
        RPTNode[] parents = super.createNodeSet(elem, pathSet);
        ArrayList<RPTNode> nodeList = new ArrayList<RPTNode>();
        // Children are collected in parent order, and in child order within each parent.
        for (int i = 0; i < parents.length; i++)
        {
            int childCount = parents[i].getChildCount();
            for (int j = 0; j < childCount; j++)
                nodeList.add((RPTNode) parents[i].getChildAt(j));
        }
        // An empty array, not null, when no parent has children.
        RPTNode[] nodes = new RPTNode[nodeList.size()];
        nodeList.toArray(nodes);
        return nodes;
    }
}
