/*
 * Metadata naming the node field that the weighted mean uses as its leaf value, stored as text and
 * returned as Object.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeNodeValueWeightedMeanFieldMetaData extends RPTWeightedMeanFieldMetaData {
    protected String nodeFieldId_;

    public Object getNodeFieldId() {
        return nodeFieldId_;
    }

    public void setNodeFieldId(String nodeFieldId) {
        this.nodeFieldId_ = nodeFieldId;
    }
}
