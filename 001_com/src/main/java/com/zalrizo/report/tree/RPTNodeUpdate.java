package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;

/**
 * Implementation of record update for tree nodes.
 * 
 * 
 */
public class RPTNodeUpdate extends RPTDefaultRecordUpdate implements IRPTNodeUpdate {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates new instance.
	 * 
	 * @param nodeUpdate Base node update.
	 */
	public RPTNodeUpdate(IRPTNodeUpdate nodeUpdate) {
		super(nodeUpdate);
	}

	public RPTNodeUpdate(Object id, int[] numericFieldIndices, int[] stringFieldIndices, double[] numericFieldValues,
			String[] stringFieldValues, IRPTRecordContext context) {
		super(id, numericFieldIndices, stringFieldIndices, numericFieldValues, stringFieldValues, context);
	}

	/**
	 * Returns source node to be updated.
	 */
	public RPTNode getSourceNode() {
		// Valid only when the updated record passed to the constructor was an RPTNode.
		return (RPTNode) getUpdatedRecord();
	}
}
