/*
 * Narrows aggregation to leaves. processNode passes only leaf nodes to processLeaf, and
 * calculateMode is not passed on.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.util.value.Value;

/**
 * Aggregated field that processes only leaf nodes.
 */
public abstract class RPTLeafAggregatedField extends RPTAggregatedField {

    /**
     * Creates a leaf aggregated field.
     */
    public RPTLeafAggregatedField(IRPTTreeFieldMetaData fieldMetaData) {
        super(fieldMetaData);
    }

    protected void processNode(RPTNode node, RPTTreeElement ownerElement, int calculateMode, Value storedValues, RPTEvent event) {
        // Inner nodes are skipped, which leaves storedValues unchanged for them.
        if (node.isLeaf()) {
            processLeaf(node, ownerElement, storedValues, event);
        }
    }
    
    protected abstract void processLeaf(RPTNode node, RPTTreeElement ownerElement, Value storedValues, RPTEvent event);
}
