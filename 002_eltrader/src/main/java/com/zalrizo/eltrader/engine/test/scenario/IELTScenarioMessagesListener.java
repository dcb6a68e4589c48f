/*
 * Contract between the scenario actions and the message listener. In the shown implementation,
 * getLastMessage and waitForMessage need startListening first, and waitForMessage matches queued
 * messages against a reference group within a timeout.
 */
package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.test.scenario.ScenarioActionException;

public interface IELTScenarioMessagesListener {

    void startListening(String connectionName);

    void stopListening(String connectionName);

    ELTMessage getLastMessage(String connectionName);

    ELTFieldGroup waitForMessage(String connectionName, ELTFieldGroup message, long timeout,
            boolean removeMatchedMessage, boolean removeCheckedMessages) throws ScenarioActionException,
            InterruptedException;

}
