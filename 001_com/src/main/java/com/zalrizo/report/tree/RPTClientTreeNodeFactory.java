/*
 * Creates the nodes of a client tree. The root is an RPTRootNode labelled "Root", and every other
 * node is an RPTClientTreeNode bound to the tree's level data for its level, with its uid taken
 * from the element's next unique node id.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelData;

public class RPTClientTreeNodeFactory
	extends RPTNodeFactory
{
	public RPTClientTreeNodeFactory()
	{
		super();
	}

	public RPTNode createRootNode(RPTTreeElement element)
	{
		return new RPTRootNode("Root", element.getNextUniqueNodeId());
	}

	public RPTNode createNode(RPTTreeElement treeElement, int level, Object value)
	{
		return new RPTClientTreeNode((RPTTargetedTreeLevelData) treeElement.getTree().getLevelDataAt(level),
								   treeElement.getNextUniqueNodeId(),
								   value);
	}

	public RPTNode createLeafNode(RPTTreeElement treeElement, Object value)
	{
		// A leaf is bound to the last level, for example level data index 2 in a three-level spec.
		return new RPTClientTreeNode((RPTTargetedTreeLevelData) treeElement.getTree().getLevelDataAt(
										treeElement.getTreeSpec().getLevelCount() - 1),
									treeElement.getNextUniqueNodeId(),
									value);	}

	public RPTNode createNodeCopy(RPTTreeElement treeElement, int level, RPTNode node)
	{
		// Copies start from the source node and pass the target level's isShareFieldValues flag to
		// the copy constructor.
		return new RPTClientTreeNode((RPTTargetedTreeLevelData) treeElement.getTree().getLevelDataAt(level),
									node,
									treeElement.getNextUniqueNodeId(),
									treeElement.getTree().getLevelDataAt(level).isShareFieldValues());
	}

	public RPTNode createLeafNodeCopy(RPTTreeElement treeElement, int level, RPTNode node)
	{
		return new RPTClientTreeNode((RPTTargetedTreeLevelData) treeElement.getTree().getLevelDataAt(level),
									node,
									treeElement.getNextUniqueNodeId(),
									treeElement.getTree().getLevelDataAt(level).isShareFieldValues());
	}

}
