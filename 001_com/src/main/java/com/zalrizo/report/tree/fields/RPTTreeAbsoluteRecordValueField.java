package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

/**
 * This is the tree record value field that returns the absolute value of
 * the record value.
 *
 */
public class RPTTreeAbsoluteRecordValueField extends RPTTreeRecordValueField
{
    /**
     * Constructor by a field metadata.
     *
     * @param fieldMetaData the field metadata
     */
    public RPTTreeAbsoluteRecordValueField(
        final IRPTTreeFieldMetaData fieldMetaData)
    {
        super(fieldMetaData);
    }

    /**
     * String values are not supported by this field.
     *
     * @param node the current node
     * @param spec the tree specification
     * @param event the event associated with this node
     * @return never returns normally
     */
    public String getStringValue(final RPTNode node, final RPTTreeElement spec,
        final RPTEvent event)
    {
        throw new IllegalStateException("RPTTreeAbsoluteRecordValueField " +
            "cannot work with String values, only double can be used");
    }

    /**
     * Returns the numeric value of the node. Just takes the value fetched from
     * the super method and takes its absolute value
     *
     * @param node the current node
     * @param spec the tree specification
     * @param event the event associated with this node
     * @return the numeric value of the node
     */
    public double getNumericValue(final RPTNode node, final RPTTreeElement spec,
        final RPTEvent event)
    {
        // Because the absolute value is taken of the value after the record-value base has
        // produced it, NaN stays NaN.
        return Math.abs(super.getNumericValue(node, spec, event));
    }
}
