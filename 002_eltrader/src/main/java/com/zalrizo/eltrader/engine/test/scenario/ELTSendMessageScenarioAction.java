/*
 * Sends a message built from the scenario values to a named connection through the engine proxy.
 * perform builds the field group, rejects it if tag 35 is unset, and stamps tag 60 with the
 * current time when setTransactTime is true. It then either posts the message internally or sends
 * it, depending on the post parameter, which defaults to false.
 */
package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Action for performing a scenario. Sends the message to some connection.<p>
 * Parameters are:
 * <ul>
 * <li><i>connectionName</i> - Name of message connection</li>
 * </ul>
 * Message fields are taken from scenario values with its names.
 */
public class ELTSendMessageScenarioAction implements IScenarioAction {

    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values,
            IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException {
        String connectionName = parameters.getStringValue("connectionName");
        boolean sendInternally = parameters.getBooleanValue("post", false);
        // Name resolution and value conversion failures from this helper are thrown before the try
        // block below, so they are not turned into ScenarioActionException.
        ELTFieldGroup fields = ELTScenarioUtilityFunctions.createFieldGroup(values);
        // 35 is the MsgType field tag
        if (!fields.isFieldSet(35)) {
            throw new ScenarioActionException("MsgType is required for message to be created: " + fields);
        }
        if (parameters.getBooleanValue("setTransactTime", false)) {
            // 60 is the TransactTime field tag
            fields.setFieldValue(60, System.currentTimeMillis());
        }
        // An invalid-message error is rethrown with only its text, while any other failure is
        // wrapped as the cause of a ScenarioActionException.
        try {
            if (sendInternally) {
                ELTEngineProxy.getInstance().postInternalMessage(GlobalSystem.getUserTicket(),
                        new ELTConnectionName(connectionName), fields);
            } else {
                ELTEngineProxy.getInstance().sendMessage(GlobalSystem.getUserTicket(),
                        new ELTConnectionName(connectionName), fields);
            }
        } catch (ELTInvalidMessageException ex) {
            throw new ScenarioActionException(ex.getMessage());
        } catch (Exception ex) {
            throw new ScenarioActionException(ex);
        }
    }

}
