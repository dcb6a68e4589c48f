/*
 * Record update that also exposes the node it comes from.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecordUpdate;

public interface IRPTNodeUpdate extends IRPTRecordUpdate {

    public RPTNode getSourceNode();
}
