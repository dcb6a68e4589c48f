/*
 * Callback bound to a tree element and told, with the event, when subtrees are added or removed
 * and when a node changes.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;

public interface IRPTTreeInterceptor {
	
	public void setTreeElement(RPTTreeElement treeElement);

    public void onSubtreeAdded(RPTNode parentNode, RPTNode rootNode, RPTEvent event);

    public void onSubtreeRemoved(RPTNode parentNode, RPTNode rootNode, int rootNodeIndex, RPTEvent event);

    public void onNodeChanged(RPTNode node, RPTEvent event);
}
