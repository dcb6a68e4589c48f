/*
 * Base for constant fields that also act as groupers. The string value is the group value that
 * getGroupValue derives from the node's calculation record.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouper;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

/**
 * Base class for grouping fields
 */
public abstract class RPTGroupingField extends RPTConstantField
		implements IRPTGrouper {

    /**
     * Creates a grouping field.
     */
	public RPTGroupingField(IRPTTreeFieldMetaData fieldMetaData) {
		super(fieldMetaData);
	}

	public String getStringValue(RPTNode node, RPTTreeElement ownerElement,
			RPTEvent event) {
		// With no calculation record the result is null. Otherwise getGroupValue must not return
		// null, because toString is called on its result.
		IRPTRecord record = node.getRecordForCalculation();
		String value = null;
		if (record != null) {
			value = getGroupValue(record).toString();
		}
		return value;
	}

	/**
	 * This method should never be called. 
	 */
	public double getNumericValue(RPTNode node, RPTTreeElement ownerElement,
			RPTEvent event) {
		// Every numeric read throws, so these fields can only be read as strings.
		throw new IllegalStateException(
				"RPTGroupingField cannot work with double values, only String can be used");
	}

}
