package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.tree.RPTTreeMetaDataException;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

/**
 * This is the metadata for the average field.
 *
 */
public class RPTTreeAverageFieldMetaData extends RPTTreeExprFieldMetaData
{
    /**
     * Identifier of the field being averaged, the grouping level the average is built from, and
     * the field holding the number of items averaged.
     */
    protected String aggregatedFieldIdentifier_;
    protected String aggregationStartLevel_;
    protected String countFieldName_;

    /**
     * Returns the description of this type of field.
     *
     * @return the description of this type of field.
     */
    public static String getTypeDescription()
    {
        return "Average field";
    }

    /**
     * Returns the id of the aggregated field to calculate average for.
     *
     * @return the id of the aggregated field to calculate average for
     */
    public String getAggregatedFieldIdentifier()
    {
        return aggregatedFieldIdentifier_;
    }

    /**
     * Sets averaged field id.
     *
     * @param id averaged field identifier
     */
    public void setAggregatedFieldId(final String id)
    {
        aggregatedFieldIdentifier_ = id;
    }

    /**
     * Gets the name of the aggregation start level.
     *
     * @return the name of the aggregation start level.
     */
    public String getAggregationStartLevel()
    {
        return aggregationStartLevel_;
    }

    /**
     * Sets the name of the aggregation start level.
     *
     * @param level name of the aggregation start level.
     */
    public void setAggregationStartLevel(final String level)
    {
        aggregationStartLevel_ = level;
    }

    /**
     * Check the correctness of the structure.
     *
     * @exception RPTMetaDataException if the tree has some structural problems
     */
    public void checkStructure()
        throws RPTMetaDataException
    {
        // Only the expression is validated here. The aggregated, level and count names are not
        // checked.
        try
        {
            // Parsing the expression validates it.
            new BoolExpr(fieldsMetaData_, expr_);
        }
        catch(ExprException e)
        {
            throw RPTTreeMetaDataException.createErrorInFieldExpression(
                getIdentifier(), e);
        }
    }

    /**
     * Returns the name of the field containing count of items to average on.
     * @return the name of the count field.
     */
    public String getCountFieldName()
    {
        return countFieldName_;
    }

    /**
     * Sets the name of the field containing count of items to average on.
     *
     * @param field name of the count field.
     */
    public void setCountFieldName(final String field)
    {
        countFieldName_ = field;
    }
}
