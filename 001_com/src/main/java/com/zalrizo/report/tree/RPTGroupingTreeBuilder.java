/*
 * Keeps a grouped report tree in step with changes from a source tree. Each incoming tree event,
 * or buffered batch of events, is matched against the target element's grouping conditions, and
 * subtrees are then added, removed, changed in place or moved between groups. findReusingLevels
 * pairs the element's grouping condition identifiers with the event context's level identifiers,
 * and every entry point starts from that pair of levels. Edits mostly run in one order: attach or
 * detach nodes, tell the element's interceptor, recalculate bottom-up from the affected parent,
 * notify changed nodes, then fire a tree event. Existing target nodes are found through the tree's
 * source-node-id mapping, which the buffered subtree builder fills and removeSubtree clears.
 * Buffered events are walked recursively, with a list of ancestor record updates used as a stack.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedNode;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.util.TreeNode;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the tree elements which contain grouping nodes.
 * @see RPTRecordGroupingTreeBuilder
 */
public class RPTGroupingTreeBuilder extends RPTRecordGroupingTreeBuilder {
    /**
     * Shared two-slot result buffer for findReusingLevels. Slot 0 holds the lower reusing level,
     * which is a matched grouping condition index minus one. Slot 1 holds the higher reusing
     * level, an index into the event context levels. Each call overwrites it and returns this same
     * array, so callers copy both values out before the next call.
     */
    private int[] reusingLevels = new int[2];

    /**
     * Walks grouping conditions and context levels from the deepest upward. The context index only
     * decreases, so each context level is tested at most once. Each match sets lower to the
     * condition index minus one and higher to the matched context index, so the last match, the
     * outermost one, wins. Example: conditions [A,B] and context [A,B] match B at 1/1 (lower 0,
     * higher 1), then A at 0/0, giving lower -1 and higher 0.
     */
    private int[] findReusingLevels(RPTTreeEventContext treeEventContext, RPTTreeElement treeElement) {
        RPTGroupingTreeElementSpec treeSpec = (RPTGroupingTreeElementSpec) treeElement.getTreeSpec();
        int treeEventContextLevelCount = treeEventContext.getLevelCount();
        int treeSpecLevelCount = treeSpec.getLevelCount();
        // These defaults survive when nothing matches; a higher level of -1 is what
        // isTreeEventValidForTree rejects.
        int reusingLevel1 = treeSpecLevelCount - 1;
        int reusingLevel0 = -1;
        int eclidx = treeEventContextLevelCount - 1;
        for (int ttlidx = treeSpecLevelCount - 1; ttlidx >= 0 && eclidx >= 0; ttlidx--) {
            while (eclidx >= 0) {
                // Scanning for the next, shallower condition resumes where this one stopped; if
                // the context runs out without a match, the outer loop ends too.
                if (treeEventContext.getLevelContextAt(eclidx--).getLevelIdentifier()
                        .equals(treeSpec.getGroupingConditionIdentifierAt(ttlidx))) {
                    reusingLevel1 = ttlidx - 1;
                    // eclidx was already decremented inside the comparison, so adding one recovers
                    // the matched context index.
                    reusingLevel0 = eclidx + 1;
                    break;
                }
            }
        }
        reusingLevels[0] = reusingLevel1;
        reusingLevels[1] = reusingLevel0;
        return reusingLevels;
    }

    /**
     * Only grouping tree elements take part. Any match sets higher to a valid index and lower to
     * at most conditionCount - 2, so an event is accepted exactly when at least one grouping
     * condition identifier appears among its context levels.
     */
    protected boolean isTreeEventValidForTree(RPTTreeEvent treeEvent, RPTTreeElement treeElement) {
        boolean valid = false;
        if (treeElement instanceof RPTGroupingTreeElement) {
            int treeSpecLevelCount = treeElement.getTreeSpec().getLevelCount();
            int[] levels = findReusingLevels(treeEvent.getTreeEventContext(), treeElement);
            int lowerReusingLevel = levels[0];
            int higherReusingLevel = levels[1];
            valid = higherReusingLevel >= 0 && lowerReusingLevel < treeSpecLevelCount - 1;
        }
        return valid;
    }

    /**
     * Climbs while the parent is neither the tree root nor commonaAncestor and has at most one
     * child, returning the highest ancestor reached, so detaching it also removes groups the move
     * would leave empty. Example: root > G1 > G2 > leaf, each with one child and commonaAncestor =
     * root, yields G1. If G1 had a second child the result would be G2. oldBranchRoot must have a
     * parent.
     */
    protected TreeNode getCutBranchRootForMoving(TreeNode oldBranchRoot, TreeNode commonaAncestor) {
        TreeNode cutBranchRoot = oldBranchRoot;
        for (TreeNode parent = oldBranchRoot.getParent();
             !parent.isRoot() && parent.getChildCount() <= 1 &&
                     parent != commonaAncestor;
             parent = parent.getParent()) {
            cutBranchRoot = parent;
        }
        return cutBranchRoot;
    }

    /**
     * Events that fail isTreeEventValidForTree leave the tree untouched. SUBTREE_CHANGED and
     * NODE_UPDATED share the change path. Any other action edits nothing, but extra nodes are
     * still recalculated and notified for every valid event.
     */
    @Override
    protected void processTreeEvent(RPTTreeEvent treeEvent, RPTTreeElement treeElement) {
        if (isTreeEventValidForTree(treeEvent, treeElement)) {
            switch (treeEvent.getAction()) {
                case RPTTreeEvent.EVENT_SUBTREE_ADDED: {
                    addSubtree(treeEvent, treeElement);
                    break;
                }
                case RPTTreeEvent.EVENT_SUBTREE_REMOVED: {
                    removeSubtree(treeEvent, treeElement);
                    break;
                }
                case RPTTreeEvent.EVENT_SUBTREE_CHANGED:
                case RPTTreeEvent.EVENT_NODE_UPDATED: {
                    changeSubtree(treeEvent, treeElement);
                    break;
                }
                case RPTTreeEvent.EVENT_SUBTREE_MOVED: {
                    moveSubtree(treeEvent, treeElement);
                    break;
                }
            }
            calculateAndNotifyExtraNodes(treeElement, treeEvent);
        }
    }

    /**
     * Adds the filtered subtrees of subtreeRoot under the grouping result's lower node.
     * createFilteredSubtrees starts one level below higherReusingLevel, and an empty result
     * changes nothing. A null upper absent node means the target group already exists. Otherwise
     * bindNodes() is called first and the final event names upperAbsentNode once, instead of once
     * per added node.
     */
    protected synchronized void addSubtreeToUpperReusingLevel(
            RPTTreeElement treeElement, RPTEvent treeEvent, RPTNode subtreeRoot,
            GroupingResult groupingResult, int higherReusingLevel) {
        RPTNode startNode = groupingResult.getLowerNode();
        RPTNode upperAbsentNode = groupingResult.getUpperAbsentNode();
        RPTNode[] nodesToAdd = createFilteredSubtrees(higherReusingLevel + 1, subtreeRoot, treeElement, treeEvent);
        int nodesToAddLength = nodesToAdd.length;
        if (nodesToAddLength <= 0) {
            return;
        }
        // When the group already exists, every added node gets its own CHILD_ADDED recalculation,
        // interceptor notification and SUBTREE_ADDED event.
        if (upperAbsentNode == null) {
            for (int i = 0; i < nodesToAddLength; i++) {
                RPTNode node = nodesToAdd[i];
                startNode.addChild(node);
                treeElement.getInterceptor().onSubtreeAdded(startNode, node, treeEvent);
                calculateBottomUp(treeElement, treeEvent, startNode,
                        node, RPTNode.REASON_CHILD_ADDED);
                notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), startNode, treeEvent);
                notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, node, treeEvent, higherReusingLevel);
                // Runs only between two additions, so with a single node to add it never runs.
                if (i < nodesToAddLength - 1) {
                    treeElement.getTree().initializeLevelDatasAfterTreeCalculation(true);
                }
            }
        } else {
            // Called once, before the loop, so it precedes the first addChild and every
            // recalculation that passes upperAbsentNode.
            groupingResult.bindNodes();
            for (int i = 0; i < nodesToAddLength; i++) {
                RPTNode nodeToAdd = nodesToAdd[i];
                startNode.addChild(nodeToAdd);
                treeElement.getInterceptor().onSubtreeAdded(startNode, nodeToAdd, treeEvent);
                // The first node forces REASON_TOTAL_RECALCULATION with no changed child, and
                // later ones report only the added child. Each call passes both startNode and
                // upperAbsentNode.
                calculateBottomUp(treeElement, treeEvent, startNode,
                        upperAbsentNode, i == 0 ? null : nodeToAdd,
                        i == 0 ? RPTNode.REASON_TOTAL_RECALCULATION : RPTNode.REASON_CHILD_ADDED);
                notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), startNode, upperAbsentNode,
                        treeEvent);
            }
            // Once all children are attached, the lower present node is recalculated with
            // upperAbsentNode as the added child.
            startNode = groupingResult.getLowerPresentNode();
            calculateBottomUp(treeElement, treeEvent, startNode,
                    upperAbsentNode, RPTNode.REASON_CHILD_ADDED);
            notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), startNode, treeEvent);
            notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, upperAbsentNode, treeEvent, higherReusingLevel);
        }
    }

    /**
     * Handles an event root below the reusing level. updateChangedParents applies
     * parentRecordUpdates to the reused ancestors and returns them, deepest last, and the new
     * subtrees go under that deepest node. The returned array must be non-empty, since index
     * length - 1 is read. Aggregates are recalculated from upperReusedNode's parent with
     * upperReusedNode as the changed child.
     */
    protected synchronized void addSubtreeLowerThanUpperReusingLevel(RPTTreeElement treeElement,
                                                                     RPTEvent treeEvent,
                                                                     RPTNode subtreeRoot,
                                                                     RPTNode upperReusedNode,
                                                                     IRPTRecordUpdate[] parentRecordUpdates) {
        RPTNode upperReusedNodeParent = (RPTNode) upperReusedNode.getParent();
        RPTNode[] channgedParents = updateChangedParents(treeElement, parentRecordUpdates, treeEvent, true);
        RPTNode lowestReusedNode = channgedParents[channgedParents.length - 1];
        RPTNode[] nodesToAdd = createFilteredSubtrees(lowestReusedNode.getLevel(), subtreeRoot, treeElement, treeEvent);
        int nodesToAddeLength = nodesToAdd.length;
        // Nothing to add, but the parent updates may still have changed values, so the branch is
        // recalculated and announced as SUBTREE_CHANGED.
        if (nodesToAddeLength <= 0) {
            calculateBottomUp(treeElement, treeEvent, upperReusedNodeParent,
                    upperReusedNode, RPTNode.REASON_CHILD_CHANGED);
            notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), upperReusedNodeParent, treeEvent);
            notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_CHANGED, upperReusedNode, treeEvent,
                    lowestReusedNode.getLevel());
            return;
        }
        for (int i = 0; i < nodesToAddeLength; i++) {
            RPTNode nodeToAdd = nodesToAdd[i];
            lowestReusedNode.addChild(nodeToAdd);
            treeElement.getInterceptor().onSubtreeAdded(lowestReusedNode, nodeToAdd, treeEvent);
            // Recalculation runs once, after the last child is attached, so it covers all added
            // nodes; ADDED events still go out per node.
            if (i == nodesToAddeLength - 1) {
                calculateBottomUp(treeElement, treeEvent, upperReusedNodeParent,
                        upperReusedNode, RPTNode.REASON_CHILD_CHANGED);
                notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), upperReusedNodeParent,
                        treeEvent);
            }
            notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, nodeToAdd, treeEvent,
                    lowestReusedNode.getLevel());
        }
    }

    /**
     * Entry point for SUBTREE_ADDED; it compares the higher reusing level with the subtree root
     * level. A deeper reusing level throws IllegalStateException. An equal level means the root
     * itself is regrouped with groupRecord over levels 0 to lowerReusingLevel. A shallower level
     * means the root goes below the existing node mapped from the parent update at
     * higherReusingLevel.
     */
    protected synchronized void addSubtree(RPTTreeEvent treeEvent, RPTTreeElement treeElement) {
        RPTTreeEventContext treeEventContext = treeEvent.getTreeEventContext();
        IRPTNodeUpdate[] parentNodeUpdates = treeEvent.getParentNodeUpdates();
        int[] levels = findReusingLevels(treeEventContext, treeElement);
        int lowerReusingLevel = levels[0];
        int higherReusingLevel = levels[1];
        if (higherReusingLevel > treeEvent.getSubtreeRootLevel()) {
            throw new IllegalStateException(
                    "This line shouldn't be acessed by currently used logic.\n" +
                            "Reusing levels lower than the added one is not supported because it causes a few subtree adding.");
        } else if (higherReusingLevel == treeEvent.getSubtreeRootLevel()) {
            GroupingResult groupingResult = groupRecord(treeElement, null, treeEvent.getSubtreeRoot(), 0,
                    lowerReusingLevel, true);
            // lowerReusingLevel is passed as the parameter named higherReusingLevel, so filtering
            // starts at lowerReusingLevel + 1.
            addSubtreeToUpperReusingLevel(treeElement, treeEvent, treeEvent.getSubtreeRoot(),
                    groupingResult, lowerReusingLevel);
        } else {
            // The parent update at higherReusingLevel is the ancestor shared with this element;
            // its identifier is resolved to an existing node through the event source.
            RPTNode parentNode = treeElement.getTree().getNodeForSourceNodeId(treeEvent.getSource(),
                    parentNodeUpdates[higherReusingLevel].getIdentifier());
            addSubtreeLowerThanUpperReusingLevel(treeElement, treeEvent, treeEvent.getSubtreeRoot(), parentNode,
                    parentNodeUpdates);
        }
    }

    /**
     * Detaches one subtree and recalculates. If rootFromReusingLevel is false, nodeToRemove itself
     * is detached, after parent updates when updateParentNodes is set. Otherwise
     * getCutBranchRoot(nodeToRemove) gives the node to detach. Callers set updateParentNodes only
     * for the last removal of a batch, so parent updates and the branch-level recalculation run
     * once.
     */
    protected void removeSubtree(RPTTreeElement treeElement, RPTEvent treeEvent,
                                 RPTNode lastReusedNode, IRPTRecordUpdate[] parentRecordUpdates,
                                 RPTNode nodeToRemove, boolean rootFromReusingLevel,
                                 boolean updateParentNodes) {
        RPTNode lastReusedNodeParent = (RPTNode) lastReusedNode.getParent();
        RPTNode subtreeRoot;
        if (!rootFromReusingLevel) {
            if (updateParentNodes) {
                updateChangedParents(treeElement, parentRecordUpdates, treeEvent, true);
            }
            subtreeRoot = nodeToRemove;
        } else {
            subtreeRoot = (RPTNode) getCutBranchRoot(nodeToRemove);
        }
        RPTNode subtreeRootParent = (RPTNode) subtreeRoot.getParent();
        // True when the detached root hung deeper than lastReusedNode's parent. The reused branch
        // is then recalculated from that parent, but only on the last removal. Otherwise the
        // direct parent is recalculated for the removed child.
        boolean updateHigherParent = subtreeRootParent.getLevel() > lastReusedNodeParent.getLevel();
        // Captured before detaching, with the index read before removeFromParent, because
        // listeners receive the node's old position.
        RPTTreeEvent.EventNodeInfo eventNodeInfo = new RPTTreeEvent.EventNodeInfo(subtreeRoot);
        int nodeIdx = subtreeRoot.getIndexInParent();
        subtreeRoot.removeFromParent();
        treeElement.getInterceptor().onSubtreeRemoved(subtreeRootParent, subtreeRoot, nodeIdx, treeEvent);
        // The source link is cleared only after the interceptor has been told of the removal.
        subtreeRoot.setSource(null);
        if (updateHigherParent) {
            if (updateParentNodes) {
                calculateBottomUp(treeElement, treeEvent, lastReusedNodeParent,
                        lastReusedNode, RPTNode.REASON_CHILD_CHANGED);
                notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), lastReusedNodeParent, treeEvent);
            }
        } else {
            calculateBottomUp(treeElement, treeEvent, subtreeRootParent,
                    subtreeRoot, RPTNode.REASON_CHILD_REMOVED);
            notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), subtreeRootParent, treeEvent);
        }
        treeElement.getTree().removeSubtreeMapping(subtreeRoot);
        notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_REMOVED, eventNodeInfo, treeEvent,
                lastReusedNodeParent.getLevel());
    }

    /**
     * Entry point for SUBTREE_REMOVED. rootFromReusingLevel holds when the higher reusing level
     * equals the number of parent updates, and then each candidate serves as its own last reused
     * node. Otherwise a single reused ancestor comes from the parent update at that level.
     * Candidates come from findSubtreeRootsToRemove starting at lowerReusingLevel + 1.
     */
    protected synchronized void removeSubtree(RPTTreeEvent treeEvent, RPTTreeElement treeElement) {
        RPTTreeEventContext treeEventContext = treeEvent.getTreeEventContext();
        IRPTNodeUpdate[] parentNodeUpdates = treeEvent.getParentNodeUpdates();
        int[] levels = findReusingLevels(treeEventContext, treeElement);
        int lowerReusingLevel = levels[0];
        int higherReusingLevel = levels[1];
        boolean rootFromReusingLevel = higherReusingLevel == parentNodeUpdates.length;
        RPTNode[] nodesToRemove = findSubtreeRootsToRemove(lowerReusingLevel + 1,
                treeEvent.getSubtreeRoot(), treeElement, treeEvent);
        RPTNode lastReusedNode = null;
        if (!rootFromReusingLevel) {
            // For an event from this same element, the parent update is cast to RPTNode directly
            // instead of being resolved through the source-id mapping.
            lastReusedNode = (treeEvent.getSource() != treeElement) ?
                    treeElement.getTree().getNodeForSourceNodeId(treeEvent.getSource(),
                            parentNodeUpdates[higherReusingLevel].getIdentifier()) : (RPTNode) parentNodeUpdates[higherReusingLevel];
        }
        int nodesToUpdateLength = nodesToRemove.length;
        RPTNode elementRoot = treeElement.getRoot();
        // With no candidates, a root on the reusing level is an inconsistent state and throws.
        // Otherwise only the parent updates are applied, through changeParentsOnly.
        if (nodesToUpdateLength <= 0) {
            if (rootFromReusingLevel) {
                throw new IllegalStateException(
                        "This is wrong state rootFromReusingLevel cannot be true if there is no nodes available to remove");
            }
            changeParentsOnly(treeElement, treeEvent, lastReusedNode, parentNodeUpdates, rootFromReusingLevel);
        } else {
            for (int i = 0; i < nodesToUpdateLength; i++) {
                RPTNode node = nodesToRemove[i];
                // For events from this element itself, nodes whose shared ancestor with the
                // element root is not that root are skipped.
                if (treeEvent.getSource() == treeElement) {
                    TreeNode sharedAncestor = TreeNode.getSharedAncestor(elementRoot, node);
                    if (sharedAncestor != elementRoot) {
                        continue;
                    }
                }
                if (rootFromReusingLevel) {
                    lastReusedNode = node;
                }
                // If the reused ancestor could not be resolved, nothing is removed. A null
                // candidate matters only in the last slot, where changeParentsOnly still applies
                // the parent updates.
                if (lastReusedNode != null) {
                    if (node != null) {
                        // Only the last index passes updateParentNodes = true. With three
                        // candidates, only the third applies parent updates and recalculates the
                        // reused branch.
                        removeSubtree(treeElement, treeEvent, lastReusedNode, parentNodeUpdates, node,
                                rootFromReusingLevel, i == nodesToUpdateLength - 1);
                    } else if (i == nodesToUpdateLength - 1) {
                        changeParentsOnly(treeElement, treeEvent, lastReusedNode, parentNodeUpdates,
                                rootFromReusingLevel);
                    }
                }
            }
        }
    }

    /**
     * Change order: parent updates first (skipped when the changed node is itself the reused
     * root), then the node's field values from eventRecord, then one recalculation from
     * lastReusedNode's parent. lastReusedNode must have a parent, because that parent's level is
     * sent with the event.
     */
    protected void changeSubtree(RPTTreeElement treeElement, RPTEvent treeEvent,
                                 RPTNode lastReusedNode, IRPTRecordUpdate[] parentRecordUpdates,
                                 IRPTRecordUpdate eventRecord, RPTNode changedNode,
                                 boolean rootFromReusingLevel) {
        RPTNode lastReusedNodeParent = (RPTNode) lastReusedNode.getParent();
        if (!rootFromReusingLevel) {
            updateChangedParents(treeElement, parentRecordUpdates, treeEvent, true);
        }
        changedNode.updateFieldValues(eventRecord);
        treeElement.getInterceptor().onNodeChanged(changedNode, treeEvent);
        calculateBottomUp(treeElement, treeEvent,
                lastReusedNodeParent, lastReusedNode, RPTNode.REASON_CHILD_CHANGED);
        notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), lastReusedNodeParent, treeEvent);
        notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_CHANGED, changedNode, treeEvent,
                lastReusedNodeParent.getLevel());
    }

    /**
     * Moves source into the group held by determinedMove: the lower node becomes the new parent,
     * and the lower present node limits how far the old branch is cut. Removal is recalculated and
     * announced before the add, so listeners get SUBTREE_REMOVED and then SUBTREE_ADDED. After
     * attaching, both add branches apply parent updates and field values and end with a total
     * recalculation from the target. They differ only in bindNodes() and in the node the ADDED
     * event names.
     */
    protected void moveSubtree(RPTTreeElement treeElement, RPTEvent treeEvent, RPTNode source, GroupingResult determinedMove,
                               IRPTRecordUpdate[] parentRecordUpdates, IRPTRecordUpdate eventRecord,
                               RPTNode changedNode, boolean rootFromReusingLevel) {
        RPTNode targetNode = determinedMove.getLowerNode();
        RPTNode commonAnchor = determinedMove.getLowerPresentNode();
        // Cutting at the highest single-child ancestor below commonAnchor also removes the groups
        // the move would leave empty.
        RPTNode cutBranchRoot = (RPTNode) getCutBranchRootForMoving(source, commonAnchor);
        // deleting subtree
        RPTNode subtreeToDeleteParent = (RPTNode) cutBranchRoot.getParent();
        RPTTreeEvent.EventNodeInfo eventNodeInfo = new RPTTreeEvent.EventNodeInfo(cutBranchRoot);
        int oldIdx = cutBranchRoot.getIndexInParent();
        cutBranchRoot.removeFromParent();
        treeElement.getInterceptor().onSubtreeRemoved(subtreeToDeleteParent, cutBranchRoot, oldIdx, treeEvent);
        calculateBottomUp(treeElement, treeEvent, subtreeToDeleteParent,
                cutBranchRoot, RPTNode.REASON_CHILD_REMOVED);
        notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), subtreeToDeleteParent, treeEvent);
        notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_REMOVED, eventNodeInfo, treeEvent,
                targetNode.getLevel());
        // now add
        if (source != cutBranchRoot) {
            // manually remove, because it was not detached together with the cut branch
            source.removeFromParent();
        }
        // A non-null upper absent node makes bindNodes() run before attaching and makes the ADDED
        // event name upperAbsentNode instead of source.
        RPTNode upperAbsentNode = determinedMove.getUpperAbsentNode();
        if (upperAbsentNode == null) {
            targetNode.addChild(source);
            treeElement.getInterceptor().onSubtreeAdded(targetNode, source, treeEvent);
            if (!rootFromReusingLevel) {
                updateChangedParents(treeElement, parentRecordUpdates, treeEvent, true);
            }
            changedNode.updateFieldValues(eventRecord);
            treeElement.getInterceptor().onNodeChanged(changedNode, treeEvent);
            calculateBottomUp(treeElement, treeEvent, targetNode, null, RPTNode.REASON_TOTAL_RECALCULATION);
            notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), targetNode, treeEvent);
            notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, source, treeEvent, targetNode.getLevel());
        } else {
            determinedMove.bindNodes();
            targetNode.addChild(source);
            treeElement.getInterceptor().onSubtreeAdded(targetNode, source, treeEvent);
            if (!rootFromReusingLevel) {
                updateChangedParents(treeElement, parentRecordUpdates, treeEvent, true);
            }
            changedNode.updateFieldValues(eventRecord);
            treeElement.getInterceptor().onNodeChanged(changedNode, treeEvent);
            calculateBottomUp(treeElement, treeEvent, targetNode,
                    null, RPTNode.REASON_TOTAL_RECALCULATION);
            notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), targetNode, treeEvent);
            notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, upperAbsentNode, treeEvent,
                    targetNode.getLevel());
        }
    }

    /**
     * Entry point for SUBTREE_CHANGED and NODE_UPDATED. A reusing level deeper than the root
     * throws, and an equal one makes the changed node its own reused root. Both nodes are resolved
     * through the source mapping. If the reused node is missing nothing happens; if only the
     * changed node is missing, just the parent updates are applied.
     */
    protected synchronized void changeSubtree(RPTTreeEvent treeEvent, RPTTreeElement treeElement) {
        RPTTreeEventContext treeEventContext = treeEvent.getTreeEventContext();
        IRPTNodeUpdate[] parentNodeUpdates = treeEvent.getParentNodeUpdates();
        int higherReusingLevel = findReusingLevels(treeEventContext, treeElement)[1];
        if (higherReusingLevel > treeEvent.getSubtreeRootLevel()) {
            throw new IllegalStateException("This line shouldn't be accessed by currently used logic.\n" +
                    "Reusing levels lower than the added one is not supported because it causes a few subtree adding.");
        }
        boolean rootFromReusingLevel = higherReusingLevel == treeEvent.getSubtreeRootLevel();
        IRPTRecordUpdate eventRecord = treeEvent.getSubtreeRootUpdate();
        RPTNode changedNode = treeElement.getTree().getNodeForSourceNodeId(
                treeEvent.getSource(),
                eventRecord.getIdentifier());
        RPTNode firstReusedNode = null;
        if (rootFromReusingLevel) {
            firstReusedNode = changedNode;
        } else {
            firstReusedNode = treeElement.getTree().getNodeForSourceNodeId(treeEvent.getSource(),
                    parentNodeUpdates[higherReusingLevel].getIdentifier());
        }
        if (firstReusedNode != null) {
            if (changedNode != null) {
                changeSubtree(treeElement, treeEvent, firstReusedNode, parentNodeUpdates, eventRecord, changedNode,
                        rootFromReusingLevel);
            } else {
                changeParentsOnly(treeElement, treeEvent, firstReusedNode, parentNodeUpdates, rootFromReusingLevel);
            }
        }
    }

    /**
     * Entry point for SUBTREE_MOVED; here the reusing level is compared with the number of parent
     * updates, not with the subtree root level. The moved unit is the subtree root when it sits on
     * the reusing level, otherwise the ancestor at the higher reusing level. Its mapped node is
     * regrouped. If its current parent already equals the computed lower node, the event is
     * handled as an in-place change; otherwise the node is moved.
     */
    protected synchronized void moveSubtree(RPTTreeEvent treeEvent, RPTTreeElement treeElement) {
        RPTTreeEventContext treeEventContext = treeEvent.getTreeEventContext();
        IRPTNodeUpdate[] parentNodeUpdates = treeEvent.getParentNodeUpdates();
        int[] levels = findReusingLevels(treeEventContext, treeElement);
        int lowerReusingLevel = levels[0];
        int higherReusingLevel = levels[1];
        if (higherReusingLevel > parentNodeUpdates.length) {
            throw new IllegalStateException("This line shouldn't be acessed by currently used logic.\n" +
                    "Reusing levels lower than the added one is not supported because it causes a few subtree adding.");
        }
        boolean rootFromReusingLevel = higherReusingLevel == parentNodeUpdates.length;
        RPTNode source = null, firstReusedNode = null, changedNode = null;
        if (rootFromReusingLevel) {
            source = treeEvent.getSubtreeRoot();
            firstReusedNode = treeElement.getTree().getNodeForSourceNodeId(treeEvent.getSource(),
                    source.getIdentifier());
        } else {
            // Below the reusing level, the ancestor update at higherReusingLevel is itself the
            // source whose record decides the new group.
            source = (RPTNode) parentNodeUpdates[higherReusingLevel];
            firstReusedNode = treeElement.getTree().getNodeForSourceNodeId(treeEvent.getSource(),
                    parentNodeUpdates[higherReusingLevel].getIdentifier());
        }
        changedNode = firstReusedNode;
        if (firstReusedNode == null) {
            return;
        }
        if (changedNode != null) {
            // Grouping is recomputed from the source's record over levels 0 to lowerReusingLevel.
            GroupingResult determinedMove = groupRecord(treeElement, null, source, 0,
                    lowerReusingLevel, true);
            if ((RPTNode) firstReusedNode.getParent() == determinedMove.getLowerNode()) {
                IRPTRecordUpdate eventRecord = treeEvent.getSubtreeRootUpdate();
                RPTNode node = treeElement.getTree().getNodeForSourceNodeId(treeEvent.getSource(),
                        eventRecord.getIdentifier());
                if (node != null) {
                    changeSubtree(treeElement, treeEvent, firstReusedNode, parentNodeUpdates, eventRecord, node,
                            rootFromReusingLevel);
                } else {
                    changeParentsOnly(treeElement, treeEvent, firstReusedNode, parentNodeUpdates, rootFromReusingLevel);
                }
            } else {
                // firstReusedNode is the node moved, and changedNode, the same node, is also
                // passed as the record update.
                moveSubtree(treeElement, treeEvent, firstReusedNode, determinedMove, parentNodeUpdates, changedNode,
                        changedNode, rootFromReusingLevel);
            }
        } else {
            changeParentsOnly(treeElement, treeEvent, firstReusedNode, parentNodeUpdates, rootFromReusingLevel);
        }
    }

    /**
     * Processes a buffered batch. Buffered sending is started first when the spec allows it, and
     * stopBufferedEventProcessing is called at the end in either case. Only a higher reusing level
     * of 0 is handled; anything else throws. lastGrouperLevel is one past the deepest context
     * level that is a grouper. Context ids [A,B,C] with groupers {A,B} give 1 + 1 = 2, and no
     * grouper at all gives 0.
     */
    @Override
    protected void processBufferedTreeEvent(RPTBufferedTreeEvent bufferedTreeEvent, RPTTreeElement treeElement) {
        if (((RPTGroupingTreeElementSpec) treeElement.getTreeSpec()).isBufferedEventSendingAllowed()) {
            startBufferedEventProcessing(treeElement);
        }
        int[] levels = findReusingLevels(bufferedTreeEvent.getTreeEventContext(), treeElement);
        int lowerReusingLevel = levels[0];
        int higherReusingLevel = levels[1];
        int lastGrouperLevel = findLastGrouperLevel(bufferedTreeEvent.getTreeEventContext(), treeElement) + 1;
        if (higherReusingLevel != 0) {
            throw new IllegalStateException("This line shouldn't be acessed by currently used logic.");
        }
        // One list serves as a stack of ancestor record updates; it is cleared after each
        // top-level child so no updates carry over into the next branch.
        List parentRecordUpdates = new ArrayList();

        RPTBufferedNode root = bufferedTreeEvent.getBufferedTreeRoot();
        for (int i = 0, ch_count = root.getChildCount(); i < ch_count; i++) {
            RPTBufferedNode bufferedNode = (RPTBufferedNode) root.getChildAt(i);
            processBufferedNode(treeElement, bufferedTreeEvent, bufferedNode, parentRecordUpdates,
                    lastGrouperLevel, lowerReusingLevel);
            parentRecordUpdates.clear();
        }

        calculateAndNotifyExtraNodes(treeElement, bufferedTreeEvent);
        stopBufferedEventProcessing(treeElement);
    }

    protected void processBufferedNode(RPTTreeElement treeElement, RPTBufferedTreeEvent rptTreeEvent,
                                       RPTBufferedNode bufferedNode, List parentRecordUpdates,
                                       int lastGrouperLevel, int lowerReusingLevel) {
        // Removed, added and moved nodes are handled together with their subtrees, and each is
        // followed by finishBufferedNode. A changed or untouched node whose level is below
        // lastGrouperLevel only passes its update down to its children. At or past that level, a
        // changed node is changed in place and an untouched one is ignored.
        int action = bufferedNode.getAction();
        switch (action) {
            case RPTBufferedNode.ACTION_SUBTREE_REMOVED: {
                removeSubtreeBuffered(treeElement, rptTreeEvent, bufferedNode, parentRecordUpdates);
                finishBufferedNode(treeElement, parentRecordUpdates);
                break;
            }
            case RPTBufferedNode.ACTION_SUBTREE_ADDED: {
                addSubtreeBuffered(treeElement, rptTreeEvent, bufferedNode, parentRecordUpdates,
                        lastGrouperLevel, lowerReusingLevel);
                finishBufferedNode(treeElement, parentRecordUpdates);
                break;
            }
            case RPTBufferedNode.ACTION_SUBTREE_CHANGED:
            case RPTBufferedNode.ACTION_NONE: {
                if (bufferedNode.getLevel() < lastGrouperLevel) {
                    // intermediate level: keep its update while the children are processed
                    parentRecordUpdates.add(bufferedNode.getRecordUpdate());
                    for (int i = 0, ch_count = bufferedNode.getChildCount(); i < ch_count; i++) {
                        processBufferedNode(treeElement, rptTreeEvent, ((RPTBufferedNode) bufferedNode.getChildAt(i)), parentRecordUpdates,
                                lastGrouperLevel, lowerReusingLevel);
                    }
                    // Popping by index still works after finishBufferedNode has nulled entries,
                    // because that call keeps the list size.
                    parentRecordUpdates.remove(parentRecordUpdates.size() - 1);
                } else {
                    if (action == RPTBufferedNode.ACTION_SUBTREE_CHANGED) {
                        changeSubtreeBuffered(treeElement, rptTreeEvent, bufferedNode, parentRecordUpdates);
                        finishBufferedNode(treeElement, parentRecordUpdates);
                    }
                }
                break;
            }
            case RPTBufferedNode.ACTION_SUBTREE_MOVED: {
                moveSubtreeBuffered(treeElement, rptTreeEvent, bufferedNode, parentRecordUpdates,
                        lastGrouperLevel, lowerReusingLevel);
                finishBufferedNode(treeElement, parentRecordUpdates);
                break;
            }
        }
    }

    /**
     * Runs after each buffered structural edit. The list is filled with nulls rather than cleared,
     * so its size, and with it the push/pop balance in processBufferedNode, is kept. Later
     * siblings then pass nulls instead of the same ancestor updates again.
     */
    private void finishBufferedNode(RPTTreeElement treeElement, List parentRecordUpdates) {
        treeElement.getTree().initializeLevelDatasAfterTreeCalculation(true);
        Collections.fill(parentRecordUpdates, null);
    }

    /**
     * A level 1 buffered node is regrouped and built in full, then attached to the grouping
     * result's lower node. A non-null upper absent node makes bindNodes() run first and a single
     * ADDED event name that node. A deeper node goes under the node mapped from its buffered
     * parent, after the collected ancestor updates are applied, and the reused top-level branch is
     * recalculated as changed. If either lookup fails, nothing is attached.
     */
    protected void addSubtreeBuffered(RPTTreeElement treeElement, RPTBufferedTreeEvent rptTreeEvent,
                                      RPTBufferedNode bufferedNode, List parentRecordUpdates,
                                      int lastGrouperLevel, int reusingLevel) {
        if (bufferedNode.getLevel() == 1) {
            GroupingResult determinedMove = groupRecord(treeElement, null, bufferedNode.getRecord(), 0, reusingLevel,
                    true);
            // Passing -1 lets createBufferedSubtree derive the condition index itself, and true
            // registers source-id mappings for every node it builds.
            RPTNode subtreeToAdd = createBufferedSubtree(treeElement, rptTreeEvent, bufferedNode, lastGrouperLevel, -1, true);
            RPTNode lowerPresentNode = determinedMove.getLowerNode();
            RPTNode commonAnchor = determinedMove.getUpperAbsentNode();
            if (commonAnchor == null) {
                lowerPresentNode.addChild(subtreeToAdd);
                treeElement.getInterceptor().onSubtreeAdded(lowerPresentNode, subtreeToAdd, rptTreeEvent);
                calculateBottomUp(treeElement, rptTreeEvent, lowerPresentNode,
                        subtreeToAdd, RPTNode.REASON_CHILD_ADDED);
                notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), lowerPresentNode, rptTreeEvent);
                notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, subtreeToAdd, rptTreeEvent,
                        reusingLevel);
            } else {
                determinedMove.bindNodes();
                lowerPresentNode.addChild(subtreeToAdd);
                treeElement.getInterceptor().onSubtreeAdded(lowerPresentNode, subtreeToAdd, rptTreeEvent);
                calculateBottomUp(treeElement, rptTreeEvent, lowerPresentNode, commonAnchor, null,
                        4);
                notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), lowerPresentNode, commonAnchor,
                        rptTreeEvent);
                RPTNode lowerNode = determinedMove.getLowerPresentNode();
                calculateBottomUp(treeElement, rptTreeEvent, lowerNode,
                        commonAnchor, RPTNode.REASON_CHILD_ADDED);
                notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), lowerNode, rptTreeEvent);
                notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, commonAnchor, rptTreeEvent,
                        reusingLevel);
            }
        } else {
            RPTNode lowerReusedNode = findBufferedBranchSourceNode(treeElement, rptTreeEvent, bufferedNode);
            if (lowerReusedNode != null) {
                RPTNode subtreeToAdd = createBufferedSubtree(treeElement, rptTreeEvent, bufferedNode, lastGrouperLevel, -1, true);
                RPTNode upperReusedNode = (RPTNode) lowerReusedNode.getParent();
                updateChangedParents(treeElement, (IRPTRecordUpdate[]) parentRecordUpdates.toArray(
                        new IRPTRecordUpdate[parentRecordUpdates.size()]),
                        rptTreeEvent, false);
                RPTNode sourceNode = treeElement.getTree().getNodeForSourceNodeId(rptTreeEvent.getSource(),
                        ((RPTBufferedNode) bufferedNode.getParent()).getIdentifier());
                if (sourceNode != null) {
                    sourceNode.addChild(subtreeToAdd);
                    treeElement.getInterceptor().onSubtreeAdded(sourceNode, subtreeToAdd, rptTreeEvent);
                    calculateBottomUp(treeElement, rptTreeEvent, upperReusedNode,
                            lowerReusedNode, RPTNode.REASON_CHILD_CHANGED);
                    notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), upperReusedNode, rptTreeEvent);
                    notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_ADDED, subtreeToAdd, rptTreeEvent,
                            upperReusedNode.getLevel());
                }
            }
        }
    }

    /**
     * Builds target nodes recursively from a buffered node. An index of -1 becomes the position,
     * among the grouper ids, of the context level identifier at bufferedNode level - 1. Children
     * are built only while the level is below lastGrouperLevel, and each deeper level uses the
     * index plus one. Example: a level 1 node whose context level 0 id is second among the grouper
     * ids gets index 1, and its children get 2.
     */
    private RPTNode createBufferedSubtree(RPTTreeElement treeElement, RPTBufferedTreeEvent rptTreeEvent,
                                          RPTBufferedNode bufferedNode, int lastGrouperLevel,
                                          int oldConditionGroupIndex, boolean assignSources) {
        if (oldConditionGroupIndex == -1) {
            oldConditionGroupIndex = UtilityFunctions.indexOfInArray(rptTreeEvent.getTreeEventContext().getLevelContextAt(
                    bufferedNode.getLevel() - 1).getLevelIdentifier(),
                    treeElement.getTreeSpec().getGrouperIds());
        }
        RPTNode newSubtreeRoot = createNodeForBufferedRecord(treeElement, lastGrouperLevel, oldConditionGroupIndex, bufferedNode);
        // Each built node is registered under the event source and its buffered identifier; later
        // getNodeForSourceNodeId lookups depend on this.
        if (assignSources) {
            treeElement.getTree().addSourceNodeIdToNodeMapping(rptTreeEvent.getSource(),
                    bufferedNode.getIdentifier(), newSubtreeRoot);
        }
        if (bufferedNode.getLevel() < lastGrouperLevel) {
            int conditionGroupIndex = oldConditionGroupIndex + 1;
            for (int i = 0, ch_count = bufferedNode.getChildCount(); i < ch_count; i++) {
                RPTBufferedNode bufferedChild = (RPTBufferedNode) bufferedNode.getChildAt(i);
                newSubtreeRoot.addChild(createBufferedSubtree(treeElement, rptTreeEvent, bufferedChild,
                        lastGrouperLevel, conditionGroupIndex, assignSources));
            }
        }
        return newSubtreeRoot;
    }

    /**
     * A node at lastGrouperLevel becomes a leaf, with the record identifier passed for both
     * arguments; any other level becomes a grouping node for the given condition index. Field
     * values are copied from the record in both cases.
     */
    private RPTNode createNodeForBufferedRecord(RPTTreeElement treeElement, int lastGrouperLevel,
                                                int oldConditionGroupIndex, RPTBufferedNode bufferedNode) {
        IRPTRecord record = bufferedNode.getRecord();
        Object identifier = record.getIdentifier();
        RPTNode newNode = (lastGrouperLevel != bufferedNode.getLevel()) ?
                treeElement.createNode(oldConditionGroupIndex,
                        identifier) :
                treeElement.createLeafNode(identifier, record.getIdentifier());
        newNode.updateFieldValues(record);
        return newNode;
    }

    /**
     * Returns the deepest event context level whose identifier is one of the element's grouper
     * ids, or -1 when there is none.
     */
    private int findLastGrouperLevel(RPTTreeEventContext treeEventContext, RPTTreeElement treeElement) {
        int grouperLevel = -1;
        Object[] grouperIds = treeElement.getTreeSpec().getGrouperIds();
        for (int i = treeEventContext.getLevelCount() - 1; i >= 0; i--) {
            if (UtilityFunctions.indexOfInArray(treeEventContext.getLevelContextAt(i).getLevelIdentifier(),
                    grouperIds) != -1) {
                grouperLevel = i;
                break;
            }
        }
        return grouperLevel;
    }

    /**
     * Buffered form of the in-place change. A level 1 node is its own reused root, while deeper
     * nodes reuse the node mapped from their top-level buffered ancestor. An empty stack is passed
     * on as IRPTRecordUpdate.EMPTY_ARRAY.
     */
    protected void changeSubtreeBuffered(RPTTreeElement treeElement, RPTBufferedTreeEvent rptTreeEvent,
                                         RPTBufferedNode bufferedNode, List parentRecordUpdates) {
        boolean rootFromReusingLevel = bufferedNode.getLevel() == 1;
        IRPTRecordUpdate eventRecord = bufferedNode.getRecordUpdate();
        IRPTRecordUpdate[] parentUpdates =
                (parentRecordUpdates.isEmpty()) ?
                        IRPTRecordUpdate.EMPTY_ARRAY : (IRPTRecordUpdate[]) parentRecordUpdates.toArray(
                        new IRPTRecordUpdate[parentRecordUpdates.size()]);

        RPTNode changedNode = treeElement.getTree().getNodeForSourceNodeId(
                rptTreeEvent.getSource(),
                eventRecord.getIdentifier());
        RPTNode lastReusedNode;
        if (rootFromReusingLevel) {
            lastReusedNode = changedNode;
        } else {
            lastReusedNode = findBufferedBranchSourceNode(treeElement, rptTreeEvent, bufferedNode);
        }
        if (lastReusedNode != null) {
            if (changedNode != null) {
                changeSubtree(treeElement, rptTreeEvent, lastReusedNode, parentUpdates, eventRecord, changedNode,
                        rootFromReusingLevel);
            } else {
                changeParentsOnly(treeElement, rptTreeEvent, lastReusedNode, parentUpdates, rootFromReusingLevel);
            }
        }
    }

    /**
     * An unmapped node is ignored. The reused node is the deleted node itself at level 1, and
     * otherwise the node mapped from its top-level buffered ancestor. updateParentNodes is true
     * because each buffered removal is finished on its own.
     */
    protected void removeSubtreeBuffered(RPTTreeElement treeElement, RPTBufferedTreeEvent rptTreeEvent,
                                         RPTBufferedNode bufferedNode, List parentRecordUpdates) {
        boolean rootFromReusingLevel = bufferedNode.getLevel() == 1;
        RPTNode deletedNode = treeElement.getTree().getNodeForSourceNodeId(
                rptTreeEvent.getSource(),
                bufferedNode.getIdentifier());
        if (deletedNode == null) {
            return;
        }
        RPTNode lastReusedNode;
        if (rootFromReusingLevel) {
            lastReusedNode = deletedNode;
        } else {
            lastReusedNode = findBufferedBranchSourceNode(treeElement, rptTreeEvent, bufferedNode);
        }
        removeSubtree(treeElement, rptTreeEvent, lastReusedNode,
                (IRPTRecordUpdate[]) parentRecordUpdates.toArray(
                        new IRPTRecordUpdate[parentRecordUpdates.size()]),
                deletedNode, rootFromReusingLevel, true);
    }

    /**
     * Buffered move: regroups the new record. If the reused node's parent equals the computed
     * lower node, the move becomes an in-place change. Otherwise the single-child chain is cut off
     * and announced as removed, and the reused node is detached if it is still attached.
     * addSubtreeBuffered then rebuilds the branch from buffered data, creating new nodes and
     * mappings.
     */
    protected void moveSubtreeBuffered(RPTTreeElement treeElement, RPTBufferedTreeEvent rptTreeEvent,
                                       RPTBufferedNode bufferedNode, List parentRecordUpdates,
                                       int lastGrouperLevel, int lowerReusingLevel) {
        boolean rootFromReusingLevel = bufferedNode.getLevel() == 1;
        RPTNode deletedNode = treeElement.getTree().getNodeForSourceNodeId(
                rptTreeEvent.getSource(),
                bufferedNode.getIdentifier());
        IRPTRecordUpdate[] parentNodeUpdates =
                (IRPTRecordUpdate[]) parentRecordUpdates.toArray(
                        new IRPTRecordUpdate[parentRecordUpdates.size()]);
        RPTNode firstReusedNode = null;
        if (rootFromReusingLevel) {
            firstReusedNode = deletedNode;
        } else {
            RPTBufferedNode rootFromEvent = bufferedNode;
            while (!rootFromEvent.getParent().isRoot()) {
                rootFromEvent = (RPTBufferedNode) rootFromEvent.getParent();
            }
            firstReusedNode = treeElement.getTree().getNodeForSourceNodeId(rptTreeEvent.getSource(),
                    rootFromEvent.getIdentifier());
        }
        IRPTRecord deleteRecord = bufferedNode.getRecord();
        // Both lookups are checked before anything is regrouped or detached, so either missing
        // mapping leaves the tree untouched.
        if (firstReusedNode == null || deletedNode == null) {
            return;
        }

        GroupingResult determinedMove = groupRecord(treeElement, null,
                deleteRecord, 0, lowerReusingLevel, true);
        // the node stays under the same parent: change it in place
        RPTNode deletedNodeParent = (RPTNode) firstReusedNode.getParent();
        RPTNode determinedAnchor = determinedMove.getLowerNode();
        if (deletedNodeParent == determinedAnchor) {
            // The node built here only carries the record's field values as the update; it is
            // never attached to the tree.
            changeSubtree(treeElement, rptTreeEvent, firstReusedNode, parentNodeUpdates, createNodeForBufferedRecord(
                    treeElement, lastGrouperLevel,
                    deletedNodeParent.getLevel() + 1,
                    bufferedNode), deletedNode, rootFromReusingLevel);
        } else {
            // deleting subtree
            RPTNode commonAnchor = (RPTNode) getCutBranchRootForMoving(firstReusedNode,
                    determinedMove.getLowerPresentNode());
            // The removal is recalculated and announced before the re-add, with the event level
            // taken from the computed target node.
            RPTNode subtreeToDeleteParent = (RPTNode) commonAnchor.getParent();
            RPTTreeEvent.EventNodeInfo eventNodeInfo = new RPTTreeEvent.EventNodeInfo(commonAnchor);
            int oldIdx = commonAnchor.getIndexInParent();
            commonAnchor.removeFromParent();
            treeElement.getInterceptor().onSubtreeRemoved(subtreeToDeleteParent, commonAnchor, oldIdx, rptTreeEvent);
            calculateBottomUp(treeElement, rptTreeEvent, subtreeToDeleteParent,
                    commonAnchor, RPTNode.REASON_CHILD_REMOVED);
            notifyInterceptorAboutChangedNodes(treeElement.getInterceptor(), subtreeToDeleteParent, rptTreeEvent);
            notifyTreeEvent(treeElement, RPTTreeEvent.EVENT_SUBTREE_REMOVED, eventNodeInfo, rptTreeEvent,
                    determinedAnchor.getLevel());
            if (firstReusedNode != commonAnchor) {
                // manually remove, because it was not detached together with the cut branch
                firstReusedNode.removeFromParent();
            }

            // now add
            addSubtreeBuffered(treeElement, rptTreeEvent, bufferedNode, parentRecordUpdates, lastGrouperLevel,
                    lowerReusingLevel);
        }
    }

    /**
     * Climbs to the ancestor whose parent is the buffered root and returns the target node mapped
     * from that ancestor's identifier; callers treat null as not found. bufferedNode must not be
     * the buffered root itself.
     */
    private RPTNode findBufferedBranchSourceNode(RPTTreeElement treeElement, RPTBufferedTreeEvent rptTreeEvent,
                                                 RPTBufferedNode bufferedNode) {
        RPTBufferedNode rootFromEvent = bufferedNode;
        while (!rootFromEvent.getParent().isRoot()) {
            rootFromEvent = (RPTBufferedNode) rootFromEvent.getParent();
        }
        return treeElement.getTree().getNodeForSourceNodeId(
                rptTreeEvent.getSource(),
                rootFromEvent.getIdentifier());
    }
}
