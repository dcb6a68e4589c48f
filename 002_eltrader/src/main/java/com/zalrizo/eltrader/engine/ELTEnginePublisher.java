/*
 * Publishes engine events for one connection to JMS topics, keeping one TopicPublisher per topic
 * type in an array indexed by that type. The two-argument constructor registers an unfiltered
 * publisher in publishersByConnection, and the four-argument constructor with a filter registers a
 * filtered one in filteredPublishers under its connection name and filter. publishEvent re-wraps
 * message events that were already published, and a filtered publisher sends a filtered-message
 * event in place of any message its filter rejects. The static methods look up these registries
 * and fan events out to the filtered publishers that have subscribers. uninitialize removes the
 * publisher from publishersByConnection and closes its publishers and session.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTFilteredMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.OrderedMap;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

class ELTEnginePublisher {

  /**
   * Read once at class load; Boolean.getBoolean is true only when the system property named after
   * this class plus ".VERBOSE" equals "true", ignoring case.
   */
  private static final boolean verbose = Boolean.getBoolean(ELTEnginePublisher.class.getName() + ".VERBOSE");

  ELTEnginePublisher(ELTConnectionName connectionName, int[] topics) {
    // The connection name doubles as the topic prefix and no filter is given, so the filtered
    // registry is skipped; the put afterwards replaces any earlier publisher registered for the
    // same connection name.
    this(connectionName, topics, connectionName.getName(), null);
    synchronized (publishersByConnection) {
      publishersByConnection.put(connectionName, this);
    }
  }

  ELTEnginePublisher(ELTConnectionName connectionName, int[] topics, String topicsPrefix, IELTMessageFilter filter) {
    try {
      TopicSession session = ELTSystem.getTopicConnection().createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
      if (session instanceof ESSession) {
        ((ESSession) session).initialize(topicsPrefix + "publisher session");
      }
      this.session = session;
      // Decides at publish time whether an event is published directly or wrapped in an
      // ObjectMessage.
      this.esSession = session instanceof ESSession;
      this.publishers = createPublishers(topicsPrefix, session, topics);
      this.connectionName = connectionName;
      this.messageFilter = filter;
      if (messageFilter != null) {
        synchronized (filteredPublishers) {
          // Creates the per-connection filter map on first use, so both this constructor and
          // createFilteredPublisher can be the first to register a connection.
          OrderedMap publisherMap = (OrderedMap) filteredPublishers.get(connectionName);
          if (publisherMap == null) {
            publisherMap = new OrderedMap();
            filteredPublishers.add(connectionName, publisherMap);
          }
          publisherMap.add(filter, this);
        }
      }

      if (session instanceof ESSession) {
        // The broker exists only for event service sessions; leaving it null makes both
        // subscriber-count methods report Integer.MAX_VALUE.
        eventBroker = (ESEventBroker) (Object) ((ESSession) session).getEventBroker();
      } else {
        eventBroker = null;
      }

    } catch (JMSException exception) {
      ELTSystem.getLogFacility().error().write(exception);
      // Construction failures surface as an unchecked exception after logging, so no partly built
      // publisher is returned.
      throw new IllegalStateException(exception);
    }
  }

  public final void publishEvent(int topicType, ESEventBase message) throws JMSException {
    // Slots for topic types not passed at construction are null, and publishing on them is skipped
    // below.
    final TopicPublisher publisher = publishers[topicType];
    ESEventBase event = message;
    if (message instanceof ELTMessageEvent) {
      final ELTMessageEvent messageEvent = (ELTMessageEvent) message;
      final ELTMessage msg = messageEvent.getBaseMessage();
      if (messageFilter == null) {
        if (verbose) {
          ELTEnginePublisher.log("Publishing message to regular subscribers. Msg: [" + msg + "]. Topic: [" + publisher.getTopic() + "].");
        }
        // recreate the message if it was published earlier
        if (message.wasPublished()) {
          if (msg.isAdminType()) {
            event = new ELTAdminMessageEvent((ELTAdminMessage) msg);
          } else {
            event = new ELTAppMessageEvent((ELTAppMessage) msg);
          }
        }
      } else if (messageFilter.accept(msg)) {
        if (verbose) {
          ELTEnginePublisher.log("Publishing message to filtered subscribers. Msg: [" + msg + "]. Filter: [" + messageFilter + "]. Topic: [" + publisher.getTopic() + "].");
        }
        // recreate the message if it was published earlier
        if (message.wasPublished()) {
          if (msg.isAdminType()) {
            event = new ELTAdminMessageEvent((ELTAdminMessage) msg);
          } else {
            event = new ELTAppMessageEvent((ELTAppMessage) msg);
          }
        }
      } else {
        if (verbose) {
          ELTEnginePublisher.log("Message rejected by filter. Msg: [" + messageEvent.getBaseMessage() + "]. Filter: [" + messageFilter + "]. Topic: [" + publisher.getTopic() + "].");
        }
        // A rejected message is replaced by an event that carries only its connection name and
        // connection message id.
        event = new ELTFilteredMessageEvent(msg.connectionName(), msg.connectionMsgId());
      }
    }
    if (publisher != null) {
      publisher.publish(esSession ? event : session.createObjectMessage(event));
    }
  }

  public final int getSubscribersCount(int topicType) throws JMSException {
    if (eventBroker != null) {
      return eventBroker.getSubscriberCount((ESTopic) publishers[topicType].getTopic());
    } else {
      // With no broker the count is unknown, and this large value makes
      // publishToFilteredSubscribers publish anyway, since it is above zero.
      return Integer.MAX_VALUE;
    }
  }

  public final int getInprocessSubscriberCount(int topicType) throws JMSException {
    if (eventBroker != null) {
      return eventBroker.getInprocessSubscriberCount((ESTopic) publishers[topicType].getTopic());
    } else {
      return Integer.MAX_VALUE;
    }
  }

  public final void uninitialize() {
    synchronized (publishersByConnection) {
      publishersByConnection.remove(connectionName);
    }

    try {
      if (null != publishers) {
        // Closes the publishers from the last slot down, skipping null slots for unused topic
        // types.
        for (int i = publishers.length - 1; i >= 0; --i) {
          if (null != publishers[i]) {
            publishers[i].close();
          }
        }
      }
      session.close();
      session = null;
    } catch (JMSException exception) {
      ELTSystem.getLogFacility().error().write(exception);
    }
  }

  static ELTEnginePublisher getPublisherForConnection(ELTConnectionName connectionName) {
    ELTEnginePublisher publisher;
    synchronized (publishersByConnection) {
      publisher = (ELTEnginePublisher) publishersByConnection.get(connectionName);
    }
    return publisher;
  }

  /**
   * The lock is held while the constructor runs, which takes the same monitor again; this works
   * because Java monitors are reentrant.
   */
  static void createFilteredPublisher(ELTConnectionName connectionName, String topicPrefix, IELTMessageFilter filter) {
    synchronized (filteredPublishers) {
      OrderedMap filterMap = (OrderedMap) filteredPublishers.get(connectionName);
      if (filterMap == null) {
        filterMap = new OrderedMap();
        filteredPublishers.add(connectionName, filterMap);
      }
      // A filter already registered for this connection causes no new publisher to be created.
      if (!filterMap.containsKey(filter)) {
        // Filtered publishers only get publishers for topic types 1, 2 and 4; other slots stay
        // null.
        final int[] TOPICS = new int[]{1, 2, 4};
        new ELTEnginePublisher(connectionName, TOPICS, topicPrefix, filter);
      }
    }
  }

  static int getFilteredSubscribersCount(ELTConnectionName connectionName, final int topicType) throws JMSException {
    int count = 0;
    synchronized (filteredPublishers) {
      OrderedMap publisherMap = (OrderedMap) filteredPublishers.get(connectionName);
      if (publisherMap != null) {
        for (int i = publisherMap.size() - 1; i >= 0; --i) {
          ELTEnginePublisher publisher = (ELTEnginePublisher) publisherMap.get(i);
          count += publisher.getSubscribersCount(topicType);
        }
      }
    }
    return count;
  }

  static void publishToFilteredSubscribers(ELTConnectionName connectionName, final int topicType, ESEventBase message) throws JMSException {
    synchronized (filteredPublishers) {
      OrderedMap publisherMap = (OrderedMap) filteredPublishers.get(connectionName);
      if (publisherMap != null) {
        for (int i = publisherMap.size() - 1; i >= 0; --i) {
          ELTEnginePublisher publisher = (ELTEnginePublisher) publisherMap.get(i);
          // Only publishers with at least one subscriber on the topic type publish, and each one
          // applies its own filter inside publishEvent.
          if (publisher.getSubscribersCount(topicType) > 0) {
            publisher.publishEvent(topicType, message);
          }
        }
      }
    }
  }

  private static TopicPublisher[] createPublishers(String name, TopicSession session, int[] topics) throws JMSException {
    // Seven slots indexed directly by topic type, so each entry of topics must lie between 0 and
    // 6.
    final TopicPublisher[] publishers = new TopicPublisher[7];
    final Object[] args = new Object[]{name};
    for (int i = topics.length - 1; i >= 0; --i) {
      // The destination name is derived from the topic type and the prefix passed as the only
      // argument.
      Topic topic = session.createTopic(ELTEngineJMSUtil.getDestinationName(topics[i], args));
      publishers[topics[i]] = session.createPublisher(topic);
    }
    return publishers;
  }

  private static String logPrefix = ELTEnginePublisher.class.getSimpleName() + ": ";


  private static final void log(String message) {
    GlobalSystem.logForcedly(logPrefix + message);
  }

  private final TopicPublisher[] publishers;
  private TopicSession session;
  private boolean esSession;
  private ELTConnectionName connectionName;

  /**
   * Both registries are guarded by synchronizing on the map objects themselves.
   */
  private static Map publishersByConnection = new HashMap();
  private static OrderedMap filteredPublishers = new OrderedMap();
  private ESEventBroker eventBroker = null;
  private IELTMessageFilter messageFilter = null;
}
