package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.util.UtilityFunctions;

/**
 * Base for numeric fields that keep a parent total up to date incrementally from one child's old
 * and new values, so a parent never has to re-sum every child on each change. String values are
 * not supported.
 */
public abstract class RPTSummationFieldBase extends RPTParentUpdatingFieldBase
{
    /**
     * Constructor.
     */
    public RPTSummationFieldBase(final IRPTTreeFieldMetaData fieldMetaData)
    {
        super(fieldMetaData);
    }

    /**
     * Returns the description of this type of field.
     *
     * @return the description of this type of field.
     */
    public static String getTypeDescription()
    {
        return "Record value field";
    }

    /**
     * Returns the new numeric value for the parent node.
     *
     * @param parent      the parent node
     * @param child       the child node
     * @param updateMode  the update mode of the event
     *
     * @return the new numeric value of the parent node
     */
    public double getNumericValue(RPTEvent event, RPTTreeElement spec,
        RPTNode parent, RPTNode child, int updateMode)
    {
        // A NaN anywhere counts as zero, so a parent or child with no value yet adds nothing to
        // the total instead of turning it into NaN.
        double parentValue = parent.getNumericFieldValue(getTag());

        if (Double.isNaN(parentValue))
        {
            parentValue = 0.0d;
        }

        double childValue = getActualNumericChildValue(getTag(), child,
            updateMode);

        if (Double.isNaN(childValue))
        {
            childValue = 0.0d;
        }

        double oldChildValue = getPreviousNumericChildValue(getTag(), child,
            updateMode);

        if (Double.isNaN(oldChildValue))
        {
            oldChildValue = 0.0d;
        }

        // The parent's grouper picks the summation type, so the same field can add plainly under
        // one grouper and add in quadrature under another.
        return getNewNumericValue(parent.getGrouperIdentifier(), parentValue,
            oldChildValue, childValue);
    }

    /**
     * Returns the new numeric value for the parent node.
     *
     * @param parentValue the previous value of the parent
     * @param childValue  the new value of the child
     * @param oldValue    the old value of the child
     *
     * @return new numeric value for the parent node
     */
    protected double getNewNumericValue(final Object grouperId,
        final double parentValue, final double oldValue,
            final double childValue)
    {
        double result;
        final IRPTTreeSummationFieldMetaData.SummationType summationType = getSummationType(grouperId);
        final int precision = getPrecision();

        if(summationType == IRPTTreeSummationFieldMetaData.SummationType.REGULAR)
        {
            // Take out the child's old contribution and put in its new one. For example, a parent
            // at 10 whose child goes from 3 to 5 becomes 10 - 3 + 5 = 12.
            result = parentValue - oldValue + childValue;
        }
        else
        {
            // Root-sum-square update. For a parent at 5 whose child goes from 3 to 4, the result
            // is sqrt(25 - 9 + 16) = sqrt(32). If rounding has left the sum under the root
            // negative, Math.sqrt returns NaN.
            result = Math.sqrt(
                parentValue * parentValue -
                oldValue * oldValue +
                childValue * childValue);
        }

        // A negative precision, which is the default when the metadata is not summation metadata,
        // means the value is not rounded.
        if(precision >= 0)
        {
            result = UtilityFunctions.roundToPrecision(result, precision);
        }
        
        return result;
    }

    /**
     * Returns the summation type for the field.
     * @param grouperId identifier of the grouper for which summation should be
     * performed
     * @return summation type for the field.
     */
    protected IRPTTreeSummationFieldMetaData.SummationType getSummationType(
        final Object grouperId)
    {
        // If the metadata is not summation metadata, or it gives no type for this grouper, plain
        // addition is used.
        IRPTTreeSummationFieldMetaData.SummationType result = null;

        if(getFieldMetaData() instanceof IRPTTreeSummationFieldMetaData)
        {
            result = ((IRPTTreeSummationFieldMetaData)getFieldMetaData()).
                getSummationType(grouperId);
        }

        if(result == null)
        {
            result = IRPTTreeSummationFieldMetaData.SummationType.REGULAR;
        }

        return result;
    }

    /**
     * Returns the precision of the calculations for these field.
     * 
     * @return the precision of the calculations for these field.
     */
    protected int getPrecision()
    {
        int result = -1;

        if(getFieldMetaData() instanceof IRPTTreeSummationFieldMetaData)
        {
            result = ((IRPTTreeSummationFieldMetaData)getFieldMetaData()).
                getPrecision();
        }

        return result;
    }

    /**
     * Returns the node value.
     *
     * @param node the current node
     * @param spec the tree specification
     * @param event the event associated with this node
     * @return the node value
     */
    protected double getNodeNumericValue(final RPTNode node,
        final RPTTreeElement spec, final RPTEvent event)
    {
        // Full recomputation from the children. As in getNumericValue, a NaN child counts as
        // zero. No children gives 0.
        final int n = node.getChildCount();
        double result = 0.0d;

        for(int i = 0; i < n; i++)
        {
            final RPTNode child = (RPTNode)node.getChildAt(i);
            final double childValue = child.getNumericFieldValue(getTag());

            if(!Double.isNaN(childValue))
            {
                result += childValue;
            }
        }

        return result;
    }

    //--------------------------------------------------------------
    // For strings this does not make sense, so just throw an exception
    //--------------------------------------------------------------

    protected String getNodeStringValue(final RPTNode node,
        final RPTTreeElement spec, final RPTEvent event)
    {
        throw new IllegalStateException("Summation is not implemented for " +
            "strings");
    }

    protected String getLeafStringValue(final RPTNode node,
        final RPTTreeElement spec, final RPTEvent event)
    {
        throw new IllegalStateException("Summation is not implemented for " +
            "strings");
    }

    public String getStringValue(final RPTEvent event,
        final RPTTreeElement spec, final RPTNode parent, final RPTNode child,
        final int updateMode)
    {
        throw new IllegalStateException("Summation is not implemented for " +
            "strings");
    }
}
