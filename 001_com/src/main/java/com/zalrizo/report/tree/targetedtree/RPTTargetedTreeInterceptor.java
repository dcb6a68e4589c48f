/*
 * Tree interceptor for targeted tree elements that keeps subscriptions in step with the tree's
 * structure and values. It accepts only a RPTTargetedTreeElement and calls that element's
 * subscription methods after the base handling. Subtree additions and removals that come from
 * targeting record events are left alone. A node change updates only that node, and only when
 * subscription fields changed.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.tree.RPTDefaultTreeInterceptor;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

public class RPTTargetedTreeInterceptor extends RPTDefaultTreeInterceptor
{
    public void setTreeElement(RPTTreeElement treeElement)
    {
        // Rejecting other elements here guarantees the cast in getTargetedTree.
        if (!(treeElement instanceof RPTTargetedTreeElement))
            throw new IllegalArgumentException("Tree element should be of class " +
                                               RPTTargetedTreeElement.class);
        super.setTreeElement(treeElement);
    }
    
    protected RPTTargetedTreeElement getTargetedTree()
    {
        // tree_ is filled by super.setTreeElement, so this returns a valid element only after
        // setTreeElement has been called.
        return (RPTTargetedTreeElement) tree_;
    }

    /**
     * @see com.zalrizo.report.tree.IRPTTreeInterceptor#onSubtreeAdded(com.zalrizo.report.tree.RPTNode, com.zalrizo.report.tree.RPTNode, com.zalrizo.report.RPTEvent)
     */
    public void onSubtreeAdded(RPTNode parent, RPTNode subtreeRoot, RPTEvent event)
    {
        super.onSubtreeAdded(parent, subtreeRoot, event);
        // Changes caused by a targeting record event do not touch subscriptions. Other additions
        // pass deep true and subscribe false.
        if (!(event instanceof RPTTargetingRecordEvent))
        {
            getTargetedTree().updateSubtreeSubscription(subtreeRoot, parent.getLevel(), true, false);
        }
    }
    
    /**
     * @see com.zalrizo.report.tree.IRPTTreeInterceptor#onSubtreeRemoved(com.zalrizo.report.tree.RPTNode, com.zalrizo.report.tree.RPTNode, int, com.zalrizo.report.RPTEvent)
     */
    public void onSubtreeRemoved(RPTNode parent, RPTNode subtreeRoot,
                                 int indexOnLevel, RPTEvent event)
    {
        super.onSubtreeRemoved(parent, subtreeRoot, indexOnLevel, event);
        // Removals not caused by targeting record events pass deep false and subscribe true.
        if (!(event instanceof RPTTargetingRecordEvent))
        {
            getTargetedTree().updateSubtreeSubscription(subtreeRoot, parent.getLevel(), false, true);
        }
    }

    /**
     * @see com.zalrizo.report.tree.IRPTTreeInterceptor#onNodeChanged(com.zalrizo.report.tree.RPTNode, com.zalrizo.report.RPTEvent)
     */
    public void onNodeChanged(RPTNode node, RPTEvent event)
    {
        super.onNodeChanged(node, event);
        // The cast relies on the targeted element's level data.
        RPTTargetedTreeLevelData levelData = (RPTTargetedTreeLevelData) node.getLevelData();
        // Only a change to subscription fields updates the node, with both deep and subscribe
        // false.
        if (levelData.getTargetedReportRecordContextHelper().wereSubscriptionFieldsChanged())
        {
            getTargetedTree().updateNodeSubscription(node, levelData, false, false);
        }
    }
}
