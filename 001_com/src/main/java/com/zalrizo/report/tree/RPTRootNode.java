/*
 * The tree's root node, which carries no record of its own. Its field values always use one shared
 * empty record context, which is reapplied whenever level data is replaced. Every
 * record-processing, field-calculation and record-for-calculation call throws
 * UnsupportedOperationException, so callers such as the top-down calculation check isRoot first.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTEmptyRecordContext;
import com.zalrizo.util.IIntIterator;

public class RPTRootNode extends RPTNode {
    private static final long serialVersionUID = -7034872970223957079L;
    /**
     * One shared instance serves every root node.
     */
    private static final RPTEmptyRecordContext emptyRecordContext = RPTEmptyRecordContext.INSTANCE;
    
    public RPTRootNode(Object groupingValue, long nodeLongId) {
        super(groupingValue, nodeLongId);
        
        // Set at construction so the root's field values never see a record context other than the
        // empty one.
        getFieldValueContainer().setRecordContext(emptyRecordContext);
    }
    
    @Override
    public void setLevelData(RPTTreeLevelData levelData) {
        super.setLevelData(levelData);
        // Reapplied after the superclass call so the root keeps the empty context once new level
        // data is installed.
        getFieldValueContainer().setRecordContext(
                emptyRecordContext);
    }
    
    @Override
    public void processRecord(RPTTreeElement treeElement, IRPTRecord record) {
        throw new UnsupportedOperationException("Root node cannot process records");
    }
    
    @Override
    public void calculateFieldValues(RPTEvent rptEvent, RPTTreeElement treeElement, RPTNode node, int calculationType) {
        throw new UnsupportedOperationException("Root node cannot calculate fields");
    }
    
    @Override
    public void calculateFieldValues(IIntIterator fieldIndices, RPTEvent rptEvent, RPTTreeElement treeElement,
            RPTNode node, int calculationType) {
        throw new UnsupportedOperationException("Root node cannot calculate fields");
    }

    @Override
    protected void updateFieldValues(IRPTRecord record) {
        throw new UnsupportedOperationException("Root node cannot update fields");
    }
    
    @Override
    public void setRecordForCalculation(IRPTRecord record) {
        // Throws even for null, so code that clears the record after a calculation must not target
        // the root.
        throw new UnsupportedOperationException("Root node cannot calculate fields");
    }
}
