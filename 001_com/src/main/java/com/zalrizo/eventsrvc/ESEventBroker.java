/*
 * Keeps per-topic records of in-process and remote publishers, subscribers and sync requesters,
 * and passes advertisements, subscriptions and events between local code and adjacent-broker
 * proxies. The public methods (advertise, unadvertise, subscribe, unsubscribe, publish) update
 * these records and then wrap the change in an event for onProcessIncommingEvent, the same entry
 * point used for events arriving from proxies. That method dispatches application events to
 * listeners, or hands admin events to handlers that update the remote records and forward them to
 * other proxies, skipping the sender, the origin broker and excluded groups. Per-proxy dependent
 * counts and the forwarded-to maps decide when an unadvertisement or unsubscription goes out. At
 * shutdown an uninitializer waits for the proxy queues to drain.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESAdvertiseEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.eventsrvc.event.ESInitializeEvent;
import com.zalrizo.eventsrvc.event.ESPublisherAdvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESPublisherUnadvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscribeEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberSubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberUnsubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionNotificationAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionNotificationEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionSyncReplyEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionSyncRequestEvent;
import com.zalrizo.eventsrvc.event.ESUnadvertiseEvent;
import com.zalrizo.eventsrvc.event.ESUnsubscribeEvent;
import com.zalrizo.eventsrvc.event.IESEventWriteExternalContext;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.multibin.DefaultBinFactory;
import com.zalrizo.util.multibin.DefaultMultiBinManager;
import com.zalrizo.util.multibin.DefaultSingleBinManager;
import com.zalrizo.util.multibin.IBinAssigner;
import com.zalrizo.util.multibin.IBinFactory;
import com.zalrizo.util.multibin.IBinManager;
import com.zalrizo.util.multibin.IMultiBinManager;
import com.zalrizo.util.multibin.ISingleBinManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

/**
 * Routes advertisements, subscriptions and published events between the in-process publishers and subscribers of this
 * process and the adjacent event brokers it is connected to.
 */
public class ESEventBroker extends ESEventBrokerBase {
    /**
     * Default initial capacity for the two maps of forwarded advertisements and subscriptions,
     * used when the configuration has no defaultMapSize attribute.
     */
    private static final int DEFAULT_MAP_SIZE = 10;

    /**
     * Default load factor for the same two maps, used when defaultMapLoadFactor is absent from the
     * configuration.
     */
    private static final float DEFAULT_MAP_LOAD_FACTOR = 0.75f;

    /**
     * Slot of each per-topic list pair that holds in-process publishers, subscribers or
     * requesters; the handlers treat whatever sits in the other slot as adjacent-broker proxies.
     */
    static final int INTERNAL_LIST_INDEX = 0;

    /**
     * Slot of each per-topic list pair that holds adjacent-broker proxies; code reading this slot
     * casts its entries to ESEventBrokerProxy.
     */
    static final int EXTERNAL_LIST_INDEX = 1;

    /**
     * Number of lists kept per topic, one for each of the two slots above.
     */
    static final int LIST_ARRAY_SIZE = 2;

    /**
     * Volatile because the logging checks read it without taking the broker's lock, while
     * setDebugLevel may run on another thread.
     */
    private volatile int debugLevel = EventService.NO_DEBUG_LEVEL;

    private volatile boolean debugOutputToConsole = true;

    /**
     * Owns the proxies for adjacent brokers; supplies the proxy arrays the forwarding loops walk
     * and answers whether two broker ids fall in excluded groups.
     */
    private final ESEventBrokerProxyManager proxyManager;

    /**
     * Per topic, in-process publishers in the internal slot and proxies that forwarded an
     * advertisement in the external slot; a combined size of zero means no publisher of the topic
     * is known here.
     */
    private final ListArraysByTopic<IESPublisher> advertisers;

    /**
     * Per topic, in-process subscribers still waiting for a sync reply and proxies that passed a
     * sync request on; handleInitialize re-sends these requests to a newly connected broker.
     */
    private final ListArraysByTopic<IESSubscriber> subscriptionSyncRequesters;

    /**
     * Per topic listener lists read by dispatchEvent; in-process entries are called inline,
     * proxies receive events through sendEvent.
     */
    private final ESEventListenerRegistry listenerRegistry;

    /**
     * Per topic, the proxies this broker has already forwarded an advertisement to; it stops the
     * same advertisement going out twice and picks which proxies may receive the unadvertisement.
     */
    private final Map<ESTopic, List<ESEventBrokerProxy>> externalAdvertisers;

    /**
     * Counterpart of externalAdvertisers for subscriptions; a proxy listed here gets a
     * subscription notification instead of a second subscription.
     */
    private final Map<ESTopic, List<ESEventBrokerProxy>> externalSubscriptions;

    private final ESEventDispatchTracker dispatchTracker;

    /**
     * Holds advertised non-temporary topics so that a subscription whose name contains an asterisk
     * can be expanded into concrete topics.
     */
    private final ESTopicTree topicTree;

    /**
     * When set, handleAdvertise and handleUnadvertise stop after their bookkeeping and forward
     * nothing to adjacent brokers.
     */
    private final boolean blockingAdvertisements;

    /**
     * When set, events arriving from one adjacent broker are recorded or dispatched locally but
     * are not passed on to other adjacent brokers.
     */
    private final boolean endPoint;

    private volatile boolean measuringStats;

    /**
     * Read from the configuration; its decimal form is the installation part of every temporary
     * topic name.
     */
    private final long managerCreateTime;

    private final boolean queuingInBrokerProxies;

    private final XMLData configData;

    /**
     * Gives each sending thread its own serialization buffers so events can be written on the
     * caller's thread without locking; holds null for a thread whose context failed to build.
     */
    private final ThreadLocal<IESEventWriteExternalContext> writeExternalContext;

    private final ExternalOutgoingEventFunctor externalOutgoingFunctor;

    /**
     * Source of temporary topic ids; starting at 1 keeps created topics apart from the admin
     * topic, which uses id -1.
     */
    private final AtomicInteger temporaryTopicCounter;

    private final ESAdminTopic adminTopic;

    /**
     * Reusable buffer for removeAdjacentEventBroker, which is synchronized; it is cleared before
     * each use.
     */
    private final List<ESTopic> scratchTopics;

    /**
     * Read once from the global configuration; when true, dispatchEvent stamps sequence numbers on
     * application events published in this process.
     */
    private final boolean usingSeqNum;

    @Override
    public final int getDebugLevel() {
        return this.debugLevel;
    }

    public final boolean isDebugOutputToConsole() {
        return this.debugOutputToConsole;
    }

    /**
     * Returns the value just stored so the call can be used as an expression.
     */
    public int setDebugLevel(final int debugLevel) {
        return this.debugLevel = debugLevel;
    }

    public boolean setIsDebugOutputToConsole(final boolean isDebugOutputToConsole) {
        return this.debugOutputToConsole = isDebugOutputToConsole;
    }

    /**
     * The manager creation time as a decimal string; e.g. 42 gives "42", which
     * getTemporaryTopicById places in each temporary topic name.
     */
    public String getInstallationIdentifier() {
        return Long.toString(this.managerCreateTime);
    }

    /**
     * Setup order matters here: the broker id is read before the admin topic is built, because
     * getTemporaryTopicById puts getId() into the name, and the proxy manager attaches to the
     * network only after every registry, map and functor has been assigned. A null bootstrap
     * configuration is replaced by one naming the broker after the process type.
     */
    public ESEventBroker(final XMLData eventBrokerBootStrapConfigData) {
        if (null == eventBrokerBootStrapConfigData) {
            EventService.getLogFacility().warning().write("BootStrap configuration for EventBroker is absent");
        }

        String localEventBrokerName;

        XMLData completeEventBrokerConfigData;

        // Without bootstrap data a minimal configuration is built whose only attribute is the
        // name, taken from the process type.
        if (null == eventBrokerBootStrapConfigData) {
            localEventBrokerName = GlobalSystem.getProcessType();
            completeEventBrokerConfigData = XMLData.valueOf("<?xml version=\"1.0\"?>\n"
                    + "<EventBroker\n" /*
                                         * Name of event broker which provides a support to
                                         * distinguish between Event Brokers easily.
                                         */
                    + "name = \"" + localEventBrokerName + '\"' + '\n' + "/>");
        } else {
            completeEventBrokerConfigData = new XMLData(eventBrokerBootStrapConfigData);

            localEventBrokerName = eventBrokerBootStrapConfigData.getAttributeStringValue("name");
        }

        final String debugEventBrokerName = GlobalSystem.getConfigProperties().getPropertyStringValue(
                "eventServiceDebugEventBrokerName", null);

        // The configured debug level applies to every broker when no debug broker name is set,
        // otherwise only to the broker of that name; e.g. with "A" configured, broker "B" keeps
        // its current level, NO_DEBUG_LEVEL at this point.
        if (null == debugEventBrokerName || debugEventBrokerName.equals(localEventBrokerName)) {
            setDebugLevel(GlobalSystem.getConfigProperties().getPropertyIntValue("eventServiceDebugLevel", getDebugLevel()));
        }

        this.temporaryTopicCounter = new AtomicInteger(1);

        this.scratchTopics = new ArrayList<ESTopic>();

        this.usingSeqNum = GlobalSystem.getConfigProperties().getPropertyBooleanValue("eventServiceIsUsingSeqNum", false);

        // The proxy manager also resolves the full property set for this broker by name, and that
        // result, not the bootstrap data, becomes configData.
        this.proxyManager = new ESEventBrokerProxyManager(this, completeEventBrokerConfigData);

        this.configData = this.proxyManager.getLocalEventBrokerProperties(localEventBrokerName);

        // For a transient broker the bootstrap attributes, minus its name, are copied onto the
        // resolved configuration before any of the settings below are read from it.
        if (this.configData.getAttributeBooleanValue("isTransient")) {
            eventBrokerBootStrapConfigData.removeAttribute("name");

            EventService.getLogFacility().debug()
                    .write("Eventbroker is adding the following additional data=" + eventBrokerBootStrapConfigData);

            this.configData.copyData(eventBrokerBootStrapConfigData);
        }

        this.queuingInBrokerProxies = this.configData.getAttributeBooleanValue("enableThreadPerAdjacentEventBroker", true);

        this.managerCreateTime = this.configData.getAttributeLongValue("mgrTimeOfInstantiation");

        this.endPoint = this.configData.getAttributeBooleanValue("isEndPoint", true);

        this.blockingAdvertisements = this.configData.getAttributeBooleanValue("isBlockingAdvertisements", false);

        this.eventBrokerName_ = this.configData.getAttributeStringValue("name");

        if (this.usingSeqNum) {
            EventService.getLogFacility().debug().write(this.eventBrokerName_ + " is using sequence numbers");
        }

        // Registers the shutdown hook that unregisters this broker and then waits for the proxy
        // queues to drain.
        GlobalSystem.registerUninitializer(new UnInitializer());

        // Must be set before the next line, since the admin topic name includes getId().
        this.eventBrokerId_ = this.configData.getAttributeIntValue("id");

        // The admin topic is the temporary topic with id -1, a value the counter never hands out
        // because it starts at 1 and counts up.
        this.adminTopic = (ESAdminTopic) getTemporaryTopicById(-1);

        EventService.getLogFacility().debug()
                .write(new StringBuilder().append(this.eventBrokerName_).append(" config = ").append(this.configData));

        final int defaultMapSize = this.configData.getAttributeIntValue("defaultMapSize", DEFAULT_MAP_SIZE);

        final float defaultMapLoadFactor = (float) this.configData.getAttributeDoubleValue("defaultMapLoadFactor",
                DEFAULT_MAP_LOAD_FACTOR);

        this.advertisers = new ListArraysByTopic<IESPublisher>();

        this.subscriptionSyncRequesters = new ListArraysByTopic<IESSubscriber>();

        this.listenerRegistry = new ESEventListenerRegistry();

        this.externalAdvertisers = new HashMap<ESTopic, List<ESEventBrokerProxy>>(defaultMapSize, defaultMapLoadFactor);

        this.externalSubscriptions = new HashMap<ESTopic, List<ESEventBrokerProxy>>(defaultMapSize, defaultMapLoadFactor);

        this.topicTree = new ESTopicTree();

        this.dispatchTracker = new ESEventDispatchTracker(this);
        // Size in bytes for each per-thread header and body buffer, 8192 unless configured.
        final int streamBufferSize = this.configData.getAttributeIntValue("streamBufferSize", 8192);

        this.writeExternalContext = new ThreadLocal<IESEventWriteExternalContext>() {
            @Override
            protected final IESEventWriteExternalContext initialValue() {
                // A failure is logged and null is stored for this thread, so later get() calls on
                // the same thread return null rather than retrying.
                try {
                    return new EventWriteExternalContext(streamBufferSize);
                } catch (final Throwable tex) {
                    EventService.getLogFacility().error().write(tex);

                    return null;
                }
            }
        };

        this.externalOutgoingFunctor = new ExternalOutgoingEventFunctor();

        // Attaching to the network comes after every field this broker reads has been assigned.
        this.proxyManager.attachToEventBrokerNetwork(this.configData);

        // Registration with the event service is the last step of construction.
        EventService.registerEventBroker(this);
    }

    public XMLData getEventBrokerConfigData() {
        return this.configData;
    }

    /**
     * Synchronized and returns a clone, unlike getEventBrokerConfigData, which hands out the
     * shared instance.
     */
    public synchronized XMLData getCopyOfEventBrokerConfigData() {
        return this.configData.clone();
    }

    @Override
    public final ESTemporaryTopic createTemporaryTopic() {
        // Each call takes the next counter value, so ids run 1, 2, 3 and the names differ only in
        // their last part.
        return getTemporaryTopicById(this.temporaryTopicCounter.getAndIncrement());
    }

    public ESEventDispatchTracker getEventDispatchTracker() {
        return this.dispatchTracker;
    }

    private ESTemporaryTopic getTemporaryTopicById(final int id) {
        // Name layout is TMP.installation.brokerId.id; e.g. creation time 42, broker 7 and id 3
        // give TMP.42.7.3, and that broker's admin topic is TMP.42.7.-1.
        final ESTemporaryTopic topic = (ESTemporaryTopic) EventService.getTopic("TMP." + getInstallationIdentifier() + '.'
                + getId() + '.' + id);

        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
            EventService.getLogFacility().debug()
                    .write("Creating temporary topic " + topic, isDebugOutputToConsole());
        }

        return topic;
    }

    public ESAdminTopic getAdminTopic() {
        return this.adminTopic;
    }

    public final boolean useQueuingInBrokerProxies() {
        return this.queuingInBrokerProxies;
    }

    public final boolean isEndPoint() {
        return this.endPoint;
    }

    public final boolean isBlockingAdvertisements() {
        return this.blockingAdvertisements;
    }

    public final long getManagerCreateTime() {
        return this.managerCreateTime;
    }

    /**
     * The class choice follows the assigner: without binAssignerImplClass the default is the
     * single-bin manager, fed one bin created with a null key; otherwise the multi-bin manager
     * gets both assigner and factory. A multiBinManagerImplClass attribute replaces the default,
     * and a failed instantiation returns null.
     */
    public synchronized IBinManager<ESEventBase> createMultiBinManager(final String binManagerName) {
        final IBinAssigner<Object, ESEventBase> binAssigner = createBinAssigner(binManagerName);

        final IBinFactory<Object, ESEventBase> binFactory = createBinFactory(binManagerName);

        final String className = getEventBrokerConfigData().getAttributeStringValue(
                "multiBinManagerImplClass",
                null != binAssigner ? DefaultMultiBinManager.class.getName() : DefaultSingleBinManager.class.getName());

        EventService.getLogFacility().debug()
                .write(new StringBuilder().append(binManagerName).append(" creating IMultiBinManager ").append(className));

        final IBinManager<ESEventBase> binManager = (IBinManager<ESEventBase>) UtilityFunctions
                .instantiateObject(className);

        if (null != binManager) {
            // A null assigner selects the single-bin path, so the instantiated manager must
            // implement ISingleBinManager for this cast.
            if (null == binAssigner) {
                ((ISingleBinManager) binManager).initialize(binFactory.createBin(null));
            } else {
                ((IMultiBinManager) binManager).initialize(binAssigner, binFactory);
            }
        }

        return binManager;
    }

    /**
     * Returns null when no binAssignerImplClass is configured; an assigner that is also an
     * IESBinAssigner is initialized with this broker and a name built from binManagerName.
     */
    protected IBinAssigner<Object, ESEventBase> createBinAssigner(final String binManagerName) {
        IBinAssigner<Object, ESEventBase> binAssigner = null;

        final String className = getEventBrokerConfigData().getAttributeStringValue("binAssignerImplClass", null);

        if (null != className) {
            EventService.getLogFacility().debug()
                    .write(new StringBuilder().append(binManagerName).append(" creating IBinAssigner ").append(className));

            binAssigner = (IBinAssigner<Object, ESEventBase>) UtilityFunctions.instantiateObject(className, new Class[0],
                    new Object[0]);

            if (binAssigner instanceof IESBinAssigner) {
                ((IESBinAssigner) binAssigner).initialize(this, binManagerName + " bin assigner");
            }
        }

        return binAssigner;
    }

    /**
     * Prefers a constructor taking the BinFactory configuration part when that part exists, else
     * the no-argument one; without a configured class, or when instantiation yields null,
     * DefaultBinFactory is returned, so callers get a factory in each case.
     */
    protected IBinFactory<Object, ESEventBase> createBinFactory(final String binManagerName) {
        IBinFactory<Object, ESEventBase> binFactory = null;

        final String className = getEventBrokerConfigData().getAttributeStringValue("binFactoryImplClass", null);

        if (null != className) {
            final XMLData configData = getEventBrokerConfigData().getDocumentPart("BinFactory", false);

            if (null != configData) {
                EventService.getLogFacility().debug()
                        .write(new StringBuilder().append(binManagerName).append(" creating IBinFactory ")
                                .append(className).append(" using config ").append(configData));

                binFactory = (IBinFactory<Object, ESEventBase>) UtilityFunctions.instantiateObject(className,
                        new Class[] { XMLData.class }, new Object[] { configData });
            } else {
                EventService.getLogFacility().debug()
                        .write(new StringBuilder().append(binManagerName).append(" creating IBinFactory ").append(className));

                binFactory = (IBinFactory<Object, ESEventBase>) UtilityFunctions.instantiateObject(className);
            }
        }

        return (null == binFactory ? new DefaultBinFactory<Object, ESEventBase>() : binFactory);
    }

    @Override
    public final synchronized boolean isAdvertised(final ESTopic topic) {
        final Collection<IESPublisher> publishers = this.advertisers.get(topic, INTERNAL_LIST_INDEX);

        return null != publishers && !publishers.isEmpty();
    }

    @Override
    public final synchronized boolean isAdvertising(final ESTopic topic, final IESPublisher publisher) {
        return this.advertisers.contains(topic, publisher);
    }

    @Override
    public final synchronized boolean isSubscribed(final ESTopic topic, final IESSubscriber subscriber) {
        return this.listenerRegistry.contains(topic, subscriber);
    }

    /**
     * Counts only in-process subscribers, while getSubscriberCount includes the proxies too.
     */
    public final int getInprocessSubscriberCount(final ESTopic topic) {
        return this.listenerRegistry.size(topic, INTERNAL_LIST_INDEX);
    }

    public final int getSubscriberCount(final ESTopic topic) {
        return this.listenerRegistry.size(topic);
    }

    public final void connectToAdjacentEventBroker(final String remoteEventBrokerName) {
        this.proxyManager.connectToAdjacentEventBroker(remoteEventBrokerName);
    }

    public final void connectToMultipleAdjacentEventBroker(final String[] remoteEventBrokerNames) {
        this.proxyManager.connectToMultipleAdjacentEventBrokers(remoteEventBrokerNames);
    }

    @Override
    public final synchronized boolean advertise(final IESPublisher publisher, final ESTopic topic) {
        if (null == topic)
            return false;

        if (topic instanceof ESAdminTopic) {
            throw new IllegalArgumentException("Publishing using an admin topic is not permitted.");
        }

        /*
         * Check if we already know about it at all.
         */
        if (!this.advertisers.put(topic, INTERNAL_LIST_INDEX, publisher)) {
            if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                EventService.getLogFacility().warning()
                        .write(new Object[] { "Duplicate local advertisement for [", topic, "] on ", this.eventBrokerName_ });
            }

            return false;
        }

        final int pubCount = this.advertisers.size(topic, INTERNAL_LIST_INDEX);

        /*
         * The first in-process publisher of a topic is announced on the admin topic.
         */
        if (1 == pubCount) {
            if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                EventService.getLogFacility().debug()
                        .write(new Object[] { "First inprocess publisher to advertise [", topic, "] in ",
                                this.eventBrokerName_ }, isDebugOutputToConsole());
            }

            // The admin event is dispatched with external listeners excluded, so it reaches only
            // in-process listeners of the admin topic, and only when at least one exists.
            if (!getAdminTopic().equals(topic)) {
                if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)) {
                    try {
                        dispatchEvent(new ESPublisherAdvertiseAdminEvent(getAdminTopic(), topic, publisher, true), true);
                    } catch (final ESException esex) {
                        EventService.getLogFacility().error().write(esex);
                    }
                }
            }
        }

        // The advertisement is owned by the publisher and stamped with this broker's id, so
        // handleAdvertise takes its local path and adjacent brokers can see where it came from.
        final ESEventBase advertisement = new ESAdvertiseEvent(topic);

        ESEventUtilities.setEventOwnership(advertisement, publisher, getId());

        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
            EventService.getLogFacility().debug()
                    .write(new Object[] { "Local advertisement for [", topic, "] on ", this.eventBrokerName_ },
                            isDebugOutputToConsole());
        }

        // Temporary topics stay out of the topic tree, so wildcard subscriptions never expand to
        // them.
        if (!(topic instanceof ESTemporaryTopic)) {
            this.topicTree.addTopic(topic);
        }

        try {
            onProcessIncommingEvent(advertisement);
        } catch (final Throwable tex) {
            EventService.getLogFacility().error()
                    .write(new Object[] { this.eventBrokerName_, " advertise error", ", event=",
                            advertisement.getClass().getName(), ", topic=", advertisement.getTopic(), ", ex=", tex });
        }

        /*
         * Answer the pending subscription sync requests for this topic.
         */
        if (0 < this.subscriptionSyncRequesters.size(topic)) {
            if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                EventService.getLogFacility().debug()
                        .write(new StringBuilder().append(getName()).append(" publisher ")
                                .append(publisher.getPublisherId()).append(" sending subscription sync reply for [")
                                .append(topic).append("]"), isDebugOutputToConsole());
            }

            // The reply carries the publisher id and is dispatched to every listener of the topic,
            // proxies included, since the requester may sit in another process.
            final ESEventBase subscriptionSyncReply = new ESSubscriptionSyncReplyEvent(topic, publisher.getPublisherId());

            try {
                dispatchEvent(subscriptionSyncReply, false);
            } catch (final ESException esex) {
                EventService.getLogFacility().error().write(esex);
            }
        }

        return true;
    }

    @Override
    public final synchronized boolean unadvertise(final IESPublisher publisher, final ESTopic topic) {
        if (null == topic || !this.advertisers.remove(topic, INTERNAL_LIST_INDEX, publisher)) {
            return false;
        }

        // isLastPublisherGone sends its own admin event when the combined count is zero, so this
        // branch runs only while some publisher, possibly remote, still exists.
        if (!isLastPublisherGone(topic, publisher)) {
            final int pubCount = this.advertisers.size(topic, INTERNAL_LIST_INDEX);

            if (0 == pubCount) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { "Last inprocess publisher to unadvertise [", topic, "] in ",
                                    this.eventBrokerName_ }, isDebugOutputToConsole());
                }

                if (!getAdminTopic().equals(topic)) {
                    if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)) {
                        try {
                            dispatchEvent(new ESPublisherUnadvertiseAdminEvent(getAdminTopic(), topic, publisher, true, false),
                                    true);
                        } catch (final ESException esex) {
                            EventService.getLogFacility().error().write(esex);
                        }
                    }
                }
            }
        }

        final ESEventBase unadvertisement = new ESUnadvertiseEvent(topic);

        ESEventUtilities.setEventOwnership(unadvertisement, publisher, getId());

        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
            EventService.getLogFacility().debug()
                    .write(new Object[] { "Local unadvertisement for [", topic, "] on ", this.eventBrokerName_ },
                            isDebugOutputToConsole());
        }

        // Mirrors the addTopic call in advertise; temporary topics were never added.
        if (!(topic instanceof ESTemporaryTopic)) {
            this.topicTree.removeTopic(topic);
        }

        try {
            onProcessIncommingEvent(unadvertisement);

            return true;
        } catch (final Throwable tex) {
            EventService.getLogFacility().error()
                    .write(new Object[] { this.eventBrokerName_, " unadvertise error", ", event=",
                            unadvertisement.getClass().getName(), ", topic=", unadvertisement.getTopic(), ", ex=", tex });

            return false;
        }
    }

    @Override
    public final synchronized List<ESTopic> getAllAdvertisedTopics() {
        return this.advertisers.getAllTopics();
    }

    @Override
    public final synchronized List<ESTopic> getLocallyAdvertisedTopics() {
        // Returns null when nothing is advertised, but an empty list when only adjacent brokers
        // advertise.
        final List<ESTopic> allTopics = this.advertisers.getAllTopics();

        if (null == allTopics || allTopics.isEmpty()) {
            return null;
        }

        final List<ESTopic> locallyAdvertisedTopics = new ArrayList<ESTopic>();

        for (final ESTopic topic : allTopics) {
            if (0 < this.advertisers.size(topic, INTERNAL_LIST_INDEX)) {
                locallyAdvertisedTopics.add(topic);
            }
        }

        return locallyAdvertisedTopics;
    }

    public final synchronized List<ESTopic> getAllSubscriptionTopics() {
        // The registry's topics are copied into a new list, so the caller may change it freely.
        return new ArrayList<ESTopic>(this.listenerRegistry.getAllTopics());
    }

    public final synchronized List<ESTopic> getLocalSubscriptionTopics() {
        return getSubscriptionTopics(INTERNAL_LIST_INDEX);
    }

    public final synchronized List<ESTopic> getRemoteSubscriptionTopics() {
        return getSubscriptionTopics(EXTERNAL_LIST_INDEX);
    }

    /**
     * Lists topics with at least one listener in the given slot; returns null when the registry
     * has no topics at all, which callers must tell apart from an empty list.
     */
    private List<ESTopic> getSubscriptionTopics(final int index) {
        final Collection<ESTopic> allTopics = this.listenerRegistry.getAllTopics();

        if (null == allTopics || allTopics.isEmpty()) {
            return null;
        }

        final List<ESTopic> subscriptionTopics = new ArrayList<ESTopic>();

        for (final ESTopic topic : allTopics) {
            if (0 < this.listenerRegistry.size(topic, index)) {
                subscriptionTopics.add(topic);
            }
        }

        return subscriptionTopics;
    }

    @Override
    public final boolean publish(final IESPublisher publisher, final ESEventBase event) {
        if (null == event || null == event.getTopic())
            return false;

        /*
         * If already owned, then we're just forwarding an event coming from else where.
         */
        if (null == ESEventUtilities.getOwner(event)) {
            ESEventUtilities.setEventOwnership(event, publisher, getId());
        }

        if (!event.wasPublished()) {
            event.setWasPublished();
        }

        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(event.getTopic())) {
            EventService.getLogFacility().debug()
                    .write(new Object[] { "Publish of [", event.getTopic(), "] on ", this.eventBrokerName_ },
                            isDebugOutputToConsole());
        }

        try {
            onProcessIncommingEvent(event);
        } catch (final Throwable tex) {
            EventService.getLogFacility().error()
                    .write(new Object[] { this.eventBrokerName_, " publish error", ", event=", event.getClass().getName(),
                            ", topic=", event.getTopic(), ", ex=", tex });
        }

        return true;
    }

    @Override
    public final synchronized boolean subscribe(final IESSubscriber subscriber, final ESTopic topic,
            final ESSubscriptionSynchronizer subscriptionSynchronizer) {
        if (null == topic)
            return false;

        if (!this.listenerRegistry.put(topic, INTERNAL_LIST_INDEX, subscriber)) {
            if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                EventService.getLogFacility().warning()
                        .write(new Object[] { "Duplicate local subscription for [", topic, "] on ", this.eventBrokerName_ });
            }

            return false;
        }

        final int subCount = this.listenerRegistry.size(topic, INTERNAL_LIST_INDEX);

        // The first-subscriber case only logs; unlike advertise, no admin event is sent at this
        // point.
        if (1 == subCount) {
            if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                EventService.getLogFacility().debug()
                        .write(new Object[] { "First inprocess subscriber to subscribe to [", topic, "] in ",
                                this.eventBrokerName_ }, isDebugOutputToConsole());
            }
        }

        final ESEventBase subscription = new ESSubscribeEvent(topic);

        ESEventUtilities.setEventOwnership(subscription, subscriber, getId());

        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
            EventService.getLogFacility().debug()
                    .write(new Object[] { "Local subscription for [", topic, "] on ", this.eventBrokerName_ },
                            isDebugOutputToConsole());
        }

        // The subscription is propagated before any sync request, so each adjacent broker receives
        // the subscribe event first.
        try {
            onProcessIncommingEvent(subscription);
        } catch (final Throwable tex) {
            EventService.getLogFacility().error()
                    .write(new Object[] { this.eventBrokerName_, " error while propagating subscribe", ", event=",
                            subscription.getClass().getName(), ", topic=", subscription.getTopic(), ", ex=", tex });
        }

        /*
         * If there are no local publishers, then we need to request a sync response.
         * Otherwise, just treat the subscription as normal.
         */
        if (null != subscriptionSynchronizer) {
            // With an in-process publisher present, no sync request is made at all.
            if (0 == this.advertisers.size(topic, INTERNAL_LIST_INDEX)) {
                /*
                 * Keep track of the fact that we're subscribed to receive the sync reply.
                 */
                if (!this.subscriptionSyncRequesters.put(topic, INTERNAL_LIST_INDEX, subscriber)) {
                    if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                        EventService.getLogFacility().warning()
                                .write(new Object[] { "Duplicate local subscription sync request for [", topic, "] on ",
                                        this.eventBrokerName_ });
                    }
                } else {
                    final ESSubscriptionSyncRequestEvent syncRequest = new ESSubscriptionSyncRequestEvent(topic);

                    ESEventUtilities.setEventOwnership(syncRequest, subscriber, getId());

                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        EventService.getLogFacility().debug()
                                .write(new Object[] { "Local subscription sync request for [", topic, "] on ",
                                        this.eventBrokerName_ }, isDebugOutputToConsole());
                    }

                    /*
                     * Register the topic with the synchronizer before propagating the sync request.
                     */
                    subscriptionSynchronizer.addSubscription(topic);

                    try {
                        onProcessIncommingEvent(syncRequest);
                    } catch (final ESException esex) {
                        EventService.getLogFacility().error().write(esex);
                    }
                }
            }
        }

        // Sent for each successful subscribe, not only the first, with subCount as the in-process
        // count after this subscriber was added.
        if (!getAdminTopic().equals(topic)) {
            try {
                dispatchEvent(new ESSubscriberSubscribeAdminEvent(getAdminTopic(), topic, subscriber, subCount,
                        getOutOfProcessSubscriberNames(topic)), true);
            } catch (final ESException esex) {
                EventService.getLogFacility().error().write(esex);
            }
        }

        return true;
    }

    /**
     * Returns null without external listeners. The array has one slot per external listener,
     * filled from the front with proxy names; listeners that are not proxies leave trailing nulls,
     * e.g. three listeners with one non-proxy give two names and a null last slot.
     */
    protected String[] getOutOfProcessSubscriberNames(final ESTopic topic) {
        final IESEventListener[] listeners = this.listenerRegistry.get(topic, EXTERNAL_LIST_INDEX);

        if (null == listeners)
            return null;

        final String[] names = new String[listeners.length];

        int index = 0;

        for (final IESEventListener listener : listeners) {
            if (listener instanceof ESEventBrokerProxy) {
                names[index++] = ((ESEventBrokerProxy) listener).getAdjacentEventBrokerName();
            }
        }

        return names;
    }

    @Override
    public final synchronized boolean unsubscribe(final IESSubscriber subscriber, final ESTopic topic,
            final ESSubscriptionSynchronizer subscriptionSynchronizer) {
        if (null == topic)
            return false;

        if (!this.listenerRegistry.remove(topic, INTERNAL_LIST_INDEX, subscriber)) {
            if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                EventService.getLogFacility().warning()
                        .write(new Object[] { "Duplicate local unsubscription for [", topic, "] on ", this.eventBrokerName_ });
            }

            return false;
        }

        if (null != subscriptionSynchronizer) {
            subscriptionSynchronizer.rmvSubscription(topic);
        }

        final int subCount = this.listenerRegistry.size(topic, INTERNAL_LIST_INDEX);

        // isLastSubscriberGone is true when no subscriber of any kind remains for a non-admin
        // topic, so this branch covers topics that still have other subscribers.
        if (!isLastSubscriberGone(topic, subscriber)) {
            if (0 == subCount) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { "Last inprocess subscriber to unsubscribe from [", topic, "] in ",
                                    this.eventBrokerName_ }, isDebugOutputToConsole());
                }

                if (!getAdminTopic().equals(topic)) {
                    if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)
                            && EventService.MED_DEBUG_LEVEL <= this.debugLevel
                            && TopicFilter.getInstance().isMatch(topic)) {
                        EventService.getLogFacility().debug()
                                .write(new Object[] { "Notification sent of last inprocess subscriber to unsubscribe from [",
                                        topic, "] in ", this.eventBrokerName_ }, isDebugOutputToConsole());
                    }
                }
            }
        }

        final ESEventBase unsubscription = new ESUnsubscribeEvent(topic);

        ESEventUtilities.setEventOwnership(unsubscription, subscriber, getId());

        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
            EventService.getLogFacility().debug()
                    .write(new Object[] { "Submitted local unsubscribe from [", topic, "] on ", this.eventBrokerName_ },
                            isDebugOutputToConsole());
        }

        try {
            onProcessIncommingEvent(unsubscription);

            if (!getAdminTopic().equals(topic)) {
                // Any exception here, or from processing the unsubscription above, lands in the
                // catch and gives false.
                dispatchEvent(
                        new ESSubscriberUnsubscribeAdminEvent(getAdminTopic(), topic, subscriber, subCount,
                                getOutOfProcessSubscriberNames(topic)), true);
            }

            return true;
        } catch (final Throwable tex) {
            EventService.getLogFacility().error()
                    .write(new Object[] { this.eventBrokerName_, " unsubscribe error", ", event=",
                            unsubscription.getClass().getName(), ", topic=", unsubscription.getTopic(), ", ex=", tex });
        }

        return false;
    }

    /**
     * Undoes what an adjacent broker added when its proxy goes away: one unadvertisement and one
     * unsubscription per topic are injected as if the proxy had sent them, so the usual handlers
     * clean up and forward, and the proxy is then dropped from the forwarded-to lists.
     */
    final synchronized void removeAdjacentEventBroker(final ESEventBrokerProxy adapter) {
        this.scratchTopics.clear();

        /*
         * Remove everything this adapter had advertised.
         */
        if (this.advertisers.contains(adapter, this.scratchTopics) && !this.scratchTopics.isEmpty()) {
            if (EventService.MED_DEBUG_LEVEL <= this.debugLevel) {
                EventService.getLogFacility().debug()
                        .write(new Object[] { adapter.getName(), " is being unadvertised." }, isDebugOutputToConsole());
            }

            for (final ESTopic topic : this.scratchTopics) {
                final ESEventBase unadvertisement = new ESUnadvertiseEvent(topic);

                // Owned by the adapter and stamped with its adjacent broker id, so
                // handleUnadvertise takes its external path and removes the adapter from the
                // external slot.
                ESEventUtilities.setEventOwnership(unadvertisement, adapter, adapter.getAdjacentEventBrokerId());

                try {
                    onProcessIncommingEvent(unadvertisement);
                } catch (final Throwable tex) {
                    EventService.getLogFacility().error()
                            .write(new Object[] { this.eventBrokerName_, " unadvertise error during removeAdjacentEventBroker",
                                    ", event=", unadvertisement.getClass().getName(), ", topic=", unadvertisement.getTopic(),
                                    ", ex=", tex });
                }
            }
        }
        // Cleared again so topics from the advertisement pass do not carry into the subscription
        // pass.
        this.scratchTopics.clear();

        /*
         * Flush everything this adapter had subscribed to.
         */
        if (this.listenerRegistry.contains(adapter, this.scratchTopics) && !this.scratchTopics.isEmpty()) {
            if (EventService.MED_DEBUG_LEVEL <= this.debugLevel) {
                EventService.getLogFacility().debug()
                        .write(new Object[] { adapter.getName(), " is being unsubscribed." }, isDebugOutputToConsole());
            }

            for (final ESTopic topic : this.scratchTopics) {
                final ESEventBase unsubscription = new ESUnsubscribeEvent(topic);

                ESEventUtilities.setEventOwnership(unsubscription, adapter, adapter.getAdjacentEventBrokerId());

                // Only ESException is caught here, while the advertisement loop above catches any
                // Throwable.
                try {
                    onProcessIncommingEvent(unsubscription);
                } catch (final ESException esex) {
                    EventService.getLogFacility().error().write(esex);
                }
            }
        }

        /*
         * Walk the entire list of where this adapter had been forwarded advertisements and remove notes of its participation.
         */
        for (final Map.Entry<ESTopic, List<ESEventBrokerProxy>> entry : this.externalAdvertisers.entrySet()) {
            // Emptied lists stay in the map; handleUnadvertise and propagateUnsubscribe treat an
            // empty list like a missing one.
            if (entry.getValue().remove(adapter)) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(entry.getKey())) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(), " was removed from external advertisers list for ",
                                    entry.getKey() }, isDebugOutputToConsole());
                }
            }
        }

        /*
         * Walk the entire list of where this adapter had been forwarded subscriptions and remove notes of its participation.
         */
        for (final Map.Entry<ESTopic, List<ESEventBrokerProxy>> entry : this.externalSubscriptions.entrySet()) {
            if (entry.getValue().remove(adapter)) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(entry.getKey())) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(), " was removed from external subscriptions list for ",
                                    entry.getKey() }, isDebugOutputToConsole());
                }
            }
        }
    }

    public final ESEventBrokerProxyManager getEventBrokerProxyManager() {
        return this.proxyManager;
    }

    /**
     * Handles an event entering this event broker, either from an in-process publisher or subscriber or from an adjacent
     * event broker. Application events are dispatched to the registered listeners; administrative events update the
     * advertisement and subscription state and are propagated to the adjacent event brokers.
     */
    boolean onProcessIncommingEvent(final ESEventBase inboundEvent) throws ESException {
        if (!ESEventUtilities.isAdminEvent(inboundEvent)) {
            /*
             * External listeners are skipped if the event must not leave this broker, or if this broker is an end point
             * and the event came from an adjacent event broker.
             */
            return dispatchEvent(
                    inboundEvent,
                    (ESEventUtilities.isNotToBeForwardedExternally(inboundEvent) || (this.endPoint && ESEventUtilities.getOwner(inboundEvent) instanceof ESEventBrokerProxy)));
        } else if (inboundEvent instanceof ESSubscribeEvent) {
            handleSubscribe((ESSubscribeEvent) inboundEvent);
        } else if (inboundEvent instanceof ESSubscriptionNotificationEvent) {
            handleSubscriptionNotification((ESSubscriptionNotificationEvent) inboundEvent);
        } else if (inboundEvent instanceof ESSubscriptionSyncRequestEvent) {
            handleSubscriptionSyncRequest((ESSubscriptionSyncRequestEvent) inboundEvent);
        } else if (inboundEvent instanceof ESAdvertiseEvent) {
            handleAdvertise((ESAdvertiseEvent) inboundEvent);
        } else if (inboundEvent instanceof ESUnsubscribeEvent) {
            handleUnsubscribe((ESUnsubscribeEvent) inboundEvent);
        } else if (inboundEvent instanceof ESUnadvertiseEvent) {
            handleUnadvertise((ESUnadvertiseEvent) inboundEvent);
        } else if (inboundEvent instanceof ESInitializeEvent) {
            handleInitialize((ESInitializeEvent) inboundEvent);
        }

        return true;
    }

    /**
     * Records a remote advertiser, then forwards the advertisement to each proxy that has not yet
     * received it, excluding the sender and the origin broker. Each successful forward raises that
     * proxy's dependent advertiser count and lists it in externalAdvertisers.
     */
    private final synchronized void handleAdvertise(final ESAdvertiseEvent externalAdvertisement) throws ESException {
        final ESTopic topic = externalAdvertisement.getTopic();

        ESEventBrokerProxy adapter;

        // Only advertisements arriving through a proxy touch the external slot; a local one goes
        // straight to forwarding, its in-process entry having been made by advertise.
        if (ESEventUtilities.getOwner(externalAdvertisement) instanceof ESEventBrokerProxy) {
            adapter = (ESEventBrokerProxy) ESEventUtilities.getOwner(externalAdvertisement);

            final int originatingEventBrokerId = externalAdvertisement.getOriginatingEventBrokerId();

            // An advertisement that returns to the broker it originated from is dropped, ending a
            // loop in the network.
            if (this.eventBrokerId_ == originatingEventBrokerId) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " received it's own advertisement for [", topic,
                                    "] via adapter ", adapter.getName() });
                }

                return;
            }

            if (!this.advertisers.put(topic, EXTERNAL_LIST_INDEX, adapter)) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " indicates that ", adapter.getName(),
                                    " is already advertising [", topic, "]" });
                }

                return;
            } else {
                final int pubCount = this.advertisers.size(topic, EXTERNAL_LIST_INDEX);

                // Only the first proxy to advertise the topic raises an admin event, flagged as
                // not in-process.
                if (1 == pubCount) {
                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        EventService.getLogFacility().debug()
                                .write(new Object[] { adapter.getName(),
                                        " is the first out-of-process publisher to advertise [", topic, "] in ",
                                        this.eventBrokerName_, " originating from ", new Integer(originatingEventBrokerId) },
                                        isDebugOutputToConsole());
                    }

                    if (!getAdminTopic().equals(topic)) {
                        if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)) {
                            dispatchEvent(new ESPublisherAdvertiseAdminEvent(getAdminTopic(), topic, adapter, false), true);
                        }
                    }
                } else {
                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        EventService.getLogFacility().debug()
                                .write(new Object[] { this.eventBrokerName_, " indicates that ", adapter.getName(),
                                        " is advertising [", topic, "] originating from ",
                                        new Integer(originatingEventBrokerId), ", pubCnt = ",
                                        new Integer(this.advertisers.size(topic)) }, isDebugOutputToConsole());
                    }
                }

                if (!(topic instanceof ESTemporaryTopic)) {
                    this.topicTree.addTopic(topic);
                }

                // An end point records the remote advertiser but passes the advertisement to no
                // other broker.
                if (this.endPoint)
                    return;
            }
        }

        if (isBlockingAdvertisements())
            return;

        // The list is created even when no proxy ends up receiving the advertisement.
        List<ESEventBrokerProxy> adjacentEventBrokerProxies = this.externalAdvertisers.get(topic);

        if (null == adjacentEventBrokerProxies) {
            adjacentEventBrokerProxies = new ArrayList<ESEventBrokerProxy>();
            this.externalAdvertisers.put(topic, adjacentEventBrokerProxies);
        }

        final ESEventBrokerProxy[] adapters = this.proxyManager.getAllAdjacentEventBrokerProxies();

        if (null == adapters)
            return;

        /*
         * An adapter that forwarded this event would create a loop if the advertisement is forwarded back.
         */
        final Object eventOwner = ESEventUtilities.getOwner(externalAdvertisement);

        // Example: broker 5 gets, through its proxy to broker 2, an advertisement that originated
        // at broker 1; with proxies to 1, 2 and 4, the proxy to 2 is the owner, the one to 1
        // matches the origin, so only broker 4 receives it, unless already listed.
        for (final ESEventBrokerProxy adapter1 : adapters) {
            if (eventOwner != adapter1
                    && externalAdvertisement.getOriginatingEventBrokerId() != adapter1.getAdjacentEventBrokerId()
                    && !adjacentEventBrokerProxies.contains(adapter1)) {
                // A proxy is listed, and its dependent count raised, only after a successful send,
                // so a failed proxy can be tried again by the next advertisement for the topic.
                if (sendEvent(adapter1, externalAdvertisement, false)) {
                    final int advertiserCount = adapter1.addDependentAdvertiser(topic);

                    adjacentEventBrokerProxies.add(adapter1);

                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        if (eventOwner instanceof ESEventBrokerProxy) {
                            EventService.getLogFacility().debug()
                                    .write(new StringBuilder().append(this.eventBrokerName_)
                                            .append(" has propagated the advertisement for [").append(topic).append("] to ")
                                            .append(adapter1.getName()).append(" event originated from ")
                                            .append(((ESEventBrokerProxy) eventOwner).getName()).append(", advCnt=")
                                            .append(advertiserCount), isDebugOutputToConsole());
                        } else if (null == eventOwner) {
                            EventService.getLogFacility().error()
                                    .write(new StringBuilder().append(this.eventBrokerName_)
                                            .append(" has propagated the advertisement for [").append(topic).append("] to ")
                                            .append(adapter1.getName()).append(" event originated from NODBODY")
                                            .append(", advCnt=").append(advertiserCount), isDebugOutputToConsole());
                        } else {
                            EventService.getLogFacility().debug()
                                    .write(new StringBuilder().append(this.eventBrokerName_)
                                            .append(" has propagated the advertisement for [").append(topic).append("] to ")
                                            .append(adapter1.getName()).append(" event originated internally.")
                                            .append(", advCnt=").append(advertiserCount), isDebugOutputToConsole());
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a remote advertiser or handles the last local one, then decides which proxies lose
     * the advertisement. Each chosen proxy's dependent count is lowered, and the unadvertisement
     * is sent, after the list walk ends, only to proxies whose count reached zero.
     */
    private final synchronized void handleUnadvertise(final ESUnadvertiseEvent externalUnadvertisement) throws ESException {
        final ESTopic topic = externalUnadvertisement.getTopic();

        ESEventBrokerProxy adapter;

        if (ESEventUtilities.getOwner(externalUnadvertisement) instanceof ESEventBrokerProxy) {
            adapter = (ESEventBrokerProxy) ESEventUtilities.getOwner(externalUnadvertisement);

            final int originatingEventBrokerId = externalUnadvertisement.getOriginatingEventBrokerId();

            if (this.eventBrokerId_ == originatingEventBrokerId) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " received it's own unadvertisement for [", topic,
                                    "] via adapter ", adapter.getName() });
                }

                return;
            }

            // An unknown advertiser is ignored, so a repeated unadvertisement changes nothing.
            if (!this.advertisers.remove(topic, EXTERNAL_LIST_INDEX, adapter)) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " indicates that ", adapter.getName(),
                                    " was NOT advertising [", topic, "]" });
                }

                return;
            }
            // isLastOutOfProcessPublisherGone dispatches the matching admin events itself; the
            // branches here only pick the log text.
            if (!isLastOutOfProcessPublisherGone(topic, adapter)) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(),
                                    " is the last out-of-process publisher to unadvertise [", topic, "] in ",
                                    this.eventBrokerName_, " originating from ", new Integer(originatingEventBrokerId) },
                                    isDebugOutputToConsole());
                }
            } else {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { adapter.getName(), " unadvertised [", topic, "] in ", this.eventBrokerName_,
                                    " originating from ", new Integer(originatingEventBrokerId) }, isDebugOutputToConsole());
                }
            }

            if (!(topic instanceof ESTemporaryTopic)) {
                this.topicTree.removeTopic(topic);
            }

            if (this.endPoint)
                return;
        }

        if (isBlockingAdvertisements())
            return;

        /*
         * Local publishers still advertise the topic, so nothing is propagated.
         */
        if (0 < this.advertisers.size(topic, INTERNAL_LIST_INDEX))
            return;

        // Without exclusion groups a non-end-point stops while two or more remote advertisers
        // remain; e.g. proxies A, B and C advertising and A leaving leaves two, so nothing is
        // forwarded.
        final boolean isExclusionGroupDefined = this.proxyManager.isExclusionGroupDefined();

        if (!this.endPoint) {
            if (!isExclusionGroupDefined && 1 < this.advertisers.size(topic, EXTERNAL_LIST_INDEX))
                return;
        }

        // Only proxies that earlier received this advertisement can be told to drop it.
        final List<ESEventBrokerProxy> advertisingAdapters = this.externalAdvertisers.get(topic);

        if (null == advertisingAdapters || advertisingAdapters.isEmpty()) {
            return;
        }

        final Object eventOwner = ESEventUtilities.getOwner(externalUnadvertisement);

        ESEventBrokerProxy[] unadvertisedOuts = null;
        int iterationCursor = 0;

        final Iterator<ESEventBrokerProxy> listIter = advertisingAdapters.iterator();
        // Taken before any removal, so the size of unadvertisedOuts below is based on the original
        // count.
        final int nbrAdvAdapters = advertisingAdapters.size();

        /*
         * The cursor counts the iterations until the first adapter is dropped; from then on it is the slot in
         * unadvertisedOuts, so adapters that are kept leave empty slots.
         */
        for (; listIter.hasNext(); ++iterationCursor) {
            final ESEventBrokerProxy adapter1 = listIter.next();
            /*
             * Never propagate the unadvertisement back to the adapter that sent it.
             */
            if (eventOwner != adapter1) {
                if (!this.endPoint) {
                    if (isExclusionGroupDefined) {
                        // The origin is the owning proxy's adjacent broker, or this broker for a
                        // local unadvertisement; a proxy whose broker is in a group excluded from
                        // that origin is skipped.
                        final int originatingEventBrokerId = (eventOwner instanceof ESEventBrokerProxy ? ((ESEventBrokerProxy) eventOwner)
                                .getAdjacentEventBrokerId() : this.getId());

                        if (this.proxyManager.isGroupExcluded(originatingEventBrokerId, adapter1.getAdjacentEventBrokerId())) {
                            continue;
                        }

                        final List<IESPublisher> advertisers = this.advertisers.get(topic, EXTERNAL_LIST_INDEX);

                        if (null != advertisers) {
                            /*
                             * Check for other advertisers that would prevent this advertisement
                             * from being eliminated at the Adapter.
                             */
                            boolean foundExclusion = false;

                            // Any other remaining remote advertiser not excluded from adapter1
                            // still backs adapter1's copy, so adapter1 keeps the advertisement.
                            for (int index = advertisers.size() - 1; 0 <= index; --index) {
                                final ESEventBrokerProxy testAdapter = (ESEventBrokerProxy) advertisers.get(index);

                                if (adapter1 != testAdapter
                                        && !this.proxyManager.isGroupExcluded(testAdapter.getAdjacentEventBrokerId(),
                                                adapter1.getAdjacentEventBrokerId())) {
                                    foundExclusion = true;

                                    break;
                                }
                            }

                            if (foundExclusion) {
                                continue;
                            }
                        }
                    } else {
                        /*
                         * Not supporting exclusion groups.
                         * If the single remaining advertiser is another adapter, the unadvertisement
                         * is not forwarded to this one.
                         */
                        final List<IESPublisher> advertisers = this.advertisers.get(topic, EXTERNAL_LIST_INDEX);
                        // Example: with proxy B as the only remaining advertiser, proxy A is
                        // skipped and keeps the advertisement, while B itself goes on to have its
                        // count lowered.
                        if (null != advertisers && 1 == advertisers.size() && !advertisers.contains(adapter1)) {
                            continue;
                        }
                    }
                }

                /*
                 * Tell this particular adapter that it should reduce its refcount
                 * of dependent advertisers.
                 */
                final int advCount = adapter1.rmvDependentAdvertiser(topic);

                // A count at or below zero means no advertisement still depends on this proxy;
                // removing it through the iterator keeps the walk valid.
                if (0 >= advCount) {
                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        EventService.getLogFacility().debug()
                                .write(new StringBuilder().append(this.eventBrokerName_)
                                        .append(" is propagating the unadvertisement for [").append(topic)
                                        .append("] to ").append(adapter1.getName()).append(", pubCnt=")
                                        .append(this.advertisers.size(topic)), isDebugOutputToConsole());
                    }

                    listIter.remove();

                    if (null == unadvertisedOuts) { // First dependent adv was dropped, so prealloc the array
                        // Example: with four listed proxies and the first drop at iteration 1, the
                        // array gets 4 - 1 = 3 slots and this proxy lands in slot 0; a kept proxy
                        // at iteration 2 leaves slot 1 null, and a drop at iteration 3 fills slot
                        // 2.
                        unadvertisedOuts = new ESEventBrokerProxy[nbrAdvAdapters - iterationCursor];
                        iterationCursor = 0;
                    }

                    unadvertisedOuts[iterationCursor] = adapter1;
                }
            }
        }

        // Sends happen after the walk, once the list holds its final contents; null slots belong
        // to proxies that were kept.
        if (null != unadvertisedOuts) {
            for (final ESEventBrokerProxy unadAdapter : unadvertisedOuts) {
                if (null != unadAdapter) {
                    sendEvent(unadAdapter, externalUnadvertisement, false);
                }
            }
        }
    }

    /**
     * True only while some publisher still exists but none remains in the external slot, i.e. only
     * in-process publishers are left; in that case an admin event flagged as not last is sent.
     * When no publisher remains at all, isLastPublisherGone sends its own event and this returns
     * false.
     */
    private boolean isLastOutOfProcessPublisherGone(final ESTopic topic, final IESPublisher pub) {
        if (!isLastPublisherGone(topic, pub)) {
            if (0 == this.advertisers.size(topic, EXTERNAL_LIST_INDEX)) {
                if (!getAdminTopic().equals(topic)) {
                    if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)) {
                        try {
                            dispatchEvent(new ESPublisherUnadvertiseAdminEvent(getAdminTopic(), topic, pub, true, false), true);
                        } catch (final ESException esex) {
                            EventService.getLogFacility().error().write(esex);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when the topic has no publisher in either slot; on that path it also sends an admin
     * event flagged as last to in-process admin listeners, unless the topic is the admin topic.
     */
    private boolean isLastPublisherGone(final ESTopic topic, final IESPublisher pub) {
        if (0 == this.advertisers.size(topic)) {
            if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                EventService.getLogFacility().debug()
                        .write(new Object[] { "Last publisher to unadvertise from [", topic, "] in ", this.eventBrokerName_ },
                                isDebugOutputToConsole());
            }

            if (!getAdminTopic().equals(topic)) {
                if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)) {
                    try {
                        dispatchEvent(new ESPublisherUnadvertiseAdminEvent(getAdminTopic(), topic, pub, true, true), true);
                    } catch (final ESException esex) {
                        EventService.getLogFacility().error().write(esex);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Brings a newly connected broker up to date in three passes: advertisements, subscriptions,
     * then sync requests, each event owned by this broker with its id. A topic qualifies when it
     * has an in-process entry or, on a non-end-point, a remote entry from a broker not excluded
     * from the new one. The first failed send ends the whole method, skipping later passes.
     */
    private final synchronized void handleInitialize(final ESInitializeEvent startEvent) throws ESException {
        // The initialize event's owner is taken as the newly connected proxy.
        final ESEventBrokerProxy adapter = (ESEventBrokerProxy) ESEventUtilities.getOwner(startEvent);
        /*
         * Send the current advertisements, subscriptions and subscription sync requests to the newly connected adapter.
         */
        final Collection<ESTopic> allAdvertisedTopics = this.advertisers.getAllTopics();

        if (null != allAdvertisedTopics && !allAdvertisedTopics.isEmpty()) {
            for (final ESTopic topic : allAdvertisedTopics) {
                /* Don't propagate administrative topics */
                if (topic instanceof ESAdminTopic) {
                    continue;
                }

                boolean doSend = false;

                if (0 < this.advertisers.size(topic, INTERNAL_LIST_INDEX)) {
                    doSend = true;
                } else {
                    // An end point resends only its own in-process advertisements; remote ones are
                    // not relayed to the new broker.
                    if (!isEndPoint()) {
                        if (0 < this.advertisers.size(topic, EXTERNAL_LIST_INDEX)) {
                            for (final IESPublisher pub : this.advertisers.get(topic, EXTERNAL_LIST_INDEX)) {
                                /*
                                 * If advertiser is in an excluded group, then don't ever propagate
                                 */
                                if (this.proxyManager.isGroupExcluded(adapter.getAdjacentEventBrokerId(),
                                        ((ESEventBrokerProxy) pub).getAdjacentEventBrokerId())) {
                                    continue;
                                }

                                doSend = true;

                                break;
                            }
                        }
                    }
                }

                if (!doSend) {
                    continue;
                }

                final ESEventBase newAdvEvent = new ESAdvertiseEvent(topic);

                // Owned by this broker rather than by the proxy, so the owner check in sendEvent
                // lets it reach the new proxy.
                ESEventUtilities.setEventOwnership(newAdvEvent, this, getId());

                /*
                 * Stop as soon as the adapter does not take an event.
                 */
                if (!sendEvent(adapter, newAdvEvent, false)) {
                    return;
                }

                List<ESEventBrokerProxy> adapters = this.externalAdvertisers.get(topic);
                if (null == adapters) {
                    adapters = new ArrayList<ESEventBrokerProxy>();
                    this.externalAdvertisers.put(topic, adapters);
                }

                // Listed so that a later handleAdvertise for this topic does not send the proxy a
                // second advertisement.
                adapters.add(adapter);

                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { this.eventBrokerName_, " has propagated advertisement for [", topic, "] to ",
                                    adapter.getName(), " because it is a new connection." }, isDebugOutputToConsole());
                }
            }
        }

        final Collection<ESTopic> allSubscribedTopics = this.listenerRegistry.getAllTopics();

        if (null != allSubscribedTopics && !allSubscribedTopics.isEmpty()) {
            for (final ESTopic topic : allSubscribedTopics) {
                /* Don't propagate administrative topics */
                if (topic instanceof ESAdminTopic) {
                    continue;
                }

                boolean doSend = false;

                if (0 < this.listenerRegistry.size(topic, INTERNAL_LIST_INDEX)) {
                    doSend = true;
                } else {
                    if (!isEndPoint()) {
                        final IESEventListener[] externalListeners = this.listenerRegistry.get(topic, EXTERNAL_LIST_INDEX);
                        if (null != externalListeners) {
                            for (final IESEventListener subscriber : externalListeners) {
                                /*
                                 * If subscriber is in an excluded group, then don't ever propagate
                                 */
                                if (this.proxyManager.isGroupExcluded(adapter.getAdjacentEventBrokerId(),
                                        ((ESEventBrokerProxy) subscriber).getAdjacentEventBrokerId())) {
                                    continue;
                                }

                                doSend = true;

                                break;
                            }
                        }
                    }
                }

                /*
                 * If this topic wasn't subscribed to inprocess or out-of-process (excluding the newly connected adapter),
                 * then don't forward the subscription to the newly connected adapter.
                 */
                if (!doSend) {
                    continue;
                }

                final ESEventBase newSubEvent = new ESSubscribeEvent(topic);

                ESEventUtilities.setEventOwnership(newSubEvent, this, getId());

                if (!sendEvent(adapter, newSubEvent, false)) {
                    return;
                }

                List<ESEventBrokerProxy> adapters = this.externalSubscriptions.get(topic);
                if (null == adapters) {
                    adapters = new ArrayList<ESEventBrokerProxy>();
                    this.externalSubscriptions.put(topic, adapters);
                }

                // Same bookkeeping for subscriptions: later subscribers on this topic send this
                // proxy a notification rather than another subscription.
                adapters.add(adapter);

                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { this.eventBrokerName_, " has propagated subscription for [", topic, "] to ",
                                    adapter.getName(), " because it is a new connection." }, isDebugOutputToConsole());
                }
            }
        }

        /*
         * Re-send the outstanding subscription sync requests to the newly connected adapter.
         */
        final Collection<ESTopic> allSyncRequestTopics = this.subscriptionSyncRequesters.getAllTopics();

        if (null != allSyncRequestTopics && !allSyncRequestTopics.isEmpty()) {
            for (final ESTopic topic : allSyncRequestTopics) {
                /* Don't propagate administrative topics */
                if (topic instanceof ESAdminTopic) {
                    continue;
                }

                boolean doSend = false;

                if (0 < this.subscriptionSyncRequesters.size(topic, INTERNAL_LIST_INDEX)) {
                    doSend = true;
                } else if (!isEndPoint()) {
                    if (0 < this.subscriptionSyncRequesters.size(topic, EXTERNAL_LIST_INDEX)) {
                        for (final IESSubscriber requester : this.subscriptionSyncRequesters.get(topic, EXTERNAL_LIST_INDEX)) {
                            /*
                             * If subscriber is in an excluded group, then don't ever propagate
                             */
                            if (this.proxyManager.isGroupExcluded(adapter.getAdjacentEventBrokerId(),
                                    ((ESEventBrokerProxy) requester).getAdjacentEventBrokerId())) {
                                continue;
                            }

                            doSend = true;

                            break;
                        }
                    }
                }

                if (!doSend) {
                    continue;
                }

                // Sync requests are sent but not recorded per proxy, unlike advertisements and
                // subscriptions above.
                final ESEventBase newSubSyncEvent = new ESSubscriptionSyncRequestEvent(topic);

                ESEventUtilities.setEventOwnership(newSubSyncEvent, this, getId());

                if (!sendEvent(adapter, newSubSyncEvent, false)) {
                    return;
                }

                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { this.eventBrokerName_, " has propagated subscription sync request for [",
                                    topic, "] to ", adapter.getName(), " because it is a new connection." },
                                    isDebugOutputToConsole());
                }
            }
        }
    }

    /**
     * A topic name containing an asterisk is expanded against the topic tree as it stands now, and
     * each concrete topic gets its own subscribe event carrying the original owner and origin id.
     * A JMSException is logged and ends the call.
     */
    private final synchronized void handleSubscribe(final ESSubscribeEvent externalSubscription) throws ESException {
        try {
            final ESTopic topic = externalSubscription.getTopic();
            if (topic.getTopicName().indexOf("*") != -1) {
                ESSubscribeEvent sbEvt;
                final List<ESTopic> concreteTopics = this.topicTree.collectConcreteTopics(topic);
                // An empty topic tree gives null: there is no topic to expand to yet.
                if (null == concreteTopics) {
                    return;
                }
                for (final Iterator iter = concreteTopics.iterator(); iter.hasNext();) {
                    sbEvt = new ESSubscribeEvent(((ESTopic) iter.next()));
                    ESEventUtilities.setEventOwnership(sbEvt, ESEventUtilities.getOwner(externalSubscription),
                            externalSubscription.getOriginatingEventBrokerId());
                    // An in-process subscriber is dispatched the events of each concrete topic.
                    if (!(ESEventUtilities.getOwner(sbEvt) instanceof ESEventBrokerProxy)) {
                        // The subscribe call registered only the wildcard topic, so an in-process
                        // subscriber is added here under each concrete topic; the result of put is
                        // not checked.
                        this.listenerRegistry.put(sbEvt.getTopic(), INTERNAL_LIST_INDEX, (IESEventListener) ESEventUtilities.getOwner(sbEvt));
                    }
                    this.propagateSubscribe(sbEvt);
                }
            } else {
                this.propagateSubscribe(externalSubscription);
            }
        } catch (final JMSException jmsex) {
            EventService.getLogFacility().error().write(jmsex);
        }
    }

    /**
     * For a subscription from a proxy it adds the proxy as an external listener, emits an admin
     * event and stops on an end point. It then forwards to each proxy other than the sender and
     * origin: a proxy that already has the subscription gets one shared notification, any other
     * gets the subscription and a raised dependent count.
     */
    private void propagateSubscribe(final ESSubscribeEvent externalSubscription) throws ESException {
        final ESTopic topic = externalSubscription.getTopic();

        ESEventBrokerProxy adapter;

        if (ESEventUtilities.getOwner(externalSubscription) instanceof ESEventBrokerProxy) {
            adapter = (ESEventBrokerProxy) ESEventUtilities.getOwner(externalSubscription);

            final int originatingEventBrokerId = externalSubscription.getOriginatingEventBrokerId();

            if (this.eventBrokerId_ == originatingEventBrokerId) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " received a subscription for [", topic,
                                    "] via adapter ", adapter.getName(), " that it originally sent." });
                }

                return;
            }

            if (!this.listenerRegistry.put(topic, EXTERNAL_LIST_INDEX, adapter)) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " indicates that ", adapter.getName(),
                                    " is already subscribed to [", topic, "]" });
                }

                return;
            }

            final int subCount = this.listenerRegistry.size(topic, EXTERNAL_LIST_INDEX);

            if (1 == subCount) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(),
                                    " is the first out-of-process subscriber to subscribe to [", topic, "] in ",
                                    this.eventBrokerName_, " originating from ", new Integer(originatingEventBrokerId) },
                                    isDebugOutputToConsole());
                }
            } else {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(), " is subscribing to [", topic, "] on ",
                                    this.eventBrokerName_, " originating from ", new Integer(originatingEventBrokerId) },
                                    isDebugOutputToConsole());
                }
            }

            // The counts passed are the in-process subscribers and the names of proxy subscribers
            // after this one was added.
            if (!getAdminTopic().equals(topic)) {
                dispatchEvent(new ESSubscriberSubscribeAdminEvent(getAdminTopic(), topic, adapter, this.listenerRegistry.size(
                        topic, INTERNAL_LIST_INDEX), getOutOfProcessSubscriberNames(topic)), true);
            }

            if (this.endPoint)
                return;
        }

        // Admin-topic subscriptions stay within this broker.
        if (topic instanceof ESAdminTopic) {
            return;
        }

        List<ESEventBrokerProxy> adjacentEventBrokerProxies = this.externalSubscriptions.get(topic);

        if (null == adjacentEventBrokerProxies) {
            adjacentEventBrokerProxies = new ArrayList<ESEventBrokerProxy>();
            this.externalSubscriptions.put(topic, adjacentEventBrokerProxies);
        }

        final ESEventBrokerProxy[] adapters = this.proxyManager.getAllAdjacentEventBrokerProxies();

        if (null == adapters)
            return;

        final Object eventOwner = ESEventUtilities.getOwner(externalSubscription);
        // Built lazily and reused, so a call creates at most one notification; it keeps the
        // subscription's owner but is stamped with this broker's id.
        ESSubscriptionNotificationEvent subscriptionNotification = null;

        for (final ESEventBrokerProxy adapter1 : adapters) {
            if (eventOwner != adapter1
                    && externalSubscription.getOriginatingEventBrokerId() != adapter1.getAdjacentEventBrokerId()) {
                if (adjacentEventBrokerProxies.contains(adapter1)) {
                    /*
                     * The subscription was already forwarded to this adapter, so only a notification is sent.
                     */
                    if (null == subscriptionNotification) {
                        subscriptionNotification = new ESSubscriptionNotificationEvent(topic);

                        ESEventUtilities.setEventOwnership(subscriptionNotification, eventOwner, this.getId());
                    }

                    if (sendEvent(adapter1, subscriptionNotification, false)) {
                        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                            final int subscriberCount = adapter1.getDependentSubscriberCount(topic);

                            if (eventOwner instanceof ESEventBrokerProxy) {
                                EventService.getLogFacility().debug()
                                        .write(new StringBuilder().append(this.eventBrokerName_)
                                                .append(" has propagated the subscription notification for [").append(topic)
                                                .append("] to ").append(adapter1.getName()).append(" event originated from ")
                                                .append(((ESEventBrokerProxy) eventOwner).getName()).append(", subCnt=")
                                                .append(subscriberCount), isDebugOutputToConsole());
                            } else if (null == eventOwner) {
                                EventService.getLogFacility().error()
                                        .write(new StringBuilder().append(this.eventBrokerName_)
                                                .append(" has propagated the subscription notification for [").append(topic)
                                                .append("] to ").append(adapter1.getName())
                                                .append(" event originated from NODBODY").append(", subCnt=")
                                                .append(subscriberCount), isDebugOutputToConsole());
                            } else {
                                EventService.getLogFacility().debug()
                                        .write(new StringBuilder().append(this.eventBrokerName_)
                                                .append(" has propagated the subscription notification for [").append(topic)
                                                .append("] to ").append(adapter1.getName())
                                                .append(" event originated internally.").append(", subCnt=")
                                                .append(subscriberCount), isDebugOutputToConsole());
                            }
                        }
                    }
                } else {
                    // As with advertisements, the proxy is listed only after a successful send.
                    if (sendEvent(adapter1, externalSubscription, false)) {
                        final int subscriberCount = adapter1.addDependentSubscriber(topic);

                        adjacentEventBrokerProxies.add(adapter1);

                        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                            if (eventOwner instanceof ESEventBrokerProxy) {
                                EventService.getLogFacility().debug()
                                        .write(new StringBuilder().append(this.eventBrokerName_)
                                                .append(" has propagated the subscription for [").append(topic).append("] to ")
                                                .append(adapter1.getName()).append(" event originated from ")
                                                .append(((ESEventBrokerProxy) eventOwner).getName()).append(", subCnt=")
                                                .append(subscriberCount), isDebugOutputToConsole());
                            } else if (null == eventOwner) {
                                EventService.getLogFacility().error()
                                        .write(new StringBuilder().append(this.eventBrokerName_)
                                                .append(" has propagated the subscription for [").append(topic).append("] to ")
                                                .append(adapter1.getName()).append(" event originated from NODBODY")
                                                .append(", subCnt=").append(subscriberCount), isDebugOutputToConsole());
                            } else {
                                EventService.getLogFacility().debug()
                                        .write(new StringBuilder().append(this.eventBrokerName_)
                                                .append(" has propagated the subscription for [").append(topic).append("] to ")
                                                .append(adapter1.getName()).append(" event originated internally.")
                                                .append(", subCnt=").append(subscriberCount), isDebugOutputToConsole());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records nothing; a notification from a proxy raises an admin notification event and ends on
     * an end point, and otherwise it is forwarded to each proxy except the sender and the origin
     * broker.
     */
    private synchronized void handleSubscriptionNotification(final ESSubscriptionNotificationEvent externalSubscription)
            throws ESException {
        final ESTopic topic = externalSubscription.getTopic();

        ESEventBrokerProxy adapter;

        if (ESEventUtilities.getOwner(externalSubscription) instanceof ESEventBrokerProxy) {
            adapter = (ESEventBrokerProxy) ESEventUtilities.getOwner(externalSubscription);

            final int originatingEventBrokerId = externalSubscription.getOriginatingEventBrokerId();

            if (this.eventBrokerId_ == originatingEventBrokerId) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " received a subscription notification for [", topic,
                                    "] via adapter ", adapter.getName(), " that it originally sent." });
                }

                return;
            }

            if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                EventService.getLogFacility().debug()
                        .write(new Object[] { "Notification of ", adapter.getName(), " subscribing to [", topic, "] on ",
                                this.eventBrokerName_, " originating from ", new Integer(originatingEventBrokerId) },
                                isDebugOutputToConsole());
            }

            if (!getAdminTopic().equals(topic)) {
                dispatchEvent(new ESSubscriptionNotificationAdminEvent(getAdminTopic(), topic), true);
            }

            if (this.endPoint)
                return;
        }

        if (topic instanceof ESAdminTopic) {
            return;
        }

        final ESEventBrokerProxy[] adapters = this.proxyManager.getAllAdjacentEventBrokerProxies();

        if (null == adapters)
            return;

        final Object eventOwner = ESEventUtilities.getOwner(externalSubscription);

        for (final ESEventBrokerProxy adapter1 : adapters) {
            if (eventOwner != adapter1
                    && externalSubscription.getOriginatingEventBrokerId() != adapter1.getAdjacentEventBrokerId()) {
                if (sendEvent(adapter1, externalSubscription, false)) {
                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        // The dependent subscriber count is only read for the log; a
                        // notification does not raise it.
                        final int subscriberCount = adapter1.getDependentSubscriberCount(topic);

                        if (eventOwner instanceof ESEventBrokerProxy) {
                            EventService.getLogFacility().debug()
                                    .write(new StringBuilder().append(this.eventBrokerName_)
                                            .append(" has propagated the subscription notification for [").append(topic)
                                            .append("] to ").append(adapter1.getName()).append(" event originated from ")
                                            .append(((ESEventBrokerProxy) eventOwner).getName()).append(", subCnt=")
                                            .append(subscriberCount), isDebugOutputToConsole());
                        } else if (null == eventOwner) {
                            EventService.getLogFacility().error()
                                    .write(new StringBuilder().append(this.eventBrokerName_)
                                            .append(" has propagated the subscription notification for [").append(topic)
                                            .append("] to ").append(adapter1.getName())
                                            .append(" event originated from NODBODY").append(", subCnt=")
                                            .append(subscriberCount), isDebugOutputToConsole());
                        } else {
                            EventService.getLogFacility().debug()
                                    .write(new StringBuilder().append(this.eventBrokerName_)
                                            .append(" has propagated the subscription notification for [").append(topic)
                                            .append("] to ").append(adapter1.getName())
                                            .append(" event originated internally.").append(", subCnt=")
                                            .append(subscriberCount), isDebugOutputToConsole());
                        }
                    }
                }
            }
        }
    }

    /**
     * A request from a proxy is stored in the external slot, and an end point answers it and
     * stops. Other brokers forward it to each proxy except the sender and origin and then answer
     * from their own in-process publishers, so each broker the request reaches can reply.
     */
    private final synchronized void handleSubscriptionSyncRequest(final ESSubscriptionSyncRequestEvent externalSubscriptionSync)
            throws ESException {
        final ESTopic topic = externalSubscriptionSync.getTopic();

        ESEventBrokerProxy adapter;

        if (ESEventUtilities.getOwner(externalSubscriptionSync) instanceof ESEventBrokerProxy) {
            adapter = (ESEventBrokerProxy) ESEventUtilities.getOwner(externalSubscriptionSync);

            final int originatingEventBrokerId = externalSubscriptionSync.getOriginatingEventBrokerId();

            if (this.eventBrokerId_ == originatingEventBrokerId) {
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " received a subscription sync request for [", topic,
                                    "] via adapter ", adapter.getName(), " that it originally sent." });
                }

                /*
                 * No need to actually send replies to our own original sync requests.
                 */
                return;
            }

            /*
             * Remember the requesting adapter so the request can be re-sent to newly connected event brokers.
             */
            if (!this.subscriptionSyncRequesters.put(topic, EXTERNAL_LIST_INDEX, adapter)) {
                // A repeat from the same proxy only logs; the request is still forwarded and
                // answered below.
                if (1 <= EventService.getLogFacility().warning().getOutputLevel()) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(), " received subsequent subscription sync request for [",
                                    topic, "] on ", this.eventBrokerName_, " originating from ",
                                    new Integer(originatingEventBrokerId) }, isDebugOutputToConsole());
                }
            } else {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(), " received first subscription sync request for [", topic,
                                    "] on ", this.eventBrokerName_, " originating from ",
                                    new Integer(originatingEventBrokerId) }, isDebugOutputToConsole());
                }
            }

            if (this.endPoint) {
                sendSubscriptionSyncReplies(externalSubscriptionSync);

                return;
            }
        }

        final ESEventBrokerProxy[] adapters = this.proxyManager.getAllAdjacentEventBrokerProxies();

        if (null != adapters) {
            final Object eventOwner = ESEventUtilities.getOwner(externalSubscriptionSync);

            for (final ESEventBrokerProxy adapter1 : adapters) {
                if (eventOwner != adapter1
                        && externalSubscriptionSync.getOriginatingEventBrokerId() != adapter1.getAdjacentEventBrokerId()) {
                    if (sendEvent(adapter1, externalSubscriptionSync, false)) {
                        // Unlike the other forwarding logs, this one depends only on the topic
                        // filter, not on the debug level.
                        if (TopicFilter.getInstance().isMatch(topic)) {
                            if (eventOwner instanceof ESEventBrokerProxy) {
                                EventService.getLogFacility().debug()
                                        .write(new Object[] { this.eventBrokerName_,
                                                " has propagated the subscription sync request for [", topic, "] to ",
                                                adapter1.getName(), " event originated from ",
                                                ((ESEventBrokerProxy) eventOwner).getName() }, isDebugOutputToConsole());
                            } else if (null == eventOwner) {
                                EventService.getLogFacility().error()
                                        .write(new Object[] { this.eventBrokerName_,
                                                " has propagated the subscription sync request for [", topic, "] to ",
                                                adapter1.getName(), " event originated from NODBODY" },
                                                isDebugOutputToConsole());
                            } else {
                                EventService.getLogFacility().debug()
                                        .write(new Object[] { this.eventBrokerName_,
                                                " has propagated the subscription sync request for [", topic, "] to ",
                                                adapter1.getName(), " event originated internally." },
                                                isDebugOutputToConsole());
                            }
                        }
                    }
                }
            }
        }

        /*
         * Answer the request from any in-process publishers of the topic.
         */
        sendSubscriptionSyncReplies(externalSubscriptionSync);
    }

    /**
     * Returns false when the topic has no in-process publisher; otherwise each one dispatches a
     * reply, proxies included, and true is returned. A request from a local subscriber finds none
     * here, since subscribe sends it only when no in-process publisher exists.
     */
    private boolean sendSubscriptionSyncReplies(final ESSubscriptionSyncRequestEvent externalSubscriptionSync) throws ESException {
        final ESTopic topic = externalSubscriptionSync.getTopic();
        final List<IESPublisher> publishers = this.advertisers.get(topic, INTERNAL_LIST_INDEX);

        if (null == publishers || publishers.isEmpty())
            return false;

        /*
         * Each in-process publisher of the topic sends a sync reply.
         */
        for (final IESPublisher publisher : publishers) {
            final Object eventOwner = ESEventUtilities.getOwner(externalSubscriptionSync);
            final String publishFrom = (eventOwner instanceof ESEventBrokerProxy ? ((ESEventBrokerProxy) eventOwner).getName()
                    : "inprocesses subscriber");

            EventService.getLogFacility().debug()
                    .write(new StringBuilder().append(getName()).append(" publisher ").append(publisher.getPublisherId())
                            .append(" sending subscription sync reply for [").append(topic).append("] from ")
                            .append(publishFrom), isDebugOutputToConsole());

            final ESEventBase subscriptionSyncReply = new ESSubscriptionSyncReplyEvent(topic, publisher.getPublisherId());

            dispatchEvent(subscriptionSyncReply, false);
        }

        return true;
    }

    /**
     * Mirrors handleSubscribe: a wildcard topic is expanded against the current topic tree, an
     * in-process subscriber is removed from each concrete topic, and each resulting unsubscribe
     * event is propagated. A JMSException is logged and ends the call.
     */
    private final synchronized void handleUnsubscribe(final ESUnsubscribeEvent externalUnsubscription) throws ESException {
        try {
            final ESTopic topic = externalUnsubscription.getTopic();
            if (topic.getTopicName().indexOf("*") != -1) {
                ESUnsubscribeEvent unsubEvent;
                final List<ESTopic> concreteTopics = this.topicTree.collectConcreteTopics(topic);
                // An empty topic tree gives null: no topic was expanded to.
                if (null == concreteTopics) {
                    return;
                }
                for (final Iterator iter = concreteTopics.iterator(); iter.hasNext();) {
                    unsubEvent = new ESUnsubscribeEvent(((ESTopic) iter.next()));
                    ESEventUtilities.setEventOwnership(unsubEvent, ESEventUtilities.getOwner(externalUnsubscription),
                            externalUnsubscription.getOriginatingEventBrokerId());
                    // An in-process subscriber leaves each concrete topic it was put on.
                    if (!(ESEventUtilities.getOwner(unsubEvent) instanceof ESEventBrokerProxy)) {
                        // The wildcard subscribe added the subscriber under each concrete topic,
                        // so it is removed from each one here.
                        this.listenerRegistry.remove(unsubEvent.getTopic(), INTERNAL_LIST_INDEX, (IESEventListener) ESEventUtilities.getOwner(unsubEvent));
                    }
                    this.propagateUnsubscribe(unsubEvent);
                }
            } else {
                this.propagateUnsubscribe(externalUnsubscription);
            }
        } catch (final JMSException jmsex) {
            EventService.getLogFacility().error().write(jmsex);
        }
    }

    /**
     * For an unsubscription from a proxy it removes the proxy as listener and as sync requester,
     * emits an admin event and stops on an end point. It then lowers the dependent count of
     * proxies that received the subscription and sends the unsubscription, after the walk, only to
     * those whose count reached zero.
     */
    private void propagateUnsubscribe(final ESUnsubscribeEvent externalUnsubscription) throws ESException {
        final ESTopic topic = externalUnsubscription.getTopic();

        ESEventBrokerProxy adapter;

        if (ESEventUtilities.getOwner(externalUnsubscription) instanceof ESEventBrokerProxy) {
            adapter = (ESEventBrokerProxy) ESEventUtilities.getOwner(externalUnsubscription);

            final int originatingEventBrokerId = externalUnsubscription.getOriginatingEventBrokerId();

            if (this.eventBrokerId_ == originatingEventBrokerId) {
                if (EventService.getLogFacility().warning().getOutputLevel() >= 1) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " received an unsubscription from [", topic,
                                    "] via adapter ", adapter.getName(), " that it originally sent." });
                }

                return;
            }

            if (!this.listenerRegistry.remove(topic, EXTERNAL_LIST_INDEX, adapter)) {
                if (EventService.getLogFacility().warning().getOutputLevel() >= 1) {
                    EventService.getLogFacility().warning()
                            .write(new Object[] { this.eventBrokerName_, " indicates that ", adapter.getName(),
                                    " was NOT subscribed to [", topic, "]" });
                }

                return;
            }

            // isLastOutOfProcessSubscriberGone only logs; no admin event comes from it.
            if (isLastOutOfProcessSubscriberGone(topic, adapter)) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(),
                                    " is the last out-of-process subscriber to unsubscribe from [", topic, "] in ",
                                    this.eventBrokerName_, " originating from ", new Integer(originatingEventBrokerId) },
                                    isDebugOutputToConsole());
                }
            } else {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(), " is no longer subscribed to [", topic, "] in ",
                                    this.eventBrokerName_, " originating from ", new Integer(originatingEventBrokerId) },
                                    isDebugOutputToConsole());
                }
            }

            /*
             * If this adapter was holding an external sync request, then remove the outstanding request.
             */
            if (this.subscriptionSyncRequesters.remove(topic, EXTERNAL_LIST_INDEX, adapter)) {
                if (TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { adapter.getName(), " removed subscription sync request for [", topic,
                                    "] in ", this.eventBrokerName_, " originating from ",
                                    new Integer(originatingEventBrokerId) }, isDebugOutputToConsole());
                }
            }

            // Dispatched after the sync request cleanup, with counts that already exclude the
            // removed proxy.
            if (!getAdminTopic().equals(topic)) {
                dispatchEvent(
                        new ESSubscriberUnsubscribeAdminEvent(getAdminTopic(), topic, adapter, this.listenerRegistry.size(
                                topic, INTERNAL_LIST_INDEX), getOutOfProcessSubscriberNames(topic)), true);
            }

            if (this.endPoint)
                return;
        }

        if (topic instanceof ESAdminTopic) {
            return;
        }

        /*
         * If there is at least 1 local subscriber still active
         */
        if (0 < this.listenerRegistry.size(topic, INTERNAL_LIST_INDEX))
            return;

        // Without exclusion groups a non-end-point stops while two or more remote subscribers
        // remain; e.g. proxies A, B and C subscribed and A leaving leaves two, so nothing is
        // forwarded.
        final boolean isExclusionGroupDefined = this.proxyManager.isExclusionGroupDefined();

        if (!this.endPoint) {
            if (!isExclusionGroupDefined && 1 < this.listenerRegistry.size(topic, EXTERNAL_LIST_INDEX))
                return;
        }

        final List<ESEventBrokerProxy> adapters = this.externalSubscriptions.get(topic);

        if (null == adapters || adapters.isEmpty()) {
            return;
        }

        final Object eventOwner = ESEventUtilities.getOwner(externalUnsubscription);

        ESEventBrokerProxy[] unsubscribedOuts = null;
        int iterationCursor = 0;

        final Iterator<ESEventBrokerProxy> listIter = adapters.iterator();
        // Taken before any removal, so the array size below is based on the original count.
        final int nbrAdpts = adapters.size();

        /*
         * The cursor counts the iterations until the first adapter is dropped; from then on it is the slot in
         * unsubscribedOuts, so adapters that are kept leave empty slots.
         */
        for (; listIter.hasNext(); ++iterationCursor) {
            final ESEventBrokerProxy adapter1 = listIter.next();

            /*
             * Never propagate the unsubscription back to the adapter that sent it.
             */
            if (eventOwner != adapter1) {
                if (!this.endPoint) {
                    if (isExclusionGroupDefined) {
                        final int originatingEventBrokerId = (eventOwner instanceof ESEventBrokerProxy ? ((ESEventBrokerProxy) eventOwner)
                                .getAdjacentEventBrokerId() : this.getId());

                        if (this.proxyManager.isGroupExcluded(originatingEventBrokerId, adapter1.getAdjacentEventBrokerId())) {
                            continue;
                        }

                        final IESEventListener[] eventListeners = this.listenerRegistry.get(topic, EXTERNAL_LIST_INDEX);

                        if (null != eventListeners) {
                            /*
                             * Check for other subscribers that would prevent this subscription
                             * from being eliminated at the Adapter.
                             */
                            boolean foundExclusion = false;

                            // Any other remaining proxy subscriber not excluded from adapter1
                            // keeps adapter1's subscription in place.
                            for (final IESEventListener testListener : eventListeners) {
                                if (adapter1 != testListener
                                        && !this.proxyManager.isGroupExcluded(
                                                ((ESEventBrokerProxy) testListener).getAdjacentEventBrokerId(),
                                                adapter1.getAdjacentEventBrokerId())) {
                                    foundExclusion = true;

                                    break;
                                }
                            }

                            if (foundExclusion) {
                                continue;
                            }
                        }
                    } else {
                        /*
                         * Not supporting exclusion groups.
                         * If the single remaining subscriber is another adapter, the unsubscription
                         * is not forwarded to this one.
                         */
                        final IESEventListener[] eventListeners = this.listenerRegistry.get(topic, EXTERNAL_LIST_INDEX);
                        // Example: with proxy B as the only remaining subscriber, proxy A is
                        // skipped and keeps the subscription, while B itself goes on to have its
                        // count lowered.
                        if (null != eventListeners && 1 == eventListeners.length
                                && !containsListener(eventListeners, adapter1)) {
                            continue;
                        }
                    }
                }

                /*
                 * Tell this particular adapter that it should reduce its refcount
                 * of dependent subscriptions.
                 */
                final int subCount = adapter1.rmvDependentSubscriber(topic);

                // At zero or below no subscription depends on this proxy; it is removed through
                // the iterator and queued for the unsubscription.
                if (0 >= subCount) {
                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        EventService.getLogFacility().debug()
                                .write(new Object[] { this.eventBrokerName_, " is propagating the unsubscription from [",
                                        topic, "] to ", adapter1.getName() }, isDebugOutputToConsole());
                    }

                    listIter.remove();

                    if (null == unsubscribedOuts) { // First dependent sub was dropped, so prealloc the array
                        // Same slot scheme as in handleUnadvertise; e.g. three proxies with the
                        // first drop at iteration 0 give three slots, and later drops land at
                        // their own iteration index.
                        unsubscribedOuts = new ESEventBrokerProxy[nbrAdpts - iterationCursor];
                        iterationCursor = 0;
                    }

                    unsubscribedOuts[iterationCursor] = adapter1;
                }
            }
        }

        // Sends wait until the list walk is done; null slots belong to proxies that were kept.
        if (null != unsubscribedOuts) {
            for (final ESEventBrokerProxy unsubscribedOut : unsubscribedOuts) {
                if (null != unsubscribedOut) {
                    sendEvent(unsubscribedOut, externalUnsubscription, false);
                }
            }
        }
    }

    /**
     * Compares by identity, the same test the loops use for event owners.
     */
    private boolean containsListener(final IESEventListener[] listeners, final IESEventListener listener) {
        for (final IESEventListener listener1 : listeners) {
            if (listener1 == listener)
                return true;
        }
        return false;
    }

    /**
     * True when the topic is not the admin topic and no proxy subscriber is left, even if
     * in-process subscribers remain; its nested calls only log.
     */
    private boolean isLastOutOfProcessSubscriberGone(final ESTopic topic, final IESSubscriber subscriber) {
        if (!getAdminTopic().equals(topic)) {
            if (0 == this.listenerRegistry.size(topic, EXTERNAL_LIST_INDEX)) {
                if (!isLastSubscriberGone(topic, subscriber)) {
                    if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)) {
                        if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                            EventService.getLogFacility().debug()
                                    .write(new Object[] { "Notification sent that only inprocess subscribers remain for [",
                                            topic, "] in ", this.eventBrokerName_ }, isDebugOutputToConsole());
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when a non-admin topic has no subscriber in either slot; beyond that it only logs.
     */
    private boolean isLastSubscriberGone(final ESTopic topic, final IESSubscriber subscriber) {
        if (!getAdminTopic().equals(topic)) {
            if (0 == this.listenerRegistry.size(topic)) {
                if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { "Last subscriber to unsubscribe from [", topic, "] in ",
                                    this.eventBrokerName_ }, isDebugOutputToConsole());
                }

                if (0 < this.listenerRegistry.size(getAdminTopic(), INTERNAL_LIST_INDEX)) {
                    if (EventService.MED_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(topic)) {
                        EventService.getLogFacility().debug()
                                .write(new Object[] { "Notification of last subscriber to unsubscribe from [", topic, "] in ",
                                        this.eventBrokerName_ }, isDebugOutputToConsole());
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on each path that does not throw, including a topic with no entry. Sequence
     * stamping, the dispatch tracker and body deserialization run before any listener is called;
     * in-process listeners are then called inline, and proxies afterwards unless excludeExternal
     * is set.
     */
    private boolean dispatchEvent(final ESEventBase event, final boolean excludeExternal) throws ESException {
        final TopicEntry topicEntry = this.listenerRegistry.getTopicEntry(event.getTopic());

        if (null == topicEntry)
            return true;

        // Events owned by a proxy and admin events are not stamped here.
        if (this.isUsingSeqNum()) {
            /*
             * Only application events published in-process get a sequence number.
             */
            if (!ESEventUtilities.isAdminEvent(event)) {
                if (!(ESEventUtilities.getOwner(event) instanceof ESEventBrokerProxy)) {
                    event.setSeqNum(topicEntry.getSeqNum());
                }
            }
        }

        final IESEventListener[][] listeners = topicEntry.getListenerLists();

        // The tracker is given both listener arrays before any listener is called.
        if (null != event.getCallback()) {
            getEventDispatchTracker().waitForDispatch(event, listeners[INTERNAL_LIST_INDEX],
                    listeners[EXTERNAL_LIST_INDEX]);
        }

        if (null != listeners[INTERNAL_LIST_INDEX]) {
            // The body is deserialized only when there are in-process listeners and it has not
            // been done yet; errors are logged and dispatch goes on.
            if (!ESEventUtilities.wasMessageBodyDeserialized(event)) {
                final StringBuilder tsb = stringBuilderPerThread.get();

                try {
                    ESEventUtilities.deserializeBody(event, tsb);
                } catch (final ClassNotFoundException cnfex) {
                    EventService.getLogFacility().error().write(cnfex);
                } catch (final IOException ioex) {
                    EventService.getLogFacility().error().write(ioex);
                } finally {
                    // Cleared in finally so the per-thread builder starts empty on the next
                    // dispatch on this thread.
                    tsb.setLength(0);
                }
            }

            notifyListeners(event, listeners[INTERNAL_LIST_INDEX], true);
        }

        if (!excludeExternal) {
            if (null != listeners[EXTERNAL_LIST_INDEX]) {
                notifyListeners(event, listeners[EXTERNAL_LIST_INDEX], false);
            }
        }

        return true;
    }

    /**
     * Skips the event's owner, so a publisher or forwarding proxy does not receive its own event;
     * localDispatch becomes sendEvent's callInline flag.
     */
    private void notifyListeners(final ESEventBase event, final IESEventListener[] eventListeners,
            final boolean localDispatch) throws ESException {
        final Object eventOwner = ESEventUtilities.getOwner(event);

        for (final IESEventListener subscriber : eventListeners) {
            if (subscriber != eventOwner) {
                if (EventService.HIGH_DEBUG_LEVEL <= this.debugLevel && TopicFilter.getInstance().isMatch(event.getTopic())) {
                    EventService.getLogFacility().debug()
                            .write(new Object[] { this.eventBrokerName_, " is publishing [", event.getTopic(), "] to ",
                                    (subscriber instanceof ESEventBrokerProxy ? ((ESEventBrokerProxy) subscriber).getName()
                                            : " inprocess subscriber"),
                                    (getId() == event.getOriginatingEventBrokerId() ? " from inprocess publisher."
                                            : ", orig=" + event.getOriginatingEventBrokerId()) }, isDebugOutputToConsole());
                }

                sendEvent(subscriber, event, localDispatch);
            }
        }
    }

    /**
     * Returns false when the listener owns the event, the proxy's link is down, or an externally
     * originated event may not be relayed to this proxy; otherwise returns the listener's or
     * functor's result.
     */
    private boolean sendEvent(final IESEventListener subscriber, final ESEventBase event, final boolean callInline)
            throws ESException {
        if (ESEventUtilities.getOwner(event) == subscriber) {
            final String errorLogLine = event.getClass().getName() + " will not be sent to it's owner topic=" + event.getTopic()
                    + ", orig=" + event.getOriginatingEventBrokerId();

            EventService.getLogFacility().error().write(errorLogLine);

            return false;
        }

        if (callInline) {
            return subscriber.onEvent(event);
        }

        // Non-inline sends come only from external-slot lists and proxy arrays, so the cast holds
        // for these callers.
        final ESEventBrokerProxy adapter = (ESEventBrokerProxy) subscriber;

        if (!adapter.isLinkActive())
            return false;

        // An event that entered through one proxy goes out through another only if the target
        // proxy allows it and the two brokers are not in excluded groups.
        if (ESEventUtilities.getOwner(event) instanceof ESEventBrokerProxy) {
            if (!adapter.areOutboundEventsOriginatedExternallySent()
                    || this.proxyManager.isGroupExcluded(
                            ((ESEventBrokerProxy) ESEventUtilities.getOwner(event)).getAdjacentEventBrokerId(),
                            adapter.getAdjacentEventBrokerId())) {
                return false;
            }
        }

        return this.externalOutgoingFunctor.performWorkToExternalize((ESEventBrokerProxy) subscriber, event);
    }

    /**
     * Last step of an outgoing send: a loop check, optional serialization on the caller's thread,
     * then hand-off to the proxy.
     */
    private class ExternalOutgoingEventFunctor {
        protected final boolean performWorkToExternalize(final ESEventBrokerProxy adapter, final ESEventBase event)
                throws ESException {
            // Events from this broker skip the loop check; e.g. an event originated at broker 4 is
            // not sent to the proxy whose adjacent broker is 4.
            if (getId() != event.getOriginatingEventBrokerId() && hasEventBrokerAlreadyBeenVisited(adapter, event)) {
                return false;
            }

            final ESMessage.SerializedData headerData = event.getSerializedHeader();

            // Serializes only when the event asks for caller-thread work and its header is still
            // empty, so an event sent to several proxies is written once, on the first send.
            if (event.isSerializingOnCallerThread() && (null == headerData || 0 == headerData.length_)) {
                final IESEventWriteExternalContext eventWriteContext = writeExternalContext.get();

                try {
                    ESEventUtilities.writeExternal(event, eventWriteContext);
                } catch (final Throwable tex) {
                    EventService.getLogFacility().error().write(tex);

                    return false;
                }

                final ESMessage.SerializedData hd = event.getSerializedHeader();

                // These checks only log: a positive recorded length with no backing bytes is
                // reported and the send still goes ahead.
                if (null != hd && 0 < hd.length_) {
                    if (null == hd.data_ || 0 == hd.data_.length) {
                        EventService.getLogFacility().error()
                                .write("<!><!><!> Header of [" + event.getTopic() + " - " + event.getClassName() + "] hLen="
                                        + hd.length_ + ", hData=" + (null == hd.data_ ? "null" : Integer.toString(hd.data_.length)));
                    }
                }

                final ESMessage.SerializedData bd = event.getSerializedBody();

                if (null != bd && 0 < bd.length_) {
                    if (null == bd.data_ || 0 == bd.data_.length) {
                        EventService.getLogFacility().error()
                                .write("<!><!><!> Body of [" + event.getTopic() + " - " + event.getClassName() + "] bLen="
                                        + bd.length_ + ", bData=" + (null == bd.data_ ? "null" : Integer.toString(bd.data_.length)));
                    }
                }
            }

            return adapter.onEvent(event);
        }

        /**
         * Detects an event that would be sent back to the event broker it originated from.
         */
        public final boolean hasEventBrokerAlreadyBeenVisited(final ESEventBrokerProxy adapter, final ESEventBase event) {
            // Compares the event's origin with the broker behind the proxy; each refused send logs
            // a warning.
            if (event.getOriginatingEventBrokerId() == adapter.getAdjacentEventBrokerId()) {
                EventService.getLogFacility().warning()
                        .write(new Object[] { getName(), " has detected a loop, event ", event.getClass().getName(),
                                " will not be sent to eventbroker ", new Integer(adapter.getAdjacentEventBrokerId()),
                                " because that is where it originated." });

                return true;
            }
            return false;
        }
    }

    /**
     * One thread's pair of byte buffers with object streams over them, one pair for the header and
     * one for the body.
     */
    protected static class EventWriteExternalContext implements IESEventWriteExternalContext {
        protected final AccessibleByteArrayOutputStream headerOutBuffer_;
        protected final AccessibleByteArrayOutputStream bodyOutBuffer_;

        protected final ObjectOutputStream headerObjectOut_;
        protected final ObjectOutputStream bodyObjectOut_;

        protected EventWriteExternalContext(final int bufferSize) throws IOException {
            headerOutBuffer_ = new AccessibleByteArrayOutputStream(bufferSize);
            headerObjectOut_ = new ObjectOutputStream(headerOutBuffer_);
            // ObjectOutputStream writes its stream header on construction; flushing and then
            // resetting the buffer drops those bytes so each buffer starts empty while its object
            // stream stays usable.
            headerObjectOut_.flush();
            headerOutBuffer_.reset();

            bodyOutBuffer_ = new AccessibleByteArrayOutputStream(bufferSize);
            bodyObjectOut_ = new ObjectOutputStream(bodyOutBuffer_);
            bodyObjectOut_.flush();
            bodyOutBuffer_.reset();
        }

        @Override
        public final AccessibleByteArrayOutputStream getHeaderByteOutStream() {
            return headerOutBuffer_;
        }

        @Override
        public final AccessibleByteArrayOutputStream getBodyByteOutStream() {
            return bodyOutBuffer_;
        }

        @Override
        public final ObjectOutputStream getHeaderObjectOutStream() {
            return headerObjectOut_;
        }

        @Override
        public final ObjectOutputStream getBodyObjectOutStream() {
            return bodyObjectOut_;
        }
    }

    /**
     * Sets the flag and passes it to each proxy connected now; proxies connected later are not
     * reached by this call.
     */
    public synchronized void setStatsMeasurement(final boolean doMeasure) {
        this.measuringStats = doMeasure;

        ESEventBrokerProxy[] adapters = this.proxyManager.getAllAdjacentEventBrokerProxies();

        if (null != adapters) {
            for (final ESEventBrokerProxy adapter : adapters) {
                adapter.setStatsMeasurement(doMeasure);
            }
        }
    }

    public synchronized void resetStatsMeasurement() {
        ESEventBrokerProxy[] adapters = this.proxyManager.getAllAdjacentEventBrokerProxies();

        if (null == adapters)
            return;

        for (final ESEventBrokerProxy adapter : adapters) {
            adapter.resetStatsMeasurement();
        }
    }

    /**
     * Returns null when there is no proxy; otherwise concatenates each proxy's report built with
     * the given indent.
     */
    public synchronized String reportState(final String indent, final boolean usingVerbose) {
        ESEventBrokerProxy[] adapters = this.proxyManager.getAllAdjacentEventBrokerProxies();

        if (null == adapters)
            return null;

        StringBuilder sb = new StringBuilder();

        for (final ESEventBrokerProxy adapter : adapters) {
            sb.append(adapter.reportState(indent, usingVerbose));
        }

        return sb.toString();
    }

    public final boolean isMeasuringStats() {
        return this.measuringStats;
    }

    public final boolean isUsingSeqNum() {
        return this.usingSeqNum;
    }

    /**
     * Shutdown hook: unregisters the local broker, then waits for the proxy queues to empty, up to
     * a configured limit.
     */
    protected class UnInitializer implements IUninitializer {

        @Override
        public final void uninitialize() {
            try {
                EventService.getLogFacility().warning().write(ESEventBroker.this.getName() + " uninitializing.");

                ESEventBroker.this.proxyManager.unregisterLocalEventBroker();

                // The attribute is in seconds; e.g. 5 gives 5000 ms of waiting, checked every 500
                // ms, and 0 or less skips the wait.
                final long maxWaitToExit = 1000 * ESEventBroker.this.configData.getAttributeIntValue("maxWaitToEmptyQueuesOnExit");

                if (0 < maxWaitToExit) {
                    final long startTime = System.currentTimeMillis();
                    final long timeToWait = maxWaitToExit / 10;
                    long tickCount;

                    do {
                        final ESEventBrokerProxy[] adapters = ESEventBroker.this.proxyManager.getAllAdjacentEventBrokerProxies();

                        if (null == adapters)
                            return;

                        boolean readyToExit = true;

                        for (final ESEventBrokerProxy adapter : adapters) {
                            if (0 < adapter.getQueueSize()) {
                                readyToExit = false;
                            }
                        }

                        if (readyToExit) {
                            return;
                        }

                        tickCount = System.currentTimeMillis();

                        // A full tick is slept while it fits before the deadline; otherwise only
                        // the time left is slept, so the loop ends close to the deadline.
                        if (tickCount + timeToWait <= startTime + maxWaitToExit) {
                            Thread.sleep(timeToWait);
                        } else if (tickCount < startTime + maxWaitToExit) {
                            Thread.sleep(startTime + maxWaitToExit - tickCount);
                        }
                    } while (tickCount < startTime + maxWaitToExit);
                }
            } catch (final Exception ex) {
                // Interruption or any other failure ends the wait with a warning.
                EventService.getLogFacility().warning().write(ex);
            }
        }
    }

    /**
     * Per-thread builder handed to deserializeBody in dispatchEvent, which empties it after each
     * use.
     */
    private static final ThreadLocal<StringBuilder> stringBuilderPerThread = new ThreadLocal<StringBuilder>() {
        @Override
        protected final StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

}
