/*
 * Read-only view of an ordered list of rules with a debug mode and a resource; the parent
 * interfaces add dry runs and field reporting, so rules and containers can be walked the same way.
 */
package com.zalrizo.util.defaulting.rules;

import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.IFieldsListProvider;
import com.zalrizo.util.defaulting.dryrun.IDefaulterDryRunnable;

public interface IDefaulterRulesContainer extends IFieldsListProvider, IDefaulterDryRunnable
{
    public static final String INCLUDE_DEFAULTER_TEMPLATE_TYPE = "DefaulterRules";
    public static final String INCLUDE_EDITOR_HANDLER_TEMPLATE_TYPE = "EditorHandlerRules";
    
    int getRuleCount();
    
    IDefaulterRule getRuleAt(int ruleIndex);
    
    DebugMode getDebugMode();
    
    String getResource();
}
