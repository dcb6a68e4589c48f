package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.targetedtree.RPTTargetedNode;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelData;
import com.zalrizo.util.map.OrderedMap;

/**
 * Targeted node which stores its records in an OrderedMap. 
 * 
 * 
 */
public class RPTNodeWithRecords extends RPTTargetedNode implements IRPTRecordContainer {

	private static final long serialVersionUID = 875822831160399535L;

	/**
	 * Underlying records stored in the node.
	 */
	protected OrderedMap<Object, IRPTRecord> records_ = new OrderedMap<>(3);

	/**
	 * Creates an empty node.
	 */
	public RPTNodeWithRecords() {
		super();
	}

	/**
	 * Creates a node using given level data, node identifier and node info.
	 * 
	 * @param levelData level data
	 * @param id id
	 * @param nodeInfo info
	 */
	public RPTNodeWithRecords(RPTTargetedTreeLevelData levelData, long id, Object nodeInfo) {
		super(levelData, id, nodeInfo);
	}

	/**
	 * Creates new node as copy of source node. 
	 * 
	 * @param levelData
	 * @param src source node
	 * @param id new node id
	 * @param shareFieldValues whether field values are shared with the source node 
	 */
	public RPTNodeWithRecords(RPTTargetedTreeLevelData levelData, RPTNode src, long id, boolean shareFieldValues) {
		super(levelData, src, id, shareFieldValues);
	}

	public boolean addRecord(IRPTRecord record) {
		// Records are keyed by their own identifier, so a second record with the same id is not
		// stored twice.
		return records_.add(record.getIdentifier(), record);
	}

	public boolean removeRecord(Object recordIdentifier) {
		return records_.remove(recordIdentifier) != null;
	}

	public boolean replaceRecord(IRPTRecord r) {
		// Only an existing record is replaced; an unknown id leaves the node unchanged and returns
		// false.
		boolean doReplace = hasRecord(r.getIdentifier());
		if (doReplace) {
			records_.put(r.getIdentifier(), r);
		}
		return doReplace;
	}

	public int getRecordCount() {
		return records_.size();
	}

	public Object getRecordIdentifierAt(int index) {
		return records_.getKey(index);
	}

	public IRPTRecord getRecord(int index) {
		return records_.get(index);
	}

	public IRPTRecord getRecord(Object recordIdentifier) {
		return records_.get(recordIdentifier);
	}

	public boolean hasRecord(Object recordIdentifier) {
		return records_.containsKey(recordIdentifier);
	}
}
