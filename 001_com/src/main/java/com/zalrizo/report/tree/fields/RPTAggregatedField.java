/*
 * Aggregates a field over a subtree. Both getters set the type of one shared Value, then walk the
 * tree post-order from the given node at depth 0, and the subclass's processNode folds each node
 * into that Value before it is read back as a double or a string.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.util.value.Value;

public abstract class RPTAggregatedField extends RPTTreeFieldBase implements IRPTStatefulField {

	/**
	 * A single Value is reused by every call on this instance, and clone gives each copy its own
	 * Value.
	 */
	private Value v = new Value();

	
	public RPTAggregatedField(IRPTTreeFieldMetaData metaData){
		super(metaData);
	}
	
	public double getNumericValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		// type code 2: double value
		v.setType(2);
		processLevel(parent, treeElement, 0, v, event);
		return v.doubleValue();
	}

	public String getStringValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		// type code 3: string value
		v.setType(3);
		processLevel(parent, treeElement, 0, v, event);
		return v.stringValue();
	}
	
	public void processLevel(RPTNode parent, RPTTreeElement treeElement, int currentLevel, Value value, RPTEvent event){
		int cc = parent.getChildCount();
		for(int i = 0; i < cc; i++){
			// Children are processed before their parent, each at one level deeper than the
			// parent.
			RPTNode node = (RPTNode)parent.getChildAt(i);
			processLevel(node, treeElement, currentLevel + 1, value, event);
		}
		processNode(parent, treeElement, currentLevel, value, event);
	}
	
	protected abstract void processNode(RPTNode parent, RPTTreeElement treeElement, int currentLevel, Value value, RPTEvent event);
	
	public Object clone(){
		RPTAggregatedField ret = (RPTAggregatedField)super.clone();
		ret.v = (Value)v.clone();;
		return ret;
	}
	
	
	
}
