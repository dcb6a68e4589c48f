/*
 * Checks one node of a buffered tree against that tree's identifier index. It throws
 * IllegalStateException, prefixed with the given message, when the node is missing from the index,
 * when the index maps its identifier to a different node, or when a node that is not removed has a
 * removed parent. The tree root is skipped.
 */
package com.zalrizo.report.buffered.tree;

import com.zalrizo.util.ITreeNodeVisitor;
import com.zalrizo.util.TreeNode;

/**
 * Checks the correctness of the data model.
 */
class NodeConsistencyVisitor implements ITreeNodeVisitor
{
	final String message;
	final RPTBufferedTree tree;
	NodeConsistencyVisitor(RPTBufferedTree it, String msg)
	{
		tree = it;
		message = msg;
	}
	
	@Override
	public Object visitNode(TreeNode node, Object visitCookie)
	{
		if(node != tree.root_)
		{
			RPTBufferedNode nodeBuf = (RPTBufferedNode)node;
			RPTBufferedNode found = tree.findNode(nodeBuf.getIdentifier());
			if(null == found)
				throw new IllegalStateException(message + "::Node " + nodeBuf.getIdentifier() + " is absent in mapping!");
			if(found != nodeBuf)
				throw new IllegalStateException(message + "::Mapping is incorrect! NodeId=" + nodeBuf.getIdentifier());
			if(nodeBuf.getAction() != RPTBufferedNode.ACTION_SUBTREE_REMOVED && nodeBuf.getParent() != null)
			{
				RPTBufferedNode par = (RPTBufferedNode)nodeBuf.getParent();
				if(par.getAction() == RPTBufferedNode.ACTION_SUBTREE_REMOVED)
					throw new IllegalStateException(message + "::wrong actions\n" + nodeBuf.getParent());
			}
		}
		return node;
	}
}
