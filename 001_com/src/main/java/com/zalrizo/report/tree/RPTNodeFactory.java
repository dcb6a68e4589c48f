/*
 * Default factory that creates plain RPTNode instances. Each node takes its level data from the
 * element's tree and a new id from getNextUniqueNodeId. The root gets the label "Root" and no
 * level data. Leaves always use the last level, levelCount-1. Copies are made at the level the
 * caller passes.
 */
package com.zalrizo.report.tree;

/**
 * default implementation of IRPTNodeFactory which is used in case no other factory is provided.
 * 
 * 
 */
public class RPTNodeFactory implements IRPTNodeFactory {

	/**
	 * @see com.zalrizo.report.tree.IRPTNodeFactory#createRootNode(com.zalrizo.report.tree.RPTTreeElement)
	 */
	public RPTNode createRootNode(RPTTreeElement treeElement) {
		return new RPTRootNode("Root",treeElement.getNextUniqueNodeId());
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTNodeFactory#createNode(com.zalrizo.report.tree.RPTTreeElement, int,
	 *      java.lang.Object)
	 */
	public RPTNode createNode(RPTTreeElement treeElement, int level, Object key) {
		return new RPTNode(treeElement.getTree().getLevelDataAt(level), treeElement.getNextUniqueNodeId(), key);
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTNodeFactory#createLeafNode(com.zalrizo.report.tree.RPTTreeElement,
	 *      java.lang.Object)
	 */
	public RPTNode createLeafNode(RPTTreeElement treeElement, Object key) {
		return new RPTNode(treeElement.getTree().getLevelDataAt(treeElement.getTreeSpec().getLevelCount()-1), treeElement.getNextUniqueNodeId(), key);
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTNodeFactory#createNodeCopy(com.zalrizo.report.tree.RPTTreeElement, int,
	 *      com.zalrizo.report.tree.RPTNode)
	 */
	public RPTNode createNodeCopy(RPTTreeElement treeElement, int level, RPTNode src) {
		// Whether the copy shares field values with src follows that level's isShareFieldValues
		// setting.
		return new RPTNode(treeElement.getTree().getLevelDataAt(level), src, treeElement.getNextUniqueNodeId(), treeElement.getTree().getLevelDataAt(level).isShareFieldValues());
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTNodeFactory#createLeafNodeCopy(com.zalrizo.report.tree.RPTTreeElement, int,
	 *      com.zalrizo.report.tree.RPTNode)
	 */
	public RPTNode createLeafNodeCopy(RPTTreeElement treeElement, int level, RPTNode src) {
		// Identical to createNodeCopy: the level is used as passed and is not forced to the leaf
		// level.
		return new RPTNode(treeElement.getTree().getLevelDataAt(level), src, treeElement.getNextUniqueNodeId(), treeElement.getTree().getLevelDataAt(level).isShareFieldValues());
	}
}
