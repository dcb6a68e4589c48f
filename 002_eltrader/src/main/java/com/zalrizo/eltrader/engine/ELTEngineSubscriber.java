package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * <code>ELTEngineSubscriber</code> allows subscribing for a set of topics to get
 * injected notifications pushed to associated listener. 
 *
 */
public final class ELTEngineSubscriber implements javax.jms.MessageListener 
{
	/* ===================================== instance members */
    private final Map<String, TopicSubscriber>               subscribers     = new HashMap<String, TopicSubscriber>();
    /**
     * One non-transacted, auto-acknowledging session is shared by all subscribers of this
     * instance. JMS sessions are single-threaded, so subscribe and unsubscribe should not be
     * called concurrently with delivery.
     */
    private final TopicSession                               session;
    private final javax.jms.MessageListener                  messageListener;
    
    
    /* =================================================================== constructors */
    
    /**
     * This constructor creates new subscriber using default <code>TopicConnection</code>.
     * @param listener
     * @throws JMSException
     */
    public ELTEngineSubscriber(IEventListener<Object> listener) throws JMSException {
        // Uses the system-wide topic connection. This object owns only the session it creates, not
        // the connection.
        this(listener, ELTSystem.getTopicConnection());
    }
    
    /**
     * This constructor creates new subscriber using given <code>TopicConnection</code>.
     * @param listener
     * @param connection
     * @throws JMSException
     */
    public ELTEngineSubscriber(
        final IEventListener<Object> listener, TopicConnection connection
    ) throws JMSException {
    	// Initialises the session before choosing the listener wrapper, because the wrapper
    	// depends on the actual session type.
    	super();

        // AUTO_ACKNOWLEDGE means a message counts as consumed once onMessage returns, even if the
        // listener fails.
        this.session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        // For ESSession the session gets a name built from the listener's identity hash and class
        // name, and the message is handed to the listener as is. Other sessions must deliver
        // ObjectMessage payloads.
        if(session instanceof ESSession) {
            ((ESSession)session).initialize(
                null == listener?
                "EngineSubscriber session":
                "EngineSubscriber session[listener 0x" +
                    Long.toHexString(System.identityHashCode(listener)) + 
                    " " + 
                    UtilityFunctions.getShortClassName(listener.getClass()) +
                    ']'
            );
            // ESSession path: the listener gets the JMS message itself rather than an unwrapped
            // payload, so listeners must handle both forms.
            this.messageListener = new javax.jms.MessageListener(){
                public void onMessage(javax.jms.Message message) {
                    listener.onEvent(message);
                }
            };
        } else {
            // Generic path: the payload is extracted from an ObjectMessage. A message of any other
            // type makes the cast throw ClassCastException, which is not caught here.
            this.messageListener = new javax.jms.MessageListener() {
                public void onMessage(javax.jms.Message message) {
                    try {
                        ObjectMessage objectMsg = (ObjectMessage)message;
                        listener.onEvent(objectMsg.getObject());
                    } catch (JMSException e) {
                        // A payload that cannot be read is logged and dropped. Since
                        // acknowledgement is automatic, it is not redelivered.
                        ELTSystem.getLogFacility().error().write(e);
                    }
                }
            };
        }
    }
    
    
    /* ============================================================================ methods */
    
    /**
     * This method allows discovering whether subscribed for given topic.
     * @param topicName
     * @return <code>true</code> if subscribed, <code>false</code> otherwise
     */
    public final boolean isSubscribed(String topicName) {
        // Only reflects subscriptions made through this object. The map is not synchronized.
        return subscribers.containsKey(topicName);
    }
    
    /**
     * This method allows subscribing for given topics.
     * @param topicNames
     * @throws JMSException
     */
    public final void subscribe(String[] topicNames) throws JMSException {
        // A null or empty array is a no-op. A failure partway leaves the earlier topics
        // subscribed.
        if(null != topicNames && 0 != topicNames.length){
            for(String topicName : topicNames) {
                subscribe(topicName);
            }
        }
    }

    /**
     * This method allows subscribing for given topic.
     * @param topicName
     * @throws JMSException
     */
    public final void subscribe(String topicName) throws JMSException {
        // Duplicate topic names are ignored, so each topic has at most one subscriber and the
        // listener is never called twice for the same message.
        if(!subscribers.containsKey(topicName)) {
            Topic topic = session.createTopic(topicName);
            TopicSubscriber subscriber = session.createSubscriber(topic);
            // Registers this object rather than messageListener, so every delivery goes through
            // onMessage and then to the wrapper chosen in the constructor.
            subscriber.setMessageListener(this);
            subscribers.put(topicName, subscriber);
        }
    }
    
    /**
     * This method allows unsubscribing from given topics.
     * @param topicNames
     * @throws JMSException
     */
    public final void unsubscribe(String[] topicNames) throws JMSException {
        // A null or empty array is a no-op. Topics after a failing one stay subscribed.
        if(null != topicNames && 0 != topicNames.length){
            for(String topicName : topicNames) {
                unsubscribe(topicName);
            }
        }
    }

    /**
     * This method allows unsubscribing from given topic.
     * @param topicName
     * @throws JMSException
     */
    public final void unsubscribe(String topicName) throws JMSException {
        // The entry is removed before close, so if close throws the topic is still counted as
        // unsubscribed.
        TopicSubscriber subscriber = subscribers.remove(topicName);
        if(null != subscriber) {
            subscriber.close();
        }
    }
    
    /**
     * This method provides simple statistics of current subscriber.
     * @return number of topics currently subscribed for.
     */
    public final int getSubscriberCount() {
        return subscribers.size();
    }
    
    /**
     * This method will unsubscribe from all subscribed topics and close
     * the TopicSession.
     * @throws JMSException 
     */
    public final void close() throws JMSException{
        // A failure closing one subscriber is logged and skipped so the rest and the session still
        // get closed. The map is not cleared, so the counts stay stale afterwards.
        if(0 < subscribers.size()) {
            for(Iterator iSubscribers = subscribers.values().iterator(); iSubscribers.hasNext(); ){
                try{
                    ((TopicSubscriber)iSubscribers.next()).close();
                } catch (Throwable t) {
                    ELTSystem.getLogFacility().error().write(t);
                }
            }
        }
        // Closing the session makes this instance unusable. The shared connection stays open.
        session.close();
    }
    
    /* (non-Javadoc)
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public final void onMessage(javax.jms.Message message) {
        messageListener.onMessage(message);
    }
}
