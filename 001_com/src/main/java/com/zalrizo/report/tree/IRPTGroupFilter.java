package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;

import java.io.Serializable;

/**
 * Filter that defines whether passed group value (and record) matches node's condition.
 */
public interface IRPTGroupFilter extends Serializable{
	
	/**
	 * Type key that matches this filter to its converter.
	 */
	public Object getType();
    
    /**
     * The node is passed as well, so a condition can depend on where in the tree the value is
     * grouped.
     */
    public boolean isConditionSatisfied(IRPTRecord sourceRecord, Object groupValue, RPTNode node);    
}
