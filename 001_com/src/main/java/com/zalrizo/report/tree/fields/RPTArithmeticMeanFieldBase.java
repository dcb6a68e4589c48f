/*
 * Maintains, for each node, the mean of a numeric field over its children, counting a NaN child as
 * 0. Full recomputation sums the children and divides by their count. An incremental update
 * adjusts the stored mean from one child's old and new values according to the event type.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

public abstract class RPTArithmeticMeanFieldBase extends RPTParentUpdatingFieldBase {

	
	public RPTArithmeticMeanFieldBase(IRPTTreeFieldMetaData metaData){
		super(metaData);
	}
	
	
	public double getNumericValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode eventNode, int eventType) {
		double ret = 0.0;
	
		double current = node.getNumericFieldValue(getTag());
		// A stored mean that is still NaN is treated as 0.
		if(Double.isNaN(current))
			current = 0;

		double eventNodeNumber = getActualNumericChildValue(getTag(), eventNode, eventType);; 
		if(Double.isNaN(eventNodeNumber))
			eventNodeNumber = 0;
		double eventNodeOldNumber = getPreviousNumericChildValue(getTag(), eventNode, eventType);
		if(Double.isNaN(eventNodeOldNumber))
			eventNodeOldNumber = 0;
		
		
		// childCount is the count after the event, so an added child means the old mean covered
		// one fewer child and a removed child one more. Example add: mean 4 over 2 children plus a
		// new child of 10 gives (4*2+10)/3 = 6. Example change: mean 6 over 3 children, with one
		// child going from 10 to 4, gives 6+(4-10)/3 = 4.
		int childCount = node.getChildCount();
		int weight = childCount;
		// event types 0 and 2 change the weight of the previous mean by one child
		if(eventType == RPTNode.REASON_CHILD_CHANGED){
			ret = current + (eventNodeNumber - eventNodeOldNumber) / childCount;
		}else{
			if(eventType == RPTNode.REASON_CHILD_ADDED){
				weight--;
			}else if(eventType == RPTNode.REASON_CHILD_REMOVED){
				weight++;
			}	
			ret = (current*weight + (eventNodeNumber - eventNodeOldNumber)) / (double)childCount;
		}

		return ret;
	}

	protected double getNodeNumericValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		int cc = parent.getChildCount();
		
		double ret = 0.0;
		
		for(int i = 0; i < cc; i++){
			RPTNode node = (RPTNode)parent.getChildAt(i);
			double childNumber = node.getNumericFieldValue(getTag());
			if(Double.isNaN(childNumber))
				childNumber = 0;
			ret += childNumber;
		}
		// With no children the result is 0/0 = NaN. A NaN child counts as 0.
		return ret / (double)cc;
	}

	/**
	 * None of the three string methods of this field supports strings; each throws.
	 */
	protected String getNodeStringValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		throw new IllegalStateException("ArithmeticMean field is not implemented for strings");
	}
	
	protected String getLeafStringValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		throw new IllegalStateException("ArithmeticMean field is not implemented for strings");
	}
	
	public String getStringValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode eventNode, int eventType) {
		throw new IllegalStateException("ArithmeticMean field is not implemented for strings");
	}	
	
}
