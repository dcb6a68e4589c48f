/*
 * Collects messages from the engine per connection so that scenario actions can read the latest
 * one or wait for a matching one. startListening subscribes this object to the engine proxy.
 * onEvent records each incoming message as the connection's last message and appends it to that
 * connection's queue. waitForMessage scans the queue, blocking on this object's monitor until
 * onEvent calls notifyAll or the timeout passes. onScenarioStarted empties the stored messages so
 * each scenario sees only its own traffic. Connections given to setConnectionNamesToListen stay
 * subscribed because stopListening skips them.
 */
package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.map.lazy.LazyMap;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioStateListenerAdapter;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

public class ELTScenarioMessagesListener implements IELTScenarioMessagesListener, IEventListener,
        ScenarioStateListenerAdapter {
    /**
     * Connections subscribed for the whole lifetime of this object; stopListening leaves these
     * untouched.
     */
    private Set<String> permanentConnectionNames = new HashSet<String>();

    @GuardedBy("this")
    private Set<String> subscribedConnections = new HashSet<String>();

    @GuardedBy("this")
    private Map<String, ELTMessage> lastMessages = new HashMap<String, ELTMessage>();

    /**
     * The factory supplies a new empty ArrayDeque for a connection name, which onEvent and
     * waitForMessage reach through get.
     */
    @GuardedBy("this")
    private Map<String, Deque<ELTMessage>> messageQueues = LazyMap.create(
            connectionName -> createMessageQueue(connectionName));

    /**
     * Names are marked permanent before subscribing; a name that is already subscribed makes
     * startListening throw.
     */
    public void setConnectionNamesToListen(String[] connectionNames) {
        permanentConnectionNames.addAll(ArrayUtilityFunctions.asList(connectionNames));
        for (String connectionName : connectionNames) {
            startListening(connectionName);
        }
    }

    /**
     * Subscriptions are kept; only the stored last messages and queued messages are dropped.
     */
    @Override
    public synchronized void onScenarioStarted(String scenarioName) {
        lastMessages.clear();
        messageQueues.clear();
    }

    @Override
    public synchronized void startListening(String connectionName) {
        if (subscribedConnections.contains(connectionName)) {
            throw new RuntimeException("Connection " + connectionName + " is listened already");
        }
        // On a configuration error the failure is only logged and the name is not added, so
        // getLastMessage and waitForMessage will reject that connection.
        try {
            XMLData properties = ELTEngineUtil.createEngineListenerProperties(true, false, false,
                    new String[] { connectionName }, null);
            ELTEngineProxy.getInstance().subscribe(UserTicket.getSystemTicket(), this, properties);
            GlobalSystem.getLogFacility().info()
                    .write("Subscribed for connection: " + connectionName);
            subscribedConnections.add(connectionName);
        } catch (ELTInvalidConfigPropertiesException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    @Override
    public synchronized void stopListening(String connectionName) {
        if (!permanentConnectionNames.contains(connectionName)) {
            try {
                // The name is removed before unsubscribing, so a later configuration error still
                // leaves it marked as not listened.
                if (!subscribedConnections.remove(connectionName)) {
                    throw new RuntimeException("Connection " + connectionName + " is not listened");
                }
                XMLData properties = ELTEngineUtil.createEngineListenerProperties(true, false, false,
                        new String[] { connectionName }, null);
                ELTEngineProxy.getInstance().unsubscribe(UserTicket.getSystemTicket(), this, properties);
            } catch (ELTInvalidConfigPropertiesException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    @Override
    public synchronized void onEvent(Object event) {
        if (event instanceof ELTMessageEvent) {
            ELTMessage fields = ((ELTMessageEvent) event).getBaseMessage();
            String connectionName = fields.connectionName();
            lastMessages.put(connectionName, fields);
            messageQueues.get(connectionName).add(fields);
            // Wakes any thread blocked in waitForMessage so that it rescans the queue.
            this.notifyAll();
        }
    }

    @Override
    public synchronized ELTMessage getLastMessage(String connectionName) {
        if (!subscribedConnections.contains(connectionName)) {
            throw new RuntimeException("Connection " + connectionName + " is not listened");
        }
        // Null when nothing has arrived on the connection since the current scenario started.
        return lastMessages.get(connectionName);
    }

    @Override
    public synchronized ELTFieldGroup waitForMessage(String connectionName, ELTFieldGroup referenceGroup, long timeout,
            boolean removeMatchedMessage, boolean removeCheckedMessages) throws ScenarioActionException,
            InterruptedException {
        if (!subscribedConnections.contains(connectionName)) {
            throw new RuntimeException("Connection " + connectionName + " is not listened");
        }
        long startTime = System.currentTimeMillis();
        String res = "No message received";
        ELTMessage message = null;
        Deque messages = messageQueues.get(connectionName);
        long elapsedTime = 0;
        // Each pass rescans the whole queue from the head and returns the fields of the first
        // message that getMatchMessage reports as matching. With removeCheckedMessages, every
        // examined message leaves the queue, including the match, so the next pass sees only
        // messages added while waiting. Otherwise only the match is removed, and only when
        // removeMatchedMessage is set.
        while (true) {
            for (Iterator iter = messages.iterator(); iter.hasNext();) {
                message = (ELTMessage) iter.next();
                if (removeCheckedMessages) {
                    iter.remove();
                }
                if (getMatchMessage(message.getFields(), referenceGroup) == null) {
                    if (removeMatchedMessage && !removeCheckedMessages) {
                        iter.remove();
                    }
                    return message.getFields();
                }
            }
            // A timeout of zero or less ends after a single scan. For a positive timeout, only the
            // remaining time is waited: with a timeout of 10000 and a wake-up at 3000 ms, the next
            // wait is 7000 ms. Wake-ups that bring no match simply loop.
            if (elapsedTime >= timeout) {
                break;
            }
            this.wait(timeout > 0 ? timeout - elapsedTime : timeout);
            elapsedTime = System.currentTimeMillis() - startTime;
        }
        // message holds the last one examined, or null if the queue was empty.
        GlobalSystem.getLogFacility().debug()
                .write("Last message for connection " + connectionName + " is " + message);
        throw new ScenarioActionException(res);
    }

    // Utility method for checking of reference fields with passed message fields
    // it is returned by null only when reference object is a contained in message fields. 
    static String getMatchMessage(@Nonnull ELTFieldGroup fields, ELTFieldGroup reference) {
        // Reference content yields either single fields or an iterator over the reference's
        // repeating groups of one tag. Plain fields must equal the message value with the same
        // tag. Reference subgroups are compared in order with the message's groups of that tag,
        // first with first and second with second, and extra message groups are ignored. Returns
        // null on a full match, otherwise a description of the first difference.
        for (Iterator iter = reference.getContent(); iter.hasNext();) {
            Object entry = iter.next();
            if (entry instanceof Iterator) {
                Iterator subGroups = (Iterator) entry;
                ELTFieldGroup group = (ELTFieldGroup) subGroups.next();
                int groupTag = group.getGroupTag();
                // This loop stops once the reference subgroups run out or a mismatch is returned,
                // including when the message has fewer subgroups than the reference.
                for (Iterator groups = fields.getFieldGroups(groupTag);;) {
                    if (!groups.hasNext()) {
                        return "Message has fewer groups with tag " + groupTag + " than reference";
                    }
                    ELTFieldGroup nextGroup = (ELTFieldGroup) groups.next();
                    String res = getMatchMessage(nextGroup, group);
                    if (res != null) {
                        return res;
                    } else {
                        group = subGroups.hasNext() ? (ELTFieldGroup) subGroups.next() : null;
                        if (group == null) {
                            break;
                        }
                    }
                }
            } else {
                ELTField field = (ELTField) entry;
                ELTValue value = fields.getFieldValue(field.tag());
                if (!field.equals(value)) {
                    return "Message field value '" + value + "' is not equal to reference value '"
                            + field.stringValue() + "' of field " + field.getStringTag();
                }
            }
        }
        return null;
    }

    private static Deque createMessageQueue(String connectionName) {
        return new ArrayDeque();
    }

}
