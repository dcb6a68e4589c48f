/*
 * Node factory for targeted trees: the root is a plain root node named "Root", while every inner,
 * leaf and copied node is a targeted node built from its level's targeted level data. Each node
 * takes a fresh id from the tree element. Level data that is not targeted level data makes the
 * cast throw.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.tree.IRPTNodeFactory;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTRootNode;
import com.zalrizo.report.tree.RPTTreeElement;

public class RPTTargetedNodeFactory implements IRPTNodeFactory {

    public RPTTargetedNodeFactory() {
        super();
    }

    @Override
    public RPTNode createRootNode(RPTTreeElement treeElement) {
        return new RPTRootNode("Root", treeElement.getNextUniqueNodeId());
    }

    @Override
    public RPTNode createNode(RPTTreeElement treeElement, int level, Object groupValue) {
        return new RPTTargetedNode((RPTTargetedTreeLevelData)treeElement.getTree().getLevelDataAt(level), treeElement.getNextUniqueNodeId(), groupValue);
    }

    @Override
    public RPTNode createLeafNode(RPTTreeElement treeElement, Object groupValue) {
        // Leaf nodes always take the level data of the last level, level count minus one.
        return new RPTTargetedNode((RPTTargetedTreeLevelData)treeElement.getTree().getLevelDataAt(treeElement.getTreeSpec().getLevelCount() - 1), treeElement.getNextUniqueNodeId(), groupValue);
    }

    @Override
    public RPTNode createNodeCopy(RPTTreeElement treeElement, int level, RPTNode copyNode) {
        // The copy shares field values with copyNode only when that level's data says so, and it
        // always gets a new id.
        return new RPTTargetedNode((RPTTargetedTreeLevelData)treeElement.getTree().getLevelDataAt(level), copyNode, treeElement.getNextUniqueNodeId(), treeElement.getTree().getLevelDataAt(level).isShareFieldValues());
    }

    @Override
    public RPTNode createLeafNodeCopy(RPTTreeElement treeElement, int level, RPTNode copyNode) {
        return new RPTTargetedNode((RPTTargetedTreeLevelData)treeElement.getTree().getLevelDataAt(level), copyNode, treeElement.getNextUniqueNodeId(), treeElement.getTree().getLevelDataAt(level).isShareFieldValues());
    }

}
