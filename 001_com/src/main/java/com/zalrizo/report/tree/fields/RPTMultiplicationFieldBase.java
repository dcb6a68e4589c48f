package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

/**
 * This is the base class for multiplication fields.
 */
public abstract class RPTMultiplicationFieldBase extends RPTParentUpdatingFieldBase {

    /**
     * Constructor taking meta data object as a parameter.
     */
    public RPTMultiplicationFieldBase(IRPTTreeFieldMetaData fieldMetaData) {
        super(fieldMetaData);
    }

    /**
     * Calculates parent node's value for the child with given old value and new value.
     */
    public double getNumericValue(RPTEvent event, RPTTreeElement ownerElement, RPTNode parent, RPTNode child, int updateMode) {
        // A parent with no value yet (NaN) starts from 1, the neutral value for a product.
        double result = parent.getNumericFieldValue(getTag());
        if (Double.isNaN(result)) {
            result = 1;
        }

        // A new child (mode 0) has no previous value and a removed child (mode 2) no actual value;
        // 1, the neutral value for a product, stands for the missing one.
        double actualValue = updateMode == 2 ? 1 : getActualNumericChildValue(getTag(), child, updateMode);
        double previousValue = updateMode == 0 ? 1 : getPreviousNumericChildValue(getTag(), child, updateMode);

        // A NaN previous value is treated as 1, so dividing by it leaves the product unchanged.
        if (Double.isNaN(previousValue)) {
        	previousValue = 1;
        }
        
        // A previous value of 0 cannot be divided out, so the product is taken from the children.
        if (previousValue == 0) {
        	return getNodeNumericValue(parent, ownerElement, event);
        }
        
        // divide updated node's value by old node's value
        result /= previousValue;
        
        // then multiply by actual node's value
        result *= actualValue;
        
        return result;
    }

    /* implementation */

    /**
     * Obtains node's numeric value by multiplying its children values.
     */
    protected double getNodeNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        int childCount = node.getChildCount();

        // A node with no children gets 1, the empty product.
        double result = 1;
        
        for (int i = 0; i < childCount; i++) {
        	result *= ((RPTNode) node.getChildAt(i)).getNumericFieldValue(getTag());
        	// Once the product is 0 the other children cannot change it, so the loop stops early.
        	if (result == 0) {
        		break;
        	}
        }
        
        return result;
    }

    protected String getNodeStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
    	// is not supported
    	throw new IllegalStateException("Multiplication is not implemented for strings");
    }

    protected String getLeafStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
    	// is not supported
    	throw new IllegalStateException("Multiplication is not implemented for strings");
    }

    public String getStringValue(RPTEvent event, RPTTreeElement ownerElement, RPTNode parent, RPTNode child, int updateMode) {
    	// strings are not supported
    	throw new IllegalStateException("Multiplication is not implemented for strings");
    }
}
