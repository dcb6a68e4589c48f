/*
 * Grouper whose group value also takes the parent node and which lists other groupers it depends
 * on.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;

public interface IRPTParentDependentGrouper extends IRPTGrouper {

    public Object[] getGrouperDependencies();

    public Object getGroupValue(IRPTRecord sourceRecord, RPTNode parent);
    
}
