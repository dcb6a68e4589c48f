/*
 * Tracks which records of one targeted listener depend on which subscription identifiers of which
 * targeting event sources, and drives the event flows for that listener. subscribeRecord stores
 * each subscription twice. The standing copy opens the source's event flow on first use. The
 * pending-request copy comes with an event request that executeRequest later sends to the source.
 * getSubscriptionsForTargetingEvent maps incoming events back to record subscriptions: requested
 * events consume the pending entry, while other events read the standing one. unsubscribeRecord
 * and clearSubscriptions remove standing entries and close the matching event flows.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.lazy.HashMapFactory;
import com.zalrizo.util.map.lazy.HashSetFactory;
import com.zalrizo.util.map.lazy.LazyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the record subscriptions of one targeted listener to targeting event sources.
 */
public class RPTTargetingEventSourceContainer
{
    /**
     * Two-level index from source name, then subscription identifier, to a Subscription holding
     * the records bound to that identifier; every public method synchronizes on the instance.
     */
    private static class SubscribedRecords
    {
        /**
         * Works in one of two modes. Single mode, with identifier and singleSubscription set,
         * covers one record identifier. Map mode, with identifier null and
         * subscriptionsByIdentifier set, is used once records with different identifiers share the
         * subscription. In both modes subscriptions points at the collection that
         * getRecordSubscriptions returns.
         */
        private static class Subscription {
            private Object identifier;
            private RPTTargetingRecordSubscriptions singleSubscription;
            private Collection<RPTTargetingRecordSubscriptions> subscriptions;
            private Map<Object, RPTTargetingRecordSubscriptions> subscriptionsByIdentifier;
            
            public Subscription(IRPTRecord record, RPTTargetingFieldSet fieldSet) {
                this.identifier = record.getIdentifier();
                this.singleSubscription = new RPTTargetingRecordSubscriptions(record, fieldSet);
                this.subscriptions = Collections.<RPTTargetingRecordSubscriptions>singletonList(this.singleSubscription);
            }
            
            public void add(IRPTRecord record, RPTTargetingFieldSet fieldSet) {
                if (this.identifier != null) {
                    // A record with an equal identifier only adds a field set. A different
                    // identifier switches to map mode: the existing subscription moves into a
                    // small ConcurrentHashMap whose live values() view becomes the subscriptions
                    // collection.
                    if (this.identifier.equals(record.getIdentifier())) {
                        this.singleSubscription.addFieldSet(fieldSet);
                    } else {    // create map
                        this.subscriptionsByIdentifier = new ConcurrentHashMap<Object, RPTTargetingRecordSubscriptions>(2, 0.75f, 1);
                        this.subscriptionsByIdentifier.put(this.identifier, this.singleSubscription);
                        this.subscriptionsByIdentifier.put(record.getIdentifier(), new RPTTargetingRecordSubscriptions(record, fieldSet));
                        this.subscriptions = this.subscriptionsByIdentifier.values();

                        // nullify single subscription properties
                        this.identifier = null;
                        this.singleSubscription = null;
                    }
                } else {
                    // check if this is a first subscription for the record
                    RPTTargetingRecordSubscriptions subscriptions = this.subscriptionsByIdentifier.get(record.getIdentifier());
                    if (subscriptions == null) {
                        subscriptions = new RPTTargetingRecordSubscriptions(record, fieldSet);
                        this.subscriptionsByIdentifier.put(record.getIdentifier(), subscriptions);
                    } else {
                        subscriptions.addFieldSet(fieldSet);
                    }
                }
            }
            
            /**
             * In single mode the result is whatever removeFieldSet returns. In map mode it stays
             * false even when a record's entry is dropped, so removeRecord keeps the Subscription.
             * When one record identifier is left, the map folds back into single mode; for
             * example, with records A and B, losing B's last field set leaves single mode holding
             * A.
             */
            public boolean remove(IRPTRecord record, RPTTargetingFieldSet fieldSet) {
                boolean removed = false;
                if (this.identifier != null) {
                    // Compared with equals, as in add, so an equal but different
                    // identifier object is matched here in single mode.
                    if (this.identifier.equals(record.getIdentifier())) {
                        removed = this.singleSubscription.removeFieldSet(fieldSet);
                    }
                } else {
                    RPTTargetingRecordSubscriptions subscriptions = this.subscriptionsByIdentifier.get(record.getIdentifier());
                    if (subscriptions != null && subscriptions.removeFieldSet(fieldSet)) {
                        // no more field sets for the record, remove it. 
                        this.subscriptionsByIdentifier.remove(record.getIdentifier());
                        // copy back to single subscription mode
                        if (this.subscriptionsByIdentifier.size() == 1) {
                            Map.Entry<Object, RPTTargetingRecordSubscriptions> idRec = this.subscriptionsByIdentifier.entrySet().iterator().next();
                            this.identifier = idRec.getKey();
                            this.singleSubscription = idRec.getValue();
                            this.subscriptions = Collections.<RPTTargetingRecordSubscriptions>singletonList(this.singleSubscription);
                            this.subscriptionsByIdentifier = null;
                        }
                    }
                }
                
                return removed;
            }
            
            public Collection<RPTTargetingRecordSubscriptions> getRecordSubscriptions() {
                return this.subscriptions;
            }
        }
        
        /**
         * Results of get are used without a null check throughout, so every lookup by source name
         * is expected to yield an inner map.
         */
        private final Map<String, Map<Object, Subscription>> recordsBySource = LazyMap.create(HashMapFactory.<String, Object, Subscription>Instance());
        
        /**
         * Returns true only when the identifier had no Subscription under this source, which is
         * the caller's cue to open the event flow; later records for it join the existing
         * Subscription.
         */
        public synchronized boolean addRecord(String name, Object subscriptionId, IRPTRecord record, RPTTargetingFieldSet fieldSet)
        {
            Map<Object, Subscription> mapForName = this.recordsBySource.get(name);
            
            boolean listenerAdded = false;
            // check if this is a first subscription for the subscription id
            Subscription subscription = mapForName.get(subscriptionId);
            if (subscription == null) {
                listenerAdded = true;
                mapForName.put(subscriptionId, new Subscription(record, fieldSet));
            } else {
                subscription.add(record, fieldSet);
            }
            
            return listenerAdded; 
        }
        
        /**
         * Returns true and drops the identifier's entry only when Subscription.remove reports it;
         * the caller then closes the event flow.
         */
        public synchronized boolean removeRecord(String name, Object subscriptionId, IRPTRecord record, RPTTargetingFieldSet fieldSet)
        {
            boolean recordRemoved = false;
            Map<Object, Subscription> mapForName = recordsBySource.get(name);
            Subscription subscription = mapForName.get(subscriptionId);
            if (subscription != null && subscription.remove(record, fieldSet))
            {
                recordRemoved = true;
                mapForName.remove(subscriptionId);
            }
            
            return recordRemoved;
        }
        
        public synchronized Collection<RPTTargetingRecordSubscriptions> getRecords(String name, Object subscriptionId)
        {
            Subscription subscription = this.recordsBySource.get(name).get(subscriptionId);
            return subscription != null ? subscription.getRecordSubscriptions() : null;
        }
        
        /**
         * Removes the whole entry while returning it, so a requested event is matched to its
         * pending subscriptions once; returns null when nothing is waiting.
         */
        public synchronized Collection<RPTTargetingRecordSubscriptions> removeRecords(String name, Object subscriptionId)
        {
            Subscription subscription = this.recordsBySource.get(name).remove(subscriptionId);
            return subscription != null ? subscription.getRecordSubscriptions() : null;
        }
        
        /**
         * Copies the identifiers under each source name before everything is cleared, so the
         * caller can close each event flow afterwards.
         */
        public synchronized Map<String, Set<Object>> clear()
        {
            Map<String, Set<Object>> oldRecords = new HashMap<String, Set<Object>>();
            for (Map.Entry<String, Map<Object, Subscription>> entry : this.recordsBySource.entrySet()) {
                oldRecords.put(entry.getKey(), new HashSet<Object>(entry.getValue().keySet()));
            }

            this.recordsBySource.clear();
            return oldRecords;
        }
    }
    
    /**
     * Subscriptions whose event flow is open.
     */
    private SubscribedRecords subscribedRecords = new SubscribedRecords();
    
    /**
     * Subscriptions still waiting for the reply to their event request.
     */
    private SubscribedRecords requestedRecords = new SubscribedRecords();

    /**
     * Event requests are delayed until executeRequest is called.
     */
    private EventRequestContainer eventRequests = new EventRequestContainer(); 
    
	/**
	 * One container is owned by one targeted object. 
	 */
    protected IRPTTargetedEventListener listener_;

	/**
	 * Normal constructor.
	 * @param listener
	 * 		must be non-null
	 */
	public RPTTargetingEventSourceContainer(IRPTTargetedEventListener listener)
	{
		if (listener == null)
		{
			throw new java.lang.IllegalArgumentException("Event listener cannot be null");
		}
		listener_ = listener;
	}
	

    public synchronized void subscribeRecord(RPTTargetingFieldSet a_fieldSet, Object subscriptionId, IRPTRecord record)
    {
        String sourceName = a_fieldSet.getSourceName();
        // Only the first record for an identifier under this source opens the event flow. Every
        // call adds a pending-request entry and queues an event request, which is sent only when
        // executeRequest runs.
        if (this.subscribedRecords.addRecord(sourceName, subscriptionId, record, a_fieldSet)) {
            IRPTTargetingEventSource eventSource = a_fieldSet.getEventSource();
            eventSource.openEventFlow(subscriptionId, getListener());
        }

        this.requestedRecords.addRecord(sourceName, subscriptionId, record, a_fieldSet);
        this.eventRequests.addEventRequest(subscriptionId, a_fieldSet.getEventSource(), getListener());
    }
    
    public synchronized void unsubscribeRecord(RPTTargetingFieldSet a_fieldSet, Object subscriptionId, IRPTRecord record)
    {
        String sourceName = a_fieldSet.getSourceName();
        // The pending-request entry goes first, so a later reply no longer carries this field set.
        // The flow is closed only when removeRecord reports the Subscription gone, on the source
        // registered under the field set's source name.
        this.requestedRecords.removeRecord(sourceName, subscriptionId, record, a_fieldSet);
        
        if (this.subscribedRecords.removeRecord(sourceName, subscriptionId, record, a_fieldSet)) {
            IRPTTargetingEventSource source = getTargetingSource(sourceName);
            source.closeEventFlow(subscriptionId, getListener());
        }
    }
    
    public void executeRequest()
    {
        this.eventRequests.executeRequest();
    }
    
    protected static IRPTTargetingEventSource getTargetingSource(String a_sourceName)
    {
        return RPTTargetingEventSourceManager.getInstance().getTargetingSource(a_sourceName);
    }


    /**
     * Closes all open event flows and clears the subscriptions. 
     */
    public synchronized void clearSubscriptions() 
    {
        // Each identifier with a standing subscription gets one closeEventFlow call on the source
        // looked up by name. Pending-request entries are cleared afterwards, while requests
        // already queued in eventRequests remain.
        Map<String, Set<Object>> subscribedRecordsForUnsubscription = this.subscribedRecords.clear();
        for (Map.Entry<String, Set<Object>> entry : subscribedRecordsForUnsubscription.entrySet()) {
            String sourceName = entry.getKey();
            IRPTTargetingEventSource eventSource = getTargetingSource(sourceName);
            for (Object subscriptionId : entry.getValue()) {
                eventSource.closeEventFlow(subscriptionId, getListener());
            }
        }

        this.requestedRecords.clear();
    }
    
    public Collection<RPTTargetingRecordSubscriptions> getSubscriptionsForTargetingEvent(RPTTargetingRecordEvent recordEvent)
    {
        // Requested events consume the pending entry, so a second reply for the same identifier
        // finds nothing; ordinary events leave the standing entry in place. A missing entry gives
        // an empty list rather than null.
        Collection<RPTTargetingRecordSubscriptions> subscriptions = recordEvent.isRequested() ? 
            this.requestedRecords.removeRecords(recordEvent.getTargetingSourceName(), recordEvent.getSubscriptionId()) :
            this.subscribedRecords.getRecords(recordEvent.getTargetingSourceName(),  recordEvent.getSubscriptionId()); 

        return subscriptions != null ? subscriptions : Collections.<RPTTargetingRecordSubscriptions>emptyList();
    }
    
    protected IRPTEventListener getListener() 
    {
        // A containing chain report, when one exists, stands in for the targeted listener. Flows
        // are opened and closed under the same object as long as that report does not change.
        IRPTEventListener l = this.listener_.getContainingChainReport();
        return l == null ? this.listener_ : l;
    }
    
    protected static class EventRequestContainer
    {
    	protected static EventRequest createEventRequest(Object subscriptionId, IRPTEventListener listener)
    	{
    		return new EventRequest(subscriptionId, listener);
    	}
    	
    	protected static class EventRequest {
    		public EventRequest(Object subscriptionId, IRPTEventListener listener) {
    			subscriptionId_ = subscriptionId;
    			listener_ = listener;
    		}
    		public Object subscriptionId_;
    		public IRPTEventListener listener_;
    		
    		@Override
    		public int hashCode() {
    			return Math.abs(subscriptionId_.hashCode() + listener_.hashCode());
    		}
    		
    		@Override
    		public boolean equals(Object obj) {
    			if (!(obj instanceof EventRequest)) {
    				return false;
    			}
    			EventRequest other = (EventRequest)obj;
    			// Two requests are equal when the listener is the same object and the identifiers
    			// are equal or both null.
    			if (listener_ != other.listener_) {
    				return false;
    			}
    			return (subscriptionId_ != null && other.subscriptionId_ != null && subscriptionId_.equals(other.subscriptionId_))
    				|| (subscriptionId_ == null && other.subscriptionId_ == null);
    		}
    	}
    	
    	/**
    	 * Reused probe for the contains check in addEventRequest; it is filled in under the lock,
    	 * so no new object is made when the request is already queued.
    	 */
    	private EventRequest lookupRequest = new EventRequest(null, null);
    	
    	private Map<IRPTTargetingEventSource, Set<EventRequest>> requestsBySource = createRequestsBySourceMap();
    	
    	private static LazyMap<IRPTTargetingEventSource, Set<EventRequest>> createRequestsBySourceMap()
    	{
    		return LazyMap.create(HashSetFactory.Instance());
    	}
    	
    	public synchronized void addEventRequest(Object subscriptionId, IRPTTargetingEventSource tes, IRPTEventListener listener)
    	{
    		// Each source keeps at most one request per identifier and listener, so repeated
    		// subscriptions before executeRequest lead to a single requestEvent call.
    		Set<EventRequest> requestsForSource = requestsBySource.get(tes);
    		lookupRequest.subscriptionId_ = subscriptionId;
    		lookupRequest.listener_ = listener;
    		if (!requestsForSource.contains(lookupRequest))
    		{
    			requestsForSource.add(createEventRequest(subscriptionId, listener));
    		}
    	}
    	
    	public void executeRequest()
    	{
    		Map<IRPTTargetingEventSource, Set<EventRequest>> requestsBySourceCopy;
    		// The queued map is swapped for a fresh one under the lock and served outside it.
    		// requestEvent calls therefore run without the container lock, and requests added in
    		// the meantime wait for the next executeRequest.
    		synchronized (this)
    		{
    			if (requestsBySource.isEmpty())
    			{
    				return;
    			}
    			requestsBySourceCopy = requestsBySource;
    			requestsBySource = createRequestsBySourceMap();
    		}
    		
       		for (Map.Entry<IRPTTargetingEventSource, Set<EventRequest>> requestEntry : requestsBySourceCopy.entrySet())
    		{
    			IRPTTargetingEventSource tes = requestEntry.getKey();
        		for (EventRequest request : requestEntry.getValue())
        		{
        			IRPTEventListener listener = request.listener_;
        			// Requests with a null listener are skipped, and each failure is logged
        			// without stopping the remaining requests.
        			if (listener != null) {
        				try {
							tes.requestEvent(request.subscriptionId_, listener);
						} catch (RPTIllegalListenerException e) {
				      		GlobalSystem.getLogFacility().error().write(e);
						} catch (RPTAccessException e) {
				      		GlobalSystem.getLogFacility().error().write(e);
						}
        			}
        		}
    		}
    	}
    }
}
