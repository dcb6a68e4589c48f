/*
 * Contract for an event broker. Publishers advertise topics and publish events, and subscribers
 * subscribe to topics. The broker reports which topics are advertised, either locally or in all,
 * and who advertises or subscribes to what. Most operations come in a single-topic form and an
 * array form. Subscribe and unsubscribe also have forms that take an ESSubscriptionSynchronizer.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;

import java.util.List;

public interface IESEventBroker
{
  public abstract String getName();

  public abstract int getId();

  public abstract int getDebugLevel();

  public abstract boolean initialize();

  public abstract boolean advertise(IESPublisher publisher, ESTopic topic);

  public abstract boolean advertise(IESPublisher publisher, ESTopic[] topic);

  public abstract List<ESTopic> getAllAdvertisedTopics();

  public abstract List<ESTopic> getLocallyAdvertisedTopics();

  /**
   * isAdvertised asks about the topic in general, while isAdvertising and isSubscribed ask about
   * one given publisher or subscriber.
   */
  public abstract boolean isAdvertised(ESTopic topic);

  public abstract boolean isAdvertising(ESTopic topic, IESPublisher publisher);

  public abstract boolean isSubscribed(ESTopic topic, IESSubscriber subscriber);

  public abstract boolean unadvertise(IESPublisher publisher, ESTopic topic);

  public abstract boolean unadvertise(IESPublisher publisher, ESTopic[] topic);

  public abstract boolean publish(IESPublisher publisher, ESEventBase event);

  public abstract boolean publish(IESPublisher publisher, ESEventBase[] events);

  public abstract boolean subscribe(IESSubscriber subscriber, ESTopic topic);

  public abstract boolean subscribe(IESSubscriber subscriber, ESTopic[] topic);

  public abstract boolean unsubscribe(IESSubscriber subscriber, ESTopic topic);

  public abstract boolean unsubscribe(IESSubscriber subscriber, ESTopic[] topic);

  public abstract ESTemporaryTopic createTemporaryTopic();

  /**
   * The synchronizer overloads mirror the plain subscribe and unsubscribe calls, with one extra
   * argument.
   */
  public abstract boolean subscribe(IESSubscriber subscriber, 
                                    ESTopic topic, 
                                    ESSubscriptionSynchronizer synchronizer);

  public abstract boolean subscribe(IESSubscriber subscriber, 
                                    ESTopic[] topics, 
                                    ESSubscriptionSynchronizer synchronizer);

  public abstract boolean unsubscribe(IESSubscriber subscriber, 
                                      ESTopic topic,
                                      ESSubscriptionSynchronizer synchronizer);

  public abstract boolean unsubscribe(IESSubscriber subscriber, 
                                      ESTopic[] topics,
                                      ESSubscriptionSynchronizer synchronizer);
}
