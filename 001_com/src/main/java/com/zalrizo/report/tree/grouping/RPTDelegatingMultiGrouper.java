/*
 * Lists the group values a level should have by asking the delegate grouper that the parent class
 * resolves from the record or the parent chain. A multi-valued delegate gives its own list; any
 * other delegate gives a one-element array, using the parent-aware call when it supports one. With
 * no delegate or no list, the metadata's value array is used.
 */
package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouper;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.tree.IRPTMultiGrouper;
import com.zalrizo.report.tree.IRPTParentDependentGrouper;
import com.zalrizo.report.tree.RPTNode;

public class RPTDelegatingMultiGrouper extends RPTCompoundRecordFieldGrouper implements IRPTMultiGrouper {

	private Object[] cachedValues;
	
	public RPTDelegatingMultiGrouper(IRPTGrouperMetaData grouperMetaData) {
		super(grouperMetaData);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.IRPTMultiGrouper#getGroupValues(com.zalrizo.report.record.IRPTRecord, com.zalrizo.report.tree.RPTNode)
	 */
	public Object[] getGroupValues(IRPTRecord currentRecord, RPTNode parent) {
		Object[] result = null;
        Object grpId = resolveDelegateGrouperId(currentRecord, parent);
        
        if(grpId != null){
    		IRPTGrouper grp = getDelegateGrouper(grpId);
    		
    		if(grp != null){
    			if(grp instanceof IRPTMultiGrouper){
    				result = ((IRPTMultiGrouper)grp).getGroupValues(currentRecord, parent); 
    			} else{
    				result = new Object[1];
    				if(grp instanceof IRPTParentDependentGrouper){
    					result[0] = ((IRPTParentDependentGrouper) grp).getGroupValue(currentRecord, parent);
    				} else{
    					result[0] = grp.getGroupValue(currentRecord);
    				}
    			}
    			    			
    		}
        }
                
        if(result == null){
        	// The metadata array is read once and kept; a null array is not kept, so it is read
        	// again on the next call.
        	if(this.cachedValues == null){
        		this.cachedValues = getGrouperMetaData().getValueArray();
        	}
        	result = this.cachedValues; 
        }
        
        return result;

	}

	
}
