package com.zalrizo.eltrader.engine.jms;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * This class is base class for subscribers.
 * It creates a TopicSubscriber on the given session, or on a new one created
 * from the connection, and forwards the received messages to the listener,
 * unwrapping ObjectMessages if the provider is not ES.
 *
 */
public abstract class ELTJmsSubscriberBase implements MessageListener 
{

    /**
     *
     *
     * @param listener MessageListener
     * @param topicName String
     * @throws JMSException
     */
    public ELTJmsSubscriberBase (MessageListener listener, String topicName) throws JMSException 
    {
        // Uses the process-wide topic connection from ELTSystem.
        this (listener, topicName, ELTSystem.getTopicConnection ());
    }
    /**
     *
     *
     * @param listener MessageListener
     * @param topicName String
     * @param connection TopicConnection
     * @throws JMSException
     */
    public ELTJmsSubscriberBase (MessageListener listener, String topicName, TopicConnection connection) throws JMSException 
    {
        // createTopicSession runs during construction, before any subclass fields are assigned.
        initialize (listener, topicName, createTopicSession (connection));
    }
    /**
     *
     *
     * @param listener MessageListener
     * @param topicName String
     * @param session TopicSession
     * @throws JMSException
     */
    public ELTJmsSubscriberBase (MessageListener listener, String topicName, TopicSession session) throws JMSException 
    {
        // The given session is not stored in session_, so close() leaves a shared session open.
        initialize (listener, topicName, session);
    }
    /**
     *
     *
     * @param listener MessageListener
     * @param topicName String
     * @param session TopicSession
     */
    protected void initialize (MessageListener listener, String topicName, TopicSession session) 
    {
        // Any failure is logged rather than thrown. The object is then left without a
        // TopicSubscriber and receives nothing.
        try 
        {
            listener_ = listener;
            isJMSProviderES_ = session instanceof ESSession ? true : false;
            topic_ = session.createTopic (topicName);

            subscriber_ = session.createSubscriber (topic_);
            // Registers this object rather than the listener, so every message passes through
            // onMessage below to be unwrapped.
            subscriber_.setMessageListener (this);
        } 
        catch (Exception e) 
        {
            ELTSystem.getLogFacility ().error ().write (this, 0, e);
        }
    }
    /**
     * Subclasses can override this method to specify their own session creation.
     *
     * @param connection
     * @return TopicSession
     * @throws JMSException
     */
    protected TopicSession createTopicSession (TopicConnection connection) throws JMSException 
    {
        session_ = connection.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);
        if (session_ instanceof ESSession)
            ((ESSession) session_).initialize ("Engine subscriber");

        return session_;
    }
    /**
     *
     *
     * @throws JMSException
     */
    public final void close () throws JMSException 
    {
        subscriber_.close ();
        subscriber_ = null;
        // session_ is null when the session came from the caller, so only sessions created here
        // are closed.
        if (null != session_) {
            session_.close ();
            session_ = null;
        }
    }
    /**
     *
     * @param message Message
     */
    public final void onMessage (Message message) 
    {
        // Messages that arrive while no listener is set are dropped.
        if (null != listener_)
        {
            try
            {
                if (isJMSProviderES_)
                    listener_.onMessage (message);
                else
                {
                    // Non-ES providers carry the event inside an ObjectMessage created by
                    // ELTJmsPublisherBase. Its payload must itself be a Message, or the cast
                    // fails.
                    ObjectMessage objectMessage = (ObjectMessage) message;
                    listener_.onMessage ((Message) objectMessage.getObject ());
                }
            }
            catch (JMSException e) 
            {
                ELTSystem.getLogFacility ().error ().write (e);
            }
        }
    }
    /**
     *
     *
     * @param listener MessageListener
     * @throws JMSException
     */
    public final void setListener (MessageListener listener) throws JMSException 
    {
        subscriber_.setMessageListener (this);
        listener_ = listener;
    }
    /**
     *
     *
     * @return Topic
     */
    public final Topic getTopic () 
    {
        return topic_;
    }

    /** The TopicSubscriber */
    protected TopicSubscriber subscriber_;
    /** The MessageListener */
    protected MessageListener listener_;
    /** The TopicSession */
    protected TopicSession session_;
    /** The Topic */
    protected Topic topic_;
    /** Indicates if JMSProvider is ES */
    protected boolean isJMSProviderES_;
}
