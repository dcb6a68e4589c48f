package com.zalrizo.util.defaulting;

import com.zalrizo.util.defaulting.dryrun.IDefaulterDryRunnable;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * An interface that should be implemented by the defaulter (if such is required).
 */
@NotThreadSafe
public interface IDefaulter extends IDefaulterDryRunnable {

    /**
     * The defaulting logic.
     *
     * @param defaulterHelper The {@link IDefaulterDataProvider} interface implementor used for field values retrieval.
     *
     * @param addWarningsAsInformation if true, warnings will be added to the information list
     * @throws DefaulterException If an error occurs during field values update.
     */
    void applyDefaulting(IDefaulterHelper defaulterHelper, boolean addWarningsAsInformation) throws DefaulterException;

    /**
     * @return The {@link IDefaulterRulesContainer} instance holding all rules for this {@link IDefaulter} instance.
     */
    IDefaulterRulesContainer getDefaulterRules();

}
