/*
 * Exposes the grouping value stored on a node as a field. It declares no dependencies on other
 * fields.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.value.Value;

/**
 * This field simply returns grouping value for the node, with which it is associated.
 */
public class RPTGroupValueField extends RPTTreeFieldBase {

    public RPTGroupValueField(IRPTTreeFieldMetaData metaData) {
		super(metaData);
	}

    public Object[] getSameLevelDependencies (RPTTreeElementSpec element, Object levelIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public Object[] getLowerLevelDependencies (RPTTreeElementSpec element, Object levelIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public int getCalculationMode() {
        return 1;
    }

    /**
     * A Number or a Value is converted to double. Anything else, including null, gives NaN.
     */
    public double getNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        Object value = node.getGroupValue();
        if (value instanceof Number) {
            return ((Number) value).doubleValue(); 
        }
        
        if (value instanceof Value) {
            return ((Value) value).doubleValue();
        }
        
		return Double.NaN; 
    }

    public String getStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        // String.valueOf turns a null group value into the text "null" instead of returning null.
        return String.valueOf(node.getGroupValue());
    }
}
