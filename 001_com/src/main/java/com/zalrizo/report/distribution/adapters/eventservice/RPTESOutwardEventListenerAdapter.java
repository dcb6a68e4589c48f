package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESAdminEventHandler;
import com.zalrizo.eventsrvc.event.ESPublisherAdvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESPublisherUnadvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberSubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberUnsubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionNotificationAdminEvent;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.eventsrvc.topic.ESTopicAdminEventSubscriber;
import com.zalrizo.jms.eventsrvc.topic.ESTopicPublisher;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.distribution.adapters.IRPTOutwardEventListenerAdapter;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * When subscriber tries to listen report collected from different distributed components
 * the publisher should implement push model to send updates to the subscriber.
 * The instance of <code>RPTESOutwardEventListenerAdapter<code> class is the part of
 * push model and responsible to implement functionality required
 * by <code>IRPTOutwardEventListenerAdapter<code> interface.
 */
public class RPTESOutwardEventListenerAdapter
    implements IESAdminEventHandler, IRPTOutwardEventListenerAdapter, IRPTESEventListenerAdapter {
  /**
   * The name of the topic for the context event.
   * The intention of this property is to identify the topic to which events of that adapter
   * should be sent.
   */
  String topic_; // TODO should be private.
  /**
   * Publishing session.
   */
  private TopicSession session;
  /**
   * Cache of publishers for query states.
   */
  private Map statePublishers = new HashMap(3);
  /**
   * Main publisher of that class. It is created for the master topic.
   */
  private TopicPublisher publisher;
  /**
   * Event context is prepared from IRPTEvent class by it's getEventContext method.
   */
  // TODO Should it be RPTEventContext instead of IRPTEventContext?
  private IRPTEventContext eventContext = null;
  /**
   * Object to report all remote lesteners removed. Intention of this field is to
   * have remote publishers removed immediately.
   */
  private RemoteListenersNotifier remoteListenersNotifier;
  /**
   * Variable to identify that topic is of event service kind.
   */
  private boolean usingEsSession;
  /**
   * Flag to switch on diagnostic messages.
   */
  private boolean debugEnabled = false;
  /**
   * Message property carrying the id of the primary topic.
   */
  public static final String CFG_REPORT_PRIMARY_TOPIC_ID = "rptTopicId";

  /**
   * Constructor. Initilize the instance.
   *
   * @param topicName_ the name of the topic for which updates should be sent.
   * @param l the listener to be notified when last consumer is removed.
   */
  public RPTESOutwardEventListenerAdapter(String topicName_, RemoteListenersNotifier l) {
    // Use debugging variable to switch on diagnostic messages.
    String debugReportingDistribution = System.getProperty("debugReportingDistribution", "false").toLowerCase();
    // The property value is lowercased first, so "TRUE", "Yes" and similar spellings also enable
    // diagnostics; any other value, including an empty one, leaves them off.
    if ("true".equals(debugReportingDistribution) || "yes".equals(debugReportingDistribution)) {
      debugEnabled = true;
    }
    if (debugEnabled) {
      GlobalSystem.getLogFacility().debug().write("RPTDebug: Outward adapter is created. Topic=\"" + topicName_ + "\"");
    }

    this.topic_ = topicName_;
    this.remoteListenersNotifier = l;
    // Do creating session and stuff which performed only once at any time.
    try {
      // Create non-transacted session with automatic acknowledge mode.
      session = GlobalSystem.getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      // Only an event service session supports the admin event subscription below, and only with
      // it is the primary topic id attached to state messages.
      usingEsSession = session instanceof ESSession;
      if (usingEsSession) {
        ((ESSession) session).initialize("RPTESOutwardEventListenerAdapter session " + topicName_);
        (new ESTopicAdminEventSubscriber(this)).initialize((ESSession) session);
      }
    } catch (JMSException ex) {
      GlobalSystem.getLogFacility().error().write(ex);
      // A failed session leaves the adapter unusable, so construction fails instead of returning a
      // half-built object.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Attach publisher to the topic and prepare to work.
   * @throws CannotConnectException
   */
  @Override
  public void connect() throws CannotConnectException {
    try {
      // Must run before any processEvent or publishEventToStateTopic call, since those dereference
      // publisher without a null check.
      Topic topic = session.createTopic(topic_);
      publisher = session.createPublisher(topic);
      if (debugEnabled) {
        GlobalSystem.getLogFacility().debug().write("RPTDebug: Outward adapter is connected. Topic=\"" + topic_ + "\"");
      }
    } catch (JMSException ex) {
      GlobalSystem.getLogFacility().error().write(this, 0, ex);
      // The JMS exception is logged and rethrown, so the caller sees the failure as well as the
      // log.
      throw new CannotConnectException(ex);
    }
  }

  /**
   * Closes session completely. The operaiton is irreversible. The adapter to be reconnected
   * cannot be used any longer.
   */
  @Override // should not throw
  public void disconnect() {
    try {
      // Close publishers created.
      publisher.close();
      for (Iterator p = statePublishers.values().iterator(); p.hasNext();) {
        TopicPublisher stp_ = (TopicPublisher) p.next();
        stp_.close();
      }
      // Clearing the cache and the context means a later event would begin with a fresh context,
      // but the closed session cannot publish it.
      statePublishers.clear();
      eventContext = null;
      session.close();
      if (debugEnabled) {
        GlobalSystem.getLogFacility().debug().write("RPTDebug: Outward adapter is disconnected. Topic=\"" + topic_ + "\"");
      }
    } catch (JMSException ex) {
      GlobalSystem.getLogFacility().error().write(this, 0, ex);
    }
  }

  /**
   * @return <tt>EVENTSERVICE</tt> is the kind of adapter.
   */
  @Override
  public String getAdapterKind() {
    return "EVENTSERVICE";
  }

  /** Event processing routing for state events. */
  public void processEvent(RPTStateEvent e, String stateTopicName) {
    if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
      GlobalSystem.getLogFacility().debug().write(
          RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, e)+" query [ "+
          e.getStateQuery()+" ] ",
          GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
    }
    // TODO Produce here some logic to ensure state event received in the right succession.
    boolean isContextPublished = false;
    // The context is captured only once. Later events carrying a different context do not replace
    // it until disconnect resets the field.
    if (eventContext == null) {
      RPTEventExternalizationHelper externalizationHelper = e.getEventExternalizationHelper();
      // The limited context from the externalization helper is preferred. The full context is used
      // only when the helper is absent or returns null.
      eventContext = (externalizationHelper!=null?externalizationHelper.getLimitedEventContext():null);
      if (eventContext == null) {
        eventContext = e.getEventContext();
      }
      // Capturing a context for the first time forces it out to this state topic even when the
      // event is not the first of its state.
      isContextPublished = true;
    }
    // Publish context if we are in first event for the state topic.
    if (e.isFirst() || isContextPublished) {
      publishContextToStateTopic(stateTopicName);
    }
    // publish IRPTMarkEvent before first event to be send for that state.
    if (e.isFirst()) {
      // The mark goes to the primary topic before the state event, so receivers learn of the state
      // topic before its data arrives.
      processEvent(new RPTStateMarkEvent(this, stateTopicName));
      if (debugEnabled) {
        GlobalSystem.getLogFacility().debug().write("RPTDebug: topicName_="+topic_+"        RPTStateMarkEvent is publishing.");
      }
    }
    if (debugEnabled) {
      GlobalSystem.getLogFacility().debug().write("RPTDebug: topicName_="+topic_+" stateTopicName_="+stateTopicName+
          "        RPTStateEvent is publishing. IsFirst="+e.isFirst()+" IsLast="+e.isLast());
    }
    // Runs for every state event, after any context and mark, so this ordering must be kept.
    publishEventToStateTopic(e, stateTopicName);
  }

  /**
   * Publishes the current event context into both the state topic and the primary topic.
   *
   * This method called by <code>processEvent(RPTStateEvent, String)</code>
   * for the first event of a state or when a new context is received.
   *
   * @param stateTopicName the state topic to which context to be published.
   */
  private void publishContextToStateTopic(String stateTopicName) {
    if (eventContext != null) {
      RPTContextEvent contextEvent = new RPTContextEvent(this, eventContext);
      if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
        GlobalSystem.getLogFacility().debug().write(
            RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, contextEvent),
            GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
      }
      // The context goes to the state topic first and then to the primary topic. A failure on the
      // state topic is logged there and does not stop the primary publish.
      publishEventToStateTopic(contextEvent, stateTopicName);
      try {
        publisher.publish(session.createObjectMessage(contextEvent));
      } catch (JMSException e) {
        GlobalSystem.getLogFacility().error().write(e);
      }
      if (debugEnabled) {
        GlobalSystem.getLogFacility().debug().write("RPTDebug: Outward adapter for topic=\"" + topic_ +
            "\" published context event to state topic = \"" + stateTopicName + "\"");
      }
    } else {
      if (debugEnabled) {
        GlobalSystem.getLogFacility().debug().write("RPTDebug: Outward adapter for topic=\"" + topic_ +
            "\" publishContextToStateTopic is called but contextToSend_ is null");
      }
    }
  }

  /**
   * Send event into the master publisher for the topic. Send the context first if the client
   * doesn't have it. The first event published is the context event.
   *
   * @param e the event to send.
   */
  @Override
  public void processEvent(RPTEvent e) {
    try {
      RPTEventExternalizationHelper externalizationHelper = e.getEventExternalizationHelper();
      IRPTEventContext ctx = (externalizationHelper != null ? externalizationHelper.getLimitedEventContext() : null);
      if (ctx == null) {
        ctx = e.getEventContext();
      }
      // The first non-null context is published ahead of the triggering event, so subscribers
      // receive the context before any data.
      if (eventContext == null && ctx != null) {
        eventContext = ctx;
        RPTContextEvent contextEvent = new RPTContextEvent(this, eventContext);
        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
          GlobalSystem.getLogFacility().debug().write(
              RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, contextEvent),
              GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
        }
        publisher.publish(session.createObjectMessage(contextEvent));
      }
      // If the context publish above throws, the event itself is not sent.
      publisher.publish(session.createObjectMessage(e));
    } catch (JMSException ex) {
      GlobalSystem.getLogFacility().error().write(this, 0, ex);
    }
  }

  /**
   * Helper method to publish event into the state topic.
   *
   * @param e          the event to be published.
   * @param stateTopicName the topic to be published.
   */
  protected void publishEventToStateTopic(RPTEvent e, String stateTopicName) {
    try {
      TopicPublisher publisher;
      // Each state topic gets one cached publisher, created on first use and closed only in
      // disconnect.
      if (statePublishers.containsKey(stateTopicName)) {
        publisher = (TopicPublisher) statePublishers.get(stateTopicName);
      } else {
        Topic topic = session.createTopic(stateTopicName);
        publisher = session.createPublisher(topic);
        statePublishers.put(stateTopicName, publisher);
      }
      ObjectMessage m = session.createObjectMessage(e);
      // Tag the message with the id of the primary topic.
      if (usingEsSession) {
        // The tag reads the primary publisher's topic, so connect must have run first.
        m.setIntProperty(CFG_REPORT_PRIMARY_TOPIC_ID, ((ESTopic) this.publisher.getTopic()).getTopicId());
      }
      publisher.publish(m);
    } catch (JMSException ex) {
      GlobalSystem.getLogFacility().error().write(this, 0, ex);
    }
  }

  /**
   * Return the <code>String<code> value which identifies that adapter.
   * The string reference returned is for primary topic most probably.
   *
   * @return the name of the primary topic.
   */
  @Override
  public String getStringReference() {
    return topic_;
  }

  /**
   * Send initial events into the listener and into the state topic.
   *
   * @param stateTopicName the state topic for which subscriber comes.
   */
  public void sendInitialEvents(String stateTopicName) {
    // The regular initialization goes to the primary topic and the state initialization goes to
    // the state topic, matching the two initialization kinds.
    processEvent(new RPTInitialEvent(this, RPTInitialEvent.REGULAR_INITIALIZATION));
    if (debugEnabled) {
      GlobalSystem.getLogFacility().debug().write("RPTDebug: Published initial event to the topic=" + topic_);
    }
    publishEventToStateTopic(new RPTInitialEvent(this, RPTInitialEvent.STATE_INITIALIZATION), stateTopicName);
    if (debugEnabled) {
      GlobalSystem.getLogFacility().debug().write("RPTDebug: Published initial state event to the state topic=" + stateTopicName);
    }
    // Resending a known context lets a newly arrived subscriber receive it on both topics. With no
    // context yet, none is sent.
    if (eventContext != null) {
      RPTContextEvent contextEvent = new RPTContextEvent(this, eventContext);
      processEvent(contextEvent);
      publishEventToStateTopic(contextEvent, stateTopicName);
    }
  }

  /** Event service admin event callbacks. */
  @Override // Not in use.
  public void onPublisherAdded(ESPublisherAdvertiseAdminEvent event) {
    // Does nothing for that time.
  }

  @Override // Not in use.
  public void onSubscriberAdded(ESSubscriberSubscribeAdminEvent event) {
    // Does nothing for that time.
  }

  @Override // Not in use.
  public void onPublisherRemoved(ESPublisherUnadvertiseAdminEvent event) {
    // Does nothing for that time.
  }

  /**
   * Called when unsubscribing event came. When the last subscriber in the network
   * is removed from the primary topic, the notifier is told about it.
   */
  @Override
  public void onSubscriberRemoved(ESSubscriberUnsubscribeAdminEvent p) {
    // Remote adapter is not useful anymore. Let's remove it as soon as possible.
    if (p.isLastSubscriberInNetwork() && topic_.equals(p.getTopicName()) && remoteListenersNotifier != null) {
      // Fires only for the primary topic's last subscriber across the network. Removals from state
      // topics and null notifiers are ignored.
      remoteListenersNotifier.onLastListenerRemoved();
    }
  }

  @Override // Not in use.
  public void onSubscriberNotification(ESSubscriptionNotificationAdminEvent event) {
    // Does nothing.
  }

  /**
   * Returns number of subscribers.
   * @throws IllegalStateException if the publisher is not an event service one.
   */
  public int getSubscriberCount() {
    // Subscriber counts are only available from event service publishers. Before connect,
    // publisher is null and this branch throws.
    if (publisher instanceof ESTopicPublisher) {
      return ((ESTopicPublisher) publisher).getSubscriberCount();
    } else {
      // Also reached before connect, since publisher is still null then.
      throw new IllegalStateException("Was not implented for non-ES JMS provider");
    }
  }
}
