package com.zalrizo.report.tree.fields;

import com.zalrizo.report.tree.RPTNode;

/**
 * This is a field that can give field's value from the first child of
 * the tree node.
 */
public class RPTFirstChildBasedFieldRecordValueField extends RPTChildBasedFieldRecordValueField {

	/**
	 * Creates a field.
	 */
	public RPTFirstChildBasedFieldRecordValueField(IRPTTreeFieldMetaData fieldMetaData) {
		// Value reading is inherited; this class only chooses which child is read.
		super(fieldMetaData);
	}

    protected RPTNode getChild(RPTNode node) {
        // Takes index 0, so the node must have at least one child.
        return (RPTNode)node.getChildAt(0);
    }
}
