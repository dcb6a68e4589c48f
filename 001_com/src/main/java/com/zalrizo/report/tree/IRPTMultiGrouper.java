/*
 * Grouper that can place one record under several group values, given the parent node.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;

public interface IRPTMultiGrouper extends IRPTGrouper {
	
    public static final String[] DEFAULT_RESULT = new String[] { DEFAULT_GROUP_VALUE };

	public Object[] getGroupValues(IRPTRecord record, RPTNode parentNode);	
	
}
