/*
 * Receives remote post/send requests from a topic, hands them to the engine, and reports engine
 * failures back to the caller. The constructor subscribes this object to the message channel named
 * after the engine's component; each arriving event is routed in onMessage to the engine proxy's
 * single- or multiple-message post or send method. When the engine throws, the exception is logged
 * and, if the event names a callback destination, an ELTCallbackEvent is published there through a
 * publisher created once per destination and cached in publishers_.
 */
package com.zalrizo.eltrader.engine.jms;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineJMSUtil;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.esevent.ELTCallbackEvent;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * ELTInwardAsyncEngineChannel is an internal -- as far as ELTrader framework is concerned --
 * class that encapsulates the server-side handling of messages sent to (<i>posted</i> to or <i>sent</i>)
 * a remotely connected engine. It receives the events (ELTMessageMethodInvocationEvent, or
 * ELTMultipleMessageMethodInvocationEvent) from a subscriber and posts or sends the carried messages
 * to the engine. If the engine reports an exception, this class sends an ELTCallbackEvent to the
 * client side via a callback publisher.
 *
 * <br><br>
 */
 public class ELTInwardAsyncEngineChannel implements MessageListener
{
    /**
     *
     *
     * @param engineProxy ELTEngineProxy
     * @param configuration XMLData
     */
    public ELTInwardAsyncEngineChannel (ELTEngineProxy engineProxy, XMLData configuration)
    {
        super ();
        try
        {
            // engineProxy_ must be set before the subscriber exists, since the topic name comes
            // from it and events may start arriving as soon as the subscriber is listening.
            engineProxy_ = engineProxy;
            subscriber_ = new ELTInwardAsyncEngineChannelSubscriber (this, ELTEngineJMSUtil.getMsgChannelDestName (engineProxy_.getComponentName ()));
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown, so the channel is still built but subscriber_
            // is left null.
            ELTSystem.getLogFacility ().error ().write (this, 0, e);
        }
    }
    /**
     *
     *
     * @throws JMSException
     */
    public final void close () throws JMSException
    {
        // Closes the subscriber and its session; cached callback publishers are left as they are.
        subscriber_.close ();
        subscriber_ = null;
    }
    /**
     *
     * @param message Message
     */
    public final void onMessage (Message message)
    {
        // The subscriber base already unwraps ObjectMessages for non-ES providers, so the message
        // here must itself implement IELTMethodInvocationEvent; this cast sits outside the try
        // block.
        IELTMethodInvocationEvent event = (IELTMethodInvocationEvent) message;
        // Declared outside the try so the catch block can put the failing message into the
        // callback; it stays null for multiple-message events or if getBaseMessage throws.
        ELTMessage baseMessage = null;
        try
        {
            if (event instanceof ELTMessageMethodInvocationEvent)
            {
                ELTMessageMethodInvocationEvent messageEvent = (ELTMessageMethodInvocationEvent) event;
                baseMessage = messageEvent.getBaseMessage ();
                // The internal flag chooses post (true) or send (false), matching how the outward
                // channel sets it.
                if (messageEvent.isInternal ())
                    engineProxy_.postInternalMessage (messageEvent.getUserTicket (), messageEvent.getConnectionName (), baseMessage);
                else
                    engineProxy_.sendMessage (messageEvent.getUserTicket (), messageEvent.getConnectionName (), baseMessage);
            }
            else if (event instanceof ELTMultipleMessageMethodInvocationEvent)
            {
                ELTMultipleMessageMethodInvocationEvent multipleEvent = (ELTMultipleMessageMethodInvocationEvent) event;
                // The messages are handed over still serialized, as the getter's name says.
                if (multipleEvent.isInternal ())
                    engineProxy_.postMultipleInternalMessages (multipleEvent.getUserTicket (), multipleEvent.getConnectionName (), multipleEvent.getMessagesWithoutDeserializing ());
                else
                    engineProxy_.sendMultipleMessages (multipleEvent.getUserTicket (), multipleEvent.getConnectionName (), multipleEvent.getMessagesWithoutDeserializing ());
            }
        }
        catch (Exception e)
        {
            ELTSystem.getLogFacility ().error ().write (e);

            // The client leaves the destination null when it has no callback listener, and then
            // the failure is only logged.
            if (null != event.getCallBackDestination ())
            {
                ELTInwardAsyncEngineChannelCallbackPublisher publisher = getCallbackPublisher (event.getCallBackDestination ());
                if (null != publisher)
                {
                    try
                    {
                        // With no base message the callback carries a null String body together
                        // with the exception.
                        if (null == baseMessage)
                        {
                            publisher.publishEvent (new ELTCallbackEvent ((String) null, e));
                        }
                        else
                        {
                            publisher.publishEvent (new ELTCallbackEvent (baseMessage, e));
                        }
                    }
                    catch (JMSException ex)
                    {
                        // A failed publish is only logged, so onMessage does not rethrow any
                        // exception from this path.
                        ELTSystem.getLogFacility ().error ().write (ex);
                    }
                }
            }
        }
    }
    /**
     * Returns the cached publisher for a destination, creating the map and the publisher on first
     * use; for example, two failures reporting to destination "X" share one publisher. If creation
     * throws, null is returned and nothing is cached, so the next call tries again.
     */
    private final ELTInwardAsyncEngineChannelCallbackPublisher getCallbackPublisher (String callbackDestination)
    {
        ELTInwardAsyncEngineChannelCallbackPublisher publisher = null;
        if (null == publishers_)
            publishers_ = new HashMap ();
        else
            publisher = (ELTInwardAsyncEngineChannelCallbackPublisher) publishers_.get (callbackDestination);
        if (null == publisher)
        {
            try
            {
                publisher = new ELTInwardAsyncEngineChannelCallbackPublisher (callbackDestination);
                publishers_.put (callbackDestination, publisher);
            }
            catch (JMSException e)
            {
                ELTSystem.getLogFacility ().error ().write (e);
            }
        }

        return publisher;
    }

    private class ELTInwardAsyncEngineChannelSubscriber extends ELTJmsSubscriberBase
    {
        ELTInwardAsyncEngineChannelSubscriber (MessageListener listener, String topicName) throws JMSException
        {
            super (listener, topicName);
        }

        protected TopicSession createSession (TopicConnection connection) throws JMSException
        {
            session_ = connection.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);
            if (session_ instanceof ESSession)
                ((ESSession) session_).initialize (engineProxy_.getComponentName () + " channel subscriber");

            return session_;
        }
    }

    private class ELTInwardAsyncEngineChannelCallbackPublisher extends ELTJmsPublisherBase
    {
        ELTInwardAsyncEngineChannelCallbackPublisher (String topicName) throws JMSException
        {
            super (topicName);
        }

        /**
         * Called from the base publisher constructor; the ES session is labelled with the engine's
         * component name.
         */
        protected TopicSession createTopicSession (TopicConnection connection, String topicName) throws JMSException
        {
            session_ = connection.createTopicSession (false, Session.AUTO_ACKNOWLEDGE);
            if (session_ instanceof ESSession)
                ((ESSession) session_).initialize (engineProxy_.getComponentName () + " async callback publisher");

            return session_;
        }
    }

    private ELTInwardAsyncEngineChannelSubscriber subscriber_;
    /**
     * Maps each callback destination name to its publisher; null until the first callback is
     * needed.
     */
    private Map publishers_;
    private ELTEngineProxy engineProxy_;    // used to call the engine methods for received events
}
