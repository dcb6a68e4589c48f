package com.zalrizo.report.tree.fields;

import bsh.Interpreter;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.fields.RPTBshRecordNameSpace;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * This is class for Bsh script tree fields.
 *
 */
public class RPTTreeBshField extends RPTTreeFieldBase implements
    IRPTStatefulField
{
    /**
     * BSH interpreter used to calculate field.
     */
    private Interpreter interpreter;

    /**
     * BSH expression.
     */
    private String expression;

    /**
     * Dependencies.
     */
    private String []dependencies;

    /**
     * Constructor.
     *
     * @param fieldMetaData meta data for the field
     */
    public RPTTreeBshField(final IRPTTreeFieldMetaData fieldMetaData)
    {
        super(fieldMetaData);

        if(fieldMetaData instanceof RPTTreeScriptFieldMetaData)
        {
            final RPTTreeScriptFieldMetaData fmd = (RPTTreeScriptFieldMetaData)
                fieldMetaData;
            expression = fmd.getExpression();
            dependencies = fmd.getDependencies();

            // A null dependency list is rejected because it is what the same-level dependencies
            // report to the tree.
            if(dependencies == null)
            {
                throw new IllegalStateException(
                    "Dependencies should be specified");
            }

            initializeInterpreter();
        }
        else
        {
            throw new IllegalStateException("Field meta data should be " +
                "of \"" + RPTTreeScriptFieldMetaData.class.getName() +
                    "\" type");
        }
    }

    /**
     * Initializes the interpreter.
     */
    private void initializeInterpreter()
    {
        // Every instance needs its own interpreter and namespace. clone calls this method again so
        // that copies do not share interpreter state.
        interpreter = new Interpreter();
        interpreter.setNameSpace(
            new RPTBshRecordNameSpace(interpreter, dependencies, null));
    }

    /**
     * Returns the string value for the given field, calculated by evaluating
     * the BSH expression on the node.
     *
     * @param node  the node, for which the field value is requested
     * @param treeElement  tree element
     * @param event the event used for calculating the field value
     * @return the field value
     */
    public String getStringValue(final RPTNode node,
        final RPTTreeElement treeElement, final RPTEvent event)
    {
        return RPTBshRecordNameSpace.getStringValue(interpreter, node, expression);
    }

    /**
     * Returns the numeric value for the given field, calculated by evaluating
     * the BSH expression on the node.
     *
     * @param node  the node, for which the field value is requested
     * @param treeElement  tree element
     * @param event the event used for calculating the field value
     * @return the field value
     */
    public double getNumericValue(final RPTNode node,
        final RPTTreeElement treeElement, RPTEvent event)
    {
        return RPTBshRecordNameSpace.getNumericValue(interpreter, node, expression);
    }

    /**
     * Returns the names of the fields which this field depends on on the same
     * level in the tree. Returns the configured dependencies.
     *
     * @return the array of the identifiers of fields this field depends
     * on on the same level in the tree
     */
    public Object []getSameLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        // The stored array itself is returned, not a copy.
        return dependencies;
    }

    /**
     * Returns the names of the fields which this field depends on on the lower
     * level in the tree. Just returns no dependencies.
     *
     * @return the array of the identifiers of fields this field depends
     * on on the lower level in the tree
     */
    public Object []getLowerLevelDependencies(final RPTTreeElementSpec spec,
        final Object groupingOrAggregationCondition)
    {
        return NO_FIELD_DEPENDENCIES;
    }

    /**
     * Creates a copy of the object with its own interpreter.
     *
     * @return a copy of the object
     */
    public Object clone()
    {
        RPTTreeBshField obj = (RPTTreeBshField)super.clone();
        obj.initializeInterpreter();
        return obj;
    }
}
