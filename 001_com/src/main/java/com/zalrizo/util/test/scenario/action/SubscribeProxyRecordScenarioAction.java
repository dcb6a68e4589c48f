/*
 * Sends a process the text command "rdf gr" followed by the facility and record name, then pauses
 * for 200 ms; any failure, including an interrupt during the pause, becomes
 * ScenarioActionException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

public class SubscribeProxyRecordScenarioAction implements IScenarioAction
{
    private String facility;

    public void setFacility(String facility)
    {
        this.facility = facility;
    }

    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
        throws ScenarioActionException, InvalidActionParameterException
    {
        // The "facility" parameter overrides the configured facility; "process" and "record" have
        // no defaults.
        String facility_ = parameters.getStringValue("facility", facility);
        String pre = parameters.getStringValue("process");
        String recordName = parameters.getStringValue("record");

        try
        {
            IComponentOperator op = GlobalSystem.getAppAdmin().getComponentOperator(pre);

            // When no operator is found for the process, no command is sent and no error is
            // raised, but the pause still runs.
            if (op != null)
            {
                op.executeCommand(GlobalSystem.getUserTicket(), "rdf gr " + facility_ + " " + recordName);
            }

            Thread.sleep(200);
        }
        catch (Exception e)
        {
            throw new ScenarioActionException(e);
        }

    }
}
