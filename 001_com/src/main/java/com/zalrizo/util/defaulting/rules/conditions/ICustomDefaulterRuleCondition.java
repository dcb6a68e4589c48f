/*
 * Contract for custom conditions. evaluate receives the data provider and a parameter and returns
 * the raw result, which the caller inverts when needed. Field listing comes from
 * IFieldsListProvider.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldsListProvider;

public abstract interface ICustomDefaulterRuleCondition
  extends IFieldsListProvider
{
  public abstract boolean evaluate(IDefaulterDataProvider paramIDefaulterDataProvider, Object paramObject)
    throws DefaulterException;
}
