/*
 * Relays JMS alert events to the Horus client as flat string parameter maps. initialize creates
 * one shared instance, whose constructor subscribes to an alert topic for each user that the
 * security admin assistant returns and attaches the same listener to every subscriber.
 * uninitialize closes those subscribers and drops the instance, so initialize must have run before
 * it. Subscription failures are logged rather than thrown, which leaves the instance with fewer
 * subscribers or none.
 */
package com.zalrizo.util.horus;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.AlertEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.esevent.GlobalSystemJMSUtil;
import com.zalrizo.util.value.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

class HorusAlertListener
{
    private static HorusAlertListener instance;

    /**
     * Subscribers keyed by user name, kept so that unsubscribe can close each one.
     */
    private Map<String, TopicSubscriber> subscribers;

    private MessageListener listener = new MessageListener()
    {
        public void onMessage(Message message)
        {
            try
            {
                // The casts require the message to be an ObjectMessage that wraps an AlertEvent.
                AlertEvent alertEvent = (AlertEvent) ((ObjectMessage) message).getObject();
                Map<String, String> parameters = new HashMap<>();
                parameters.put("AlertDetails", alertEvent.getDetails());
                parameters.put("AlertType", alertEvent.getType());
                // Urgency is sent as the string form of Value.YES or Value.NO cast to double.
                parameters.put("IsUrgent", alertEvent.isUrgent() ? String.valueOf((double) Value.YES) : String.valueOf((double) Value.NO));
                parameters.put("EventSource", "Alert");
                parameters.put("Description", alertEvent.getDescription());
                HorusClient.getInstance().sendEvent(parameters);
            }
            catch (JMSException e)
            {
                // A JMSException from reading the payload is logged and that message is dropped.
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    };

    static void initialize()
    {
        if (instance == null)
        {
            instance = new HorusAlertListener();
        }
    }

    static void uninitialize()
    {
        instance.unsubscribe();
        instance = null;
    }

    private HorusAlertListener()
    {
        subscribers = new HashMap<>();

        try
        {
            this.subscribe();
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write("Horus client was unable to subscribe for alerts.");
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    private void subscribe() throws JMSException
    {
        TopicSession senderSession = GlobalSystem.getDefaultTopicSession();

        String[] users;

        try
        {
            users = SecuritySystem.getInstance().getAdminAssistant().getUsers(GlobalSystem.getUserTicket());
        }
        catch (SecurityAssistantException e)
        {
            GlobalSystem.getLogFacility().error().write("Horus client was unable to subscribe for alerts because user list could not be obtained.");
            GlobalSystem.getLogFacility().error().write(e);
            // Without a user list there is nothing to subscribe to, so the method returns after
            // logging.
            return;
        }

        for (String user : users)
        {
            // Each user's topic name is built from the process type and the user name, and its
            // subscriber is stored before the listener is attached.
            Topic alertTopic = senderSession.createTopic(GlobalSystemJMSUtil.getAlertMessageDestination(GlobalSystem.getProcessType(), user));
            TopicSubscriber subscriber = senderSession.createSubscriber(alertTopic);
            subscribers.put(user, subscriber);
            subscriber.setMessageListener(listener);
        }
    }

    private void unsubscribe()
    {
        try
        {
            if (subscribers != null)
            {
                Iterator<TopicSubscriber> it = subscribers.values().iterator();
                while (it.hasNext())
                {
                    TopicSubscriber subscriber = it.next();
                    subscriber.close();
                    // Removing through the iterator empties the map as subscribers close; a
                    // JMSException ends the loop and leaves the remaining subscribers in the map.
                    it.remove();
                }
            }
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
}
