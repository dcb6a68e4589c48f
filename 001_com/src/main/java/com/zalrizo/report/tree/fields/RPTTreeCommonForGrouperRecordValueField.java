package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

/**
 * This is the tree field that has the value of the node calculating only
 * on level, but occurring on all levels, no matter what the actual
 * calculation mode is. The implementation is not swift, but does the job.
 * This field runs always in the non-leaf mode, but returns Double.NaN for
 * the non-leaf values which are outside of the field's grouper.
 *
 */
public class RPTTreeCommonForGrouperRecordValueField
    extends RPTTreeRecordValueField
{
    /**
     * Constructor by a field metadata.
     *
     * @param fieldMetaData the tree field metadata
     */
    public RPTTreeCommonForGrouperRecordValueField(
        final IRPTTreeFieldMetaData fieldMetaData)
    {
        super(fieldMetaData);

        if(!(fieldMetaData instanceof
            RPTTreeCommonForGrouperRecordValueFieldMetaData))
        {
            throw new IllegalStateException("Field meta data should be \"" +
                RPTTreeCommonForGrouperRecordValueFieldMetaData.class.getName() +
                    "\"");
        }
    }

    /**
     * Returns the numeric value for the given field.
     * For information of
     * parameter semantics refer to the base method's description.
     *
     * @return the field value or NaN if it is not available
     */
    public double getNumericValue(final RPTNode node,
        final RPTTreeElement spec, final RPTEvent event)
    {
        double result = Double.NaN;

        if(node.isLeaf())
        {
            result = super.getNumericValue(node, spec, event);
        }
        else
        {
            // If the grouper is on the path from this node to the root,
            // then return the value. Otherwise return NaN.
            if(isNonLeafCalculationEnabled(node))
            {
                // Find the value in the first descendant on the leaf level.
                RPTNode cur;

                // Follows the first child down until it reaches a node with no children. That leaf
                // supplies the value for every level inside the grouper.
                for(cur = node; cur.getChildCount() > 0;
                    cur = (RPTNode)cur.getChildAt(0));

                // A negative index means the leaf has no such field, and the result then stays
                // NaN.
                final int tag = getFieldIndex(cur, getIdentifier());

                if(tag >= 0)
                {
                    result = cur.getNumericFieldValueAt(tag);
                }
            }
        }

        return result;
    }

    /**
     * Returns the string value for the given field.
     * For information of
     * parameter semantics refer to the base method's description.
     *
     * @return the value for this field
     */
    public String getStringValue(final RPTNode node,
        final RPTTreeElement spec, final RPTEvent event)
    {
        String result = null;

        if(node.isLeaf())
        {
            result = super.getStringValue(node, spec, event);
        }
        else
        {
            // If the grouper is on the path from this node to the root,
            // then return the value. Otherwise return null.
            if(isNonLeafCalculationEnabled(node))
            {
                // Find the value in the first descendant on the leaf level.
                RPTNode cur;

                for(cur = node; cur.getChildCount() > 0;
                    cur = (RPTNode)cur.getChildAt(0));

                // A negative index means the leaf has no such field, and the result then stays
                // null.
                final int tag = getFieldIndex(cur, getIdentifier());

                if(tag >= 0)
                {
                    result = cur.getStringFieldValueAt(tag);
                }
            }
        }

        return result;
    }

    /**
     * Checks whether the non-leaf calculation is enabled.
     *
     * @param node the non-leaf node
     *
     * @return <CODE>true</CODE> if the node should be calculated, <CODE>false</CODE>
     * if not
     */
    protected boolean isNonLeafCalculationEnabled(final RPTNode node)
    {
        boolean result = false;
        final Object grouperIdentifier = getGrouperIdentifier();
        RPTNode cur = node;

        // Walks up from the node itself to the root, so the grouper's own level and everything
        // below it both qualify.
        while(cur != null)
        {
            // A null grouper identifier in the metadata would throw NullPointerException here.
            if(grouperIdentifier.equals(cur.getGrouperIdentifier()))
            {
                result = true;
                break;
            }

            cur = (RPTNode)cur.getParent();
        }

        return result;
    }

    /**
     * Returns the identifier of the grouper to use.
     *
     * @return the identifier of the grouper to use.
     */
    protected Object getGrouperIdentifier()
    {
        return ((RPTTreeCommonForGrouperRecordValueFieldMetaData)
            getFieldMetaData()).getGrouperId();
    }

    /**
     * Returns the calculation mode of the field
     * Always non-leaf only
     *
     * @return the calculation mode of the field
     */
    public int getCalculationMode()
    {
        return 1;
    }
}
