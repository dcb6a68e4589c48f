/*
 * Targeted tree field that looks up its field index on the first call and then returns that cached
 * index for every later call, whatever record or metadata is passed.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.recorddata.report.RDTargetedTreeField;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;

public class RPTSingleSourceTreeTargetedField extends RDTargetedTreeField {

    /**
     * -2 marks the index as not yet computed; any value the superclass returns, including -1, is
     * cached and never looked up again.
     */
    private int cachedFieldIndex = -2;

    public RPTSingleSourceTreeTargetedField(IRPTTreeFieldMetaData metaData) {
        super(metaData);
    }

    @Override
    protected int getFieldIndex(IRPTRecord targetedRecord, Object recordMetaData){
        if (cachedFieldIndex == -2) {
            cachedFieldIndex = super.getFieldIndex(targetedRecord, recordMetaData);
        }
        return cachedFieldIndex;
    }

}
