package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;

import java.util.Arrays;
import java.util.Iterator;

/**
 * This implementation of {@link RPTRecordGroupingTreeBuilder}
 * provides implementation of {@link #addRecord(RPTTreeElement, RPTEvent, IRPTRecord)}
 * method that adds multiple branches to tree depending on values returned by
 * {@link IRPTMultiGrouper} (if such groupers are used).
 */
public class RPTMultiGroupingTreeBuilder extends RPTRecordGroupingTreeBuilder {
    /**
     * Grouping values for all record grouping levels except leaf level. Sub-group of
     * the added record is added to corresponding level depending on values of
     * grouping fields defined for the level.
     */
    private Object[]    groupValues;
    
    /**
     * Indices of group values for grouping fields that support multifield grouping
     * (see {@link IRPTMultiGrouper}.
     */
    private int[]       groupIndices;    
    
    /**
     * For each combination of multi-grouper values, one leaf branch is added. For example, level 0
     * with values [a,b] and level 1 with [x,y] give four passes: a/x, a/y, b/x, b/y.
     */
    protected synchronized void addRecord(RPTTreeElement tree, RPTEvent event, IRPTRecord record) {
        GroupingResult node;
        
        // Compute group values for all levels except leaf level
        prepareGroupValues(tree, record);
        
        // Runs at least once, so a record with no multi-groupers still gets exactly one branch.
        do {
            // Add sub-branch for leaf level
            node = groupRecord(tree, event.getSource(), record,
                0, tree.getTreeSpec().getLevelCount() - 1, true);
            
            // Add new branch to the tree and calculate values of all fields
            // in all levels but leaf level
            addBranch(tree, node, event, record);
            
            // Mark all levels but leaf level as "non-changed"
            markIntermediateLevelsNonChanged(tree);
        }
        while (advanceGroupIndices());

        // Mark leaf level as non-changed
        markLeafLevelNonChanged(tree);
        
        // Group values are valid only for duration of this method
        clearGroupValues();
    }
    
    /**
     * A grouping change is handled by adding the record to its new branches, then removing and
     * reverting only the nodes it had before.
     */
    protected synchronized void changeRecord(
        RPTTreeElement tree,
        RPTEvent event,
        IRPTRecord newRecord,
        boolean groupingAttributeChanged
    ) {
        RPTMultiTree multiTree = (RPTMultiTree)tree.getTree();
        Iterator nodes = multiTree.getNodesForSourceRecordId(
            event.getSource(),
            newRecord.getIdentifier()
        );
        
        // If grouping field changed we first mark current nodes as stale
        // so that we can put back original state if needed
        if (groupingAttributeChanged) {
            // Marking uses the first iterator. The non-grouping branch below only reads that same
            // iterator when no marking happened.
            Iterator i = nodes;
            while (i != null && i.hasNext()) {
                RPTLightNode n = (RPTLightNode)i.next();
                // Assumes every node for a source record is an RPTLightNode; other node types
                // would fail the cast.
                n.markAsStale();
            }
        }
        
        // If grouping attribute hasn't changed then just update existing nodes' fields
        if (!groupingAttributeChanged) {
            if (nodes != null) {
                while (nodes.hasNext()) {
                    changeNodeWithRecord(tree, (RPTNode)nodes.next(), newRecord, event);
                    
                    // Mark all levels but leaf level as "non-changed"
                    markIntermediateLevelsNonChanged(tree);
                }
            }
        }
        else {
            // Create new branch for changed record - for stale nodes existing state will be
            // preserved at this point 
            addRecord(tree, event, newRecord);
            
            // Fetched again because addRecord has added nodes to this record's set.
            nodes = multiTree.getNodesForSourceRecordId(
                event.getSource(),
                newRecord.getIdentifier()
            );
            
            // Go over the nodes associated with changed record - stale nodes
            // need to be removed from the tree now
            while (nodes != null && nodes.hasNext()) {
                RPTLightNode lightNode = (RPTLightNode)nodes.next();
                
                // If node is stale it was already associated with the record before change was
                // introduced - for such nodes we need to revert to their original state
                if (lightNode.isStale()) {
                    // Revert node fields to original state
                    lightNode.revertData();
                    
                    // Removed reference to a "stale" node from the tree
                    removeBranch(tree, event, lightNode, newRecord);
                
                    // Mark all levels but leaf level as "non-changed"
                    markIntermediateLevelsNonChanged(tree);
                }
            }
            
            // Only the leaf level's backup is cleared, so the next grouping change on that level
            // takes a fresh backup.
            multiTree.getLeafLevelData().clearDataBackup();
        }
        // Mark leaf level as non-changed
        markLeafLevelNonChanged(tree);
    }
    
    protected synchronized void updateRecord(RPTTreeElement tree, RPTEvent event, IRPTRecordUpdate recordUpdate) {
        RPTMultiTree multiTree = (RPTMultiTree)tree.getTree();
        Iterator nodes = multiTree.getNodesForSourceRecordId(
            event.getSource(),
            recordUpdate.getIdentifier()
        );
        
        if (nodes != null) {
            while (nodes.hasNext()) {
                updateBranch(tree, event, (RPTNode)nodes.next(), recordUpdate);
                
                // Mark all levels but leaf level as "non-changed"
                markIntermediateLevelsNonChanged(tree);
            }
        }

        // Mark leaf level as non-changed
        markLeafLevelNonChanged(tree);
    }
    
    protected synchronized void removeRecord(RPTTreeElement tree, RPTEvent event, IRPTRecord record) {
        RPTMultiTree multiTree = (RPTMultiTree)tree.getTree();
        Iterator nodes = multiTree.getNodesForSourceRecordId(
            event.getSource(),
            record.getIdentifier()
        );
        
        if (nodes != null) {
            while (nodes.hasNext()) {
                removeBranch(tree, event, (RPTNode)nodes.next(), record);
                
                // Mark all levels but leaf level as "non-changed"
                markIntermediateLevelsNonChanged(tree);
            }
        }

        // Mark leaf level as non-changed
        markLeafLevelNonChanged(tree);
    }
    
    protected RPTNode createLeafNode(RPTTreeElement tree, Object source, Object groupingValue, Object sourceRecordIdentifier) {
        return ((RPTMultiGroupingTreeElement)tree).createLeafNode(source, groupingValue, sourceRecordIdentifier);
    }
    
    protected Object getGroupValueAt(RPTTreeElement tree, int index, IRPTRecord record, RPTNode currentNode) {
        Object rv = null;
        
        // Group values are cached only while addRecord runs. Outside it, or past the last non-leaf
        // level, the value is read directly from super.
        if (groupValues != null && index < groupValues.length) {
            rv = groupValues[index];
            if (rv == null) {
                // Group values for this index were not previously computed
                IRPTGrouper grouper = getGrouperAt(tree, index); 
                if (grouper instanceof IRPTMultiGrouper) {
                    rv = ((IRPTMultiGrouper)grouper).getGroupValues(record, currentNode);
                }
                else {
                    rv = super.getGroupValueAt(tree, index, record, currentNode);
                }
                // Multi-grouper and parent-dependent values are computed the first time they are
                // asked for and cached for the current combination.
                groupValues[index] = rv;
            }
            
            // If field supports multifield grouping then first retrieve group values for
            // all nodes and then assign group values based on index of group field
            if (rv instanceof Object[]) {
                // An empty value array gives null at this level.
                rv = (((Object[])rv).length > 0) ? ((Object[])rv)[groupIndices[index]] : null;
            }
        }
        else {
            rv = super.getGroupValueAt(tree, index, record, currentNode);
        }
        
        return rv;
    }
    
    private boolean advanceGroupIndices() {
        // Odometer-style increment over levels, with the last non-leaf level moving fastest.
        // Returns false once every combination has been visited.
        return advanceGroupIndexAt(groupIndices.length - 1);
    }
    
    private boolean advanceGroupIndexAt(int index) {
        if (index < 0) {
            // Index out of the possible bounds
            return false;
        }
        
        Object values = groupValues[index];
        int max = 1;
        // A single (non-array) value counts as one choice, so such a level never advances itself.
        if (values instanceof Object[]) {
            max = ((Object[])values).length;
        }
        
        // If maximum number of grouping values for given index hasn't
        // yet been reached then increase index
        if (groupIndices[index] < max - 1) {
            ++groupIndices[index];
            return true;
        }
        // Otherwise we need to propagate advance to the higher level
        // Get out immediately if "highest" level has already been reached
        else if(index > 0) {
            // Try to advance
            boolean advanced = advanceGroupIndexAt(index - 1);
            if (advanced) {
                // If advancing succeeded for "higher" level then reset
                // value of double grouping field to null and index back to 0
                // since "higher" level has changed
                groupValues[index] = null;
                groupIndices[index] = 0;
            }
            
            return advanced;
        }
        else {
            return false;
        }
    }
    
    private void prepareGroupValues(RPTTreeElement tree, IRPTRecord record) {
        int i, depth;
        
        depth = tree.getTreeSpec().getLevelCount();
        
        if (groupValues == null) {
            // Sized for the current tree's depth at the start of each addRecord.
            groupValues = new Object[depth -1];
            groupIndices = new int[depth -1];
        }
        
        for(i = 0; i < depth -1; ++i) {
            IRPTGrouper grouper = getGrouperAt(tree, i); 
            if (!(grouper instanceof IRPTMultiGrouper) &&
                !(grouper instanceof IRPTParentDependentGrouper)) {
                // Plain groupers are evaluated once per record, up front. Parent-dependent ones
                // must wait for their parent node and are left null for lazy evaluation.
                groupValues[i] = grouper.getGroupValue(record);
            }
            else {
                groupValues[i] = null;
            }
        }
        
        // Every record starts at the first value of each level.
        Arrays.fill(groupIndices, 0);
    }
    
    private void clearGroupValues() {
        // Cleared so cached values cannot leak into direct getGroupValueAt calls from later,
        // unrelated operations.
        groupValues = null;
    }
    
    private void markIntermediateLevelsNonChanged(RPTTreeElement tree) {
        RPTTree actualTree = tree.getTree();
        
        for (int i = 0; i < actualTree.getLevelDataCount()- 1; ++i) {
            actualTree.getLevelDataAt(i).markAllFieldsNonChanged(false);
        }
    }
    
    private void markLeafLevelNonChanged(RPTTreeElement tree) {
        RPTTree actualTree = tree.getTree();
        actualTree.getLevelDataAt(
            actualTree.getLevelDataCount() - 1).markAllFieldsNonChanged(false);
    }
}
