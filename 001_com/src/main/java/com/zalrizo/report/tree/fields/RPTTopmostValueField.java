package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IFieldsMetaData;

/**
 * This is a field showing the value of the source field on the topmost
 * grouper level; every lower level takes the value of this field from
 * its parent.
 *
 */
public class RPTTopmostValueField extends RPTTreeFieldBase
{
    /**
     * Both tags stay -1 until initializeDependentFieldTags runs, and the value getters must not be
     * called before that.
     */
    private int ownFieldTag = -1;
    private int sourceFieldTag = -1;

    /**
     * Constructor by a field metadata.
     *
     * @param fieldMetaData the field metadata
     */
    public RPTTopmostValueField(final IRPTTreeFieldMetaData fieldMetaData)
    {
        super(fieldMetaData);

        // The cast to RPTTopmostValueFieldMetaData in the dependency methods relies on this check
        // made at construction.
        if(!(fieldMetaData instanceof RPTTopmostValueFieldMetaData))
        {
            throw new IllegalStateException("Field meta data should be " +
                "of \"" + RPTTopmostValueFieldMetaData.class.getName() +
                    "\" type");
        }
    }

    /**
     * Returns the names of the fields which this field depends on on the lower
     * level in the tree. Returns no dependencies.
     *
     * @param spec the tree specification
     * @param groupingOrAggregationCondition identifier of
     * grouping or aggregation
     * condition for which dependencies are returned
     *
     * @return the array of the identifiers of fields this field depends
     * on on the lower level in the tree
     */
    public Object []getLowerLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        return NO_FIELD_DEPENDENCIES;
    }

    public Object []getUpperLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        // Below the topmost grouping condition, every level reads this same field from its parent,
        // so the parent must be calculated first.
        if(!groupingOrAggregationCondition.equals(
            spec.getGroupingConditionIdentifierAt(0)))
        {
            return new Object[] { getIdentifier() };
        }
        else
        {
            return NO_FIELD_DEPENDENCIES;
        }
    }

    public Object []getSameLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        // Only the topmost level reads the source field, on the same node, so only that level
        // depends on it.
        if(groupingOrAggregationCondition.equals(
            spec.getGroupingConditionIdentifierAt(0)))
        {
            return new Object[]
            {
                ((RPTTopmostValueFieldMetaData)getFieldMetaData()).getSourceFieldId()
            };
        }
        else
        {
            return NO_FIELD_DEPENDENCIES;
        }
    }

    /**
     * Returns the numeric value for the node
     *
     * @param node the current node
     * @param spec the tree specification
     * @param event the event associated with this node
     * @return the numeric value for the node
     */
    public double getNumericValue(final RPTNode node, final RPTTreeElement spec,
        final RPTEvent event)
    {
        final double result;

        // Level 0 copies the source field. Deeper levels copy the parent's value of this field, so
        // the topmost value flows down level by level.
        if(spec.getGrouperIdentifierAt(0).equals(node.getGrouperIdentifier()))
        {
            result = node.getNumericFieldValue(sourceFieldTag);
        }
        else
        {
            result = ((RPTNode)node.getParent()).getNumericFieldValue(ownFieldTag);
        }

        return result;
    }

    /**
     * Returns the string value for the node
     *
     * @param node the current node
     * @param spec the tree specification
     * @param event the current event
     * @return the string value for the node
     */
    public String getStringValue(final RPTNode node, final RPTTreeElement spec, final RPTEvent event)
    {
        final String result;

        if(spec.getGrouperIdentifierAt(0).equals(node.getGrouperIdentifier()))
        {
            result = node.getStringFieldValue(sourceFieldTag);
        }
        else
        {
            result = ((RPTNode)node.getParent()).getStringFieldValue(ownFieldTag);
        }

        return result;
    }

    /**
     * Initializes the tags of this field and of the source field.
     *
     * @param fmd the fields' meta data
     */
    public void initializeDependentFieldTags(final IFieldsMetaData fmd)
    {
        ownFieldTag =
            fmd.getFieldTagById(getIdentifier());

        sourceFieldTag =
            fmd.getFieldTagById(((RPTTopmostValueFieldMetaData)getFieldMetaData()).getSourceFieldId());
    }
}
