/*
 * Expression tree field that serves as a targeted condition field. Its data source name,
 * subscription field and clear-on-unsubscribe flag come from
 * RPTTreeTargetedConditionFieldMetaData, and value computation is left to the expression field
 * base.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.targeting.IRPTTargetedConditionField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeExprField;

public class RPTTreeTargetedConditionField extends RPTTreeExprField<RPTTreeTargetedConditionFieldMetaData>
        implements IRPTTargetedConditionField
{

    public RPTTreeTargetedConditionField(IRPTTreeFieldMetaData fieldMetaData) throws Exception
    {
        super(fieldMetaData);
        // The check runs after the base constructor has already used the metadata, so a wrong
        // metadata class still fails, with IllegalArgumentException.
        if (!(fieldMetaData instanceof RPTTreeTargetedConditionFieldMetaData))
            throw new IllegalArgumentException
                    ("wrong metadata for the targeted field, should be " +
                            RPTTreeTargetedConditionFieldMetaData.class.getName());

    }

    @Override
    public String getDataSourceName()
    {
        // Read from the metadata on each call, so later changes to the metadata are seen.
        return getFieldMetaData().getDataSourceName();
    }

    @Override
    public String getSubscriptionField()
    {
        return getFieldMetaData().getSubscriptionField();
    }

    @Override
    public String getStringValue(RPTNode node, RPTTreeElement tree, RPTEvent event)
    {
        // Values come unchanged from the expression evaluation in the base class.
        return super.getStringValue(node, tree, event);
    }

    @Override
    public double getNumericValue(RPTNode node, RPTTreeElement tree, RPTEvent event)
    {
        return super.getNumericValue(node, tree, event);
    }

    @Override
    public Object[] getSameLevelDependencies(RPTTreeElementSpec element, Object level)
    {
        return super.getSameLevelDependencies(element, level);
    }

    @Override
    public boolean getClearOnUnsubscribe()
    {
        // Defaults to true unless the metadata was given another value.
        return getFieldMetaData().getClearOnUnsubscribe();
    }
}
