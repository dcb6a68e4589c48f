package com.zalrizo.util.sysalert;

import com.zalrizo.util.GlobalSystem;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * This class is responsible for subscribing to system alerts and generating corresponding callbacks for all its clients.
 * 
 */
public class SystemAlertClient
{
    private TopicSession session;
    private TopicSubscriber errorSubscriber;
    private TopicSubscriber warningSubscriber;
    /**
     * One composite per client carries both topics' callbacks, so listeners added before or after
     * subscribing all receive events.
     */
    private CompositeSystemEventListener eventListener;

    
    /**
     * Constructs {@link SystemAlertClient}.
     * 
     * @param session
     *            {@link TopicSession} of communication.
     */
    public SystemAlertClient(TopicSession session)
    {
        this.session = session;
        eventListener = new CompositeSystemEventListener();
    }

    /**
     * Adds system event listener.
     * 
     * @param listener
     *            listener in question
     */
    public void addListener(ISystemEventListener listener)
    {
        eventListener.addListener(listener);
    }

    /**
     * Removes specified system event listener.
     * 
     * @param listener
     *            listener in question
     */
    public void removeListener(ISystemEventListener listener)
    {
        eventListener.removeListener(listener);
    }

    /**
     * Subscribes to the system error events topic.
     * 
     * @exception IllegalStateException
     *                if we already subscribed for errors.
     * @exception JMSException
     */
    public synchronized void subscribeForErrorEvents() throws JMSException
    {
        // Only one subscriber per topic is allowed. Assigning a second one would drop the
        // reference to the first while it stayed open.
        if (errorSubscriber != null)
        {
            throw new IllegalStateException("Already subscribed for server error events");
        }
        errorSubscriber = session.createSubscriber(SystemAlertUtils.createSystemErrorTopic(session));
        // The flag picks the callback: true routes to onSystemError, false to onSystemWarning.
        errorSubscriber.setMessageListener(new JMSMessageListener(true));
    }

    /**
     * Unsubscribes from error events topic.
     * 
     * @exception JMSException
     */
    public synchronized void unsubscribeFromErrorEvents() throws JMSException
    {
        // Call only while subscribed. Afterwards isSubscribedForErrorEvents returns false and
        // subscribing again is allowed.
        errorSubscriber.close();
        errorSubscriber = null;
    }

    /**
     * Answers the question if we are listening to error event topic or not.
     * 
     * @return true if we are subscribed, false otherwise
     */
    public synchronized boolean isSubscribedForErrorEvents()
    {
        return errorSubscriber != null;
    }

    /**
     * Subscribes to the system warning events topic.
     * 
     * @exception IllegalStateException
     *                if we already subscribed for warnings.
     * @exception JMSException
     */
    public synchronized void subscribeForWarningEvents() throws JMSException
    {
        if (warningSubscriber != null)
        {
            throw new IllegalStateException("Already subscribed for server warning events");
        }
        warningSubscriber = session.createSubscriber(SystemAlertUtils.createSystemWarningTopic(session));
        warningSubscriber.setMessageListener(new JMSMessageListener(false));
    }

    /**
     * Unsubscribes from warning events topic.
     * 
     * @exception JMSException
     */
    public synchronized void unsubscribeFromWarningEvents() throws JMSException
    {
        // Call only while subscribed. Afterwards isSubscribedForWarningEvents returns false and
        // subscribing again is allowed.
        warningSubscriber.close();
        warningSubscriber = null;
    }

    /**
     * Answers the question if we are listening to warning event topic or not.
     * 
     * @return true if we are subscribed, false otherwise
     */
    public synchronized boolean isSubscribedForWarningEvents()
    {
        return warningSubscriber != null;
    }

    /**
     * Not static, so it can reach the enclosing client's eventListener. JMS calls onMessage on its
     * own delivery thread, not the thread that subscribed.
     */
    class JMSMessageListener implements MessageListener
    {
        private boolean error;

        public JMSMessageListener(boolean error)
        {
            this.error = error;
        }

        @Override
        public void onMessage(Message message)
        {
            try
            {
                // Assumes an ObjectMessage holding a SystemEvent, as SystemAlertServer publishes.
                // Only JMSException is caught, so a message of another type fails with a
                // ClassCastException.
                SystemEvent systemEvent = (SystemEvent)((ObjectMessage) message).getObject();
                if (error)
                {
                    eventListener.onSystemError(systemEvent);
                }
                else
                {
                    eventListener.onSystemWarning(systemEvent);
                }
            }
            catch (JMSException e)
            {
                // If the payload cannot be read, the event is logged and no listener is called.
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    } 
}
