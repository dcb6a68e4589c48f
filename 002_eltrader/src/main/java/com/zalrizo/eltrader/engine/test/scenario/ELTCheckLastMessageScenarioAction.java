/*
 * Deprecated scenario action that compares the last message received on a named connection with
 * reference values taken from the scenario values. perform reads the connection name, builds a
 * FieldsContainer of reference values keyed by the protocol field metadata identifier, and asks
 * the injected listener for the last message. It passes both to verifyFields, which checks string
 * entries first and numeric entries second and throws a RuntimeException at the first mismatch.
 * setMessagesListener must be called before perform.
 */
package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;

import java.util.Iterator;
import java.util.Map;

/**
 * Action for performing a scenario. Checks the list of values of some message which
 * is received last time in some connection.<p>
 * Parameters are:
 * <ul>
 * <li><i>connectionName</i> - Name of message connection</li>
 * <li><i>code-of-field</i> - any of id of some field, which should have a specified value</li>
 * </ul>
 */
@Deprecated
public class ELTCheckLastMessageScenarioAction implements IScenarioAction {
    /**
     * Set through setMessagesListener; perform uses it without a check.
     */
    private IELTScenarioMessagesListener messagesListener;

    public void setMessagesListener(IELTScenarioMessagesListener messagesListener) {
        this.messagesListener = messagesListener;
    }

    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values,
            IScenarioExecutionContext context) throws InvalidActionParameterException {
        String connectionName = parameters.getStringValue("connectionName");
        FieldsContainer referenceFields = values.createFieldsContainer(ELTSystem.protocol().getFieldsMetaData().getIdentifier().toString());
        ELTMessage lastMessage = messagesListener.getLastMessage(connectionName);
        verifyFields(lastMessage.getFields(), referenceFields);
    }

    /**
     * Keys of both iterators are field tags cast to Integer, and each one is looked up in the
     * message group and compared with the reference entry. Checking stops at the first unequal
     * value, so later fields are not examined.
     */
    private static void verifyFields(ELTFieldGroup group, FieldsContainer reference) {
        Iterator stringFields = reference.getStringFields();
        while (stringFields.hasNext()) {
            Map.Entry entry = (Map.Entry) stringFields.next();
            String stringValue = group.getValue((Integer) entry.getKey()).stringValue();
            if (!stringValue.equals(entry.getValue())) {
                throw new RuntimeException("Message field value '" + stringValue + "' is not equal to reference value '"
                        + (String) entry.getValue() + "' of field " + entry.getKey());
            }
        }
        Iterator numericFields = reference.getNumericFields();
        while (numericFields.hasNext()) {
            ObjectToDoubleHashMap.Entry entry = (ObjectToDoubleHashMap.Entry) numericFields.next();
            double doubleValue = group.getValue((Integer) entry.getKey()).doubleValue();
            // Double.compare is used instead of != , so NaN matches NaN while 0.0 and -0.0 count
            // as different; 1.5 against a reference of 1.50 passes because both parse to the same
            // double.
            if (Double.compare(doubleValue, entry.getValue()) != 0) {
                throw new RuntimeException("Message field value '" + doubleValue + "' is not equal to reference value '"
                        + entry.getValue() + "' of field " + entry.getKey());
            }
        }
    }

}
