package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTErrorEvent;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.RPTReportQueryListener;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Inward adapter using the Event Service.
 * Listens for events that were posted into the Event Service and posts them into the report proxy.
 * 
 */
public class RPTESInwardEventListenerAdapter implements IRPTESInwardEventListenerAdapter {

    /**
     * RPTMessageListener inner class.
     */
    private class RPTMessageListener implements MessageListener {

        /**
         * The boolean flag. If the value is <code>true</code>, then a message came from the state topic.
         */
        private boolean fromStateTopic;

        /**
         * The pending messages list.
         */
        private List pendingMessages = new ArrayList();

        /**
         * The expected topic.
         */
        private Topic expectedTopic;

        /**
         * Constructor.
         */
        public RPTMessageListener(Topic topic, boolean fromState) {
            // fromState is true only for the listener on this adapter's temporary state topic.
            fromStateTopic = fromState;
            expectedTopic = topic;
        }

        /**
         * {@inheritDoc}
         */
        public void onMessage(Message message) {
            try {
                // Every incoming message must be an ESEventBase. The cast comes before any check,
                // and only JMSException is caught below.
                ESEventBase esmsg = (ESEventBase) message;
                // A message whose topic differs from the one this listener subscribed to is logged
                // and not processed.
                if (message instanceof ObjectMessage && expectedTopic.equals(esmsg.getTopic())) {
                    ObjectMessage objectMessage = (ObjectMessage) message;
                    // The payload must be an RPTEvent, otherwise the cast throws.
                    processEvent((RPTEvent) objectMessage.getObject(), fromStateTopic);
                } else {
                    GlobalSystem.getLogFacility().warning().write(
                            "Received an invalid message: class=" + esmsg.getClass().getName() + ", topic=" + esmsg.getTopic() + ", orig="
                                    + esmsg.getOriginatingEventBrokerId() + ", expected=" + expectedTopic);
                    pendingMessages.clear();
                }
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * StateEventsHolder inner class.
     */
    private static class StateEventsHolder {

        /**
         * The ArrayList of events.
         */
        private ArrayList events = new ArrayList(10);

        /**
         * Constructor.
         */
        public StateEventsHolder() {
        // empty constructor
        }

        /**
         * Add the event to the list of events.
         * 
         * @param event
         *            RPTStateEvent
         */
        public void addEvent(RPTStateEvent event) {
            events.add(event);
        }

        /**
         * Sends the stored events.
         * 
         * @param eventListener
         *            IRPTEventListener
         * @return <code>true</code> if event is last, else returns <code>false</code>.
         */
        public boolean sendStoredEvents(IRPTEventListener eventListener) {
            // Delivers stored events in order and stops right after the first one marked last,
            // leaving any later ones stored. Returns false when the list is empty or holds no last
            // event.
            boolean isLast = false;
            for (Iterator it = events.iterator(); it.hasNext() && !isLast;) {
                RPTStateEvent event = (RPTStateEvent) it.next();
                // Each event is removed before delivery, so it is not sent again even if the
                // listener throws.
                it.remove();
                isLast = event.isLast();
                eventListener.processEvent(event);
            }
            return isLast;
        }
    }

    private static JMSDestinationNameBuilder destinationNameBuilder = null;

    private boolean debugEnabled = false;

    protected static final String DEBUG_DISTRIBUTION_PARAM = "debugReportingDistribution";

    private StateEventsHolder stateEvents = new StateEventsHolder();

    private List pendingEvents = new ArrayList(10);

    /** Event listener associated with this broker. */
    private IRPTEventListener eventListener;

    /** Layout event context used. */
    private IRPTEventContext eventContext = null;

    /** A JMS topic to receive regular events. */
    private Topic reportTopic;

    /** Regular topic name in the Event Server. */
    private String topicName;

    /** A JMS topic to receive the state event. */
    private Topic stateTopic;

    /** A string reference to the state topic. */
    private String stateTopicName;

    /** Adapter connected flag. Indicates whether this adapter is connected (subscribed) or not. */
    private boolean connected = false;

    /** Flag whether this broker is waiting for the state event to come or not. */
    private boolean waitingForStateEvent = false;

    /** TopicSession. */
    private TopicSession session;

    /** TopicSubscriber. */
    private TopicSubscriber reportSubscriber;

    /** TopicSubscriber. */
    private TopicSubscriber stateSubscriber;

    /** The TopicSession object. */
    private static TopicSession sharedSession = null;

    /**
     * Creates an instance of the inward event adapter.
     * 
     * @param config
     *            Configuration provider
     * @param reportName
     *            Report name
     * @param selector
     *            name of the topic to listen to
     * @throws RPTCannotConnectException
     *             error is thrown if this adapter cannot connect
     */
    public RPTESInwardEventListenerAdapter(IInwardAdapterConfigProvider config, String reportName, String selector) throws RPTCannotConnectException {
        // The property is compared in lowercase, so "TRUE" or "Yes" also enables debug output.
        String dp = System.getProperty(DEBUG_DISTRIBUTION_PARAM, "false").toLowerCase();
        if ("true".equals(dp) || "yes".equals(dp))
            debugEnabled = true;

        if (debugEnabled)
            GlobalSystem.getLogFacility().debug().write("RPTDebug: Inward adapter is created. Report=\"" + reportName + "\" topic=\"" + selector
                    + "\"");

        try {
            // The adapter gets its own session only when its config is this adapter's provider and
            // asks for AUTO_ACKNOWLEDGE. Otherwise it uses one static session shared by all
            // adapters.
            if (config instanceof RPTESInwardEventListenerAdapterConfigProvider
                    && ((RPTESInwardEventListenerAdapterConfigProvider) config).getReportProxyConfig().getJMSSessionMode() == Session.AUTO_ACKNOWLEDGE) {
                // exclusive session
                session = GlobalSystem.getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                if (session instanceof ESSession)
                    ((ESSession) session).initialize("Session for topic " + selector + "");
            } else {
                // make session shared for all report proxies
                if (sharedSession == null) {
                    // The shared session is created by the first adapter that needs it and then
                    // reused.
                    sharedSession = GlobalSystem.getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                    if (sharedSession instanceof ESSession)
                        ((ESSession) sharedSession).initialize("Shared inward adapter for all report proxies");
                }
                session = sharedSession;
            }
            topicName = selector;
            reportTopic = session.createTopic(topicName);
            // Each adapter gets its own temporary topic for state events. A RPTStateMarkEvent is
            // accepted only if it carries this topic's name.
            stateTopic = session.createTemporaryTopic();
            stateTopicName = stateTopic.getTopicName();
        } catch (JMSException e) {
            throw RPTCannotConnectException.createInwardAdapter(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setEventListener(IRPTEventListener listener) {
        eventListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    public void connect() throws CannotConnectException {
        try {
            if (!connected) {
                // Does nothing while already connected, so repeated calls do not add subscribers.
                reportSubscriber = session.createSubscriber(reportTopic);
                reportSubscriber.setMessageListener(new RPTMessageListener(reportTopic, false));

                stateSubscriber = session.createSubscriber(stateTopic);
                stateSubscriber.setMessageListener(new RPTMessageListener(stateTopic, true));
                connected = true;
                if (debugEnabled)
                    GlobalSystem.getLogFacility().debug().write("RPTDebug: topicName_= " + topicName + "  " + "connect() is done");
            }
        } catch (JMSException e) {
            GlobalSystem.getLogFacility().error().write(this, 0, e);
            throw new CannotConnectException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void disconnect() {
        try {
            if (connected) {
                // Only the subscribers are closed; the session may be shared and stays open.
                reportSubscriber.close();
                stateSubscriber.close();

                connected = false;
                // After a reconnect, events that carry a context throw in applyContextIfNeeded
                // until a new context event arrives.
                eventContext = null;
                if (debugEnabled)
                    GlobalSystem.getLogFacility().debug().write("RPTDebug: topicName_= " + topicName + "  " + "disconnect() is done");
            }
        } catch (JMSException e) {
            GlobalSystem.getLogFacility().error().write(this, 0, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getAdapterKind() {
        return "EVENTSERVICE";
    }

    /**
     * Processes an event that comes.
     * 
     * @param event
     *            RPTEvent
     * @param fromStateTopic
     *            <code>true</code> if event has come from the state topic, else <code>false</code>.
     */
    protected void processEvent(RPTEvent event, boolean fromStateTopic) {
        // Initial events reach the listener even while disconnected, without taking the lock
        // below.
        if (event instanceof RPTInitialEvent) {
            eventListener.processEvent(event);

            if (debugEnabled)
                GlobalSystem.getLogFacility().debug().write("RPTDebug: topicName_=" + topicName + "   init event has come " + event);
            return;

        } else if (eventListener instanceof RPTReportQueryListener && !((RPTReportQueryListener) eventListener).isListening()) {
            if (debugEnabled)
                GlobalSystem.getLogFacility().debug().write(
                        "RPTDebug: Out of order event is skiped in inward adapter. " + "\" topic=\"" + topicName + "\"" + "event=" + event);
            return;
        }

        if (debugEnabled && event instanceof RPTContextEvent)
            GlobalSystem.getLogFacility().debug().write("RPTDebug: topicName_= " + topicName + "  " + "context event is received.");

        // Locks on the listener so that the two subscriptions never deliver to it concurrently.
        synchronized (eventListener) {
            // Events that arrive while disconnected are dropped.
            if (connected) {
                if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
                    GlobalSystem.getLogFacility().debug().write(
                            RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, event),
                            GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
                }

                // Context events are handled from either topic. Other report-topic events go to
                // processTopicEvent and state events from the state topic to
                // processStateTopicEvent. Anything else from the state topic goes straight to the
                // listener.
                if (event instanceof RPTContextEvent) {
                    processContextEvent((RPTContextEvent) event);
                    return;
                } else if (!fromStateTopic) {
                    processTopicEvent(event);
                    return;
                } else if (event instanceof RPTStateEvent) {
                    processStateTopicEvent((RPTStateEvent) event);
                    return;
                } else {
                    eventListener.processEvent(event);
                }
            }
        }

    }

    /**
     * Processes a context event that comes.
     * 
     * @param event
     *            RPTContextEvent
     */
    protected void processContextEvent(RPTContextEvent event) {
        eventContext = event.getContext();
        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
            GlobalSystem.getLogFacility().debug().write("!!!!!CONTEXT EVENT PROCESSING, eventContext_=" + eventContext,
                    GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
        }
        if (debugEnabled)
            GlobalSystem.getLogFacility().debug().write("RPTDebug: topicName_= " + topicName + "  " + "context event is processed.");
    }

    /**
     * Processes a simple topic event that comes.
     * 
     * @param event
     *            RPTEvent
     */
    protected void processTopicEvent(RPTEvent event) {
        // While waiting for the last state event, error events pass straight through and all other
        // events are held in pendingEvents.
        if (waitingForStateEvent) {
            if (event instanceof RPTErrorEvent) {
                applyContextIfNeeded(event);
                if (connected) {
                    eventListener.processEvent(event);
                }
            } else {
                // if there is a state event in progress - store normal events
                if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this))
                    GlobalSystem.getLogFacility().debug().write(
                            "RPTESInwardEventListenerAdapter - event is put to storage, waiting for waitingForStateEventToCome_ == false");
                pendingEvents.add(event);
            }
        } else if (event instanceof RPTStateMarkEvent) {
            // state mark event has come. Process pending events and switch mode to the normal one
            if (((RPTStateMarkEvent) event).getStateTopicName().equals(stateTopicName)) {
                waitingForStateEvent = !stateEvents.sendStoredEvents(eventListener);

                if (debugEnabled)
                    GlobalSystem.getLogFacility().debug().write(
                            "RPTDebug: topicName_=" + topicName + "        RPTStateMarkEvent has come. waitingForStateEventToCome_="
                                    + waitingForStateEvent);

            }
        } else {
            // Outside the waiting period, report-topic events are delivered immediately.
            applyContextIfNeeded(event);
            eventListener.processEvent(event);
        }
    }

    /**
     * Processes an event from a state topic.
     * 
     * @param event
     *            RPTStateEvent
     */
    protected void processStateTopicEvent(RPTStateEvent event) {
        if (debugEnabled)
            GlobalSystem.getLogFacility().debug().write(
                    "RPTDebug: topicName_=" + topicName + " " + "stateTopicName_=" + getTopicNameForStateEvent() + "        RPTStateEvent "
                            + "has come." + " IsFirst=" + event.isFirst() + " IsLast=" + event.isLast());

        // The context is applied even when the event is only being stored.
        applyContextIfNeeded(event);

        // Before the mark arrives, state events are held rather than delivered.
        if (!waitingForStateEvent) {
            // if there is no state event in progress - start holding events
            stateEvents.addEvent(event);
        } else {
            eventListener.processEvent(event);
            // if state event is last - process pending events and return to the queue mode back
            if (event.isLast()) {
                waitingForStateEvent = false;
                // Replay stops on disconnect, or when a replayed mark switches waiting on again.
                // Each event is removed only after processing, so one that throws stays pending.
                for (Iterator it = pendingEvents.iterator(); connected && it.hasNext() && !waitingForStateEvent;) {
                    processTopicEvent((RPTEvent) it.next());
                    it.remove();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getStringReference() {
        return topicName;
    }

    /**
     * {@inheritDoc}
     */
    public String getTopicNameForStateEvent() {
        return stateTopicName;
    }

    /**
     * Gets the report topic string reference.
     * 
     * @param reportName
     *            A name of the report
     * @param suffixObj
     *            A suffix
     * @return The report topic string reference
     */
    public static String createReportTopic(String reportName, Object suffixObj) {
        // The builder is created once and kept in a static field for all adapters.
        if (destinationNameBuilder == null) {
            try {
                destinationNameBuilder = new JMSDestinationNameBuilder();
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        // The name is built from "RPT", the report name with wildcard characters replaced, and the
        // suffix, in that order.
        return destinationNameBuilder.buildDestinationName(new Object[]{"RPT", destinationNameBuilder.replaceWildCharacters(reportName), suffixObj});
    }

    /**
     * Applies context.
     * 
     * @param event
     *            RPTEvet
     */
    protected void applyContextIfNeeded(RPTEvent event) {
        // Only events that already carry a context get the adapter's context; other events, and
        // all events while disconnected, are left unchanged.
        if (event.getEventContext() != null && connected) {
            if (eventContext == null) {
                GlobalSystem.getLogFacility().error().write(
                        "Inward adapter for topic = " + topicName + " RPTEvent has come, but eventContext_ is null. connected_ = " + connected
                                + " eventContext_ = " + eventContext);
                GlobalSystem.getLogFacility().error().write("RPTEvent = " + event);
                // onMessage catches only JMSException, so this exception leaves the message
                // listener.
                throw new IllegalStateException("RPTEvent has come to inward adapter, but context was not sent before.");
            }
            event.setEventContext(eventContext);
        }
    }
}
