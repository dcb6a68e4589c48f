/*
 * Wraps one tree node with the action type and removed flag reported for it. Instances can be
 * reused, since initialize replaces all three values and clears the cached hash. Equality and
 * hashing rest only on the node identifier, so two entities for the same node compare equal
 * whatever their action or removal state.
 */
package com.zalrizo.report.trigger.util.tree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.util.value.Value;

public class RPTTreeTriggerEntity implements IRPTTriggerEntity {

    /**
     * Zero means not yet computed, so a node whose identifier hashes to 0 is recomputed on every
     * call.
     */
    private int cachedHashCode = 0;

    private RPTNode sourceNode;
    private int actionType;
    private boolean removed;

    private Object levelId;

    public RPTTreeTriggerEntity(Object levelId) {
        this.levelId = levelId;
    }

    @Override
    public void initialize(IRPTRecord record, int actionType, boolean removed) {

        // The record is cast, so only RPTNode records may be passed here.
        sourceNode = (RPTNode) record;
        this.actionType = actionType;
        this.removed = removed;

        // clear previous cached hash code
        this.cachedHashCode = 0;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof RPTTreeTriggerEntity)) {
            return false;
        }

        RPTTreeTriggerEntity node = (RPTTreeTriggerEntity) o;
        // Only identifiers are compared; action type and removed flag are ignored, which keeps
        // equals consistent with createHashCode.
        return this.sourceNode.getIdentifier().equals(node.sourceNode.getIdentifier());
    }

    @Override
    public int hashCode() {
        if (cachedHashCode == 0) {
            cachedHashCode = createHashCode();
        }
        return cachedHashCode;
    }

    @Override
    public IRPTRecord getSourceRecord() {
        return sourceNode;
    }

    @Override
    public int getActionType() {
        return actionType;
    }

    @Override
    public boolean fillValue(Object fieldId, Value result) {
        return sourceNode.fillValue(fieldId, result);
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return sourceNode + "(" + sourceNode.getIdentifier() + ")";
    }

    protected int createHashCode() {
        return this.sourceNode.getIdentifier().hashCode();
    }
}
