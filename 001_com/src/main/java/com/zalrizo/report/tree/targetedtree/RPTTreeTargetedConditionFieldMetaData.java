/*
 * Metadata for targeted condition fields: a data source name, a subscription field and a
 * clear-on-unsubscribe flag on top of an expression. convertToTableMetaData copies these settings
 * into table condition metadata, so the same condition can be used by table elements.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.table.targetedtable.RPTTableTargetedConditionField;
import com.zalrizo.report.table.targetedtable.RPTTableTargetedConditionFieldMetaData;
import com.zalrizo.report.targeting.ITargetedUnsubscribeCondition;
import com.zalrizo.report.tree.fields.IRPTTreeToTableConvertableFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeExprFieldMetaData;

public class RPTTreeTargetedConditionFieldMetaData extends RPTTreeExprFieldMetaData
        implements ITargetedUnsubscribeCondition, IRPTTreeToTableConvertableFieldMetaData
{

    private String dataSourceName;
    private String subscriptionField;
    /**
     * Defaults to true. It can only be changed through the String setter.
     */
    private boolean clearOnUnsubscribe = true;

    public RPTTreeTargetedConditionFieldMetaData()
    {
    }

    public RPTTreeTargetedConditionFieldMetaData(Object identifier)
    {
        super(identifier);
    }

    public void setDataSourceName(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setSubscriptionField(String subscriptionField)
    {
        this.subscriptionField = subscriptionField;
    }

    public String getSubscriptionField()
    {
        return subscriptionField;
    }

    @Override
    public IRPTTableFieldMetaData convertToTableMetaData()
    {
        // Copies the identifier, field class name, data source, subscription field and expression.
        // The clearOnUnsubscribe flag is not passed on.
        RPTTableTargetedConditionFieldMetaData fieldMetaData =
            new RPTTableTargetedConditionFieldMetaData(this.getIdentifier());
        fieldMetaData.setClassName(RPTTableTargetedConditionField.class.getName());
        fieldMetaData.setDataSourceName(this.getDataSourceName());
        fieldMetaData.setSubscriptionField(this.getSubscriptionField());
        fieldMetaData.setExpression(this.getExpression());
        return fieldMetaData;
    }

    @Override
    public boolean getClearOnUnsubscribe()
    {
        return clearOnUnsubscribe;
    }

    public void setClearOnUnsubscribe(String clearOnUnsubscribe)
    {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so null or "yes"
        // give false.
        this.clearOnUnsubscribe = Boolean.parseBoolean(clearOnUnsubscribe);
    }
}
