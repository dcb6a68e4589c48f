package com.zalrizo.report.tree;

import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelData;
import com.zalrizo.util.ArrayIterator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.TreeNode;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A tree, which can hold multiple mappings <source record identity, source record id> -> <node> at a time. 
 * 
 */
public class RPTMultiTree extends RPTTree {

	/**
	 * Nodes, distributed by source record identity and id.  
	 */
	private IntToObjectHashMap<Map<Object, Map<Object, RPTNode>>> nodesBySourceIdentity = new IntToObjectHashMap<>();

	/**
	 * Creates tree.
	 * 
	 * @param treeSpec tree spec
	 * @param rootNode root node
	 */
	public RPTMultiTree(RPTTreeElementSpec treeSpec, TreeNode rootNode) {
		super(treeSpec, rootNode);
	}

	/**
	 * Create MultiTree level data.
	 */
	protected RPTTreeLevelData createLevelData(RPTTreeElementSpec treeSpec, int levelIndex, RPTTreeLevelData previousLevelData) {
		// Only the leaf level, the one with no previous (lower) level data, gets multi-tree level
		// data; every upper level uses targeted level data.
		return ((previousLevelData == null) ? new RPTMultiTreeLevelData(treeSpec, levelIndex, previousLevelData)
				: new RPTTargetedTreeLevelData(treeSpec, levelIndex, previousLevelData));
	}
	
	/**
	 * Returns reference to leaf level data. 
	 */
	protected RPTMultiTreeLevelData getLeafLevelData() {
		// The cast holds: the leaf level is the one createLevelData makes as RPTMultiTreeLevelData.
		return (RPTMultiTreeLevelData) getLevelDataAt(getLevelDataCount()-1);
	}

	/**
	 * @see com.zalrizo.report.tree.RPTTree#addSourceRecordIdToNodeMapping(java.lang.Object, java.lang.Object,
	 *      com.zalrizo.report.tree.RPTNode)
	 */
	protected void addSourceRecordIdToNodeMapping(Object groupingInfo, Object nodeId, RPTNode node) {
		// Sources are keyed by identity hash code, not equals, so two distinct sources whose
		// identity hashes collide share one bucket.
		int groupingInfoCode = System.identityHashCode(groupingInfo);
		Map sourceRecordIdToNodeMapping = (Map) nodesBySourceIdentity.get(groupingInfoCode);
		if (sourceRecordIdToNodeMapping == null) {
			// The per-source map is presized for a large number of record ids.
			sourceRecordIdToNodeMapping = new HashMap(PrimeNumbers.getNearestGreaterPrime(200));
			nodesBySourceIdentity.put(groupingInfoCode, sourceRecordIdToNodeMapping);
		}

		Map nodes = (Map) sourceRecordIdToNodeMapping.get(nodeId);
		if (nodes == null) {
			nodes = new HashMap();
			sourceRecordIdToNodeMapping.put(nodeId, nodes);
		}
		// Nodes are keyed by node identifier, so adding the same node twice keeps one entry, while
		// different nodes for the same record id coexist.
		nodes.put(node.getIdentifier(), node);
		node.setSourceRecordId(nodeId);
	}

	/**
	 * @see com.zalrizo.report.tree.RPTTree#removeSourceRecordIdToNodeMapping(java.lang.Object, java.lang.Object)
	 */
	protected void removeSourceRecordIdToNodeMapping(Object groupingInfo, Object nodeId) {
		removeSourceRecordIdToNodeMapping(System.identityHashCode(groupingInfo), nodeId);
	}

	/**
	 * Removes the mapping for the given source identity hash code and source record id.
	 */
	protected void removeSourceRecordIdToNodeMapping(int groupingInfoCode, Object nodeId) {
		Map sourceRecordIdToNodeMapping = (Map) nodesBySourceIdentity.get(groupingInfoCode);
		if (sourceRecordIdToNodeMapping != null) {
			// Removing a record id detaches all of its nodes; the source bucket itself is dropped
			// once no record ids remain.
			Map nodes = (Map) sourceRecordIdToNodeMapping.remove(nodeId);
			if (nodes != null) {
				for (Iterator it = nodes.values().iterator(); it.hasNext();) {
					((RPTNode) it.next()).setSourceRecordId(null);
				}

				if (sourceRecordIdToNodeMapping.isEmpty()) {
					nodesBySourceIdentity.remove(groupingInfoCode);
				}
			}
		}
	}

	/**
	 * @see com.zalrizo.report.tree.RPTTree#removeNodeMapping(com.zalrizo.report.tree.RPTNode)
	 */
	protected void removeNodeMapping(RPTNode node) {
		// With a single source the node's record id is looked up directly; with several sources
		// every source map is searched, because the node does not record which source it came
		// from.
		if (nodesBySourceIdentity.size() == 1) {
			Map sourceRecordIdToNodeMapping = (Map) nodesBySourceIdentity.getAnyValue();
			Map nodes = (Map)sourceRecordIdToNodeMapping.get(node.getSourceRecordId());
			if (nodes != null) {
				nodes.remove(node.getIdentifier());
			}
		} else {
			for (Iterator it = nodesBySourceIdentity.values().iterator(); it.hasNext();) {
				Map sourceRecordIdToNodeMapping = (Map) it.next();
				Map nodes = (Map) sourceRecordIdToNodeMapping.get(node.getSourceRecordId());
				if (nodes != null) {
					nodes.remove(node.getIdentifier());
				}
			}
		}
	}

	/**
	 * Returns one of the nodes for specified grouping identity and source record id. 
	 * 
	 * @see com.zalrizo.report.tree.RPTTree#getNodeForSourceRecordId(java.lang.Object, java.lang.Object)
	 */
	public RPTNode getNodeForSourceRecordId(Object groupingInfo, Object nodeId) {
		Collection result = findSourceRecordNodes(groupingInfo, nodeId);
		// Any node in the set may be returned, since HashMap iteration order is not defined.
		return (((result != null) && !result.isEmpty()) ? ((RPTNode) result.iterator().next()) : null);
	}

	/**
	 * Returns all nodes corresponding to given grouping identity and source record id. 
	 */
	public Iterator<RPTNode> getNodesForSourceRecordId(Object groupingInfo, Object nodeId) {
		Collection result = findSourceRecordNodes(groupingInfo, nodeId);
		return ((result != null) ? new ArrayIterator<RPTNode>(result) : null);
	}

	private Collection<RPTNode> findSourceRecordNodes(Object groupingInfo, Object nodeId) {
		Collection result = null;
		int groupingInfoCode = System.identityHashCode(groupingInfo);
		Map sourceRecordIdToNodeMapping = (Map) nodesBySourceIdentity.get(groupingInfoCode);
		// Returns the live values view, so changes made through it affect the mapping; null means
		// the record id is unknown.
		if ((sourceRecordIdToNodeMapping != null) && sourceRecordIdToNodeMapping.containsKey(nodeId)) {
			result = ((Map) sourceRecordIdToNodeMapping.get(nodeId)).values();
		}
		return result;
	}

	protected void clearNodesForSourceRecordId(Object sourceIdentifier, Object sourceRecordId) {
		Collection nodes = findSourceRecordNodes(sourceIdentifier, sourceRecordId);
		if (nodes != null) {
			// Empties the node set but keeps the record id key, so later lookups find an empty
			// collection rather than null.
			nodes.clear();
		}
	}

	protected void clearSourceRecordIdToNodeMapping(Object sourceIdentifier) {
		int sourceIdentifierCode = System.identityHashCode(sourceIdentifier);
		nodesBySourceIdentity.remove(sourceIdentifierCode);
		super.clearSourceRecordIdToNodeMapping(sourceIdentifier);
	}

	protected void clearSourceRecordIdToNodeMappings() {
		nodesBySourceIdentity.clear();
		super.clearSourceRecordIdToNodeMappings();
	}

	public RPTNode[] getTopLevelNodesForSource(Object source) {
		RPTNode[] result = RPTNode.EMPTY_ARRAY;

		int groupingInfoCode = System.identityHashCode(source);
		// Top-level nodes can only be found when exactly one source is registered, and only when
		// it is this source; otherwise an empty array is returned.
		if (nodesBySourceIdentity.size() == 1) {
			Map map = (Map) nodesBySourceIdentity.get(groupingInfoCode);
			if (map != null) {
				result = new RPTNode[getRoot().getChildCount()];
				for (int i = 0; i < result.length; i++) {
					result[i] = (RPTNode) getRoot().getChildAt(i);
				}
			}
		} else if (nodesBySourceIdentity.size() > 1) {
			GlobalSystem.getLogFacility().error().write("Cannot determine top level nodes with multiple sources");
		}
		return result;
	}

	public String toString() {
		StringBuilder sbResult = new StringBuilder();
		sbResult.append("----------------\n");
		// Prints only one arbitrary source's nodes, which are the nodes mapped to each record id
		// in that source; with no source mapped, nothing follows the line.
		if (nodesBySourceIdentity.size() > 0) {
			for (Map sourceRecordIdToNode : nodesBySourceIdentity.getAnyValue().values()) {
				for (RPTNode topLevelChild : (Collection<RPTNode>)sourceRecordIdToNode.values()) {
					sbResult.append(topLevelChild.getPathString("/"));
					sbResult.append(", ");
				}
			}
		}
		return sbResult.toString();
	}
}
