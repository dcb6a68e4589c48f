/*
 * Interceptor whose add, remove and change callbacks all do nothing, so a subclass overrides only
 * the events it needs. setTreeElement stores the tree element in tree_ for such subclasses to use.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;

public class RPTDefaultTreeInterceptor
	implements IRPTTreeInterceptor
{
	/**
	 * @see com.zalrizo.report.tree.IRPTTreeInterceptor#onSubtreeAdded(com.zalrizo.report.tree.RPTNode, com.zalrizo.report.tree.RPTNode, com.zalrizo.report.RPTEvent)
	 */
	public void onSubtreeAdded(RPTNode parentNode, RPTNode childNode, RPTEvent rptEvent)
	{
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTTreeInterceptor#onSubtreeRemoved(com.zalrizo.report.tree.RPTNode, com.zalrizo.report.tree.RPTNode, int, com.zalrizo.report.RPTEvent)
	 */
	public void onSubtreeRemoved(RPTNode parenNode, RPTNode removeSubtree, int removedSubtreeIndex, RPTEvent rptEvent)
	{
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTTreeInterceptor#onNodeChanged(com.zalrizo.report.tree.RPTNode, com.zalrizo.report.RPTEvent)
	 */
	public void onNodeChanged(RPTNode node, RPTEvent rptEvent)
	{
	}

	
	public void setTreeElement(RPTTreeElement treeElement)
	{
		tree_ = treeElement;
	}
	
	/**
	 * Null until setTreeElement is called.
	 */
	protected RPTTreeElement tree_;
}
