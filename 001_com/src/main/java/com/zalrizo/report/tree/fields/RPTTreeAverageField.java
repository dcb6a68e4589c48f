package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

/**
 * This is a field which calculates the average of the values in the aggregated
 * field of the previous level.
 *
 */
public class RPTTreeAverageField extends RPTArithmeticMeanFieldBase
    implements IRPTStatefulField
{
    /**
     * Expression determining whether to include child into set of the averaged
     * values.
     */
    protected ValueBoolExpr expr_;

    /**
     * The tag of the aggregated field. Must be initialized in the
     * initializeDependentFieldTags method.
     */
    private int aggregatedFieldTag = -2;

    /**
     * The tag of the count field. Must be initialized in the
     * initializeDependentFieldTags method.
     */
    private int countFieldTag = -2;

    /**
     * Default constructor by a field metadata.
     *
     * @param fieldMetaData the field metadata
     */
    public RPTTreeAverageField(final IRPTTreeFieldMetaData fieldMetaData)
    {
        super(fieldMetaData);

        // Create boolean expression.
        if(fieldMetaData instanceof RPTTreeAverageFieldMetaData)
        {
            final RPTTreeAverageFieldMetaData fmd =
                (RPTTreeAverageFieldMetaData)fieldMetaData;

            // A bad expression is logged and rejected, so expr_ is never left null.
            try
            {
                expr_ = new ValueBoolExpr(fmd.getFieldsMetaData(),
                    fmd.getExpression());
            }
            catch(ExprException e)
            {
                GlobalSystem.getLogFacility().error().write("Field cannot " +
                    "be initialized:" + e);
                throw new IllegalArgumentException("Field cannot " +
                    "be initialized:" + e);
            }
        }
        else
        {
            throw new IllegalArgumentException("Wrong metadata = " +
                fieldMetaData + " should have been " +
                    RPTTreeAverageFieldMetaData.class);
        }
    }

    /**
     * Returns the new numeric value for the parent node.
     *
     * @param spec        the tree specification
     * @param parent      the parent node
     * @param child       the child node
     * @param updateMode  the update mode of the event
     *
     * @return the new numeric value of the parent node
     */
    public double getNumericValue(final RPTEvent event, final RPTTreeElement spec,
        final RPTNode parent, final RPTNode child, final int updateMode)
    {
        final RPTTreeLevelData levelData =
            parent.getLowerLevelData(spec);
        double result;

        // If we have reached another aggregation level, then we have
        // do things by ourselves.
        if((levelData != null) &&
            getAggregatedStartLevel().equals(levelData.getLevelIdentifier()))
        {
            double newAverage = 0.0d;
            double childValue = parent.getNumericFieldValue(getTag());

            if(Double.isNaN(childValue))
            {
                childValue = 0.0d;
            }

            double newChildValue = getActualNumericChildValue(aggregatedFieldTag,
                child, updateMode);

            if(Double.isNaN(newChildValue))
            {
                newChildValue = 0.0d;
            }

            double oldChildValue = getPreviousNumericChildValue(
                aggregatedFieldTag, child, updateMode);

            if(Double.isNaN(oldChildValue))
            {
                oldChildValue = 0.0d;
            }

            int newCount = getParticipatingChildCount(parent);
            int oldCount = newCount;

            // The old count differs from the current one only when the count field changed in this
            // pass. Otherwise the same denominator is used on both sides.
            if(parent.getLevelData().isFieldChanged(countFieldTag))
            {
                oldCount = getParticipatingChildCountPrevious(parent);
            }

            try
            {
                // When the count drops, or the child fails the filter, the child's new value is
                // taken as zero, so only its old contribution is removed.
                if((newCount < oldCount) || !expr_.evaluate(child))
                {
                    newChildValue = 0.0d;
                }
            }
            catch(ExprException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                return Double.NaN;
            }

            // Rebuild the total from the old average, then divide by the new count. For example,
            // an average of 4 over 3 children where one child goes from 2 to 5 gives (4*3 + 3)/3 =
            // 5. If the new count is 0, the result is NaN or infinite.
            newAverage = (childValue * oldCount +
                (newChildValue - oldChildValue)) / newCount;

            result = newAverage;
        }
        else
        {
            result = super.getNumericValue(event, spec, parent, child, updateMode);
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
        try
        {
            final RPTTreeLevelData levelData = node.getLowerLevelData(spec);

            // Only calculate if we are immediately on a level below
            // aggregation one.
            if((levelData != null) &&
                getAggregatedStartLevel().equals(levelData.getLevelIdentifier()))
            {
                final int n = node.getChildCount();
                int count = 0;
                double result = 0.0d;

                for(int i = 0; i < n; i++)
                {
                    final RPTNode child = (RPTNode)node.getChildAt(i);

                    if(expr_.evaluate(child))
                    {
                        // As in getNumericValue, a NaN child counts as zero.
                        final double childValue =
                            child.getNumericFieldValue(aggregatedFieldTag);

                        if(!Double.isNaN(childValue))
                        {
                            result += childValue;
                        }
                        count++;
                    }
                }

                // If no child passes the filter, this is 0/0 and the result is NaN.
                return result / count;
            }
            else
            {
                return super.getNodeNumericValue(node, spec, event);
            }
        }
        catch(ExprException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            return Double.NaN;
        }
    }

    /**
     * Gets aggregated (sum) field identifier.
     *
     * @return aggregated field identifier
     */
    protected String getAggregatedFieldIdentifier()
    {
        return ((RPTTreeAverageFieldMetaData)getFieldMetaData()).
            getAggregatedFieldIdentifier();
    }

    /**
     * Gets detail level identifier.
     *
     * @return detail level identifier
     */
    protected String getAggregatedStartLevel()
    {
        return ((RPTTreeAverageFieldMetaData)getFieldMetaData()).
            getAggregationStartLevel();
    }

    /**
     * Initializes the tags of the aggregated and count fields.
     *
     * @param fmd the fields' meta data
     */
    public void initializeDependentFieldTags(final IFieldsMetaData fmd)
    {
        super.initializeDependentFieldTags(fmd);
        aggregatedFieldTag =
            fmd.getFieldTagById(getAggregatedFieldIdentifier());
        
        // Any negative lookup result is normalized to -1, meaning the field is not present.
        if(aggregatedFieldTag < 0)
        {
            aggregatedFieldTag = -1;
        }

        countFieldTag = fmd.getFieldTagById(((RPTTreeAverageFieldMetaData)
            getFieldMetaData()).getCountFieldName());

        if(countFieldTag < 0)
        {
            countFieldTag = -1;
        }
    }

    /**
     * Not supported for leaves; always throws.
     *
     * @param node the current node
     * @param spec the tree specification
     * @param event the event associated with this node
     * @return never returns normally
     */
    protected double getLeafNumericValue(final RPTNode node,
        RPTTreeElement spec, RPTEvent event)
    {
        throw new UnsupportedOperationException("Should never be called");
    }

    public Object []getSameLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        int currentLevel = -1;
        int startLevel = -1;

        // Finds the indexes of the aggregation start level and of the given level. A value of -1
        // remains if a level is not found.
        for(int i = 0; i < spec.getLevelCount(); i++)
        {
            final Object condition =
                spec.getLevelSpecAt(i).getGroupingConditionIdentifier();

            if(getAggregatedStartLevel().equals(condition))
            {
                startLevel = i;
            }
            else if(groupingOrAggregationCondition.equals(condition))
            {
                currentLevel = i;
            }
        }

        // The level just above the start level needs the count field on its own node for the
        // incremental update.
        if(currentLevel == (startLevel - 1)) // Means previous level.
        {
            return new Object [] { ((RPTTreeAverageFieldMetaData)
                getFieldMetaData()).getCountFieldName() };
        }
        else
        {
            return IRPTTreeField.NO_FIELD_DEPENDENCIES;
        }
    }

    public Object []getLowerLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        int currentLevel = -1;
        int startLevel = -1;

        for(int i = 0; i < spec.getLevelCount(); i++)
        {
            final Object condition =
                spec.getLevelSpecAt(i).getGroupingConditionIdentifier();

            if(getAggregatedStartLevel().equals(condition))
            {
                startLevel = i;
            }
            else if(groupingOrAggregationCondition.equals(condition))
            {
                currentLevel = i;
            }
        }

        // Levels at or below the start level have nothing lower to wait for. Note that if neither
        // level is found, both indexes are -1 and this branch is taken.
        if(currentLevel >= startLevel)
        {
            return IRPTTreeField.NO_FIELD_DEPENDENCIES;
        }
        else if(currentLevel == (startLevel - 1)) // Means previous level.
        {
            return new Object [] { getAggregatedFieldIdentifier() };
        }
        else
        {
            // Levels higher up average the averages of this field from the level below.
            return new Object [] { getIdentifier() };
        }
    }

    /**
     * Gets the count of the children participating in the calculation.
     *
     * @param parent parent node
     *
     * @return count of the children participating in the calculation.
     */
    protected int getParticipatingChildCount(final RPTNode parent)
    {
        return getParticipatingChildCount(parent, false);
    }

    /**
     * Gets the count of the children participating in the calculation
     * previous state.
     *
     * @param parent parent node
     *
     * @return count of the children participating in the calculation previous
     * state.
     */
    protected int getParticipatingChildCountPrevious(final RPTNode parent)
    {
        return getParticipatingChildCount(parent, true);
    }

    /**
     * Gets the count of the children participating in the calculation
     * current or previous state.
     *
     * @param parent parent node
     * @param previous flag determining whether to get previous or current state.
     *
     * @return count of the children participating in the calculation current or
     * previous state.
     */
    protected int getParticipatingChildCount(final RPTNode parent,
        final boolean previous)
    {
        // The count is stored as a double and truncated to an int here.
        return (int)(previous ? parent.getOldNumericFieldValue(countFieldTag) :
            parent.getNumericFieldValue(countFieldTag));
    }


    /**
     * Clones the object. Actually it clones the expression.
     *
     * @return the cloned object
     */
    public Object clone()
    {
        Object result = null;

        try
        {
            RPTTreeAverageField dst =
                (RPTTreeAverageField)super.clone();
            // Each copy gets its own expression, so evaluating it on one copy does not share state
            // with another.
            dst.expr_ = (ValueBoolExpr)expr_.clone();
            result = dst;
        }
        catch(CloneNotSupportedException e)
        {
            throw new InternalError("RPTTreeAverageField.clone(): Should " +
                "never be here since we are cloneable, but: " + e);
        }

        return result;
    }
}
