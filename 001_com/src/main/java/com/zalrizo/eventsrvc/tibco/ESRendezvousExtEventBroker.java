package com.zalrizo.eventsrvc.tibco;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.extern.ESExtIllegalTopicFormatException;
import com.zalrizo.eventsrvc.extern.IESExtEventBroker;
import com.zalrizo.util.xml.XMLData;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Rendezvous external event broker.
 */
public class ESRendezvousExtEventBroker implements IESExtEventBroker {
	/**
	 * Constructor that sets up the event broker with the service,
	 * network and daemon taken from the given boot data.
	 *
	 * @param bootData Boot data holding the service, network and daemon.
	 */
	public ESRendezvousExtEventBroker(final XMLData bootData) {
		// Any attribute that is missing becomes null and is passed through to the transport as it
		// is.
		this(bootData.getAttributeStringValue(
				ESRendezvousDefs.CFG_RV_SERVICE, null),
			bootData.getAttributeStringValue(
				ESRendezvousDefs.CFG_RV_NETWORK, null),
			bootData.getAttributeStringValue(
				ESRendezvousDefs.CFG_RV_DAEMON, null));
	}


	/**
	 * Constructor that sets up the event broker with the given service,
	 * network and daemon.
	 *
	 * @param service Service to use.
	 * @param network Network to use.
	 * @param daemon Daemon to use.
	 */
	public ESRendezvousExtEventBroker(final String service,
		final String network, final String daemon) {
		// only one Rendezvous system per virtual JVM.
		if (!ESRendezvous.IsInitialized()) {
			try {
				ESRendezvous.setService(service);
				ESRendezvous.setNetwork(network);
				ESRendezvous.setDaemon(daemon);
				// A failure is only logged, so the broker still gets built and later calls to
				// getTransport() will return null.
				ESRendezvous.initialize();
			} catch (RendezvousInitFailException e) {
				EventService.getLogFacility().error().write(new Object[] {
					"Rendezvous initialization is failed: ", e.getMessage()});
			}
		}
	}


	/**
	 * Publish an event over Rendezvous.
	 *
	 * @param event Event to publish.
	 * @return Success or not.
	 */
	public final boolean publish(ESEventBase event)
		throws ESExtIllegalTopicFormatException {
		boolean ret = false;
		try {
			ESRendezvous.getTransport().send(
				ESRendezvousEvent.eventToExtern(event));
			ret = true;
		} catch (TibrvException e) {
			EventService.getLogFacility().error().write(new Object[] {
				this.getClass().getName(), ".publish() failed", e });
		}
		return ret;
	}


	/**
	 * Publish a list of events over Rendezvous.
	 *
	 * @param events List of events to publish.
	 * @return Success or not.
	 */
	public final boolean publish(ESEventBase [] events)
		throws ESExtIllegalTopicFormatException {
		boolean ret = true;
		// Stops at the first failure; events after it are not sent, and an empty array gives true.
		for (int i = 0; ret && i < events.length; ++i) {
			ret = this.publish(events[i]);
		}
		return ret;
	}


	/**
	 * Subscribe to the given topic.
	 *
	 * @param subscriber Subscriber being subscribed to this topic.
	 * @param topic Topic to subscribe to.
	 * @return Success or not.
	 */
	public final boolean subscribe(IESSubscriber subscriber,
		ESTopic topic) throws ESExtIllegalTopicFormatException {
		boolean ret = false;
		// Locking the map makes check-then-put atomic, so concurrent subscribers cannot create two
		// listeners for the same pair.
		synchronized (subscriberTopicToListener_) {
			TibrvListener subTpcListener = (TibrvListener)
				subscriberTopicToListener_.get(subscriber, topic);
			if (subTpcListener == null) {
				try {
					ESRendezvousExtSubscriber rvSub = new
						ESRendezvousExtSubscriber(subscriber);
					// Callbacks go to the default queue, which ESRendezvous's thread polls.
					subTpcListener = new TibrvListener(Tibrv.defaultQueue(),
						rvSub, ESRendezvous.getTransport(),
						ESRendezvousTopic.topicToExtern(topic), null);
					subscriberTopicToListener_.put(subscriber, topic,
												   subTpcListener);
					ret = true;
				} catch (TibrvException e) {
					EventService.getLogFacility().error().write(new Object[] {
						this.getClass().getName(), ".subscribe() failed", e });
				}
			} else {
				// don't replace the existing subscription.
				ret = true;
			}
		}
		return ret;
	}


	/**
	 * Subscribe to a list of topics.
	 *
	 * @param subscriber Who's subscribing to this list.
	 * @param topics List of topics.
	 * @return Success or not.
	 */
	public final boolean subscribe(
		IESSubscriber subscriber, ESTopic [] topics)
		throws ESExtIllegalTopicFormatException {
		boolean ret = true;
		for (int i = 0; ret && i < topics.length; ++i) {
			ret = this.subscribe(subscriber, topics[i]);
		}
		return ret;
	}


	/**
	 * Unsubscribe from the given topic.
	 *
	 * @param subscriber Subscriber being unsubscribed from this topic.
	 * @param topic Topic being unsubscribed from.
	 * @return Success or not.
	 */
	public final boolean unsubscribe(IESSubscriber subscriber,
		ESTopic topic) throws ESExtIllegalTopicFormatException {
		// Removing a pair that is not subscribed still counts as success, so this method always
		// returns true.
		boolean ret = true;
		synchronized (subscriberTopicToListener_) {
			TibrvListener subTpcListener = (TibrvListener)
				subscriberTopicToListener_.remove(subscriber, topic);
			if (subTpcListener == null) {
				// nothing was subscribed, so we say that it's ok
				ret = true;
			} else {
				subTpcListener.destroy();
				ret = true;
			}
		}
		return ret;
	}


	/**
	 * Unsubscribe from the list of topics.
	 *
	 * @param subscriber Subscriber being unsubscribed from these topics.
	 * @param topics List of topics being unsubscribed.
	 * @return Success or not.
	 */
	public final boolean unsubscribe(IESSubscriber subscriber,
		ESTopic [] topics) throws ESExtIllegalTopicFormatException {
		boolean ret = true;
		for (int i = 0; ret && i < topics.length; ++i) {
			ret = this.unsubscribe(subscriber, topics[i]);
		}
		return ret;
	}


	DualKeyMap subscriberTopicToListener_ = new DualKeyMap();


	/*****************************************************************
	 * Map keyed by a pair of objects, compared with equals().
	 */
	static class DualKeyMap {
		public DualKeyMap() {
		}
			
		
		public Object get(Object key1, Object key2) {
			return entries_.get(Arrays.asList(key1, key2));
		}


		public void put(Object key1, Object key2, Object value) {
			entries_.put(Arrays.asList(key1, key2), value);
		}


		public Object remove(Object key1, Object key2) {
			return entries_.remove(Arrays.asList(key1, key2));
		}


		private Map<Object, Object> entries_ = new HashMap<Object, Object>();
	}
}
