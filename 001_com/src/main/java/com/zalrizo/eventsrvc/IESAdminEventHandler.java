/*
 * Callbacks for admin events, with one method each for a publisher advertising or unadvertising, a
 * subscriber subscribing or unsubscribing, and a subscription notification. Each method takes the
 * matching admin event type.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESPublisherAdvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESPublisherUnadvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberSubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberUnsubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionNotificationAdminEvent;

public interface IESAdminEventHandler
{
  void onPublisherAdded(ESPublisherAdvertiseAdminEvent event);
  void onSubscriberAdded(ESSubscriberSubscribeAdminEvent event);
  void onSubscriberNotification(ESSubscriptionNotificationAdminEvent event);
  void onPublisherRemoved(ESPublisherUnadvertiseAdminEvent event);
  void onSubscriberRemoved(ESSubscriberUnsubscribeAdminEvent event);
}
