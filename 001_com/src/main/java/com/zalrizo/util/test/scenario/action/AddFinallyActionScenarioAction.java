/*
 * Scenario action that registers another action, named by the mandatory "action" parameter, to run
 * later as a finally action through the execution context. It passes an order that defaults to 50,
 * along with the parameters and values it was given.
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

public class AddFinallyActionScenarioAction implements IScenarioAction {

	@Override
	public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
			throws InvalidActionParameterException, ScenarioActionException {
		Map<String, Object> parametersMap = ((ScenarioActionParameters) parameters).getParameters();
		String action = parameters.getStringValue("action"); // mandatory parameter
		// The action name is read first and then removed from the map returned by getParameters.
		// The cast requires the parameters to be a ScenarioActionParameters.
		parametersMap.remove("action");
		// Falls back to 50 when "order" is absent; like "action", the key is removed after reading
		// so it is not among the parameters passed on.
		int order = parameters.getIntegerValue("order", 50);
		parametersMap.remove("order");
		context.addFinallyAction(action, parameters, values, order);
	}

}
