/*
 * Runs the external command given by the "command" parameter through
 * UtilityFunctions.runExternalTool; the action has no values and leaves the context untouched.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.CollectedException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * @param params
 *            "command" - команда для запуска.
 * @param values
 *            нет.
 */
public class RunExternalToolScenarioAction implements IScenarioAction {

    @Override
    public void perform(IScenarioActionParameters params, IScenarioActionValues values,
            IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException {
        try {
            // The second argument is passed as given, and a CollectedException from the run is
            // rethrown as ScenarioActionException.
            UtilityFunctions.runExternalTool(params.getStringValue("command"), 1000L);
        } catch (CollectedException e) {
            throw new ScenarioActionException(e);
        }
    }
}
