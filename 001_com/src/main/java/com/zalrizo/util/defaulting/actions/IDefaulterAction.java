/*
 * Declares the contract for a defaulter action: it reports its action type, debug mode and
 * comment, runs against a defaulter helper under a given debug mode, and renders itself as text
 * using field metadata.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IFieldsListProvider;
import com.zalrizo.util.defaulting.dryrun.IDefaulterDryRunnable;

public interface IDefaulterAction extends IFieldsListProvider, IDefaulterDryRunnable
{
    Object getActionType();

    void perform(IDefaulterHelper defaulterHelper, DebugMode debugMode) throws DefaulterException;

    String toString(IFieldsMetaData fieldsMetaData, IDefaulterHelper defaulterHelper);

    public DebugMode getDebugMode();

    public String getComment();
}
