/*
 * Bridges one internal broker and a list of external brokers in both directions.
 * subscribeForInternal puts one InternalSubscriber on the internal broker per topic; that
 * subscriber publishes each event that passes the filter to every external broker.
 * subscribeForExternal puts one ExternalSubscriber on each external broker present at that moment;
 * that subscriber advertises on the internal broker and republishes there. Per-topic filters sit
 * in maps beside the subscriber maps, and a missing or null filter lets every event through.
 * Brokers must be set or added before subscribing, since later additions do not receive earlier
 * subscriptions.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBroker;
import com.zalrizo.eventsrvc.IESPublisher;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.expr.bool.BoolExprEvaluatableProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ESExtGateway implements IESExtGateway {
	
	/**
	 * Does nothing; no setup is needed before the setters are used.
	 */
	public final void initialize() throws ESExtGatewayInitException {
	}

	public final void setInternalBroker(IESEventBroker internalBroker) {
		internalBroker_ = internalBroker; 
	}

	public final IESEventBroker getInternalBroker() {
		return internalBroker_;
	}

	public final void addExternalBroker(IESExtEventBroker externalBroker) {
		
		// extBrokers_ also serves as the lock for reading and changing the broker list.
		synchronized (extBrokers_) {
			// A null broker is ignored, but duplicates are kept, so a broker added twice gets each
			// internal event twice.
			if (externalBroker != null) {
				extBrokers_.add(externalBroker);
			}
		}
		
	}

	public final void removeExternalBroker(IESExtEventBroker externalBroker) {
		
		synchronized (extBrokers_) {
			// List.remove drops only the first equal entry.
			extBrokers_.remove(externalBroker);
		}
		
	}

	public final IESExtEventBroker[] getExternalBrokers() {

		IESExtEventBroker[] result;
		
		synchronized (extBrokers_) {

			// The brokers are copied into a fresh array under the lock, so callers can iterate it
			// without holding the lock.
			result = new IESExtEventBroker[extBrokers_.size()];
			
			Iterator extBrokersIter = extBrokers_.iterator();
			
			int idx = 0;
			while (extBrokersIter.hasNext()) {
				result[idx++] = (IESExtEventBroker) extBrokersIter.next();
			}
			
		}

		return result;
	}

	public final void subscribeForInternal(ESTopic topic, IESExtEventFilter filter) throws ESExtIllegalTopicFormatException {
		
		if (internalBroker_ != null) {

			synchronized (internalTopicToSubscriber_) {

				// There is only one subscriber per topic; a second call with another filter is
				// ignored and the first filter stays.
				if (! internalTopicToSubscriber_.containsKey(topic)) {

					InternalSubscriber intSubscriber = new InternalSubscriber();
					// If subscribe throws, neither map is updated, so a later call will try again.
					internalBroker_.subscribe(intSubscriber, topic);

					internalTopicToSubscriber_.put(topic, intSubscriber);	
					internalTopicToFilter_.put(topic, filter);
				}

			}

		}
		else {
			// Without an internal broker nothing is recorded, so setting the broker later does not
			// pick up this topic.
			EventService.getLogFacility().warning().write(new Object[] {
					"Internal event broker was not set. Republishing events from ", topic, "skipped."
			});
		}

	}
	
	public final void unsubscribeFromInternal(ESTopic topic) throws ESExtIllegalTopicFormatException {
		
		if (internalBroker_ != null) {

			synchronized (internalTopicToSubscriber_) {

				if (internalTopicToSubscriber_.containsKey(topic)) {

					InternalSubscriber intSubscriber = (InternalSubscriber) internalTopicToSubscriber_.get(topic);
					internalBroker_.unsubscribe(intSubscriber, topic);
					internalTopicToSubscriber_.remove(topic);
					internalTopicToFilter_.remove(topic);
				}

			}

		}
		else {
			EventService.getLogFacility().warning().write(new Object[] {
					"Internal event broker was not set. Unrepublishing events from ", topic, "skipped."
			});
		}
		
	}

	public final void subscribeForExternal(ESTopic topic, IESExtEventFilter filter) throws ESExtIllegalTopicFormatException {
		
		synchronized (externalTopicToSubscriber_) {

			// A broker that throws leaves the brokers before it subscribed and no map entry
			// recorded.
			if (! externalTopicToSubscriber_.containsKey(topic)) {

				ExternalSubscriber extSubscriber = new ExternalSubscriber();

				for (IESExtEventBroker extBroker : (List<IESExtEventBroker>) extBrokers_) {
					extBroker.subscribe(extSubscriber, topic);	
				}

				externalTopicToSubscriber_.put(topic, extSubscriber);					
				externalTopicToFilter_.put(topic, filter);
			}

		}
		
	}

	public final void unsubscribeFromExternal(ESTopic topic) throws ESExtIllegalTopicFormatException {
		
		synchronized (externalTopicToSubscriber_) {

			if (externalTopicToSubscriber_.containsKey(topic)) {

				ExternalSubscriber extSubscriber = (ExternalSubscriber) externalTopicToSubscriber_.get(topic);

				for (IESExtEventBroker extBroker : (List<IESExtEventBroker>) extBrokers_) {
					extBroker.unsubscribe(extSubscriber, topic);	
				}

				externalTopicToSubscriber_.remove(topic);
				externalTopicToFilter_.remove(topic);
			}

		}
		
	}

	private class ExternalSubscriber implements IESPublisher, IESSubscriber {

		private int id;
		
		public final int getQueueSize() {return 0;}

		public BoolExprEvaluatableProperties getFilterableProperties() {
			return null;
		}
		
		public boolean onEvent(ESEventBase event) throws ESException {
			
			// First, evaluate the event whether it passes the external filter for this topic. If so,
			// publish to the internal broker, advertising first if needed
			IESExtEventFilter eventFilter = (IESExtEventFilter) externalTopicToFilter_.get(event.getTopic());
			
			if ((eventFilter == null) || eventFilter.evaluateEvent(event)) {

				if (internalBroker_ != null) {
					
					// Advertising happens once per topic for this subscriber instance; later
					// events go straight to publish.
					if (! internalBroker_.isAdvertising(event.getTopic(), this)) {
						internalBroker_.advertise(this, event.getTopic());
					}
					
					internalBroker_.publish(this, event);
					// True only when the event was republished; a filtered-out event or a missing
					// internal broker gives false.
					return true;
				}
				else {
					EventService.getLogFacility().warning().write(new Object[] {
							"Internal event broker was not set. Republishing events from ", event.getTopic(), "skipped."
					});
				}
			}
			
			return false;
		}
	
		public void notify(ESEventBase event) {
			
		}

		public final int getPublisherId() {
			return id;
		}

		public final void setId(int id) {
			this.id = id;
		}

	}	// END private class ExternalSubscriber
	
	private class InternalSubscriber implements IESSubscriber {

		private int id;
		
		public final int getQueueSize() {return 0;}
		
		public BoolExprEvaluatableProperties getFilterableProperties() {
			return null;
		}
	
		public boolean onEvent(ESEventBase event) throws ESException {
			
			// First, evaluate the event whether it passes the internal filter for this topic. If so,
			// publish to all external brokers
			IESExtEventFilter eventFilter = (IESExtEventFilter) internalTopicToFilter_.get(event.getTopic());
			
			if ((eventFilter == null) || eventFilter.evaluateEvent(event)) {
				
				synchronized (extBrokers_) {
					
					try {
						// Brokers are published to in the order they were added. An
						// ESExtIllegalTopicFormatException from one broker is logged, the brokers
						// after it miss the event, and false is returned.
						for (IESExtEventBroker extBroker : (List<IESExtEventBroker>) extBrokers_) {
							extBroker.publish(event);	
						}
					}
					catch (ESExtIllegalTopicFormatException e1) {
						EventService.getLogFacility().error().write(e1);
						return false;
					}
					
				}
				
				return true;
			}
			
			return false;
		}

		public final int getId() {
			return id;
		}

		public final void setId(int id) {
			this.id = id;
		}
		
	}	// END private class InternalSubscriber

	IESEventBroker		internalBroker_;
	List				extBrokers_	= new ArrayList();
	
	/**
	 * Filters may be null values, so subscriptions are tracked by the keys of the subscriber maps,
	 * not the filter maps.
	 */
	HashMap	internalTopicToFilter_	= new HashMap();
	HashMap externalTopicToFilter_	= new HashMap();
	
	HashMap	internalTopicToSubscriber_	= new HashMap();
	HashMap externalTopicToSubscriber_	= new HashMap();
	
}	// END public class ESExtGateway
