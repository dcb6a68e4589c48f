/*
 * Record context that also names the tree level it belongs to.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecordContext;

public interface IRPTNodeContext extends IRPTRecordContext {

    public Object getLevelIdentifier();
}
