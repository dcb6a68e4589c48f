/*
 * Supplies the grouper and group filter for each level of a record-grouping tree. Groupers are
 * built lazily from the tree spec's grouper factory and cached in an array sized to the level
 * count; resetting the caching fields drops that array so it is rebuilt from the current spec.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeElement;

public abstract class RPTRecordGroupingTreeElement extends RPTTargetedTreeElement {

    private IRPTGrouper[] groupers_;
    
    public RPTRecordGroupingTreeElement(RPTTreeElementSpec treeElementSpec)
            throws RPTElementStructureException {
        super(treeElementSpec);
    }

    @Override
    protected void resetIndicesCachingFields() {
        super.resetIndicesCachingFields();
        
        // Clearing the cache makes the next getGrouperAt reallocate the array with the current
        // level count.
        groupers_ = null;
    }
    
    protected IRPTGrouper getGrouperAt(int level) {
        if (groupers_ == null) {
            groupers_ = new IRPTGrouper[getTreeSpec().getLevelCount()];
        }
        
        // Each level's grouper is created at most once per cache lifetime; level must lie in [0,
        // levelCount-1].
        if (groupers_[level] == null) {
            groupers_[level] = getTreeSpec().getGrouperFactory().getGrouper(getTreeSpec()
                .getGroupingConditionIdentifierAt(level), getTreeSpec());
        }
        
        return groupers_[level];
    }
    
    /**
     * Filters are not cached; the grouping builder treats a null filter as accepting every value.
     */
    protected IRPTGroupFilter getGroupFilterAt(int level) {
        return getTreeSpec().getGroupFilterAt(level);
    }

}
