/*
 * Publishes targeting record events for each subscription identifier and tracks which listeners
 * receive them. Listeners join and leave an identifier through openEventFlow and closeEventFlow,
 * which keep a synchronized map of listener lists and call hooks on the first open and the last
 * close. Subclasses push records through sendRecordForSubscriptionId, which wraps each record in
 * an event. The event then goes to a dispatching thread if initialize created one, or is
 * dispatched at once. Dispatching delivers to one listener, or to every listener of the
 * identifier, either directly or through an optional Buffer that keeps the latest event per
 * listener and identifier. requestEvent replays the stored last record to one listener as a
 * requested event.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.collections.list.CopyOnWriteArrayListExt;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractReport;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.RPTBufferedElement;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.multibin.DefaultBin;
import com.zalrizo.util.multibin.DefaultSingleBinManager;
import com.zalrizo.util.multibin.MultiBinEventThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Base class for all targeting event sources.
 */
public abstract class RPTTargetingEventSource extends RPTAbstractReport implements IRPTTargetingEventSource
{
    
    /**
     * Pairs an event with the single listener it is meant for, so the dispatcher delivers it to
     * that listener instead of broadcasting it; sendRecordForSubscriptionId creates these whenever
     * it is given a listener.
     */
    public static class DispatchingInfo
    {
        public DispatchingInfo(IRPTEventListener listener, RPTEvent event)
        {
            listener_ = listener;
            event_ = event;
        }
        
        public IRPTEventListener getListener()
        {
            return listener_;
        }
        
        public RPTEvent getEvent()
        {
            return event_;
        }
        
        public void setEvent(RPTEvent event)
        {
            event_ = event;
        }
        
        private IRPTEventListener listener_;
        private RPTEvent event_;
    }
    
    /**
     * Maps a subscription identifier to the list of its listeners.
     * Access is synchronized on the map itself.
     */
    protected final Map<Object, CopyOnWriteArrayListExt<IRPTEventListener> > subscriptionIdToListenerListMap_ = new HashMap<Object, CopyOnWriteArrayListExt<IRPTEventListener> >();
    
    
    /**
     * Initializes event dispatching thread for this event source. 
     * Call this method in implementation whenever the event source is ready to accept subscriptions.
     * @param targetDispatchingThread if true, no dispatching thread is created and events are dispatched synchronously
     * @param dispatchEventWithMergingEnabled whether pending non-requested events of the same subscription
     *      are merged in the dispatching thread
     */
    public void initialize(boolean targetDispatchingThread, boolean dispatchEventWithMergingEnabled)
    {
        // When the flag is false a thread is created and started, and later sends are queued on
        // it; when true, eventThread_ stays null and sendRecordForSubscriptionId dispatches on the
        // caller's thread.
        if (!targetDispatchingThread)
        {
            eventThread_ = createEventThread(createEventDispatcher(), dispatchEventWithMergingEnabled);
            eventThread_.startDispatching(); 
        }
    }
    
    public void setBuffer(Buffer b)
    {
    	// A non-null buffer routes every broadcast event through Buffer.processEvent; events
    	// addressed to one listener bypass it.
    	this.buffer = b;
    }

	protected IEventDispatcher createEventDispatcher() {
        // Queued objects are either a DispatchingInfo, delivered to its own listener, or a bare
        // RPTTargetingRecordEvent, broadcast to all listeners of its subscription; any other
        // object would fail the cast.
        return new IEventDispatcher() {
            @Override
            public void dispatchEvent(Object event) {
                if (event instanceof DispatchingInfo) {
                    DispatchingInfo dispatchingInfo = (DispatchingInfo) event;
                    dispatchTargetingRecordEvent(dispatchingInfo.getListener(), (RPTTargetingRecordEvent) dispatchingInfo.getEvent());
                } else {
                    dispatchTargetingRecordEvent(null, (RPTTargetingRecordEvent) event);
                }
            }
        };
    }

    /**
     * Creates target dispatching thread for this event source. 
     * In custom targeting event source implementation you may call super.createEventThread(iEventDispatcher, true)
     * instead of implementing this method from the scratch.
     */
    @Nonnull protected MultiBinEventThread createEventThread(IEventDispatcher iEventDispatcher, boolean useWeakerGivenBasedDiagnosticsEvents)
    {
        DefaultSingleBinManager multibinManager = new DefaultSingleBinManager();
        // With the flag set, CoalescingBin merges queued non-requested events per subscription
        // identifier; otherwise DefaultBin keeps every event.
        multibinManager.initialize((useWeakerGivenBasedDiagnosticsEvents ? new CoalescingBin() : new DefaultBin()));
        return new MultiBinEventThread(iEventDispatcher, "Targeting event source thread", multibinManager);
    }

	
	@Override
	protected void processCustomEvent(RPTEvent event)
	{
	}

	@Override
	public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException
	{
	}
    
	
	@Override
	public abstract String getName();
	
	
    /**
     * Turns the key array built by prepareSubscriptionArray into the identifier used as a HashMap
     * key in subscriptionIdToListenerListMap_, so equal key values must yield equal identifiers.
     */
    protected abstract Object composeSubscriptionIdentifier(Object[] keyValues);
    
    @Override
	public Object composeSubscriptionIdentifier(Object[] targetingRecordFieldValues, IRPTRecord record, IRPTRecordContext recordContext, int[] keyIndexes)
    {
		return composeSubscriptionIdentifier(prepareSubscriptionArray(targetingRecordFieldValues, record, recordContext, keyIndexes));
	}

	/**
	 * Appends the record's key fields to the given values, reading each key index as numeric or
	 * string according to the record context. For example, values {"EU"} and keyIndexes {3, 7},
	 * where field 3 is numeric and field 7 is not, give {"EU", numeric value at 3, string value at
	 * 7}. A null value array counts as empty; keyIndexes must not be null.
	 */
	public static Object[] prepareSubscriptionArray(Object[] targetingRecordFieldValues, 
			IRPTRecord record, IRPTRecordContext recordContext, int[] keyIndexes) {
		Object []keyValues;
		int right = keyIndexes.length;
		int left = null != targetingRecordFieldValues ? targetingRecordFieldValues.length : 0; 
		keyValues = new Object[left + right];
		if (null != targetingRecordFieldValues)
		{
			System.arraycopy(targetingRecordFieldValues, 0, keyValues, 0, left);
		}
		for(int i = 0; i < right; ++i)
		{
			if (recordContext.isFieldNumericAt(keyIndexes[i]))
			{
				keyValues[i + left] = record.getNumericFieldValueAt(keyIndexes[i]);
			}
			else
			{
				keyValues[i + left] = record.getStringFieldValueAt(keyIndexes[i]);
			}
		}
		return keyValues;
	}
	
	
	/**
	 * Gets the last record stored in the targeting event source 
	 * for the given subscription identifier.
	 * 
	 * @param subscriptionId
     *      Identifies the record being searched for.
	 * @return the last record for the subscription id, or null if there is none
	 */
    public abstract IRPTRecord getLastRecord(Object subscriptionId);
    
    
    /**
     * Defines whether or not the last record of the given subscription 
     * must be cloned before it is sent to a requesting listener.
     * @return true if the last record must be cloned; false otherwise.
     */
    protected abstract boolean isLastRecordVolatile(Object subscriptionId);

    
    
	/**
	 * Called when the first listener opens the event flow of the given subscription identifier.
	 * Default implementation does nothing.
	 * 
	 * @param subscriptionId
     *      The subscription identifier whose event flow has been opened.
	 */
	protected void onFirstListenerOpensEventFlow(Object subscriptionId)
	{
	} //onFirstListenerOpensEventFlow
	
	
	
	/**
	 * Called when the last listener closes the event flow of the given subscription identifier.
	 * Default implementation does nothing.
	 * 
	 * @param subscriptionId
     *      The subscription identifier whose event flow has been closed.
	 */
	protected void onLastListenerClosesEventFlow(Object subscriptionId)
	{
	} //onLastListenerClosesEventFlow
	
	

	/**
	 * Sends the record to all listeners of the subscription.
	 */
    protected void sendRecordForSubscriptionId(IRPTRecord record, Object subscriptionId, boolean isRequested)
    {
    	sendRecordForSubscriptionId(null, record, subscriptionId, isRequested);
    }

    /**
     * Sends the record to the given listener, or to all listeners of the subscription if the listener is null.
     */
	protected void sendRecordForSubscriptionId(IRPTEventListener listener, IRPTRecord record, Object subscriptionId, boolean isRequested)
	{
        IRPTRecordContext recordContext = record.getRecordContext();
        // The event context is rebuilt only when the record's context differs by identity from the
        // cached one; otherwise consecutive events share the same RPTRecordEventContext. A switch
        // between two non-null contexts is logged only under a code-checked profile.
        if (recordContext != recordContext_)
        {
            if (recordContext_ != null)
            {
                if (RunningProfile.isCodeChecked()) {
                    GlobalSystem.getLogFacility().warning().write("Different record contexts in '" + getName() + "' targeting event source. " + recordContext + "/" + recordContext_);
                }
            }
            recordContext_ = recordContext;
            recordEventContext_ = new RPTRecordEventContext(recordContext_);
        }
        RPTTargetingRecordEvent recordEvent = new RPTTargetingRecordEvent(this, subscriptionId, recordEventContext_, record, isRequested, false);

        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
            GlobalSystem.getLogFacility().debug().write(RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, recordEvent), 
                                                        GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
        }
        if(null != eventThread_)
        {
            // A null listener posts the bare event so the dispatcher broadcasts it; with a
            // listener the event is wrapped in DispatchingInfo, which CoalescingBin never merges
            // because it is not a record event.
            eventThread_.postEvent(listener != null ? new DispatchingInfo(listener, recordEvent) : recordEvent);
        }
        else
        {
            dispatchTargetingRecordEvent(listener, recordEvent);
        }
    }

    
    /**
     * Dispatches the event to the given listener, or, if it is null, to all listeners subscribed
     * to the event's subscription identifier (through the buffer if one is set).
     */
    protected void dispatchTargetingRecordEvent(IRPTEventListener listener, RPTTargetingRecordEvent recordEvent)
    {
        // A targeted delivery skips both the listener map and the buffer.
        if (listener != null)
        {
            listener.processEvent(recordEvent);
            return;
        }
    	Object subscriptionId = recordEvent.getSubscriptionId();
        Object []listenerList = null; 
		// The listener array is taken under the map lock and iterated after the lock is released,
		// so listener callbacks and buffer work run without holding it.
		synchronized(subscriptionIdToListenerListMap_)
        {
            CopyOnWriteArrayListExt<IRPTEventListener> list = subscriptionIdToListenerListMap_.get(subscriptionId);
            if (null != list)
            {
            	listenerList = list.getArray();
            }
        }
        if (listenerList != null)
        {
        	if (buffer != null)
        	{
        		for (Object obj : listenerList)
        		{
        			buffer.processEvent((IRPTEventListener) obj, recordEvent);
        		}
        	}
        	else
        	{
	        	for (Object obj : listenerList)
	        	{
	        		IRPTEventListener eventListener = (IRPTEventListener) obj;
	        		eventListener.processEvent(recordEvent);
	        	}
        	}
        }
    }
	
    /**
     * Record context of the last sent record and the event context built from it.
     */
    private transient IRPTRecordContext recordContext_;
    private transient RPTRecordEventContext recordEventContext_;
    
	
    @Override
    public void openEventFlow(Object subscriptionId, IRPTEventListener listener)
    {
    	boolean justOpened = false;
    	// Adding the same listener twice has no effect. justOpened is set only when this call adds
    	// the first listener of the identifier, and the hook runs after the lock is released.
    	synchronized (subscriptionIdToListenerListMap_) {
            CopyOnWriteArrayListExt<IRPTEventListener> list = subscriptionIdToListenerListMap_.get(subscriptionId);
            if (list == null)
            {
                list = new CopyOnWriteArrayListExt<IRPTEventListener>();
                subscriptionIdToListenerListMap_.put(subscriptionId, list);
            }
            boolean alreadySubscribed = list.contains(listener);
            if (!alreadySubscribed) {
                list.add(listener);
            }
            if (!alreadySubscribed && list.size() == 1)
            {
            	justOpened = true;
            }
    	}
    	if (justOpened)
    	{
			onFirstListenerOpensEventFlow(subscriptionId);
    	}
    }
    
    @Override
    public void closeEventFlow(Object subscriptionId, IRPTEventListener listener)
    {
    	boolean justClosed = false;
    	// Removing the last listener also deletes the map entry, so a later openEventFlow counts
    	// as a first open again. An unknown identifier, or a listener that is not in the list,
    	// changes nothing and fires no hook.
    	synchronized (subscriptionIdToListenerListMap_) {
            CopyOnWriteArrayListExt<IRPTEventListener> list = subscriptionIdToListenerListMap_.get(subscriptionId);
            if (null != list)
            {
                if (list.remove(listener))
                {
                    if (list.isEmpty())
                    {
                        subscriptionIdToListenerListMap_.remove(subscriptionId);
                        justClosed = true;
                    }
                }
            }
    	}
        if (justClosed)
        {
    		onLastListenerClosesEventFlow(subscriptionId);
        }
    }
	

    @Override
    public synchronized void removeListener(IRPTEventListener listener)
    {
        // Failures from the superclass and from the buffer are logged and do not stop the listener
        // from being taken out of every subscription list below.
        try {
        	super.removeListener(listener);
        } catch (RPTAccessException e) {
      		GlobalSystem.getLogFacility().error().write(e);
        }
    	    	
        try {
        	if (buffer != null)
        	{
        		buffer.removeListener(listener);
        	}
        } catch (RPTAccessException e) {
        	GlobalSystem.getLogFacility().error().write(e);
        }
        
    	Collection<Object> justClosedEventFlows = null;
    	synchronized(subscriptionIdToListenerListMap_)
    	{
	    	// Emptied lists stay in the map here, and the close hook runs once for each identifier
	    	// whose list became empty, after the map lock is released. A later openEventFlow on
	    	// such an identifier adds to the empty list, sees size 1 and fires the open hook
	    	// again.
	    	for (Object subscriptionId : subscriptionIdToListenerListMap_.keySet())
	    	{
	            CopyOnWriteArrayListExt<IRPTEventListener> list = subscriptionIdToListenerListMap_.get(subscriptionId);
	            if (list.remove(listener))
	            {
	                if (list.isEmpty())
	                {
	                	if (justClosedEventFlows == null)
	                	{
	                		justClosedEventFlows = new ArrayList<Object>();
	                	}
	                	justClosedEventFlows.add(subscriptionId);
	                }
	            }
	    	}
    	}
        if (justClosedEventFlows != null)
        {
        	for (Object subscriptionId : justClosedEventFlows)
        	{
    			onLastListenerClosesEventFlow(subscriptionId);
        	}
        }
    }
					
	@Override
	public synchronized void requestEvent(Object subscriptionId, IRPTEventListener listener) throws RPTAccessException, RPTIllegalListenerException
	{
		// Nothing is sent when the source holds no last record. A volatile record is cloned so the
		// listener gets its own copy. The event is flagged as requested and goes only to the given
		// listener, through the dispatching thread when one exists.
		IRPTRecord lastRecord = getLastRecord(subscriptionId);
        if (lastRecord != null)
        {
        	if (isLastRecordVolatile(subscriptionId))
        	{
        		lastRecord = (IRPTRecord) lastRecord.clone();
        	}
        	sendRecordForSubscriptionId(listener, lastRecord, subscriptionId, true);
        }
	}

    
    @Override
	public IRPTElementSpec getSpec() throws RPTAccessException 
	{
		return null;
	}

	@Override
	public boolean setSpec(IRPTElementSpec spec) throws RPTAccessException,
			RPTElementStructureException {
		return false;
	}
	
	
	/**
	 * Returns an empty state event.
	 */
	@Override
	protected RPTStateEvent createEmptyStateEvent(IRPTStateQuery query)
	{
		return new RPTStateEvent(this, new RPTEvent[0], query, true, true, false, false);
	}

	protected MultiBinEventThread eventThread_;	//link to the event dispatching thread
	private Buffer buffer; 
	
    /**
     * Merges pending non-requested record events of the same subscription identifier,
     * while requested events are queued as they are.
	 */
	@NotThreadSafe private static class CoalescingBin extends DefaultBin<Object>
	{
		/**
		 * Maps a subscription identifier to the event queued for it, from that event's push until
		 * its pop.
		 */
		private Map<Object,RPTTargetingRecordEvent> pendingEvents = new HashMap<Object,RPTTargetingRecordEvent>();

		@Override
		public void push(Object o)
		{
			// The first non-requested event of an identifier is queued and remembered. Later ones
			// are not queued; instead their record's values are applied to the queued event's
			// record through updateFieldValues. So two updates for identifier X before the thread
			// pops yield one delivered event carrying the second record's values. Requested
			// events, DispatchingInfo objects and anything else are queued unchanged.
			Object key = coalescingKey(o);
			if (key != null)
			{
				RPTTargetingRecordEvent newEvent = (RPTTargetingRecordEvent) o;
				RPTTargetingRecordEvent currentEvent = pendingEvents.get(key);
				if (currentEvent == null)
				{
					pendingEvents.put(key, newEvent);
					super.push(o);
				}
				else
				{
					//merge values to ensure the latest updates
					IRPTMutableRecord currentRecord = (IRPTMutableRecord) currentEvent.getNewRecord();
					currentRecord.updateFieldValues(newEvent.getNewRecord());
				}
			}
			else
			{
				super.push(o);
			}
		}

		@Override
		public Object pop()
		{
			Object result = super.pop();
			Object key = coalescingKey(result);
			if (key != null)
			{
				// Dropping the key makes the next event for that identifier be queued anew rather
				// than merged into one already handed to the dispatcher.
				pendingEvents.remove(key);
			}
			return result;
		}
		
		private static Object coalescingKey(Object o)
		{
			if (!(o instanceof RPTTargetingRecordEvent))
			{
				return null;
			}
			else if (((RPTTargetingRecordEvent) o).isRequested())
			{
				return null;
			}
			else
			{
				return ((RPTTargetingRecordEvent) o).getSubscriptionId();
			}
		}
	}
	
	public static class Buffer extends RPTBufferedElement<RPTBufferedElementSpec>
	{
		/**
		 * For each listener, compared by identity, holds the latest event per subscription
		 * identifier; a newer event for the same pair replaces the older one.
		 */
		private Map<IRPTEventListener,Map<Object, RPTTargetingRecordEvent>> listenerEventMap;
		
		/**
		 * eventCount is the flush threshold from the spec; pendingCount counts every processEvent
		 * call since the last flush, including calls that replaced an earlier event.
		 */
		private int eventCount;
		private int pendingCount;
		
		public Buffer(RPTBufferedElementSpec spec) throws RPTElementStructureException {
			super(spec);
		}
		@Override
		protected void applySpec(RPTBufferedElementSpec spec) {
			listenerEventMap = new IdentityHashMap<IRPTEventListener,Map<Object, RPTTargetingRecordEvent>>();
			eventCount = spec.getEventCount();
			super.applySpec(spec);
		}


		@Override
		public void flushBuffer()
		{
			Map<IRPTEventListener,Map<Object, RPTTargetingRecordEvent>> flushedListenerEventMap = null;
			synchronized (this)
			{
				// The map is swapped before clearState runs, so clearState empties the fresh map
				// and resets pendingCount while the taken map is delivered outside the lock.
				// Nothing is flushed when no event arrived since the last flush.
				if (isFilled())
				{
					flushedListenerEventMap = listenerEventMap;
					listenerEventMap = new IdentityHashMap<IRPTEventListener, Map<Object, RPTTargetingRecordEvent>>();
					clearState();
				}
			}
			if (flushedListenerEventMap != null)
			{
				for (Map.Entry<IRPTEventListener,Map<Object, RPTTargetingRecordEvent>> entry : flushedListenerEventMap.entrySet())
				{
					IRPTEventListener listener = entry.getKey();
					Collection<RPTTargetingRecordEvent> events = entry.getValue().values();
					if (!events.isEmpty())
					{
						// Several identifiers pending for one listener are delivered as one group
						// event, whose source and volatility come from the first array entry;
						// entries follow HashMap iteration order. A single pending event is
						// delivered as it is.
						RPTTargetingRecordEvent[] eventArray = events.toArray(new RPTTargetingRecordEvent[events.size()]);
						RPTTargetingRecordEvent firstEvent = eventArray[0];
						if (eventArray.length > 1)
						{
							listener.processEvent(new RPTTargetingRecordGroupEvent(firstEvent.getSource(), eventArray, firstEvent.isEventDataVolatile()));
						}
						else
						{
							listener.processEvent(firstEvent);
						}
					}
				}
			}
		}
		
		@Override
		protected synchronized void clearState()
		{
			super.clearState();
			listenerEventMap.clear();
			pendingCount = 0;
		}

		@Override
		protected boolean isFilled()
		{
			return pendingCount > 0;
		}
		
		@Override
		public void flushAndStopBuffering(int bufferingLevel) 
		{
			// The buffering level is ignored; this call only flushes.
			flushBuffer();
		}

		public void processEvent(IRPTEventListener entry, RPTTargetingRecordEvent event)
		{
			boolean full;
			synchronized (this)
			{
			Map<Object, RPTTargetingRecordEvent> eventMap = listenerEventMap.get(entry);
			if (eventMap == null)
			{
				eventMap = new HashMap<Object, RPTTargetingRecordEvent>();
				listenerEventMap.put(entry, eventMap);
			}
			eventMap.put(event.getSubscriptionId(), event);
			
			pendingCount++;
			// A threshold of zero or less never triggers a flush here. With eventCount 3, three
			// events for the same listener and identifier reach the threshold, and the flush
			// delivers only the last of them.
			full = eventCount > 0 && pendingCount >= eventCount;
			}
			if (full)
			{
				// The flush runs after the lock is released, so listeners are called without
				// holding it.
				flushBuffer();
			}
		}

		@Override
		public synchronized void removeListener(IRPTEventListener entry) throws RPTAccessException
		{
			// Drops that listener's pending events and leaves pendingCount unchanged.
			listenerEventMap.remove(entry);
		}
	}
}
