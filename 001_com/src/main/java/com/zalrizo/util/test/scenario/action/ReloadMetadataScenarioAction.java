/*
 * Reloads metadata by tearing down MetaDataRegistry and MetaDataLoaderRegistry and having
 * GlobalSystem build the metadata registry again, optionally repeating the reload as a finally
 * action.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.metadata.MetaDataLoaderRegistry;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;
import com.zalrizo.util.test.scenario.ScenarioActionValues;

import java.util.Collections;

/**
 * Перезагрузка метаданных.
 * 
 * @param params
 *            нет
 * @param values
 *            нет
 */
public class ReloadMetadataScenarioAction implements IScenarioAction {

    @Override
    public void perform(IScenarioActionParameters params, IScenarioActionValues values,
            IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException {
        // The finally copy is given empty parameters, so its addFinally reads false and it does
        // not queue itself again.
        if (params.getBooleanValue("addFinally", false)) {
            context.addFinallyAction(this, new ScenarioActionParameters(Collections.<String, String> emptyMap()),
                    new ScenarioActionValues(Collections.emptyMap()));
        }
        try {
            // Both registries are reset before the new registry is initialized; any exception from
            // these three steps is rethrown as ScenarioActionException.
            MetaDataRegistry.uninitialize();
            MetaDataLoaderRegistry.uninitialize();
            GlobalSystem.initializeMetaDataRegistry();
        } catch (Exception e) {
            throw new ScenarioActionException(e);
        }
    }
}
