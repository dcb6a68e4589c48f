/*
 * Copies this action's parameters and values into the scenario execution context, so later actions
 * can read them; the context must be a ScenarioExecutionContext, or the cast throws
 * ClassCastException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioExecutionContext;

public class SetScenarioAction implements IScenarioAction
{
    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values,
                        IScenarioExecutionContext context) throws InvalidActionParameterException
    {
        // "override" defaults to true, is passed as a flag to both copy calls, and its own name is
        // also handed to copyParameters.
        boolean override = parameters.getBooleanValue("override", true);
        ((ScenarioExecutionContext) context).copyParameters(parameters, override, "override");
        ((ScenarioExecutionContext) context).copyValues(values, override);
    }
}
