package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * This is the field for testing. It displays a marker derived from the
 * group value.
 *
 */
public class RPTTestField extends RPTTreeFieldBase
{
    /**
     * Constructor by a field meta data.
     *
     * @param fmd the field meta data
     */
    public RPTTestField(final IRPTTreeFieldMetaData fmd)
    {
        super(fmd);
    }

    public Object []getSameLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        return NO_FIELD_DEPENDENCIES;
    }

    public Object []getLowerLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        return NO_FIELD_DEPENDENCIES;
    }

    /**
     * Returns the calculation mode of the field
     *
     * @return the calculation mode of the field
     */
    public int getCalculationMode()
    {
        return 1;
    }

    /**
     * Numeric values are not supported by this field.
     *
     * @exception IllegalStateException since it never supports double values
     *
     * @return never returns normally
     */
    public double getNumericValue(final RPTNode node,
        final RPTTreeElement spec, final RPTEvent event)
    {
        throw new IllegalStateException("RPTGroupValueField cannot work with " +
            "double values, only String can be used");
    }

    /**
     * Returns the string value for the given field: "T" or "C" if the node's
     * group value starts with that letter, otherwise <CODE>null</CODE>.
     *
     * @return the String value for this field
     */
    public String getStringValue(final RPTNode node,
        final RPTTreeElement spec, final RPTEvent event)
    {
        // String.valueOf never returns null; a null group value becomes the text "null", which
        // falls to the last branch. So this method returns null for any value that does not start
        // with T or C.
        String val = String.valueOf(node.getGroupValue());

        if(val != null)
        {
            if(val.startsWith("T"))
            {
                val = "T";
            }
            else if(val.startsWith("C"))
            {
                val = "C";
            }
            else
            {
                val = null;
            }
        }

        return val;
    }
}
