/*
 * Creates root, inner and leaf nodes for a tree element, plus copies of an existing node; inner
 * nodes and copies also take a grouper index or number.
 */
package com.zalrizo.report.tree;

public interface IRPTNodeFactory {

    public RPTNode createRootNode(RPTTreeElement treeElement);

    public RPTNode createNode(RPTTreeElement treeElement, int grouperIndex, Object groupValue);

    public RPTNode createLeafNode(RPTTreeElement treeElement, Object groupValue);

    public RPTNode createNodeCopy(RPTTreeElement treeElement, int grouperNumber, RPTNode sourceNode);

    public RPTNode createLeafNodeCopy(RPTTreeElement treeElement, int grouperNumber, RPTNode sourceNode);

}
