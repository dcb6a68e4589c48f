/*
 * Holds a tree through its root node and provides static helpers that walk, search and index any
 * TreeNode tree. Traversals pass each node and a shared context to an ITreeNodeVisitor. The
 * reverse forms climb parent links toward the root instead of descending. getSize returns the
 * protected size_ field rather than counting nodes.
 */
package com.zalrizo.util;

import java.util.Iterator;

public abstract class TreeBase
{
    public TreeBase()
    {
        this(new TreeNode());
    }
    protected TreeBase(TreeNode aRoot)
    {
        setRoot(aRoot);
    }
    public TreeNode getRoot()
    {
        return root_;
    }
    protected void setRoot(TreeNode aRoot)
    {
        root_ = aRoot;
    }
    public boolean isEmpty()
    {
        return root_.getChildCount() == 0;
    }
    public int getSize()
    {
        return size_;
    }
    /**
     * Visits a node before its children; a null return from visitNode skips that node's subtree,
     * but its siblings are still visited.
     */
    public static final void preorderTraversal(TreeNode aNode, ITreeNodeVisitor aVisitor, Object aContext)
    {
        if(null == aNode)
            return;
        if(null == aVisitor.visitNode(aNode, aContext))
            return;
        Iterator it = aNode.getChildren();
        while(it.hasNext())
            preorderTraversal((TreeNode)it.next(), aVisitor, aContext);
    }
    /**
     * Visits children before their parent; the return value of visitNode is ignored, so nothing is
     * skipped.
     */
    public static final void postorderTraversal(TreeNode aNode, ITreeNodeVisitor aVisitor, Object aContext)
    {
        if(null == aNode)
            return;
        Iterator it = aNode.getChildren();
        while(it.hasNext())
            postorderTraversal((TreeNode)it.next(), aVisitor, aContext);
        aVisitor.visitNode(aNode, aContext);
    }
    /**
     * Visits aNode, then its parent and each ancestor up to the root, stopping early once
     * visitNode returns null.
     */
    public static final void reversePreorderTraversal(TreeNode aNode, ITreeNodeVisitor aVisitor, Object aContext)
    {
        if(null == aNode)
            return;
        if(null == aVisitor.visitNode(aNode, aContext))
            return;
        else
            reversePreorderTraversal(aNode.getParent(), aVisitor, aContext);
    }
    /**
     * Recurses to the root first, so nodes are visited from the root down to aNode, with no early
     * stop.
     */
    public static final void reversePostorderTraversal(TreeNode aNode, ITreeNodeVisitor aVisitor, Object aContext)
    {
        if(null == aNode)
            return;
        else
        {
            reversePostorderTraversal(aNode.getParent(), aVisitor, aContext);
            aVisitor.visitNode(aNode, aContext);
            return;
        }
    }
    /**
     * Follows each index as a child position starting at aRoot and returns the nodes passed, root
     * first, so the result is one longer than aIndices; e.g. indices {1, 0} give the root, its
     * second child and that child's first child. Returns null if either argument is null or an
     * index is past the child count.
     */
    public static TreeNode[] convertIndicesToPath(TreeNode aRoot, int aIndices[])
    {
        TreeNode result[] = null;
        if(aRoot != null && aIndices != null)
        {
            int lim = aIndices.length;
            result = new TreeNode[lim + 1];
            result[0] = aRoot;
            TreeNode node = aRoot;
            for(int i = 0; i < lim; i++)
            {
                int index = aIndices[i];
                if(index >= node.getChildCount())
                    return null;
                node = node.getChildAt(index);
                result[i + 1] = node;
            }
        }
        return result;
    }
    /**
     * Counts aRoot plus each of its descendants by recursion; a null root counts as zero.
     */
    public static int getNodeCount(TreeNode aRoot)
    {
        if(aRoot == null)
            return 0;
        int count = 1;
        int lim = aRoot.getChildCount();
        for(int i = 0; i < lim; i++)
            count += getNodeCount(aRoot.getChildAt(i));

        return count;
    }
    public boolean contains(TreeNode aNode)
    {
        return contains(root_, aNode);
    }
    /**
     * Depth-first search by identity (==, not equals) that stops at the first match; aParent may
     * be null only when aCandidate is null too.
     */
    public static boolean contains(TreeNode aParent, TreeNode aCandidate)
    {
        boolean found = false;
        if(aParent == aCandidate)
            found = true;
        else
        {
            int lim = aParent.getChildCount();
            for(int i = 0; !found && i < lim; i++)
                found |= contains(aParent.getChildAt(i), aCandidate);

            return found;
        }
        return found;
    }

    public TreeNode root_;
    protected int size_;
}
