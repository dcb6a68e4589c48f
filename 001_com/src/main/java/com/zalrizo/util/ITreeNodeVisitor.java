package com.zalrizo.util;

/**
 * Visits the nodes of a tree traversal.
 */
public interface ITreeNodeVisitor
{
    /**
     * @return null to skip the children of this node, anything else to go on
     */
    public Object visitNode(TreeNode node, Object visitCookie);
}
