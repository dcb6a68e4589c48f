package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Action for performing a scenario. Puts the set of values of some message which
 * is received last time in some connection to scenario parameters.<p>
 * Parameters are:
 * <ul>
 * <li><i>connectionName</i> - Name of message connection</li>
 * <li><i>fields</i> - the list of field names, values of which should be saved to values</li>
 * </ul>
 * Scenario values are named as "msg.fieldName".
 */
public class ELTGetLastMessageFieldsScenarioAction implements IScenarioAction {
    private IELTScenarioMessagesListener messagesListener;

    public void setMessagesListener(IELTScenarioMessagesListener messagesListener) {
        this.messagesListener = messagesListener;
    }

    /**
     * The fields are resolved by identifier only, and an unknown name aborts the action. Each
     * value is stored as a string under "msg." plus the field name, e.g. field Price becomes
     * "msg.Price".
     */
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values,
            IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException {
        String connectionName = parameters.getStringValue("connectionName");
        String[] fieldNames = parameters.getStringArrayValue("fields");
        ELTMessage lastMessage = messagesListener.getLastMessage(connectionName);
        // The listener returns null when no message has been received since the last scenario
        // start.
        if (lastMessage == null) {
            throw new ScenarioActionException("There are no messages received at connection " + connectionName);
        }
        IFieldsMetaData fmd = ELTSystem.protocol().getFieldsMetaData();
        for (String fieldName : fieldNames) {
            String parameterName = "msg." + fieldName;
            int fieldTag = fmd.getFieldTagById(fieldName);
            if (fieldTag < 0) {
                throw new ScenarioActionException("Field " + fieldName + " is not known");
            }
            // If the field is absent from the message, this call may return null, and stringValue
            // would then fail.
            ELTValue value = lastMessage.getFieldValue(fieldTag);
            context.setValue(parameterName, value.stringValue());
        }
    }

}
