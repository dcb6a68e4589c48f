package com.zalrizo.eltrader.engine.jms;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * This class is a ELTrader specific base class for publishers. Events are
 * published directly if the provider is ES, otherwise wrapped in an ObjectMessage.
 *
 */
public abstract class ELTJmsPublisherBase
{
    /** Creates new ELTJMSPublisherBase
     *
     * @param topicName String Name of topic to create publisher for.
     * @throws JMSException
     */
    public ELTJmsPublisherBase (String topicName) throws JMSException
    {
        // Uses the process-wide topic connection from ELTSystem.
        this (topicName, ELTSystem.getTopicConnection ());
    }
    /**
     *
     * @param topicName String Name of topic to create publisher for.
     * @param connection TopicConnection Connection to make the publisher from.
     * @throws JMSException
     */
    public ELTJmsPublisherBase (String topicName, TopicConnection connection) throws JMSException
    {
        // Set before initialize so that close() also closes the session this object created.
        createdTopicSession_ = true;
        initialize (topicName, createTopicSession (connection, topicName));
    }
    /**
     *
     * @param topicName String Name of topic to create publisher for.
     * @param session TopicSession the session to create the publisher from.
     * @throws JMSException
     */
    public ELTJmsPublisherBase (String topicName, TopicSession session) throws JMSException
    {
        // A session supplied by the caller stays owned by the caller. createdTopicSession_ remains
        // false, so close() leaves it open.
        session_ = session;
        initialize (topicName, session);
    }
    /**
     *
     * @return boolean
     */
    protected boolean isInitialized ()
    {
        return null != publisher_;
    }
    /**
     *
     * @param topicName String
     * @param session TopicSession
     */
    protected void initialize (String topicName, TopicSession session)
    {
        // Reads session_ rather than its parameter. A createTopicSession override must therefore
        // store the new session in session_ as well as return it.
        try
        {
            isJMSProviderES_ = session_ instanceof ESSession ? true : false;
            Topic topic = session_.createTopic (topicName);

            publisher_ = session_.createPublisher (topic);
        }
        catch (JMSException e)
        {
            ELTSystem.getLogFacility ().error ().write (e);
            // JMS failures during construction surface as an unchecked IllegalStateException.
            throw new IllegalStateException (e);
        }
    }
    /**
     * Subclasses can override this method to specify their own session creation.
     * @param connection TopicConnection
     * @param topicName String
     * @return TopicSession
     * @throws JMSException
     */
    protected TopicSession createTopicSession (TopicConnection connection, String topicName) throws JMSException
    {
        session_ = connection.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);
        if (session_ instanceof ESSession)
            ((ESSession) session_).initialize ("Engine publisher");

        return session_;
    }
    /**
     *
     * @param event ESEventBase
     * @throws JMSException
     */
    public final void publishEvent (ESEventBase event) throws JMSException
    {
        // Must agree with ELTJmsSubscriberBase. With ES, events are published as messages
        // directly. Any other provider gets them wrapped in an ObjectMessage, which the subscriber
        // unwraps.
        if (isJMSProviderES_)
            publisher_.publish (event);
        else
            publisher_.publish (session_.createObjectMessage (event));
    }
    /**
     * Closes the publisher and, if it was created here, the session.
     */
    protected void close ()
    {
        try
        {
            publisher_.close ();
            publisher_ = null;

            if (createdTopicSession_)
            {
                session_.close ();
                session_ = null;
            }
        }
        catch (JMSException e)
        {
            ELTSystem.getLogFacility ().error ().write (e);
        }
    }

    /** The TopicSession */
    protected TopicSession session_;
    /** The TopicPublisher */
    protected TopicPublisher publisher_;
    /** Indicates the JMS provider is ES */
    protected boolean isJMSProviderES_;
    /** Indicates if session is created inside based on the constructor called */
    protected boolean createdTopicSession_;
}
