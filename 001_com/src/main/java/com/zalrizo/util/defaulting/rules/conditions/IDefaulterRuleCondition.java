/*
 * Defines a rule condition that evaluates to true or false against the data behind a data
 * provider, under a debug mode, and may throw a DefaulterException. It can also render itself as
 * text from field metadata and that data.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldsListProvider;
import com.zalrizo.util.defaulting.dryrun.IDefaulterDryRunnable;

public interface IDefaulterRuleCondition extends IFieldsListProvider, IDefaulterDryRunnable {
  public boolean evaluate(IDefaulterDataProvider dataProvider, DebugMode debugMode) throws DefaulterException;
  public String toString(IFieldsMetaData fieldMetaDataProvider, IDefaulterDataProvider dataProvider);
}
