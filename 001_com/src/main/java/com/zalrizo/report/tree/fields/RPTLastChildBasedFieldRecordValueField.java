package com.zalrizo.report.tree.fields;

import com.zalrizo.report.tree.RPTNode;

/**
 * This is a field that can give field's value from the last child of
 * the tree node.
 */
public class RPTLastChildBasedFieldRecordValueField extends RPTChildBasedFieldRecordValueField {

	/**
	 * Creates a field.
	 */
	public RPTLastChildBasedFieldRecordValueField(IRPTTreeFieldMetaData fieldMetaData) {
		super(fieldMetaData);
	}

    protected RPTNode getChild(RPTNode node) {
        // Takes the last child, so the node must have at least one child.
        return (RPTNode)node.getChildAt(node.getChildCount() - 1);
    }
}
