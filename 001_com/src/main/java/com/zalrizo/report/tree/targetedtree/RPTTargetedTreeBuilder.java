/*
 * Extends the tree builder so targeting record events update the tree, while other events go to
 * the base builder. For such an event it gets the affected subscriptions and lets each live
 * targeted node recompute its targeted fields. When fields changed, it recalculates ancestors
 * bottom-up, notifies the interceptor and emits change notifications. At or above the spec's
 * buffering threshold, changes are gathered in a buffered tree and fired once after the loop
 * instead of one tree event per node.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedTree;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordSubscriptions;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeBuilder;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.event.RPTTreeEvent;

import java.util.Collection;

public class RPTTargetedTreeBuilder extends RPTTreeBuilder {

    @Override
    public boolean updateTreeForEvent(RPTEvent event, RPTTreeElement treeElement){
        if(event instanceof RPTTargetingRecordEvent){
            return processTargetingRecordEvent((RPTTargetingRecordEvent)event, treeElement);
        }
        return super.updateTreeForEvent(event, treeElement);
    }

    protected boolean processTargetingRecordEvent(RPTTargetingRecordEvent event, RPTTreeElement treeElement){
        RPTTargetedTreeElement targetedTreeElement = (RPTTargetedTreeElement)treeElement;
        // The event is applied only when targeted fields are subscribed or it was explicitly
        // requested; true is returned either way.
        if (targetedTreeElement.getTargetedFieldsSubscribed() || event.isRequested()){
            Collection<RPTTargetingRecordSubscriptions> subscriptions = targetedTreeElement.getSubscriptionsForTargetingEvent(event);
            RPTTargetedTreeElementSpec elementSpec = (RPTTargetedTreeElementSpec)treeElement.getTreeSpec();
            // Example: with threshold 10, 12 subscriptions create a buffered tree sized 12, while
            // 3 subscriptions leave it null and send one event per changed node.
            RPTBufferedTree bufferedTree = (subscriptions.size() >= elementSpec.getTargetingBufferingThreshold()) ? new RPTBufferedTree(targetedTreeElement.getRoot(), subscriptions.size()) : null;
            for(RPTTargetingRecordSubscriptions subscription:subscriptions){
                // Subscriptions whose record is not a targeted node are skipped.
                if(subscription.getRecord() instanceof RPTTargetedNode){
                    processTargetingDataSourceEvent(targetedTreeElement, (RPTTargetedNode)subscription.getRecord(), subscription, event, bufferedTree);
                }
            }
            // A buffered event is fired only when at least one change was buffered.
            if(bufferedTree != null && !bufferedTree.isEmpty()){
                fireRPTEvent(new RPTBufferedTreeEvent(treeElement, treeElement.getEventContext(), bufferedTree.getBufferedRoot(), false));
            }
        }
        return true;
    }

    protected void processTargetingDataSourceEvent(RPTTargetedTreeElement treeElement, RPTTargetedNode node, RPTTargetingRecordSubscriptions subscription, RPTTargetingRecordEvent event, RPTBufferedTree buffer){
        if(node.isRemoved()){
            return;
        }
        node.processTargetingDataSourceEvent(event, subscription, treeElement);
        // Nothing downstream runs unless the node's calculation changed a field in its level data.
        if(node.getLevelData().wereFieldsChanged()){
            treeElement.getInterceptor().onNodeChanged(node, event);
            RPTNode parentNode = (RPTNode)node.getParent();
            // The parent's fields are recalculated because a child changed, before the interceptor
            // is told about the changed ancestors.
            calculateBottomUp(treeElement, event, parentNode, node, RPTNode.REASON_CHILD_CHANGED);
            notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), parentNode, event);
            notifyTargetedEvent(treeElement, node, buffer, event);
            treeElement.getTree().initializeLevelDatasAfterTreeCalculation(true);
        }
    }

    protected void notifyTargetedEvent(RPTTreeElement treeElement, RPTNode node, RPTBufferedTree buffer, RPTEvent sourceEvent){
        if(buffer == null){
            notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_CHANGED, node, sourceEvent);
        } else {
            RPTNode topLevelNode = node;
            // Climbs to the level 1 ancestor, whose subtree contains the changed node.
            while (topLevelNode.getLevel() > 1) {
                topLevelNode = (RPTNode)topLevelNode.getParent();
            }
            // When a moving field changed on that top-level node, its whole subtree is buffered as
            // moved; otherwise only the changed node's subtree is marked changed.
            if(treeElement.isMovingFieldUpdated(topLevelNode)) {
                buffer.moveSubtree(topLevelNode);
            } else {
                buffer.changeSubtree(node);
            }
        }
    }
}
