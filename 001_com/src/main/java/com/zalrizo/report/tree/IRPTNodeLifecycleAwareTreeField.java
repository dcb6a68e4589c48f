/*
 * Tree field with a callback that receives a removed node.
 */
package com.zalrizo.report.tree;

public interface IRPTNodeLifecycleAwareTreeField extends IRPTTreeField {	
	
	public void onNodeRemoved(RPTNode node);	
}
