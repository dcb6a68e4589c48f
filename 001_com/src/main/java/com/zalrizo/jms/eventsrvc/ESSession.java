/*
 * Adapts the event service to the JMS Session interface: it creates message objects, looks up
 * topics, keeps track of the consumers and producers it owns, and, unless built without one, runs
 * a MessageDispatcher. Events handed to MessageDispatcher.onEvent go through a high-watermark
 * check and are posted to a MultiBinEventThread. The dispatcher's dispatchEvent then checks
 * sequence numbers and delivers each event to the listeners that the listener provider returns.
 * initialize must run before setName, getQueueSize or onEvent, because it sets name_ and builds
 * the event thread they use. Dispatcher ids come from a static pool shared by all sessions and go
 * back to it in finalize.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.ESDisconnectOnHighWatermarkException;
import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBroker;
import com.zalrizo.eventsrvc.IESEventListener;
import com.zalrizo.eventsrvc.IESExecutionContext;
import com.zalrizo.eventsrvc.IESExecutionContextListenerProvider;
import com.zalrizo.eventsrvc.SequenceNumberTracker;
import com.zalrizo.eventsrvc.TopicFilter;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.eventsrvc.event.ESRepublishedEvent;
import com.zalrizo.jms.eventsrvc.message.ESBytesMessage;
import com.zalrizo.jms.eventsrvc.message.ESMapMessage;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.jms.eventsrvc.message.ESObjectMessage;
import com.zalrizo.jms.eventsrvc.message.ESStreamMessage;
import com.zalrizo.jms.eventsrvc.message.ESTextMessage;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.multibin.IBinManager;
import com.zalrizo.util.multibin.MultiBinEventThread;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * The constructor flag decides whether a dispatcher exists; isWithoutDispatcherThread reports that
 * case, and getQueueSize returns -1 for it.
 */
public abstract class ESSession implements Session
{
	///////////////////////////////////////////////////////////////////////
	// This class handles asynchronous dispatching of messages to message
	// listeners.
	///////////////////////////////////////////////////////////////////////
	protected final class MessageDispatcher implements IESExecutionContext, IEventDispatcher<ESMessage>
	{
		/**
		 * The three watermark settings are read once from the connection config at construction; a
		 * highWatermark of zero or less turns off the check in onEvent.
		 */
		private final boolean loggingWatermark;
		private final int highWatermark;
		private final int lowWatermark;
		
		/**
		 * Null when the broker does not use sequence numbers, and dispatchEvent skips the check in
		 * that case.
		 */
		protected final SequenceNumberTracker seqNumTracker_;
		/**
		 * The field initializer runs before the constructor body, so each dispatcher takes an id
		 * from the shared pool as soon as it is created.
		 */
		protected final int id_ = getLatestExecutionContextId();

		/**
		 * dispatchEvent dereferences this without a null check, so a provider must be set before
		 * the first message is dispatched.
		 */
		protected volatile IESExecutionContextListenerProvider listenerProvider_;
		protected MultiBinEventThread<ESMessage> eventThread_;
		protected IBinManager<ESMessage> multiBinManager_;

		/**
		 * Reads the enclosing session's connection_, which the ESSession constructor assigns
		 * before creating the dispatcher.
		 */
		protected MessageDispatcher()
		{
			this.loggingWatermark = connection_.getConfig().isLoggingWatermark();
			this.highWatermark = connection_.getConfig().getSessionHighWatermark();
			this.lowWatermark = connection_.getConfig().getSessionLowWatermark();
			
			// track sequence numbers of incoming events only when the broker uses them
			seqNumTracker_ = 
				connection_.getEventBroker().isUsingSeqNum() ? 
					new SequenceNumberTracker("ESSession dispatcher", false) : null;
		}

		/**
		 * Falls back to a fixed name when the session has none, then builds and starts the event
		 * thread through the connection's bin manager.
		 */
		public final void initialize()
		{
			final String dispatcherName = 
				null != name_ ? name_ : "ESSession dispatcher";
				
			if(null != seqNumTracker_) 
				seqNumTracker_.setName(dispatcherName);
			
			setMultiBinManager(connection_.createMultiBinManager(ESSession.this));
			
			// log the watermark settings if a high watermark is set
			if(0 < highWatermark) {
				EventService.getLogFacility().debug().write(
					"[",id_,"] --> [",dispatcherName,"], ",
					"sessionQueueSizeHighWatermark","=" + highWatermark,", ",
					"sessionQueueSizeLowWatermark","=" + lowWatermark,", ",
					"sessionIsLoggingWatermark","=" + loggingWatermark
				);
			}
		}
		
		/**
		 * Renames the existing thread without rebuilding it, so eventThread_ must already exist
		 * from initialize.
		 */
		public final void setName() {
			final String dispatcherName = 
				null != name_ ? name_ : "ESSession dispatcher";
				
			if(null != seqNumTracker_) 
				seqNumTracker_.setName(dispatcherName);
			
			eventThread_.setName(dispatcherName);
			
			if(0 < highWatermark) {
				EventService.getLogFacility().debug().write(
					"[",id_,"] --> [",dispatcherName,"], ",
					"sessionQueueSizeHighWatermark","=" + highWatermark,", ",
					"sessionQueueSizeLowWatermark","=" + lowWatermark,", ",
					"sessionIsLoggingWatermark","=" + loggingWatermark
				);
			}
		}

		/**
		 * Runs when the garbage collector reclaims the dispatcher, returning its id so a later
		 * dispatcher can reuse it.
		 */
		@Override
		public final void finalize()
			throws Throwable
		{
			// Recycle the dispatcher ID.
			recycle(getName(), id_);
		}

		/**
		 * Reads the size of the enclosing session's event thread.
		 */
		public final int getQueueSize()
		{
			return ESSession.this.getQueueSize();
		}

		public final boolean onEvent(ESEventBase evt)
			throws ESException
		{
			// unwrap a republished event to its original event
			if(evt instanceof ESRepublishedEvent)
				evt = ((ESRepublishedEvent)evt).originalEvt_;
			
			if(
				  EventService.HIGH_DEBUG_LEVEL <= connection_.getEventBroker().getDebugLevel() && 
				  TopicFilter.getInstance().isMatch(evt.getTopic())
			) {
				EventService.getLogFacility().debug().write("Posting " + evt + " for session subscribers.",
					connection_.getEventBroker().isDebugOutputToConsole());
			}

			// This method is called by the connection that delivers JMS events
			// to this session. Each event is then forwarded to the dispatcher
			// thread where it is eventually handed off to the message
			// listener. If the dispatcher's queue size has reached the high
			// watermark and the event came from an event broker proxy that is
			// configured to disconnect on high watermark, an exception is thrown.

			if(highWatermark > 0 && !evt.isAdminEvent()) {
			// Holding the manager's lock makes the size check and the post one step with respect
			// to other posters using the same lock. For example, with highWatermark 100 and
			// queueSize 100, the check 100 <= 100 holds. The event is then refused only if its
			// owner is a proxy set to disconnect; otherwise it is still posted.
			synchronized (multiBinManager_) {
				final int queueSize = getQueueSize();
		
				if( highWatermark <= queueSize ) {
					final Object owner = ESEventUtilities.getOwner(evt);
		
					// Check if disconnecting on high watermark is configured
					if(owner instanceof ESEventBrokerProxy && 
						((ESEventBrokerProxy)owner).disconnectOnHighWatermark()) {
		
						throw new ESDisconnectOnHighWatermarkException(
								"EvtBrkr proxy " + ((ESEventBrokerProxy)owner).getName() + 
								" is disconnecting because ESSession " + getName() + " " +
								"sessionQueueSizeHighWatermark" + " of " + highWatermark + 
								" was hit with queue size of " + queueSize + " while " +
								"routing event " + evt
							);
					}
				}
				eventThread_.postEvent(evt,true);	
			}
			} else {
				// Admin events, and every event when no high watermark is set, skip the check and
				// the lock.
				eventThread_.postEvent(evt,false);	
			}
			
			// Always returns true; a refusal surfaces only as the exception above.
			return true;
		}

		public final int getId()
		{
			return id_;
		}

		/**
		 * @return the listenerProvider
		 */
		public IESExecutionContextListenerProvider getListenerProvider() {
			return listenerProvider_;
		}

		/**
		 * @param listenerProvider the listenerProvider to set
		 */
		public void setListenerProvider(IESExecutionContextListenerProvider listenerProvider) {
			listenerProvider_ = listenerProvider;
		}

		/**
		 * True once an event thread exists, that is, after initialize or setMultiBinManager.
		 */
		protected boolean hasMultiBinManager() {
	        return eventThread_ != null;
        }
		
		/**
		 * Stops the current thread before replacing it, so only one thread dispatches for this
		 * context at a time. The low watermark is applied only when it is zero or more; a negative
		 * setting leaves the thread's own value in place.
		 */
		public void setMultiBinManager(@Nonnull IBinManager<ESMessage> multiBinManager) {
            if (eventThread_ != null) {
                eventThread_.stopDispatching();
            }
            
            final String dispatcherName = 
    			null != name_ ? name_ : "ESSession dispatcher";
            multiBinManager_ = multiBinManager;
            
            eventThread_ = new MultiBinEventThread<ESMessage>(
    			this,dispatcherName,multiBinManager_
    		);
            eventThread_.setIsLoggingWatermark(loggingWatermark);
            eventThread_.setHighWatermark(highWatermark);
            if(0 <= lowWatermark) {
            	eventThread_.setLowWatermark(lowWatermark);
            }
            eventThread_.startDispatching();
        }

		public final void dispatchEvent(ESMessage msg)
		{
			// Messages that are not ESEventBase are dropped without any log entry.
			if(!(msg instanceof ESEventBase)) return;
			ESEventBase evt = (ESEventBase)msg;
			
			// The sequence check runs before any listener sees the event.
			if(null != seqNumTracker_) seqNumTracker_.checkSeqNum(evt);

			// A null array means no listeners; that case is only logged, and only at high debug
			// level when the topic matches the filter.
			final IESEventListener[] listeners= listenerProvider_.getEventListeners(evt.getTopic(), this);
			if(null != listeners) {
				
				if(
					EventService.HIGH_DEBUG_LEVEL <= connection_.getEventBroker().getDebugLevel() &&
					TopicFilter.getInstance().isMatch(evt.getTopic())
				) {
					EventService.getLogFacility().debug().write("Dispatching " + evt + " to " + listeners.length + " listeners.",
						connection_.getEventBroker().isDebugOutputToConsole());
				}

				// Dispatch the event to all the session's subscribers.

				for(final IESEventListener listener : listeners)
				{
					try
					{
						listener.onEvent(evt);
					}
					// If a subscriber fails to process an event, then this
					// exception is consumed so delivery of the event to other subscribers
					// may proceed.
					catch(final Throwable t) {
						EventService.getLogFacility().error().write(t);
					}
				}
			}
			
			else if(
				EventService.HIGH_DEBUG_LEVEL <= connection_.getEventBroker().getDebugLevel() &&
				TopicFilter.getInstance().isMatch(evt.getTopic())
			) {
				EventService.getLogFacility().debug().write("No listeners for " + evt,
					connection_.getEventBroker().isDebugOutputToConsole());
			}

		}

		/**
		 * Requires the event thread built by initialize.
		 */
		public void close() {
			eventThread_.close();
		}
	}

	protected ESSession(final ESConnection connection, final boolean withoutDispatcher)
	{
		connection_ = connection;
		// With the flag true there is no dispatcher, and the session has no thread of its own to
		// deliver messages.
		msgDispatcher_ = !withoutDispatcher ? new MessageDispatcher() : null;
	}
	
	public void initialize() {
		initialize(null);
	}
	
	public void initialize(String name) {
		// Locking on the broker orders naming against close and the other name change. For
		// example, a null name with broker name "B" gives "B session".
		synchronized(getEventBroker()) {
			name_ = null != name ? name : connection_.getEventBroker().getName() +
				" session";
			if(null != msgDispatcher_) {
				msgDispatcher_.initialize();
			}
		}
	}
		
	public void setName(String name) {
		synchronized(getEventBroker()) {
			name_ = null != name ? name : connection_.getEventBroker().getName() +
				" session";
			// Unlike initialize, this renames the existing event thread, so initialize must have
			// run first.
			if(null != msgDispatcher_) {
				msgDispatcher_.setName();
			}
		}
	}
	
	public boolean isWithoutDispatcherThread() {
		return null == msgDispatcher_;
	}

	public final BytesMessage createBytesMessage() throws JMSException
	{
		return new ESBytesMessage();
	}

	public final MapMessage createMapMessage() throws JMSException
	{
		return new ESMapMessage();
	}

	public final Message createMessage() throws JMSException
	{
		return new ESMessage();
	}

	public final ObjectMessage createObjectMessage() throws JMSException
	{
		return new ESObjectMessage();
	}

	public final ObjectMessage createObjectMessage(Serializable body) throws JMSException
	{
		return new ESObjectMessage(body);
	}

	public final StreamMessage createStreamMessage() throws JMSException
	{
		return new ESStreamMessage();
	}

	public final TextMessage createTextMessage() throws JMSException
	{
		return new ESTextMessage();
	}

	public final TextMessage createTextMessage(final String body) throws JMSException
	{
		return new ESTextMessage(body);
	}

	public final boolean getTransacted() throws JMSException
	{
		return false;
	}

	public final void commit() throws JMSException
	{
		// No implementation because the underlying session does not support transactions.
	}

	public final void rollback() throws JMSException
	{
		// No implementation because the underlying session does not support transactions.
	}

	public final void close() throws JMSException
	{
		// Only the first call gets past compareAndSet, so repeated or concurrent closes shut
		// things down once.
		if(!isClosed_.compareAndSet(false, true)) return;

		synchronized(getEventBroker())
		{
			// Close all the consumers that were created by this session.
			for(final ESMessageConsumer consumer : consumers_)
			{
				consumer.close();
			}

			// Close all the producers that were created by this session.
			for(final ESMessageProducer prod : producers_)
			{
				prod.close();
			}

			if(null != msgDispatcher_) msgDispatcher_.close();
		}
	}

	public final void recover() throws JMSException
	{
		// No implementation because the underlying session does not support transactions.
	}

	public final MessageListener getMessageListener() throws JMSException
	{
		return listener_;
	}

	/**
	 * The listener is only stored; this class reads it back only in getMessageListener.
	 */
	public final void setMessageListener(MessageListener listener) throws JMSException
	{
		listener_ = listener;
	}

	public final void run()
	{
		// No implementation because a session can only dispatch asynchronously.
	}

	public final Queue createQueue(final String queue) throws JMSException
	{
		// A queue is the event-service topic of its name (ESTopic serves as a JMS queue too).
		return EventService.getTopic(queue);
	}

	public final Topic createTopic(final String topic) throws JMSException
	{
		// Unlike createQueue, topic creation refuses a closed session.
		if(isClosed())
			throw new JMSException("Cannot create topic because the session is closed");
		return EventService.getTopic(topic);
	}

	public final TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
	{
		throw new JMSException("Method not supported.");
	}

	public final TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) throws JMSException
	{
		throw new JMSException("Method not supported.");
	}

	/**
	 * Browsers and temporary queues are reported as null rather than an exception, so callers must
	 * check the result.
	 */
	public final QueueBrowser createBrowser(Queue queue) throws JMSException
	{
		return null;
	}

	public final QueueBrowser createBrowser(Queue queue, String selector) throws JMSException
	{
		return null;
	}

	public final TemporaryQueue createTemporaryQueue() throws JMSException
	{
		return null;
	}

	/**
	 * Temporary topics come from the event broker and are refused once the session is closed.
	 */
	public final TemporaryTopic createTemporaryTopic() throws JMSException
	{
		if(isClosed()) throw new JMSException("Cannot create temporary topic because "+
			"the session is closed");
		return getEventBroker().createTemporaryTopic();
	}

	/**
	 * Does nothing, since durable subscriptions cannot be created.
	 */
	public final void unsubscribe(String name) throws JMSException
	{
	}

	public final int getAcknowledgeMode() throws JMSException
	{
		return Session.AUTO_ACKNOWLEDGE;
	}

	public final int getQueueSize()
	{
		// -1 marks a session without a dispatcher; otherwise the event thread must already exist.
		return (null != msgDispatcher_) ? msgDispatcher_.eventThread_.getSize() : -1;
	}

	public final String getName()
	{
		return name_;
	}

	public boolean hasMultiBinManager() {
	    // False without a dispatcher or before initialize.
	    return null != msgDispatcher_ && msgDispatcher_.hasMultiBinManager(); 
	}
	
	public void setMultiBinManager(IBinManager<ESMessage> matrix) {
	    // Requires a dispatcher and replaces its event thread as described in
	    // MessageDispatcher.setMultiBinManager.
	    msgDispatcher_.setMultiBinManager(matrix);
	}

	protected final boolean isClosed()
	{
		return isClosed_.get();
	}

	public final IESEventBroker getEventBroker()
	{
		return connection_.getEventBroker();
	}

	protected final IESExecutionContext getExecutionContext()
	{
		// Null for a session built without a dispatcher.
		return msgDispatcher_;
	}

	final void addMessageConsumer(final ESMessageConsumer consumer)
	{
		// Called at package level by consumers and producers so that close can shut them down.
		consumers_.add(consumer);
	}

	final void rmvMessageConsumer(final ESMessageConsumer consumer)
	{
		consumers_.remove(consumer);
	}

	final void addMessageProducer(final ESMessageProducer producer)
	{
		producers_.add(producer);
	}

	final void rmvMessageProducer(final ESMessageProducer producer)
	{
		producers_.remove(producer);
	}

	///////////////////////////////////////////////////////////////////////
	// Routines and data related to dispatcher context ids
	///////////////////////////////////////////////////////////////////////
	protected static void recycle(final String connName, final int uid)
	{
		// Pushes the id back onto the shared pool under its lock.
		EventService.getLogFacility().debug().write("JMS session " + connName + " is recycling MessageDispatcher context id " +
			uid + " during finalize");

		synchronized(ReusableIds_)
		{
			ReusableIds_.add(uid);
		}
	}

	protected static int getLatestExecutionContextId()
	{
		// Reuses the most recently recycled id first, otherwise takes the next new one. For
		// example, with an empty pool and a counter at 3, it returns 3 and the counter becomes 4;
		// with a pool of [5, 2], it returns 2.
		int uid;
		synchronized(ReusableIds_)
		{
			if(ReusableIds_.isEmpty())
			{
				uid = LatestExecutionContextId_;
				++LatestExecutionContextId_;
			}
			else
			{
				uid = ReusableIds_.remove(ReusableIds_.size() - 1);
			}
		}
		return uid;
	}

	///////////////////////////////////////////////////////////////////////
	// Data
	///////////////////////////////////////////////////////////////////////
	protected static IntArrayList ReusableIds_ = new IntArrayList();
	/**
	 * Guarded by the ReusableIds_ lock, not by a lock of its own.
	 */
	protected static int LatestExecutionContextId_ = 0;

	/**
	 * Final, so whether a session has a dispatcher never changes after construction.
	 */
	protected final MessageDispatcher msgDispatcher_;
	protected MessageListener listener_;
	protected final ESConnection connection_;
	/**
	 * Set once by close and checked by createTopic and createTemporaryTopic.
	 */
	protected final AtomicBoolean isClosed_ = new AtomicBoolean(false);
	protected String name_;
	/**
	 * Copy-on-write lists let registration and removal run while close is iterating over them.
	 */
	protected final CopyOnWriteArrayList<ESMessageConsumer> consumers_ = new CopyOnWriteArrayList<ESMessageConsumer>();
	protected final CopyOnWriteArrayList<ESMessageProducer> producers_ = new CopyOnWriteArrayList<ESMessageProducer>();
}
