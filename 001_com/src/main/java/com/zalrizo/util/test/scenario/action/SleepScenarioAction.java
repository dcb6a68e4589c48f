/*
 * Pauses the scenario thread for a configured time; interrupts and any other failure of the sleep
 * are wrapped as ScenarioActionException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

public class SleepScenarioAction implements IScenarioAction
{

    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
        throws ScenarioActionException, InvalidActionParameterException
    {
        // "time" wins; when it is absent the default is "seconds" times 1000, e.g. seconds=3 gives
        // 3000 ms, and both absent give 0 ms.
        final long millis = parameters.getTimeValue("time", parameters.getLongValue("seconds", 0) * 1000);

        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
            throw new ScenarioActionException(e);
        }
    }
}
