/*
 * Supplies the array and default-argument forms of the broker operations by forwarding to
 * single-item overloads, and stores the broker's id and name. Each array form returns false for a
 * null or empty array and true otherwise, whatever the per-element calls return.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;

import java.util.List;

/**
 * Base class for IESEventBroker implementations.
 */
public abstract class ESEventBrokerBase implements IESEventBroker {

	/**
	 * This class has no setter for the id, so subclasses must assign it; until they do, getId
	 * returns 0.
	 */
	protected int eventBrokerId_;
	protected String eventBrokerName_;

    /**
     * Get this EventBroker's ID.
     *
     * @return this EventBroker's ID.
     */
    @Override
    public int getId() {
        return eventBrokerId_;
    }

	@Override
	public final String getName() {
		return eventBrokerName_;
	}
	
	public final void setName(String name) {
		eventBrokerName_ = name;
	}
    
    @Override
    public boolean initialize() {
    	// This default hook does no work and returns true; subclasses override it when setup can
    	// fail.
    	return true;
    }

	@Override
	public boolean isAdvertised(ESTopic topic) {
		List list = getAllAdvertisedTopics();
		// A null list counts as not advertised, and contains relies on ESTopic's equals.
		return null != list ? list.contains(topic) : false;
	}

    @Override
    public final boolean advertise(IESPublisher publisher, ESTopic topic[]) {
    	if(null == topic || 0 == topic.length){
    		return false;
    	}
		// Elements go to the single-topic overload in array order, and null elements are passed
		// through unchanged.
		for(ESTopic t : topic) {
			advertise(publisher, t);
		}
		// This returns true even if some per-element calls fail, because their results are
		// discarded.
		return true;
	}
    
	@Override
	public final boolean unadvertise
		(IESPublisher publisher, ESTopic topic[]) 
	{
    	if(null == topic || 0 == topic.length){
    		return false;
    	}
		for(ESTopic t : topic) {
			unadvertise(publisher, t);
		}
		return true;
	}
	
	@Override
	public final boolean publish(IESPublisher publisher, ESEventBase[] event){
    	if(null == event || 0 == event.length){
    		return false;
    	}
		for(ESEventBase e : event) {
			publish(publisher, e);
		}
		return true;
	}

	@Override
	public final boolean subscribe
    	(IESSubscriber subscriber, 
    	ESTopic topic)
	{
		// This forwards with a null synchronizer, as the other convenience overloads below also
		// do.
		return subscribe(subscriber, topic, null);
	}
	
	@Override
	public final boolean subscribe
		(IESSubscriber subscriber,
		ESTopic[] topic)
	{
		return subscribe(subscriber, topic, null);
	}
	
	@Override
	public final boolean subscribe
	    (IESSubscriber subscriber, 
	    ESTopic[] topic, 
	    ESSubscriptionSynchronizer subSynchronizer) 
	{
	    if(null == topic || 0 == topic.length){
	    	return false;
	    }
	    for(ESTopic t : topic) {
	    	subscribe(subscriber, t, subSynchronizer);
	    }
	    return true;
	}
	
	@Override
	public final boolean unsubscribe
		(IESSubscriber subscriber,
		ESTopic topic)
	{
		return unsubscribe(subscriber, topic, null);
	}
	
	@Override
	public final boolean unsubscribe
	    (IESSubscriber subscriber, 
	    ESTopic topic[])
	{
		return unsubscribe(subscriber, topic, null);
	}
	
	@Override
	public final boolean unsubscribe
	    (IESSubscriber subscriber,
	    ESTopic topic[], 
	    ESSubscriptionSynchronizer subSynchronizer){
	    if(null == topic || 0 == topic.length){
	    	return false;
	    }
		for(ESTopic t: topic) {
			unsubscribe(subscriber, t, subSynchronizer);
		}
		return true;
	}

}
