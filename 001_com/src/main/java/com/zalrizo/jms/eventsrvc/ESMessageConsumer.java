package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.ESDefaultSubscriber;
import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.ESSubscriptionSynchronizer;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESEventBroker;
import com.zalrizo.eventsrvc.IESEventListenerWithExecutionContext;
import com.zalrizo.eventsrvc.IESExecutionContext;
import com.zalrizo.eventsrvc.IESExtendedSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESSubscriptionSyncReplyEvent;
import com.zalrizo.util.GlobalSystem;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * ESMessageConsumer implements JMS interface MessageConsumer.
 */

public abstract class ESMessageConsumer implements MessageConsumer
{
    /**
     * Neither constant reaches the subscriber. receive(long) ignores its timeout, so receive, like
     * receiveNoWait, returns null at once when no message is pending.
     */
    protected static final long           WAIT_INDEFINITELY          = 0L;
    protected static final long           NO_WAIT                    = -1L;

    // instance data
    protected final ESTopic                 destination_;
    protected MessageListenerWrapper        listenerWrapper_;
    protected final ESDefaultSubscriber     esSubscriber_;
    protected final ESSession               session_;
    protected final AtomicBoolean           isClosed_;

    // ============================================================================
    /**
     * Registers with the session and subscribes to the destination.
     */
    @SuppressWarnings("unchecked")
    protected ESMessageConsumer(ESSession session, Destination destination, ESSubscriptionSynchronizer subscriptionSynchronizer) throws JMSException
    {
        destination_        = (ESTopic) destination;
        isClosed_           = new AtomicBoolean(false);
        session_            = session;
        // The consumer is registered with the session before subscribing. If subscribe throws, the
        // session still holds it.
        session_.addMessageConsumer(this);

        // A session without a dispatcher thread gets a plain subscriber. Otherwise the subscriber
        // reports the session's execution context, so events are handed to that context.
        esSubscriber_       = (session_.isWithoutDispatcherThread())
                                    ? new ESDefaultSubscriber   (destination_.getTopicName()
                                                                ,session_.getEventBroker()
                                                                ,subscriptionSynchronizer)
                                    : new ESEventListenerWithExecutionContext(destination_.getTopicName()
                                                                             ,session_.getEventBroker()
                                                                             ,subscriptionSynchronizer);
        esSubscriber_.subscribe(destination_);
    }

    /*
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Message selectors are not supported
    ///////////////////////////////////////////////////////////////////////////////////////////////
    */
    public final String getMessageSelector() throws JMSException
    {
        throw new JMSException("Message selectors are not supported.");
    }


    public final MessageListener getMessageListener() throws JMSException
    {
        // Checked before reading listenerWrapper_, which close clears.
        if (isClosed_.get()) throw  new JMSException("Message consumer is closed.");
        return  (null != listenerWrapper_) ? listenerWrapper_.getMessageListener() : null;
    }


    public final void setMessageListener(MessageListener messageListener) throws JMSException
    {
        if (isClosed_.get()) throw  new JMSException("Message consumer is closed.");
        if (null == messageListener) throw new JMSException("MessageListener cannot be NULL");
        // Replaces any earlier listener. Once set, receive throws, so pull and push delivery are
        // mutually exclusive.
        listenerWrapper_ = new MessageListenerWrapper(messageListener);
        esSubscriber_.setEventListener(listenerWrapper_);
    }

    /**
     * Receive the next message produced for this message consumer.
     * @return the next message
     * @throws JMSException if the consumer is closed or a MessageListener is assigned
     */
    public Message receive() throws JMSException
    {
        return  receive(WAIT_INDEFINITELY);
    }


    /**
     * Receive the next message produced for this message consumer.
     * @param timeout the timeout in milliseconds; it is not used by this implementation.
     * @return the next message
     * @throws JMSException if the consumer is closed or a MessageListener is assigned
     *
     */
    public Message receive(long timeout) throws JMSException
    {
        if (isClosed_.get()) throw  new JMSException("Message consumer is closed.");
        // JMS disallows synchronous receive while a listener is set.
        if (null != listenerWrapper_) throw  new JMSException("Cannot pull messages while a MessageListener is assigned");
        return  esSubscriber_.receiveEvent();
    }


    /**
     * Receive the next message, passing NO_WAIT as the timeout.
     * @return the next message
     * @throws JMSException if the consumer is closed or a MessageListener is assigned
     */
    public Message receiveNoWait() throws JMSException
    {
        return  receive(NO_WAIT);
    }


    /**
     * Close this message consumer: unsubscribes from the destination and releases the subscriber.
     * If a consumer is closed twice, the second call is ignored.
     */
    public void close() throws JMSException
    {
        // Locks the broker monitor, the same one createMultiBinManager holds. compareAndSet makes
        // a second close return without unsubscribing twice.
        synchronized (session_.getEventBroker())
        {
            // The closed flag is set before cleanup. If unsubscribe throws, the consumer stays
            // closed and is not retried.
            if (!isClosed_.compareAndSet(false, true)) return;
            session_.rmvMessageConsumer(this);
            esSubscriber_.unsubscribe(destination_);
            esSubscriber_.uninitialize();
            listenerWrapper_ = null;
        }
    }

    protected final ESTopic getDestination()
    {
        return  destination_;
    }

    protected class ESEventListenerWithExecutionContext extends ESDefaultSubscriber implements IESEventListenerWithExecutionContext
    {
        public ESEventListenerWithExecutionContext(String topicName, IESEventBroker broker, ESSubscriptionSynchronizer subscriptionSynchronizer)
        {
            super(topicName, broker, subscriptionSynchronizer);
            
        }
        @Override
        public IESExecutionContext getExecutionContext()
        {
            return  ESMessageConsumer.this.session_.getExecutionContext();
        }
    }

    // ============================================================================
    /**
     *  Message listener wrapper implementation. User supplied Message listener
     *  is wrapped by ESMessageConsumer.MessageListenerWrapper
     */
    protected final class MessageListenerWrapper implements IESExtendedSubscriber
    {
        private final MessageListener listener;


        // ============================================================================
        /**
         * @param listener
         */
        protected MessageListenerWrapper(MessageListener listener)
        {
            this.listener = listener;
        }


        // ============================================================================
        /**
         * Use to receive asynchronously delivered events
         * @param event
         * @throws ESException
         */
        @Override
        public boolean onEvent(ESEventBase event) throws ESException
        {
            // Subscription-sync replies are internal and never reach the user listener. Returning
            // false reports them as not delivered.
            if (event instanceof ESSubscriptionSyncReplyEvent)
            {
                return  false;
            }
            // Throwables from user code are logged and swallowed, so a failing listener cannot
            // break dispatch. The event is then reported as not handled.
            try
            {
                listener.onMessage(event);
                return  true;
            }
            catch (Throwable e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
            return  false;
        }


        // ============================================================================
        /**
         *  Processes the given event in the session's execution context if there is one,
         *  otherwise directly.
         * @param event
         */
        @Override
        public void updateListenerWithPendingEventOnSet(ESEventBase event) throws ESException
        {
            // This runs when a listener is set while events are pending. It replays them through
            // the session context if one exists, keeping them on the same path as normal delivery.
            IESExecutionContext executionContext = ESMessageConsumer.this.session_.getExecutionContext();
            if (null != executionContext)
            {
                executionContext.onEvent(event);
            }
            else
            {
                onEvent(event);
            }
        }


        // ============================================================================
        /**
         *  @return the queue size for the suscriber
         */
        @Override
        public final int getQueueSize()
        {
            // The size is shared by the session, not counted per consumer.
            return  ESMessageConsumer.this.session_.getQueueSize();
        }


        // ============================================================================
        /**
         * @return the message listener associated with this consumer
         */
        protected MessageListener getMessageListener()
        {
            return  listener;
        }
    }
}
