package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Action for performing a scenario. Put active the listener of all messages received
 * in some connection. Simultaneously only one scenario for listening some connection can be active,
 * otherwise exception is thrown.<p>
 * Parameters are:
 * <ul>
 * <li><i>connectionName</i> - Name of message connection</li>
 * <li><i>unsubscribe</i> - If value of this parameter is "true", unsubscribing from the connection
 * is performed. By default, listening of connection messages is activated.</li>
 * </ul>
 */
public class ELTListenConnectionMessagesScenarioAction implements IScenarioAction {
    private IELTScenarioMessagesListener messagesListener;

    public void setMessagesListener(IELTScenarioMessagesListener messagesListener) {
        this.messagesListener = messagesListener;
    }

    /**
     * When subscribing, this action also registers its own unsubscribe as a finally action. That
     * way the connection is released even if the scenario fails later.
     */
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values,
            IScenarioExecutionContext context) throws InvalidActionParameterException {
        String connectionName = parameters.getStringValue("connectionName");
        // The parameter defaults to false, so the default is to subscribe.
        boolean subscribe = !parameters.getBooleanValue("unsubscribe", false);
        if (subscribe) {
            messagesListener.startListening(connectionName);
            Map fieldValues = new HashMap();
            fieldValues.put("connectionName", connectionName);
            fieldValues.put("unsubscribe", "true");
            // The finally action passes unsubscribe=true, which sends it to the stopListening
            // branch.
            context.addFinallyAction(this, new ScenarioActionParameters(fieldValues), null);
        } else {
            messagesListener.stopListening(connectionName);
        }
    }

}
