/*
 * Record value field that, on a non-leaf node whose own record value is missing (NaN or null),
 * takes the same field's value from one child chosen by the subclass. It names itself as its
 * lower-level dependency.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public abstract class RPTChildBasedFieldRecordValueField extends RPTTreeRecordValueField {

	
	public RPTChildBasedFieldRecordValueField(IRPTTreeFieldMetaData metaData){
		super(metaData);
	}

	public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeElementSpec, Object levelIdentifier){
		return new Object[]{getIdentifier()};
	}	
	
	public double getNumericValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		double val = super.getNumericValue(parent, treeElement, event);
		// Leaves never fall back and return the record value as is.
		if(Double.isNaN(val) && !parent.isLeaf()){
			val = getChild(parent).getNumericFieldValue(getIdentifier());
		}
		return val;
	}	
	
	public String getStringValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		String val = super.getStringValue(parent, treeElement, event);
		if(val == null && !parent.isLeaf()){
			val = getChild(parent).getStringFieldValue(getIdentifier());
		}
		return val;
	}	
	
	/**
	 * Called only for non-leaf nodes, after the node's own value came back missing.
	 */
	protected abstract RPTNode getChild(RPTNode parent);
	
}
