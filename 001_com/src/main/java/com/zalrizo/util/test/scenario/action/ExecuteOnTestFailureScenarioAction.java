/*
 * Scenario action that hands another action, named by the mandatory "action" parameter, to the
 * execution context to run if the test fails. The remaining parameters and the values are passed
 * along with it.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;

import java.util.Map;

public class ExecuteOnTestFailureScenarioAction implements IScenarioAction {

	@Override
	public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
			throws InvalidActionParameterException, ScenarioActionException {
		// The cast requires ScenarioActionParameters; "action" is read, then removed from the
		// returned map before the parameters are passed on.
		Map<String, Object> parametersMap = ((ScenarioActionParameters) parameters).getParameters();
		String action = parameters.getStringValue("action"); // mandatory parameter
		parametersMap.remove("action");
		context.executeOnTestFailure(action, parameters, values);
	}

}
