package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Action for performing a scenario. Waits for message, which fields are defined by
 * scenario values, and saves its values to scenario parameters, so that could be
 * accessed by next actions.<p>
 * Parameters are:
 * <ul>
 * <li><i>connectionName</i> - Name of message connection</li>
 * <li><i>timeout</i> - Timeout of message waiting in ms</li>
 * <li><i>saveFields</i> - List of field names, which values should be saved to action
 * parameters (with "msg." prefix)</li>
 * <li><i>removeCheckedMessages</i> - If this parameter value is true, then all messages
 * checked are removed from queue of received messages. This parameter value is true 
 * by default.</li>
 * <li><i>removeMatchedMessage</i> - If this parameter value is true, then message,
 * matched to described message group, is removed from queue of received messages.
 * This parameter value is true by default.</li>
 * </ul>
 */
public class ELTWaitForMessageScenarioAction implements IScenarioAction {
    private IELTScenarioMessagesListener messagesListener;

    public void setMessagesListener(IELTScenarioMessagesListener messagesListener) {
        this.messagesListener = messagesListener;
    }

    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values,
            IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException,
            InterruptedException {
        String connectionName = parameters.getStringValue("connectionName");
        // The default wait is 10 seconds.
        long timeout = parameters.getTimeValue("timeout", 10000L);
        String[] fieldNames = parameters.getStringArrayValue("saveFields", null);
        boolean removeCheckedMessages = parameters.getBooleanValue("removeCheckedMessages", true);
        boolean removeMatchedMessage = parameters.getBooleanValue("removeMatchedMessage", true);
        // All scenario values become the reference, so every value given must match the received
        // message.
        ELTFieldGroup message = ELTScenarioUtilityFunctions.createFieldGroup(values);
        ELTFieldGroup msgFields = messagesListener.waitForMessage(connectionName, message, timeout,
                removeMatchedMessage, removeCheckedMessages);
        if (fieldNames != null) {
            IFieldsMetaData fmd = ELTSystem.protocol().getFieldsMetaData();
            for (String fieldName : fieldNames) {
                String parameterName = "msg." + fieldName;
                // There is no check for an unknown name here. A negative tag or an absent field
                // may fail on the next lines.
                int fieldTag = fmd.getFieldTagById(fieldName);
                ELTValue value = msgFields.getFieldValue(fieldTag);
                context.setValue(parameterName, value.stringValue());
            }
        }
    }

}
