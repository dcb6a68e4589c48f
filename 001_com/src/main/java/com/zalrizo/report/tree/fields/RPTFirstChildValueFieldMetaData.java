package com.zalrizo.report.tree.fields;

import com.zalrizo.report.util.RPTSortingCondition;

/**
 * Meta date contains information needed to configure tree field's 
 * value.
 */
public class RPTFirstChildValueFieldMetaData extends RPTTreeFieldMetaData {

	/**
	 * Id of the field whose value is read from the chosen child.
	 */
	private String childFieldId;
	
	/**
	 * Null means no child sort mode was set.
	 */
	private RPTSortingCondition[] childSortConditions = null;

	/**
	 * Default constructor.
	 */
	public RPTFirstChildValueFieldMetaData() {
	}

    /**
     * Gets identifier of the field that should be taken from the child node.
     */
	public String getChildFieldId() {
		return childFieldId;
	}

    /**
     * Sets child field identifier.
     */
	public void setChildFieldId(String childFieldId) {
		this.childFieldId = childFieldId;
	}

    public void setChildSortMode(String childSortCondition) {
        // Parses the sort mode text into sort conditions; the result is returned as is by
        // getChildSortMode.
        childSortConditions = RPTSortingCondition.parseSortingConditionString(childSortCondition, null);
    }
	
	/**
	 * Null means no sort mode was set.
	 */
	public RPTSortingCondition[] getChildSortMode() {
		return childSortConditions;
	}
}
