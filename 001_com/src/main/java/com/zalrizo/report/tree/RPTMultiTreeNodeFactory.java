/*
 * Creates multi-tree leaves as RPTLightNode instances bound to the leaf level data. A leaf is
 * either made new from a key or copied from an existing light node, and each gets a fresh unique
 * id from the element.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.tree.targetedtree.RPTTargetedNodeFactory;

public class RPTMultiTreeNodeFactory extends RPTTargetedNodeFactory {
	private RPTMultiTreeLevelData levelData;
	
	/**
	 * Obtains leaf node level data.
	 * 
	 * @param source node source
	 * @return level data instance
	 */
	private RPTMultiTreeLevelData getLeafLevelData(RPTTreeElement source) {
		// The leaf level data is looked up on the first call and cached, so later calls reuse it
		// even when given another source element.
		if (levelData == null) {
			levelData = (RPTMultiTreeLevelData) source.getTree().getLevelDataAt(source.getTreeSpec().getLevelCount()-1);
		}
		return levelData;
	}
	
	public RPTNode createLeafNode(RPTTreeElement source, Object key) {
		return new RPTLightNode(getLeafLevelData(source), source.getNextUniqueNodeId(), key);
	}

	public RPTNode createLeafNodeCopy(RPTTreeElement source, int levelIndex, RPTNode sourceNode) {
		if (!(sourceNode instanceof RPTLightNode)) {
			throw new IllegalArgumentException("Source node should be instance of RPTLightNode");
		}
		return new RPTLightNode(getLeafLevelData(source), (RPTLightNode) sourceNode, source.getNextUniqueNodeId());
	}
}
