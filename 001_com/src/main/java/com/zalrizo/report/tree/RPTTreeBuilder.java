package com.zalrizo.report.tree;

import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedNode;
import com.zalrizo.report.buffered.tree.RPTBufferedTree;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.util.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for tree builders. Performs some common functionality
 * that can be useful in different derived tree builders.
 */
public class RPTTreeBuilder extends RPTDefaultEventSource implements IRPTTreeBuilder {
    
	private RPTBufferedTree bufferedTree = null;
    
    @Override
    public boolean updateTreeForEvent(RPTEvent event, RPTTreeElement element) {
    	// The checks are not exclusive, so an event matching several types is processed by each
    	// matching handler in turn.
    	if (event instanceof RPTGroupEvent) {
    		processGroupEvent((RPTGroupEvent) event, element);
    	}
    	if (event instanceof RPTTreeEvent) {
    		processTreeEvent((RPTTreeEvent) event, element);
    	}
    	if (event instanceof RPTBufferedTreeEvent) {
    		processBufferedTreeEvent((RPTBufferedTreeEvent) event, element);
    	}
        // Always reports the event as handled.
        return true;
    }

    /**
     * Calls updateTreeForEvent for each of the child-events in the
     * group event.
     * 
     * @param event
     * @param element
     */
    protected void processGroupEvent(RPTGroupEvent event, RPTTreeElement element) {
        int cnt = event.getEventCount();
        for (int i = 0; i < cnt; i++) {
            // Nested events go back through updateTreeForEvent, so group events inside group
            // events are expanded recursively.
            updateTreeForEvent(event.getEventAt(i), element);
        }
    }

    protected void processTreeEvent(RPTTreeEvent event, RPTTreeElement element) {
    	// derived classes can override this method.
    }

    protected void processBufferedTreeEvent(RPTBufferedTreeEvent event, RPTTreeElement element) {
    	// derived classes can override this method.
    }

    /**
     * Creates filtered copies of subtrees that match the grouping condition
     * at the given level. All other nodes are discarded.
     * 
     * @param originalSubtreeLevel
     * @param subtree
     * @return the copied subtree roots
     */
    protected RPTNode[] createFilteredSubtrees(int originalSubtreeLevel, RPTNode subtree, RPTTreeElement treeElement, RPTEvent ev) {
        ArrayList newNodes = new ArrayList(10);
        collectFilteredSubtrees(ev, treeElement, treeElement.getTreeSpec(), originalSubtreeLevel, subtree, newNodes);
        RPTNode[] result = new RPTNode[newNodes.size()];
        newNodes.toArray(result);
        return result;
    }

    private void collectFilteredSubtrees(RPTEvent ev, RPTTreeElement treeElement, RPTTreeElementSpec spec, int originalSubtreeLevel, RPTNode subtree, ArrayList nodeHolder) {
        // The grouper identifier must not be null for subtrees within the spec's depth, because
        // equals() is called on it.
        Object grouperId = subtree.getGrouperIdentifier();
        if (originalSubtreeLevel >= spec.getLevelCount()) {
            // subtree is deeper than spec, lowest level of spec can be safely ignored
            return;
        }
        else if (grouperId.equals(spec.getGroupingConditionIdentifierAt(originalSubtreeLevel))) {
            // spec and subtree match at this level
            RPTNode node = subtree.isLeaf() ? treeElement.createLeafNodeCopy(subtree) : treeElement.createNodeCopy(subtree);
            ArrayList childNodes = new ArrayList();
            for (int i = 0, sz = subtree.getChildCount(); i < sz; i++) {
                RPTNode childNode = (RPTNode) subtree.getChildAt(i);
                collectFilteredSubtrees(ev, treeElement, spec, originalSubtreeLevel+1, childNode, childNodes);
            }
            for (int j = 0, sz2 = childNodes.size(); j < sz2; j++) {
                node.addChild((RPTNode) childNodes.get(j));
            }
            nodeHolder.add(node);
            treeElement.getTree().addSourceNodeIdToNodeMapping(ev.getSource(), subtree.getIdentifier(), node);
        }
        else {
            // continue the traversal 
            for (int i = 0, sz = subtree.getChildCount(); i < sz; i++) {
                // Non-matching nodes are skipped, but their children are still tried at the same
                // spec level, so matching descendants move up to this level.
                collectFilteredSubtrees(ev, treeElement, spec, originalSubtreeLevel, (RPTNode) subtree.getChildAt(i), nodeHolder);
            }
        }
    }

    protected RPTNode[] findSubtreeRootsToRemove(int subtreeSpecLevel,
                                                 RPTNode subtree,
                                                 RPTTreeElement treeElement,
                                                 RPTEvent ev) {
        ArrayList nodeHolder = new ArrayList(10);
        RPTTreeElementSpec spec = treeElement.getTreeSpec();
        // A grouper that is not in the spec gives a level below zero, which stops the collection
        // straight away.
        int subtreeLevel = spec.getLevelSpecIndex(subtree.getGrouperIdentifier());
        collectSubtreeRootsToRemove(ev, treeElement, spec, subtreeSpecLevel, subtreeLevel, subtree, nodeHolder);
        RPTNode[] result = new RPTNode[nodeHolder.size()];
        nodeHolder.toArray(result);
        return result;
    }

    private void collectSubtreeRootsToRemove(RPTEvent ev,
            RPTTreeElement treeElement, RPTTreeElementSpec spec, int specLevel,
            int subtreeLevel, RPTNode node, ArrayList rootsFound) {
        if (subtreeLevel < 0 || specLevel >= spec.getLevelCount()) {
            return;
        }
        if (subtreeLevel < specLevel) {
            // MAX_VALUE marks the level as not yet looked up; it is looked up once from the first
            // child and used for all siblings.
            int localSubtreeLevel = Integer.MAX_VALUE;
            for (int i = 0, sz = node.getChildCount(); i < sz; i++) {
                RPTNode childNode = (RPTNode) node.getChildAt(i);
                if (localSubtreeLevel == Integer.MAX_VALUE) {
                    localSubtreeLevel = spec.getLevelSpecIndex(childNode.getGrouperIdentifier());
                }
                collectSubtreeRootsToRemove(ev, treeElement, spec, specLevel, localSubtreeLevel, childNode, rootsFound);
            }
        }
        else {
            // Events from the tree element itself refer to its own nodes; for other sources the
            // matching local node is found through the mapping, which may add null.
            rootsFound.add(ev.getSource() == treeElement ? node : treeElement.getTree().getNodeForSourceNodeId(ev.getSource(), node.getIdentifier()));
        }
    }

    protected RPTNode getParentForSubtree(RPTTreeElement treeElement, IRPTRecordUpdate[] parentPath, RPTTreeEvent treeEvent) {
        return getParentForSubtree(treeElement, parentPath, treeEvent, treeElement.getRoot());
    }

    protected RPTNode getParentForSubtree(RPTTreeElement treeElement, IRPTRecordUpdate[] parentPath, RPTTreeEvent treeEvent, RPTNode subtree) {
        RPTNode parent = null;
        // new subtree might have a match in tree already, search backwards
        for (int i = parentPath.length-1; i >= 0; i--) {
        	Object id = parentPath[i].getIdentifier();
        	parent = treeElement.getTree().getNodeForSourceNodeId(treeEvent.getSource(), id);
            if (parent != null) {
                break;
            }
        }
        if (parent == null) {
        	parent = treeElement.getRoot();
        }
        return parent;
    }

    protected RPTNode[] updateChangedParents(RPTTreeElement treeElement,
            IRPTRecordUpdate[] parentPath, RPTEvent ev, boolean ignoreForCalculation) {
        return updateChangedParents(treeElement, parentPath, ev, ignoreForCalculation, false);
    }

    protected RPTNode[] updateChangedParents(RPTTreeElement treeElement,
            IRPTRecordUpdate[] parentPath, RPTEvent ev, boolean ignoreForCalculation, boolean isRecordUpdate) {
    	int cnt = parentPath.length;
		ArrayList changedParents = null;
		
        IRPTTreeInterceptor interceptor = treeElement.getInterceptor();
		for (int i = 0; i < cnt; i++) {
			IRPTRecordUpdate update = parentPath[i];
			// Null path entries and ids with no mapped node are skipped; only nodes that were
			// found are updated and reported to the interceptor.
			if (update != null) {
				RPTNode changedNode = treeElement.getTree().getNodeForSourceNodeId(ev.getSource(), update.getIdentifier());
				if (changedNode != null) {
		            if (isRecordUpdate) {
		                // When isRecordUpdate is set, each path entry must be an IRPTRecord, or
		                // the cast fails.
		                changedNode.updateFieldValues((IRPTRecord) update);
		            }
		            else {
		                changedNode.updateFieldValues(update);
		            }
		            
					if (changedParents == null) {
						changedParents = new ArrayList(cnt);
					}
					changedParents.add(changedNode);
					interceptor.onNodeChanged(changedNode, ev);
				}
			}
		}
		
		RPTNode[] result = RPTNode.EMPTY_ARRAY;
		if (changedParents != null) {
			result = new RPTNode[changedParents.size()];
			changedParents.toArray(result);
		}
		return result;
    }

    /**
     * Notifies the interceptor about parent and each of its ancestors below
     * the root, up to and including stopBefore.
     * 
     * @param interceptor
     * @param parent
     * @param stopBefore
     * @param ev
     */
    protected void notifyInterceptorAboutChangedNodes(IRPTTreeInterceptor interceptor, 
                                                      RPTNode parent,
                                                      RPTNode stopBefore, 
                                                      RPTEvent ev) {
        // The walk never notifies the root and ends at stopBefore after notifying it; with null it
        // runs up to the root.
        for (RPTNode node = parent; node != null && !node.isRoot(); node = (RPTNode) node.getParent()) {
            interceptor.onNodeChanged(node, ev);
            if (node == stopBefore) {
                break;
            }
        }
    }

    /**
     * Notifies the interceptor about parent and each of its ancestors below
     * the root.
     * 
     * @param interceptor
     * @param parent
     * @param ev
     */
    protected void notifyInterceptorAboutChangedNodes(IRPTTreeInterceptor interceptor, 
                                                      RPTNode parent,
                                                      RPTEvent ev) {
        notifyInterceptorAboutChangedNodes(interceptor, parent, null, ev);
    }

    protected void calculateBottomUp(RPTTreeElement treeElement, RPTEvent ev, 
                                     RPTNode node, 
                                     RPTNode initialInsertedChild,
                                     int specEventType) {
        calculateBottomUp(treeElement, ev, node, null, initialInsertedChild, specEventType);
    }

    /**
     * Calculate values from bottom up from node up to stopAt node. This method
     * calls calculateFieldValues on all nodes affected.
     * 
     * @param treeElement the RPTTreeElement providing the calculation context
     * @param irptEvent the event causing the calculation
     * @param node the node to start the bottom-up recalculations at
     * @param stopAt the topmost node to calculate 
     * @param initialInsertedChild the first inserted child, if any.
     * @param specEventType The specific type of tree-event. Note that
     * these codes are <b>NOT</b> the same as the <b>generic</b> event-type codes.  
     */
    protected void calculateBottomUp(RPTTreeElement treeElement, 
    		RPTEvent irptEvent, 
            RPTNode node, 
            RPTNode stopAt,
            RPTNode initialInsertedChild, 
            int specEventType) {
        RPTNode root = treeElement.getRoot();
        // Nothing is calculated when node is the root, but the buffer is still updated.
        if (node != root) {
            node.calculateFieldValues(irptEvent, treeElement, initialInsertedChild, specEventType);
            if (node != stopAt) {
                // parents keep event type 4; any other type is passed to them as type 1
                RPTNode child = node;
                RPTNode parent = (RPTNode) child.getParent();
                // For example, a type-4 event recalculates every ancestor with type 4, while a
                // type-2 event does so with type 1.
                int parentsEventType = specEventType == RPTNode.REASON_TOTAL_RECALCULATION ? RPTNode.REASON_TOTAL_RECALCULATION : RPTNode.REASON_CHILD_CHANGED;
                while (parent != null && parent != root) {
                    parent.calculateFieldValues(irptEvent, treeElement, child, parentsEventType);
                    if (parent == stopAt) {
                        break;
                    }
                    child = parent;
                    parent = (RPTNode) child.getParent();
                }
            }
        }
        updateBufferForNode(node);
    }

    /**
     * Checks the given node if it has to be purged from the tree.
     * 
     * @param node
     * @param purgingLevel
     */
    protected void purgeIfNeeded(RPTNode node, int purgingLevel) {
        // A negative purging level turns purging off.
        if (purgingLevel < 0) {
            return;
        }
        // detach node and its ancestors at or below the purging level
        for (RPTNode child = node, parent = null; child != null && child.getLevel() >= purgingLevel; child = parent) {
        	parent = (RPTNode) child.getParent();
        	child.removeFromParent();
        }
        // covers the case when the node is above the purging level
        if (node.getLevel() < purgingLevel) {
            purgeIfNeededRecursively(node, purgingLevel);
        }
    }
    
    /**
     * Purging method for when the leaf level above the purging level has to be searched
     * for and eliminated.
     * 
     * @param node
     * @param purgingLevel
     */
    protected void purgeIfNeededRecursively(RPTNode node, int purgingLevel) {
        // Nodes one level above the purging level lose all their children; anything deeper than
        // that is never reached.
        if (node.getLevel() == purgingLevel -1) {
            node.removeAll();
        }
        else {
            for (Iterator iter = node.getChildren(); iter.hasNext();) {
        		RPTNode child = (RPTNode) iter.next();
                purgeIfNeededRecursively(child, purgingLevel);
            }
        }
    }

    protected boolean updateBufferForNode(RPTNode modifiedNode) {
        boolean result = false;
        if (bufferedTree != null) {
            TreeNode[] path = modifiedNode.getPathInclusive();
            if (path.length > 1) {
                // The root is cut off the path before it goes to the buffer; a path made of only
                // the root is not passed on.
                RPTNode[] inclusivePath = new RPTNode[path.length-1];
                System.arraycopy(path, 1, inclusivePath, 0, inclusivePath.length);
                bufferedTree.updateNodes(inclusivePath);
            }
            result = true;
        }
        return result;
    }

    /**
     * Notifies the tree event receivers, namely all listeners, about the tree event.
     * 
     * @param treeElement the tree element generating the event
     * @param changeType the event type
     * @param node the parent node/subtree relevant for the event 
     */
    protected void notifyTreeEvent(RPTTreeElement treeElement, int changeType, RPTNode node, RPTEvent ev) {
        notifyTreeEvent(treeElement, changeType, node, ev, -1);
    }

    /**
     * Notifies the tree event receivers, namely all listeners, about the tree event.
     * 
     * @param treeElement the tree element generating the event
     * @param changeType the event type
     * @param node the parent node/subtree relevant for the event 
     */
    protected void notifyTreeEvent(RPTTreeElement treeElement, int changeType, RPTTreeEvent.EventNodeInfo node, RPTEvent ev) {
        notifyTreeEvent(treeElement, changeType, node, ev, -1);
    }

    /**
     * Notifies the tree event receivers about the tree event, or records it
     * in the buffer while a buffered event is being built.
     * 
     * @param treeElement the tree element generating the event
     * @param changeType the event type
     * @param node the parent node/subtree relevant for the event 
     */
    protected void notifyTreeEvent(RPTTreeElement treeElement, int changeType, RPTNode node, RPTEvent ev, int upperLimit) {
        if (isBuildingBufferedEvent()) {
            updateBuffer(changeType, node);
        }
        else {
            fireRPTEvent(treeElement.createTreeEvent(changeType, node));
        }
        // Purging happens after the event is fired or buffered, so listeners still see the whole
        // subtree.
        purgeIfNeeded(node, treeElement.getTreeSpec().getPurgingLevel());
    }

    /**
     * Notifies the tree event receivers about the tree event, or records it
     * in the buffer while a buffered event is being built.
     * 
     * @param treeElement the tree element generating the event
     * @param changeType the event type
     * @param node the parent node/subtree relevant for the event 
     */
    protected void notifyTreeEvent(RPTTreeElement treeElement, int changeType, RPTTreeEvent.EventNodeInfo node, RPTEvent ev, int upperLimit) {
        if (isBuildingBufferedEvent()) {
            updateBuffer(changeType, node);
        }
        else {
            fireRPTEvent(treeElement.createTreeEvent(changeType, node));
        }
        purgeIfNeeded(node.getSubtreeRoot(), treeElement.getTreeSpec().getPurgingLevel());
    }

    protected boolean isBuildingBufferedEvent() {
        return bufferedTree != null;
    }

    // 0 = added, 1 = removed, 2 = changed
    protected void updateBuffer(int changeType, RPTNode subtree) {
        // Change types other than 0, 1 and 2 are ignored.
        switch (changeType) {
            case RPTTreeEvent.EVENT_SUBTREE_ADDED :
                bufferedTree.addSubtree(subtree);
                break;
            case RPTTreeEvent.EVENT_SUBTREE_REMOVED :
                bufferedTree.removeSubtree(subtree);
                break;
            case RPTTreeEvent.EVENT_SUBTREE_CHANGED :
                bufferedTree.changeSubtree(subtree);
                break;
        }
    }

    // 0 = added, 1 = removed, 2 = changed
    protected void updateBuffer(int changeType, RPTTreeEvent.EventNodeInfo parentsAndNode) {
        switch (changeType) {
            case RPTTreeEvent.EVENT_SUBTREE_ADDED :
                bufferedTree.addSubtree(parentsAndNode.getParentUpdates(), parentsAndNode.getSubtreeRoot());
                break;
            case RPTTreeEvent.EVENT_SUBTREE_REMOVED :
                bufferedTree.removeSubtree(parentsAndNode.getParentUpdates(), parentsAndNode.getSubtreeRoot());
                break;
            case RPTTreeEvent.EVENT_SUBTREE_CHANGED :
                bufferedTree.changeSubtree(parentsAndNode.getParentUpdates(), parentsAndNode.getSubtreeRoot());
                break;
        }
    }

    @Override
    protected void fireRPTEvent(RPTEvent ev) {
        // While buffering, single events are held back; the collected changes are sent as one
        // buffered event when buffering stops.
        if (bufferedTree == null) {
            super.fireRPTEvent(ev);
        }
    }

    protected void startBufferedEventProcessing(RPTTreeElement treeElement) {
    	// Starting again discards anything already buffered.
    	bufferedTree = new RPTBufferedTree(treeElement.getRoot());
    }

    protected void stopBufferedEventProcessing(RPTTreeElement treeElement) {
        if (bufferedTree != null) {
            if (!bufferedTree.isEmpty()) {
                RPTBufferedNode root = bufferedTree.getBufferedRoot();
                RPTBufferedTreeEvent utee = new RPTBufferedTreeEvent(treeElement, 
                												     treeElement.getEventContext(), 
                                                                     root, 
                                                                     false);
                // The buffered event goes through the super method, because this class's own
                // fireRPTEvent would drop it while bufferedTree is still set; the buffer is
                // cleared only afterwards.
                super.fireRPTEvent(utee);
            }
            bufferedTree = null;
        }    
    }
}
