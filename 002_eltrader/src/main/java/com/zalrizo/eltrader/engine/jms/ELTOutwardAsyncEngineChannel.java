package com.zalrizo.eltrader.engine.jms;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineJMSUtil;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * ELTOutwardAsyncEngineChannel is an internal -- as far as ELTrader framework is concerned --
 * class that encapsulates the client-side handling of messages sent to (<i>posted</i> to or <i>sent</i>)
 * a remotely connected engine. It gathers the message information from the client application, and creates the
 * appropriate event (ELTMessageMethodInvocationEvent, or ELTMultipleMessageMethodInvocationEvent). Then it
 * uses the channel publisher to publish the event to the channel from which the subscriber on the server-side
 * reads the message and posts/sends it to the engine. If the engine reports an exception this class also
 * receives an ELTCallbackEvent from the server side on the callback channel.
 * <br><br>
 */
public class ELTOutwardAsyncEngineChannel
{
    /**
     *
     *
     * @param channelName String
     * @param configuration XMLData
     */
    public ELTOutwardAsyncEngineChannel (String channelName, XMLData configuration)
    {
        super ();
        channelName_ = channelName;
        initialize (configuration);
    }
    /**
     *
     *
     * @param configuration XMLData
     */
    protected void initialize (XMLData configuration)
    {
        try
        {
            connect ();
        }
        catch (CannotConnectException e)
        {
            ELTSystem.getLogFacility ().warning ().write (2, new Object[] {"Unable to connect to remote engine proxy '", channelName_, "': ", e.getMessage ()});
        }
    }
    /**
     *
     *
     * @return boolean
     */
    protected boolean isConnected ()
    {
        return null != publisher_;
    }
    /**
     *
     *
     * @throws CannotConnectException
     */
    protected void connect () throws CannotConnectException
    {
        try
        {
            if (null == publisher_)
                publisher_ = new ELTOutwardAsyncEngineChannelPublisher (channelName_);
        }
        catch (JMSException e)
        {
            ELTSystem.getLogFacility ().error ().write (e);
            throw new CannotConnectException (e.getMessage (), e);
        }
    }
    /**
     * Registers the listener proxy that receives the callback events.
     * 
     * @param listenerProxy ELTAsyncCallbackListenerProxy
     * @param callBackDestination String
     * @throws JMSException
     */
    public final void setAsyncCallbackListenerProxy (ELTAsyncCallbackListenerProxy listenerProxy, String callBackDestination) throws JMSException
    {
        if (null == subscriber_)
            subscriber_ = new ELTOutwardAsyncEngineChannelCallbackSubscriber (listenerProxy, callBackDestination);
        else
            subscriber_.setListener (listenerProxy);
    }
    /**
     *
     *
     */
    protected void disconnect ()
    {
        if (null != publisher_)
            publisher_.close ();
        publisher_ = null;
        if (null != subscriber_)
        {
            try
            {
                subscriber_.close ();
                subscriber_ = null;
            }
            catch (JMSException e)
            {
                ELTSystem.getLogFacility ().error ().write (e);
            }
        }
    }
    /**
     * It simply creates a ELTMessageMethodInvocationEvent (message could be ELTMessage, ELTFieldGroup, or a String)
     * that populates is internal flag, userTicket, connectionName, and callbackDestination.
     *
     * @param userTicket UserTicket
     * @param connectionName ELTConnectionName
     * @param message Object
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public final void postInternalMessageAsynchronously (UserTicket userTicket, ELTConnectionName connectionName, Object message) throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTInvalidMessageException, PersistentStorageException
    {
        if (null == publisher_)
            throw new ELTConnectionUnavailableException (connectionName.getName ());
        try
        {
            if (message instanceof ELTMessage)
                publisher_.publishEvent (new ELTMessageMethodInvocationEvent (userTicket, connectionName, (ELTMessage) message, true, getCurrentCallbackDestination ()));
            else if (message instanceof String)
                publisher_.publishEvent (new ELTMessageMethodInvocationEvent (userTicket, connectionName, (String) message, true, getCurrentCallbackDestination ()));
            else
                publisher_.publishEvent (new ELTMessageMethodInvocationEvent (userTicket, connectionName, (ELTFieldGroup) message, true, getCurrentCallbackDestination ()));
        }
        catch (JMSException e)
        {
            ELTSystem.getLogFacility ().error ().write (e);
            throw new ELTConnectionUnavailableException (connectionName.getName (), e);
        }
    }
    /**
     * It simply creates a ELTMultipleMessageMethodInvocationEvent (messages could be ELTMessage, ELTFieldGroup, or a String)
     * that populates is internal flag, userTicket, connectionName, and callbackDestination.
     *
     * @param userTicket UserTicket
     * @param connectionName ELTConnectionName
     * @param messages Object[]
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public final void postMultipleInternalMessagesAsynchronously (UserTicket userTicket, ELTConnectionName connectionName, Object[] messages) throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTInvalidMessageException, PersistentStorageException
    {
        if (null == publisher_)
            throw new ELTConnectionUnavailableException (connectionName.getName ());
        try
        {
            publisher_.publishEvent (new ELTMultipleMessageMethodInvocationEvent (userTicket, connectionName, messages, true, getCurrentCallbackDestination ()));
        }
        catch (JMSException e)
        {
            ELTSystem.getLogFacility ().error ().write (e);
            throw new ELTConnectionUnavailableException (connectionName.getName (), e);
        }
    }
    /**
     * It simply creates a ELTMessageMethodInvocationEvent (message could be ELTMessage, ELTFieldGroup, or a String)
     * that populates is internal flag, userTicket, connectionName, and callbackDestination.
     * 
     * @param userTicket UserTicket
     * @param connectionName ELTConnectionName
     * @param message Object
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTNotConnectedException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public final void sendMessageAsynchronously (UserTicket userTicket, ELTConnectionName connectionName, Object message) throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
    {
        if (null == publisher_)
            throw new ELTConnectionUnavailableException (connectionName.getName ());
        try
        {
            if (message instanceof ELTMessage)
                publisher_.publishEvent (new ELTMessageMethodInvocationEvent (userTicket, connectionName, (ELTMessage) message, false, getCurrentCallbackDestination ()));
            else if (message instanceof String)
                publisher_.publishEvent (new ELTMessageMethodInvocationEvent (userTicket, connectionName, (String) message, false, getCurrentCallbackDestination ()));
            else
                publisher_.publishEvent (new ELTMessageMethodInvocationEvent (userTicket, connectionName, (ELTFieldGroup) message, false, getCurrentCallbackDestination ()));
        }
        catch (JMSException e)
        {
            ELTSystem.getLogFacility ().error ().write (e);
            throw new ELTConnectionUnavailableException (connectionName.getName (), e);
        }
    }
    /**
     * It simply creates a ELTMultipleMessageMethodInvocationEvent (messages could be ELTMessage, ELTFieldGroup, or a String)
     * that populates is internal flag, userTicket, connectionName, and callbackDestination.
     *
     * @param userTicket UserTicket
     * @param connectionName ELTConnectionName
     * @param messages Object[]
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTNotConnectedException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public final void sendMultipleMessagesAsynchronously (UserTicket userTicket, ELTConnectionName connectionName, Object[] messages) throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
    {
        if (null == publisher_)
            throw new ELTConnectionUnavailableException (connectionName.getName ());
        try
        {
            publisher_.publishEvent (new ELTMultipleMessageMethodInvocationEvent (userTicket, connectionName, messages, false, getCurrentCallbackDestination ()));
        }
        catch (JMSException e)
        {
            ELTSystem.getLogFacility ().error ().write (e);
            throw new ELTConnectionUnavailableException (connectionName.getName (), e);
        }
    }
    private final String getCurrentCallbackDestination ()
    {
        // no callback subscriber registered yet means no callback destination
        return null == subscriber_ ? null : subscriber_.getCallbackDestination ();
    }

    private static class ELTOutwardAsyncEngineChannelPublisher extends ELTJmsPublisherBase
    {
        ELTOutwardAsyncEngineChannelPublisher (String channelName) throws JMSException
        {
            super (ELTEngineJMSUtil.getMsgChannelDestName (channelName));
        }

        protected TopicSession createTopicSession (TopicConnection connection, String topicName) throws JMSException
        {
            session_ = connection.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);
            if (session_ instanceof ESSession)
                ((ESSession) session_).initialize (topicName + " channel publisher");

            return session_;
        }
    }

    private class ELTOutwardAsyncEngineChannelCallbackSubscriber extends ELTJmsSubscriberBase
    {
        ELTOutwardAsyncEngineChannelCallbackSubscriber (ELTAsyncCallbackListenerProxy listenerProxy, String channelName) throws JMSException
        {
            super (listenerProxy, ELTEngineJMSUtil.getMsgChannelDestName (channelName), ELTSystem.getDefaultTopicSession ());
            listenerProxy_ = listenerProxy;
            channelName_ = channelName;
        }

        protected TopicSession createTopicSession (TopicConnection connection) throws JMSException
        {
            session_ = connection.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);
            if (session_ instanceof ESSession)
                ((ESSession) session_).initialize (channelName_ + " async callback subscriber");

            return session_;
        }

        String getCallbackDestination ()
        {
            try
            {
                return null == listenerProxy_.getAsyncCallbackListener () ? null : ELTOutwardAsyncEngineChannel.this.subscriber_.getTopic ().getTopicName ();
            }
            catch (JMSException e)
            {
                ELTSystem.getLogFacility ().warning ().write (e);
                return null;
            }
        }

        private ELTAsyncCallbackListenerProxy listenerProxy_;
        private String channelName_;
    }

    private ELTOutwardAsyncEngineChannelCallbackSubscriber subscriber_;  // subscribe to get callback events
    private ELTOutwardAsyncEngineChannelPublisher publisher_;
    private String channelName_;
}
