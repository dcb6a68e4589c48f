package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.event.RPTTreeRecordEvent;
import com.zalrizo.report.tree.query.IRPTNodeIterator;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeBuilder;
import com.zalrizo.util.TreeNode;

/**
 * Builds a tree by grouping each record through one grouper per level, creating or reusing nodes
 * on the way down and recalculating ancestors bottom up after every add, remove or change.
 */
public abstract class RPTRecordGroupingTreeBuilder extends RPTTargetedTreeBuilder {
    /**
     * Describes the outcome of one grouping pass: where the existing tree ends, the detached root
     * of any new branch, and the node reached at the last grouped level.
     */
    protected static class GroupingResult {
        
        /**
         * The lowest present node.
         */
        private RPTNode lowerPresentNode_;
        
        /**
         * The highest of the nodes created during grouping, or <code>null</code>
         * if no node had to be created.
         */
        private RPTNode upperAbsentNode_;
        
        /**
         * The lowest node of the branch that corresponds to the grouped record.
         */
        private RPTNode lowerNode_;
        
        /**
         * The level of the lower present node at the time this result was created.
         */
        private int breakLevel;
        
        /**
         * @param lowerPresentNode
         *        The lowest present node.
         * @param upperAbsentNode
         *        The top absent node on the path corresponding to the
         *        selected record.
         * @param lowerNode
         *        The node at the level of the current node.
         */
        public GroupingResult(RPTNode lowerPresentNode,
                RPTNode upperAbsentNode, RPTNode lowerNode) {
            // Every later step attaches to or recalculates from this node, so a result without it
            // could not be used.
            if (lowerPresentNode == null) {
                throw new IllegalArgumentException(
                        "Lower present node cannot be null");
            }
            this.lowerPresentNode_ = lowerPresentNode;
            this.upperAbsentNode_ = upperAbsentNode;
            this.lowerNode_ = lowerNode;
            // The level is stored now so that isBroken can tell whether removing another branch
            // has since moved this node.
            this.breakLevel =  lowerPresentNode_.getLevel();
        }
        
        /**
         * @return The lowest present node.
         */
        public RPTNode getLowerPresentNode() {
            return lowerPresentNode_;
        }
        
        /**
         * @return The upper absent node, i.e. the root of the new branch.
         */
        public RPTNode getUpperAbsentNode() {
            return upperAbsentNode_;
        }

        /**
         * @return The node at the level of the current node.
         */
        public RPTNode getLowerNode() {
            return lowerNode_;
        }
        
        /**
         * Method checks whether a new branch of nodes was created.
         * 
         * @return <code>true</code> if at least one new node was created,
         * <code>false</code> otherwise and only the last node should be used.
         */
        public boolean isNewBranch() {
            return upperAbsentNode_ != null;
        }
        
        /**
         * Method checks whether the level of the lower present node differs from
         * its level at the time this result was created.
         * 
         * @return <code>true</code> if the level has changed, <code>false</code> otherwise.
         */
        public boolean isBroken() {
            // A changed level means this node was moved or detached after grouping, so the stored
            // path can no longer be trusted.
            return lowerPresentNode_.getLevel() != breakLevel;
        }
        
        /**
         * Attaches the new branch (upper absent node) to the lower present node,
         * if a new branch was created.
         */
        public void bindNodes(){
            // A new branch is built detached and is only linked here, so filters and creation can
            // fail without leaving partial nodes in the tree.
            RPTNode parentNode = getLowerPresentNode();
            RPTNode branchNode = getUpperAbsentNode();
            if (branchNode != null) {
                parentNode.addChild(branchNode);
            }           
        }
        
        @Override
        public String toString() {
            return "lowerPresentNode_ = " + lowerPresentNode_ 
                + "; upperAbsentNode_ = " + upperAbsentNode_
                + "; lowerNode_ = " + lowerNode_;
        }
    }
    
    /**
     * Default constructor.
     */
    public RPTRecordGroupingTreeBuilder() {
        super();
    }
    
    /**
     * Method groups the record according to settings for the tree. It selects or creates node
     * from which calculations should start.
     * 
     * @param element the tree element where the record is grouped.
     * @param source the source of the record.
     * @param record the record for this grouping.
     * @param fromLevel the first level index on which the grouping should be performed.
     * @param toLevel the last level index on which the grouping should end.
     * @param createMissing should method create missing branch of nodes for the record.
     * @return <code>GroupingResult</code> object which stores information about
     * grouping process including information about new branch of nodes. If 
     * <code>null</code> is returned it means that grouping could not be finished.
     * It may happen if some grouping filter did not allow the record to be processed
     * or corresponding node was missing and flag <code>createMissing</code> was set
     * to <code>false</code>.
     */
    protected GroupingResult groupRecord(RPTTreeElement element,
           Object source, IRPTRecord record, int fromLevel, int toLevel, boolean createMissing) {
        // Grouping always walks down from the root, whatever fromLevel is, so the first grouped
        // level is searched among the root's children.
        RPTNode currentNode = element.getRoot();
        RPTNode lowerPresentNode = null;
        RPTNode upperAbsentNode = null;
        
        // An empty level range groups nothing; the root serves as both the present node and the
        // target node, and no branch is created.
        if (toLevel < fromLevel) {
            return new GroupingResult(currentNode, null, currentNode);
        }
        
        // There are more grouping levels to perform...
        int currentLevel = fromLevel;
        
        // ...and we have not covered all of them yet.
        while (currentLevel <= toLevel) {
            // Get the grouping value.
            Object groupValue = getGroupValueAt(element, currentLevel, record, currentNode);
            
            RPTNode childNode = null;
            boolean isGroupFilterSatisfied = false;
            // A null group value skips the filter and stops grouping, so records without a value
            // at some level are never placed in the tree.
            if (groupValue != null) {
                childNode = currentNode.getChildByGroupValue(groupValue);
                
                // Check if our grouping filter accepts it.
                isGroupFilterSatisfied = isGroupAccepted(element,
                        currentLevel, record, groupValue, childNode);
            }
            // If group value was null or our grouping filter did not
            // accept it, we stop immediately.
            if (!isGroupFilterSatisfied) {
                return null;
            }
            
            // ...proceed to the child.
            if (childNode == null) {
                // Don't create the nodes if we should only go down
                // the existing tree.
                if (!createMissing) {
                    // Returning before anything is attached means a refused lookup leaves the tree
                    // unchanged even if earlier levels matched.
                    return null;
                }
                
                // ... we need to create a new node. The highest created
                // node is not attached here; only the nodes below it
                // are added to their parents.
                childNode = (currentLevel < element.getTreeSpec().getLevelCount() - 1)
                       ? createNode(element, groupValue, currentLevel)
                       : createLeafNode(element, source, groupValue, record.getIdentifier());
                
                // Only the first created node is remembered together with its existing parent;
                // deeper created nodes hang under it, so the whole new branch stays detached until
                // bindNodes.
                if (upperAbsentNode == null) {
                    lowerPresentNode = currentNode;
                    upperAbsentNode = childNode;
                }
                else {
                    currentNode.addChild(childNode);
                }
            }
            
            currentNode = childNode;
            
            currentLevel++;
        }
        
        // When every level already existed, the reached node is the lowest present node and the
        // result carries no new branch.
        lowerPresentNode = (lowerPresentNode == null)
                ? currentNode : lowerPresentNode;
        
        return new GroupingResult(lowerPresentNode, upperAbsentNode, currentNode);
    }
    
    protected IRPTGrouper getGrouperAt(RPTTreeElement element, int currentLevel) {
        return ((RPTRecordGroupingTreeElement)element).getGrouperAt(currentLevel);
    }
    
    protected Object getGroupValueAt(RPTTreeElement element, int currentLevel, IRPTRecord record, RPTNode currentNode) {
        IRPTGrouper grouper = getGrouperAt(element, currentLevel);
        // Parent-dependent groupers also receive the node being grouped under, so the same record
        // can produce different values beneath different parents.
        return grouper instanceof IRPTParentDependentGrouper
                ? ((IRPTParentDependentGrouper)grouper)
                    .getGroupValue(record, currentNode)
                : grouper.getGroupValue(record);
    }
    
    private boolean isGroupAccepted(RPTTreeElement element, int index, IRPTRecord record, Object groupValue, RPTNode gropingNode) {
        if (groupValue == null) {
            return false;
        }
        IRPTGroupFilter filter = ((RPTRecordGroupingTreeElement)element).getGroupFilterAt(index);
        
        if (filter != null) {
            return filter.isConditionSatisfied(record, groupValue, gropingNode);
        }
        
        return true;
    }
    
    protected void calculateAndNotifyExtraNodes(RPTTreeElement element,
            RPTEvent event) {
        // Top-down fields are pushed from the root's children downwards; the level data is reset
        // afterwards so that the next event starts without leftover change marks.
        if (element.getTree().needTopDownCalculation()) {
            RPTNode root = element.getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                RPTNode currNode = (RPTNode) root.getChildAt(i);
                calculateTopDownRecursively(element, currNode, event);
            }
            element.getTree().initializeLevelDatasAfterTreeCalculation();
        }
    }
        
    protected TreeNode getCutBranchRoot(TreeNode startNode) {
        TreeNode topNode = startNode;
        
        TreeNode parent = startNode.getParent();
        // Climbs while the parent has only this one child, so removing the returned node also
        // removes every ancestor that would otherwise be left empty. It stops below the root, so
        // the root is never cut away. For example, a leaf whose parent and grandparent each have
        // one child returns the grandparent's child of the root side, that is the highest
        // single-child ancestor.
        while (!parent.isRoot() && parent.getChildCount() <= 1) {
            topNode = parent;
            parent = parent.getParent();
        }
            
        return topNode;
    }
    
    /**
     * Method recursively calculates children nodes. Should be called to calculate
     * topDown calculated fields. 
     * 
     * @param element the tree element being processed.
     * @param startNode the node which fields should be calculated.
     */
    protected void calculateTopDownRecursively(RPTTreeElement element, RPTNode startNode, RPTEvent event) {
        // Only nodes flagged as calculated are descended into, so untouched subtrees are skipped.
        // The flag is cleared only after the children have been handled.
        if (startNode.hasCalculated()) {
            calculateTopDown(element, startNode, event);
            for (int i = 0, count = startNode.getChildCount(); i < count; i++) {
                calculateTopDownRecursively(element,
                        (RPTNode)startNode.getChildAt(i), event);
            }
            startNode.resetCalculatedFlag();
        }
    }

    protected void calculateTopDown(RPTTreeElement element,
            RPTNode node, RPTEvent event) {
        // Root and leaf nodes have no lower level data here, so they never push values down to
        // children.
        RPTTreeLevelData lowerLevelData = node.isRoot() || node.isLeaf() ? null : node.getLowerLevelData(element);   
        
        if (lowerLevelData != null && lowerLevelData.shouldCalculateUpperDependentFields()) {
            RPTNode childNode;
            for (int i = 0, chCount = node.getChildCount(); i < chCount; i++) {
                childNode = (RPTNode) node.getChildAt(i);
                
                childNode.calculateFieldValues(event, element, null, RPTNode.REASON_PARENT_NODE_CHANGED);
                if (lowerLevelData.wereFieldsChanged()) {
                    element.getInterceptor().onNodeChanged(childNode, event);
                    if (!updateBufferForNode(childNode)) {
                        fireRPTEvent(element.createTreeEvent(RPTTreeEvent.EVENT_NODE_UPDATED, childNode));
                    }
                    // Change marks are cleared after each child so that the next child's
                    // wereFieldsChanged check reflects only its own fields.
                    lowerLevelData.markAllFieldsNonChanged(false);
                }
            }
        }
    }
                
    @Override
    public boolean updateTreeForEvent(RPTEvent event, RPTTreeElement element) {
        // Targeting events are checked before the plain record event because they are tested first
        // and use their own return value; every other handled event reports true.
        if (event instanceof RPTTargetingRecordEvent) {
            return processTargetingRecordEvent((RPTTargetingRecordEvent)event, element);
        }
        else if (event instanceof RPTRecordEvent) {
            processRecordEvent((RPTRecordEvent)event, element);
        } 
        else if (event instanceof RPTTreeRecordEvent) {
            processTreeRecordEvent((RPTTreeRecordEvent)event, element);
        }
        else if (event instanceof RPTBufferedRecordsEvent) {
            processBufferedRecordEvent((RPTBufferedRecordsEvent)event, element);
        }
          
        else {            
            return super.updateTreeForEvent(event, element);
        }
        
        return true;
    }
    
    protected void processRecordEvent(RPTRecordEvent event, RPTTreeElement element) {
        int action = event.getAction();
        switch(action) {
            case RPTRecordEvent.EVENT_RECORD_INSERTED:
                addRecord(element, event, event.getNewRecord());
                break;
            case RPTRecordEvent.EVENT_RECORD_REMOVED:
                removeRecord(element, event, event.getNewRecord());
                break;
            case RPTRecordEvent.EVENT_RECORD_CHANGED:
                changeRecord(element, event, event.getNewRecord(), event.isPotentiallyMoved());
                break;
            case RPTRecordEvent.EVENT_RECORD_UPDATED:
                updateRecord(element, event, event.getRecordUpdate());
                break;
        }
        
        calculateAndNotifyExtraNodes(element, event);
    }
    
    protected void processBufferedRecordEvent(RPTBufferedRecordsEvent event,
            RPTTreeElement element) {
        RPTTree tree = element.getTree();
        IRPTRecord[] records = event.getRecords();
        int[] actions = event.getActions();
        
        // Records are applied in buffer order, and level data is reset after each one so that
        // change tracking does not carry over between records.
        for (int i = 0; i < records.length; i++) {
            switch (actions[i]) {
                case RPTRecordEvent.EVENT_RECORD_INSERTED:
                    addRecord(element, event, records[i]);
                break;
                case RPTRecordEvent.EVENT_RECORD_REMOVED:
                    removeRecord(element, event, records[i]);
                break;
                case RPTRecordEvent.EVENT_RECORD_CHANGED:
                    // Action 2 keeps the record at its current node and action 4 allows it to be
                    // regrouped.
                    changeRecord(element, event, records[i], false);
                break;
                case RPTRecordEvent.EVENT_RECORD_MOVED:
                    changeRecord(element, event, records[i], true);
                break;
                default:
            }
            tree.initializeLevelDatasAfterTreeCalculation(true);
        }

        processRecordUpdates(event, element, event.getRecordUpdates());
        calculateAndNotifyExtraNodes(element, event);        
    }
    
    protected void processRecordUpdates(RPTEvent event,
            RPTTreeElement element, IRPTRecordUpdate[] updates) {
        for (int i = 0; i < updates.length; i++) {
            updateRecord(element, event, updates[i]);
            element.getTree().initializeLevelDatasAfterTreeCalculation(true);
        }
    }
        
    /**
     * Method creates a new leaf node for the tree. This would be the last
     * node in the branch added to the tree according to specification for 
     * this tree. The node is not added to the tree directly so that it can 
     * check the filters first.
     *  
     * @param element the tree being updated.
     * @param source the source of the current event.
     * @param groupingValue grouping value for this node that identifies it among other children
     * of its current parent (that is already in a tree).
     * @return new <code>RPTNode</code> which would normally be leaf of the branch.
     * This node should not be added to the tree until its eligibility to be added are checked.
     */
    protected RPTNode createLeafNode(RPTTreeElement element,
            Object source, Object groupingValue, 
            Object sourceRecordIdentifier) {
        RPTNode childNode = element.createLeafNode(groupingValue, sourceRecordIdentifier);
        
        return childNode;
    }
    
    /**
     * Method creates a new node for the tree. This one would be an
     * intermediate node in the branch added to the tree according to 
     * specification. The node is not added to the tree directly so that 
     * it can check the filters first.
     *  
     * @param element the tree being updated.
     * @param groupingValue grouping value for this node that identifies it among other children
     * of its current parent (that is already in a tree). Note that for the first generated node
     * this parent would be one of those that were already present in the tree.
     * @param level the level of the new node which is in range <code>[0..levelCount-2]</code>
     * @return new <code>RPTNode</code> to be used as an intermediate node in the branch 
     * for the given tree. This node should not be added to the tree until its eligibility to 
     * be added are checked.
     */
    protected RPTNode createNode(RPTTreeElement element, Object groupingValue, int level) {
        return element.createNode(level, groupingValue);
    }
    
    protected void addBranch(RPTTreeElement element,
            GroupingResult result, RPTEvent event, IRPTRecord record) {
               
        if (result == null) {
            return;
        }
        
        RPTNode lowerNode = result.getLowerNode();
        RPTNode upperAbsentNode = result.getUpperAbsentNode();
        boolean existingBranch = !result.isNewBranch();
        
        // Set the record to the node.
        lowerNode.setRecordForCalculation(record);
        // The record is attached to the target node only for the length of this call; it is
        // cleared at the end so no record stays bound to the node.
        Object source = null;
        if (lowerNode instanceof IRPTRecordContainer) {
                ((IRPTRecordContainer) lowerNode).addRecord(record);
        }

        if (!existingBranch) {
            RPTNode lowerPresentNode = result.getLowerPresentNode();
            // The new branch is linked before any calculation, so the bottom-up passes and the
            // interceptor see it as part of the tree.
            result.bindNodes();
            // The new branch is calculated first from the target node up to its root, and then
            // from the existing parent upwards, so parents aggregate children that are already
            // calculated.
            calculateBottomUp(element, event, lowerNode, upperAbsentNode, null, RPTNode.REASON_TOTAL_RECALCULATION);
            
            calculateBottomUp(element, event, lowerPresentNode, upperAbsentNode, 
                    RPTNode.REASON_CHILD_ADDED);
            
            // Now notify the interceptor at the highest present node on the path that
            // we have added a subtree.
            element.getInterceptor().onSubtreeAdded(lowerPresentNode, upperAbsentNode, event);
            
            notifyInterceptorAboutChangedNodes(element.getInterceptor(), lowerPresentNode, event); 

        }
        else {
            calculateBottomUp(element, event, lowerNode, null, RPTNode.REASON_RECORD_CHANGED);
            notifyInterceptorAboutChangedNodes(element.getInterceptor(), lowerNode, event); 
        }
        
        element.getTree().addSourceRecordIdToNodeMapping(event.getSource(),
                record.getIdentifier(), lowerNode);
               
        if (existingBranch) {
            // Event type 2 reports an existing node as changed, while type 0 reports the root of a
            // new branch as added.
            notifyTreeEvent(element, RPTTreeEvent.EVENT_SUBTREE_CHANGED, lowerNode, event);
        }
        else {
            // if a new branch was created, its root is notified as the added node
            notifyTreeEvent(element, RPTTreeEvent.EVENT_SUBTREE_ADDED,
                    upperAbsentNode != null ? upperAbsentNode
                                            : lowerNode, event);
        }
               
        lowerNode.setRecordForCalculation(null);
    }
    
    /**
     * Method is called when an updated record might potentially change its group.
     * If <code>regroup</code> parameter is set to <code>true</code> the method 
     * searches for the group of nodes to which the record should be added. If
     * such group of nodes is found that differs from the current one, the record
     * is removed from the current node and calculations are performed (since the record
     * will no longer affect the value of the node). After that the record is added to 
     * the selected group of nodes causing corresponding calculations.
     * 
     * @param element the tree which is being processed.
     * @param event the event which resulted in the potential change.
     * @param currentNode the current node for the record.
     * @param record the record that can potentially change its group.
     * @param regroup should the method try to find another group of nodes to move the
     * record to. 
     */
    protected void changeBranch(RPTTreeElement element,
            RPTEvent event, RPTNode currentNode, IRPTRecord record, boolean regroup) {
        if (!regroup) {
            changeNodeWithRecord(element, currentNode, record, event);
            return;
        }
        
        int levelCount = element.getTreeSpec().getLevelCount() ;
        // The record is regrouped from level 0 over all levels before anything is removed, to
        // learn whether it would land on a different path.
        GroupingResult result = groupRecord(element, event.getSource(),
                record, 0, levelCount - 1, true);
        
        if (result != null) {
            // if the record moves to a new branch or another existing node we need to
            // remove the old one first
            if (result.isNewBranch() || result.getLowerNode() != currentNode) {
                // The old branch is removed before the new one is added, so a record is never
                // counted in two branches.
                removeBranch(element, event, currentNode, record);
                
                // removing the old branch may have changed the grouping result,
                // so the record is grouped again
                if (result.isBroken()) {
                    result = groupRecord(element, event.getSource(), record, 0,
                            levelCount - 1, true);
                }
                
                addBranch(element, result, event, record);
            }
            else {
                // The record will not be moved anywhere, we should just leave
                // it at the current node.
                changeNodeWithRecord(element, currentNode, record, event);
            }
        }
    }

    protected void updateBranch(RPTTreeElement element,
            RPTEvent event, RPTNode currentNode, IRPTRecordUpdate recordUpdate) {
        currentNode.calculateFieldValuesForRecordUpdate(event, element, recordUpdate);
        
        // Only the ancestors need recalculating here; the node itself was already updated from the
        // record update on the line above.
        calculateBottomUp(element, event, (RPTNode) currentNode.getParent(), currentNode, 
                RPTNode.REASON_CHILD_CHANGED);
        
        notifyInterceptorAboutChangedNodes(element.getInterceptor(), currentNode, event); 
        
        notifyTreeEvent(element, RPTTreeEvent.EVENT_SUBTREE_CHANGED,
               currentNode, event);
    }
    
    
    /**
     * This method removes a branch of nodes corresponding to the record provided. 
     * If the node still has records or children, only that node is recalculated
     * and notified as changed.
     * 
     * @param element the tree element which is being processed.
     * @param event the event which resulted in the branch removal.
     * @param currentNode the current node corresponding to the record.
     * @param record the record that is being removed.
     */
    protected void removeBranch(RPTTreeElement element,
            RPTEvent event, RPTNode currentNode, IRPTRecord record) {
        // Reaching the root means the record map still points at a node that is no longer in the
        // tree.
        if (currentNode.isRoot()) {
            throw new IllegalStateException("Node " + currentNode +
                    " is not in the tree but still in internal map");
        }
        
        boolean cutsBranch = false;
        if (!(currentNode instanceof IRPTRecordContainer)) {
            cutsBranch = currentNode.isLeaf() && !currentNode.isRoot();
        } else {
            ((IRPTRecordContainer)currentNode).removeRecord(record.getIdentifier());
            // A container node is cut only once its last record is gone and it has no children.
            cutsBranch = (currentNode.isLeaf() && ((IRPTRecordContainer)currentNode).getRecordCount() <= 0)
                          && !currentNode.isRoot();
        }

        RPTNode upperAbsentNode = null;
        int event_type;
        RPTTreeEvent.EventNodeInfo info;

        // We have removed the record and this node is now a leaf.
        // We need to remove the branch.
        if (cutsBranch) {
            upperAbsentNode = (RPTNode) getCutBranchRoot(currentNode);
            
            RPTNode parentNode = (RPTNode) upperAbsentNode.getParent();
            
            event_type = RPTTreeEvent.EVENT_SUBTREE_REMOVED;
            info = new RPTTreeEvent.EventNodeInfo(upperAbsentNode);
            // The index is read before detaching, because the interceptor needs the position the
            // subtree held.
            int childIndex = upperAbsentNode.getIndexInParent();
            upperAbsentNode.removeFromParent();
            
            element.getInterceptor().onSubtreeRemoved(parentNode,
                    upperAbsentNode, childIndex, event);
            
            // When the subtree is removed we need to update counts only starting
            // from the remaining parent.
            calculateBottomUp(element, event, parentNode, upperAbsentNode, RPTNode.REASON_CHILD_REMOVED);
            
            notifyInterceptorAboutChangedNodes(element.getInterceptor(), parentNode, event);
            
            // Mappings for the whole cut subtree are dropped; when nothing is cut, only this
            // record's mapping is removed.
            element.getTree().removeSubtreeMapping(upperAbsentNode);
        }
        else {
             calculateBottomUp(element, event, currentNode, null, RPTNode.REASON_RECORD_CHANGED);
             notifyInterceptorAboutChangedNodes(element.getInterceptor(), currentNode, event); 

            event_type = RPTTreeEvent.EVENT_SUBTREE_CHANGED;
            info = new RPTTreeEvent.EventNodeInfo(currentNode);
            element.getTree().removeSourceRecordIdToNodeMapping(event.getSource(),
                    record.getIdentifier());
        }
        
        notifyTreeEvent(element, event_type, info, event);
            
    }

    protected void changeNodeWithRecord(RPTTreeElement element, RPTNode currentNode,
            IRPTRecord record, RPTEvent event) {
        // Set the record to the node.
        currentNode.setRecordForCalculation(record);
        if (currentNode instanceof IRPTRecordContainer) {
                ((IRPTRecordContainer) currentNode).replaceRecord(record);
        }
        calculateBottomUp(element, event, currentNode, null, RPTNode.REASON_RECORD_CHANGED);
        notifyInterceptorAboutChangedNodes(element.getInterceptor(), currentNode, event); 
        notifyTreeEvent(element, RPTTreeEvent.EVENT_SUBTREE_CHANGED, currentNode, event);
        
        currentNode.setRecordForCalculation(null);
    }
    
    protected synchronized void addRecord(RPTTreeElement element,
            RPTEvent event, IRPTRecord record) {
        int levelCount = element.getTreeSpec().getLevelCount();
        // New records are grouped without a source and always with missing nodes created; a null
        // result means a filter rejected the record and nothing is added.
        GroupingResult result = groupRecord(element, null, record, 0,
                levelCount - 1, true);
        addBranch(element, result, event, record);
    }
    
    
    protected synchronized void removeRecord(RPTTreeElement element, RPTEvent event,
            IRPTRecord record) {      
        // First we should determine the target node.
        RPTNode currentNode = element.getTree().getNodeForSourceRecordId(
                event.getSource(), record.getIdentifier());
        
        // Now update the path starting from the leaf node.
        if (currentNode != null) {
            removeBranch(element, event, currentNode, record);
        }
    }
    
    /**
     * Method updates the tree starting from the node mapped to the given record.
     * If no node is mapped to the record, the record is added to the tree.
     *   
     * @param element - the tree element that should be updated
     * @param event the event which is been currently processed.
     * @param record the record that was changed and potentially might change it group.
     * @param regroup if the method should use condition to regroup or should only
     * notify the current branch about the change without changing it. 
     */
    protected synchronized void changeRecord(RPTTreeElement element, RPTEvent event, 
            IRPTRecord record, boolean regroup) {
        // First we should determine the target node.
        RPTNode currentNode = element.getTree().getNodeForSourceRecordId(
                event.getSource(), record.getIdentifier());
        
        // Now update the path starting from the leaf node.
        if (currentNode != null) {
            changeBranch(element, event, currentNode, record, regroup);
        }
        else {
            // A change to a record the tree does not know is treated as an add.
            addRecord(element, event, record);
        }
    }

    protected synchronized void updateRecord(RPTTreeElement element,
            RPTEvent event, IRPTRecordUpdate recordUpdate) {
        // First we should determine the target node.
        RPTNode currentNode = element.getTree().getNodeForSourceRecordId(
                event.getSource(), recordUpdate.getIdentifier());
        
        // Now update the path starting from the leaf node.
        if (currentNode != null) {
            updateBranch(element, event, currentNode, recordUpdate);
        }
    }
    
    
    
    /**
     * Method calls {@link RPTNode#processRecord(RPTTreeElement, IRPTRecord)} for
     * every node selected by the specified event. Then the interceptor is notified,
     * the parents of the node are recalculated bottom up and the tree event for the
     * node is fired.
     * 
     * @param event the event to be processed.
     * @param element the tree element that was updated.
     */
    protected void processTreeRecordEvent(RPTTreeRecordEvent event, RPTTreeElement element) {
        IRPTRecord targetRecord = event.getRecord();
        IRPTNodeIterator it = event.getNodeIterator(element);
        
        while (it.hasMoreNodes()) {
            RPTNode currentNode = it.getNextNode();
            // Call the method that will update all the fields for the given node.
            currentNode.processRecord(element, targetRecord);
            element.getInterceptor().onNodeChanged(currentNode, event);
            
            RPTNode parent = (RPTNode) currentNode.getParent();
            calculateBottomUp(element, event, parent, currentNode,
                    RPTNode.REASON_CHILD_CHANGED);
            
            notifyInterceptorAboutChangedNodes(element.getInterceptor(), parent, event); 
            
            notifyTreeEvent(element, RPTTreeEvent.EVENT_SUBTREE_CHANGED, currentNode, event);
        }
        
        calculateAndNotifyExtraNodes(element, event);
    }
    
    protected void changeParentsOnly(RPTTreeElement element,
            RPTEvent event, RPTNode currentNode, IRPTRecordUpdate[] recordUpdates,
            boolean updateAlreadyFired) {
        
        RPTNode parent = (RPTNode) currentNode.getParent();
        RPTNode[] changedNodes = null;
        if (!updateAlreadyFired) {
            changedNodes = updateChangedParents(element, recordUpdates, event, true);
        }
        calculateBottomUp(element, event, parent, currentNode, RPTNode.REASON_CHILD_CHANGED);
        notifyInterceptorAboutChangedNodes(element.getInterceptor(), parent, event);
        RPTNode highestChangedParent = null;
        // Only the last changed node is notified, bounded by the parent's level; nothing is
        // notified when updates were already fired.
        int length = changedNodes != null ? changedNodes.length : 0; 
        if (length > 0) {
            highestChangedParent = changedNodes[length - 1];
        }
        if (highestChangedParent != null) {
            notifyTreeEvent(element, RPTTreeEvent.EVENT_SUBTREE_CHANGED, highestChangedParent, event, parent.getLevel());
        }
    }

}
