/*
 * Report field carrying a subscription field name, a data source name and an unsubscribe
 * condition.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.fields.IRPTField;

public interface IRPTTargetedConditionField extends IRPTField, ITargetedUnsubscribeCondition {
    String getSubscriptionField();

    String getDataSourceName();
}
