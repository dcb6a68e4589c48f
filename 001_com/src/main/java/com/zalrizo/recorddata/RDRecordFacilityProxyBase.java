package com.zalrizo.recorddata;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.JMSDestinationNameFactory;
import com.zalrizo.jms.JMSRequestParameters;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.eventsrvc.topic.ESTopicConnection;
import com.zalrizo.recorddata.diagnostics.RDRecordFacilityProxyMonitor;
import com.zalrizo.recorddata.event.RDFeedDisconnectedEvent;
import com.zalrizo.recorddata.event.RDFeedErrorEvent;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.recorddata.event.RDFeedInfoEvent;
import com.zalrizo.recorddata.event.RDFeedReconnectedEvent;
import com.zalrizo.recorddata.event.RDSubscriptionEvent;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.Event;
import com.zalrizo.util.EventListenerList;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.IDiagnosableEx;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import lombok.SneakyThrows;

/**
 * A base class for implementations of the 'IRDRecordFacilityProxy' interface.
 * This class provides support for processing record data feed information from a local record facility, 
 * or for retrieving the record feed information from a remote publisher.
 */
public abstract class RDRecordFacilityProxyBase implements IRDRecordFacilityProxy, IDiagnosableEx {
	
	public static final double EMPTY_NUMERIC_VALUE = Double.NaN;
	public static final String EMPTY_STRING_VALUE = null;
	public static final String COMMAND_ID_PROPERTY_NAME = "commandId";

    private static char openBracket = '[';
	private static char closeBracket = ']';

    protected static final int ALLOWED_IDX = 0;
    protected static final int FORBIDDEN_IDX = 1;
    public  static final String FORBIDDEN_ES_SYMBOLS[] = {"?", "*", "::", ">"};


    //==========================================================================
    //  Fields
    //==========================================================================

    /** A reference to the local record facility. This value may be null. */
    protected IRDRecordFacility facility_;

	/** Record name to listener map. Each name points to a list of listeners. */
	protected final Map<String, ListenerList> nameToListenersMap_ = new HashMap<String, ListenerList>();
	
	/** Listener to record name map. Each listener points to a map of record names. */
	protected final Map<IRDRecordFacilityListener, Map<String, ListenerList>> listenerToNamesMap_ = new HashMap<IRDRecordFacilityListener, Map<String, ListenerList>>();

	/** Level 1 record to level 2 record chain map. Each root points to a map of chain record names to records. */
	protected final Map<String, Map<String, IRDRecord>> rootToChainMap_ = new HashMap<String, Map<String, IRDRecord>>();

	protected final Map<String, Object> chainRecordNames_ = new HashMap<String, Object>();

	/** The name of this proxy. */
	protected final String name_;

	/** Prefix made of the class name and the proxy name. */
	protected final String logPrefix_;

	/** Project related diagnostics level. Configured through the '<name>Proxy.DiagLevel' system property. 
	 * Default level is 0.
	 */
	protected int diagnosticsLevel_ = 0;
    protected String[] diagnostedRecordNames_;
    protected String[] diagnostedFieldNames_;
    
	/** An optional hint for the proper configuration of the proxy. If true, updates will indicate all 
	 * fields in a record. This property defaults to 'false'. */
	protected boolean propagateWholeRecord_ = false;

	/** Indicates whether the proxy configuration specifies that a message-processing thread is to be avoided 
	 * for processing JMS messages received on the proxy's topic session. */
	protected boolean createSessionWithoutDispatchThread_ = false;
	
	/** Indicates whether the proxy implementation should forward incoming record feed updates to local listeners 
	 * (this property defaults to the value 'true'). */
	protected boolean isSendingUpdates_ = true;

	/** Record context configuration provided by the bound facility. */
	protected RDMultiRecordContext recordContext_;

	/** The record name to record map. This map stores all records on the proxy. */
	protected final NonEmptyKeyHashMap<IRDRecord> recordsName_ = new NonEmptyKeyHashMap<IRDRecord>();

	/** The configuration provider for this proxy. */
	protected final RDConfigProvider configProvider_;

	/** Used for sending facility status updates to listeners. */
	protected EventListenerList eventListenerList_ = new EventListenerList();
	
	/** Cache of record clones handed out to callers. */
	protected final Map<String, CloneCacheEntry> recordClonesName_ = new HashMap<String, CloneCacheEntry>();

	/** A control event queue that regulates outgoing proxy messages. */
	protected EventQueue<Object> controlEventQueue_;

	//----------------------------------------------------------------------------------
	//  Subscription limitation support fields
	//----------------------------------------------------------------------------------

	/** Limit of the number of names that can be subscribed through the proxy to the facility. 
	 * @see RDConfigProvider#getMaxNamesCount() */
	private final int maxNamesCount;

	/** Facility info cache for the proxy. The cached info is cleared upon reconnect of the proxy. */
	private final FacilityInfoCache facilityInfoCache = new FacilityInfoCache();

	/** 	 
	 * Last known touch times for record names (set by 'getCachedRecords' and the 'getRemoteRecords' 
	 * methods of this class).
	 * */
	private final ConcurrentHashMap<String, Long> touchTimes = new ConcurrentHashMap<String, Long>();

	/** This flag is set to 'true' when the proxy hits the point of actually having at least one subscribed 
	 * listener. */
	protected volatile boolean everHadListeners_;

	/** The destination name factory of the bridged data feed. */
	protected JMSDestinationNameFactory destNameFactory_;
	
	/** A topic connection (typically retrieved from the system or JMS connection manager). */
	protected TopicConnection connection_;
	
	/** The topic session associated with this proxy. */
	protected TopicSession session_;

	protected boolean isSessionES_;
	
	/** A topic subscriber for administration messages. */
	protected TopicSubscriber adminEventSubscriber_;

	/** A map of root names to topic subscribers. */
	protected final Map<String, TopicSubscriber> rootNameToSubscriber_;

	private IRDRecordCleaner recordCleaner;

	private final IRDRecordCensor recordCensor;
	private final IRDRecordFactory recordFactory;
	private final String[] effectiveForbiddenSymbols;
	private final IRDSubscriptionFilter subscriptionFilter;
	
	private boolean dumpStackOnSubscriptionEnabled;

	private final RDRecordFacilityProxyMonitor monitor;

	protected final RDProperties properties_;

	//==========================================================================
	//  Constructors
	//==========================================================================

	/** Creates a record facility proxy that is bound to a specified 'IRDRecordFacility' instance.
	 * In addition, the proxy sets up its JMS topic connection as defined in a record feed XML configuration.
	 * Note that a null facility reference is allowed.
	 * @param configProvider Configuration data for the facility proxy.
	 * @param facility The record facility associated with this proxy.
	 * @param recordContext Record context data for the proxy. */
	public RDRecordFacilityProxyBase(RDConfigProvider configProvider, IRDRecordFacility facility, RDMultiRecordContext recordContext) {
		facility_ = facility;
		configProvider_ = configProvider;
		name_ = configProvider_.getName();
		logPrefix_ = String.format("%s(%s)", getClass().getSimpleName(), name_);

		properties_ = new RDProperties(getName());

		monitor = createMonitor(configProvider);

		// Only forbidden symbols that have no entry in the replacement map stay effective; a
		// symbol with a configured replacement is taken out so isRecordNameCorrect does not reject
		// names that will be rewritten. Example: a map holding "?" leaves "*", "::" and ">".
		Set replaceSymbols = configProvider_.getReplacementMap().keySet();
		Set<String> uncommon = new HashSet<String>(FORBIDDEN_ES_SYMBOLS.length);
		for(String sym: FORBIDDEN_ES_SYMBOLS) {
			if(!replaceSymbols.contains(sym)) {
				uncommon.add(sym);
			}
		}
		// The set removes duplicates, so the array holds each effective symbol once and may be
		// empty when every symbol has a replacement.
		effectiveForbiddenSymbols = uncommon.toArray(new String[uncommon.size()]);
		
		recordContext_ = recordContext;
		propagateWholeRecord_ = configProvider.propagateWholeRecord();
		createSessionWithoutDispatchThread_ = configProvider.createSessionWithoutDispatchThread();
		maxNamesCount = configProvider.getMaxNamesCount();
		subscriptionFilter = configProvider.getSubscriptionFilter();
		// Exception support is initialised before anything below can raise an RDException.
		RDException.initialize();
	
		// Diagnostics settings are loaded before the control queue and topic session start, so
		// their messages already follow the configured level.
		loadDiagnosticsSettings();
		
		// All subscription, unsubscription and command requests pass through this one queue and
		// run in posting order. An unsubscribe posted before a subscribe for the same listener is
		// therefore applied first.
		controlEventQueue_ = new EventQueue<Object>(name_ + ".control");
		controlEventQueue_.startDispatching();

		// The cleanup interval is given in seconds and multiplied by 1000L for the timer. Example:
		// 30 gives a first run after 30000 ms and then one every 30000 ms. Zero or a negative
		// value schedules no cleanup.
		if(configProvider.getSubscriptionCleanupInterval() > 0) {
			TimerTask cleanup = new TimerTask() {
				protected void onTimerEvent() {
					performSubscriptionCleanup();
				}
			};
			GlobalSystem.getTimer().scheduleAtFixedRate(cleanup, configProvider.getSubscriptionCleanupInterval() * 1000L, 
					configProvider.getSubscriptionCleanupInterval() * 1000L);
		}

		XMLData jmsData = configProvider.getJMSData();
		
		// A JMS section with a TopicConnection part builds the connection from its own parameters;
		// in every other case the proxy falls back to the GlobalSystem connection, if there is
		// one.
		if (null != jmsData) {			
			JMSSystem.initialize(jmsData);
			XMLData topicData = jmsData.getDocumentPart("TopicConnection",false);
			
			if (null != topicData) {
				initializeTopicConnection(new JMSRequestParameters(topicData));
			} else
				initializeTopicConnection();
		} else
			initializeTopicConnection();

		// The subscriber map is created only after the topic connection is set up. A subclass
		// override of initializeTopicConnection that reaches this map during construction would
		// find it null.
		rootNameToSubscriber_ = new HashMap<String, TopicSubscriber>();

		// If the configured censor class cannot be instantiated, the error is logged and the
		// default censor is used, so the constructor does not fail.
		Class spClass = configProvider.getRecordCensorClass();
		if(spClass == null) {
			recordCensor = newDefaultRecordCensor();
		} else {
			IRDRecordCensor policy;
			try {
				policy = (IRDRecordCensor) spClass.newInstance();
			} catch(Exception e) {
				GlobalSystem.getLogFacility().error().write(getName(), e);
				policy = newDefaultRecordCensor();
			}
			recordCensor = policy;
		}
		
		recordFactory = new RDRecordFactory(configProvider, recordContext_);
		// The proxy registers itself with the diagnostics center while still being constructed, so
		// a subclass constructor may not have finished when the first diagnostic message is
		// requested.
		GlobalSystem.getDiagnosticsCenter().registerDiagnosable(this);
		registerDumpStackListener();
    }

	private RDRecordFacilityProxyMonitor createMonitor(RDConfigProvider provider) {
		RDRecordFacilityProxyMonitor monitor = RDRecordFacilityProxyMonitor.createMonitor(this);
		monitor.setParams(provider.monitorInterval(), provider.monitorDetailed());
		return monitor;
	}

	/**
	 * The flag changes whenever the global variable '<name>.dumpStackOnSubscription' changes. Only
	 * the value "true", in any letter case, turns it on; any other value turns it off.
	 */
	private void registerDumpStackListener() {
		GlobalVariableRegistry.getInstance().addListener(getName() + ".dumpStackOnSubscription",
				new GlobalVariableRegistry.IGlobalVariableListener() {
			public void onEvent(GlobalVariableRegistry.GlobalVariableEvent event) {
				dumpStackOnSubscriptionEnabled = "true".equalsIgnoreCase(event.getValue());
			}
		});
	}

	protected void initializeTopicConnection() {
		initializeTopicConnection(null);
	}
	
	/**
	 * Nothing happens once a session exists, so calling this again does not replace the connection
	 * or the session.
	 */
	protected void initializeTopicConnection(JMSRequestParameters params) {
		if (null == session_) {
			try {
				if (null != params) {
					connection_ = JMSSystem.getTopicConnection(params);

					if (null != connection_) {						
						// The first proxy to obtain a connection from explicit parameters also
						// becomes the source of the global topic connection, if none has been set.
						if (null == GlobalSystem.getTopicConnection()) {
							GlobalSystem.initializeTopicConnection(params);
						}
					}
				}

				if (null != connection_) {
					initializeTopicSession();				
					// Retrieve a destination name factory associated with the bridged data feed.
	 		        destNameFactory_ = JMSSystem.getDestinationNameFactory(params);
					GlobalSystem.getLogFacility().debug().write(new Object[] { getName(), ": RDRecordFacilityProxy retrieved topic connection ", params });
				} else if (null != GlobalSystem.getTopicConnection()) {
						connection_ = GlobalSystem.getTopicConnection();
		 		        initializeTopicSession();				
		 		        destNameFactory_ = GlobalSystem.getTopicDestinationNameFactory();
						GlobalSystem.getLogFacility().debug().write(getName(), "RDRecordFacilityProxy topic connection is defaulted to GlobalSystem");
				} else if (null != params) {
					GlobalSystem.getLogFacility().debug().write(new Object[] { getName(), ": RDRecordFacilityProxy unable to retrieved a topic connection using ", params });
				} else {
					GlobalSystem.getLogFacility().warning().write(getName(), "RDRecordFacilityProxy is started without a JMS TopicConnection");
				}
	    	
		        // Without a connection, session_ stays null and isSessionES_ stays false, so this
		        // step is skipped.
		        if(isSessionES_) {
	    		    ((ESSession)session_).setName(logPrefix_ + " Updates");
	    	    }
				
			} catch (JMSException ex) {
				GlobalSystem.getLogFacility().error().write(getName(), ex);
			}
		}
	}

	/**
	 * Opens a JMS topic session.
	 * This base class implementation sets up a 'session_' member variable.
	 * <p>
	 * The method can be overriden by a derived class to setup a JMS session of a different flavor.
	 * @throws JMSException
	 */
	protected void initializeTopicSession() throws JMSException {
		// A session without a dispatch thread is possible only on an ESTopicConnection. With that
		// setting, RDEvent instances are cached per thread, because messages are then handled on
		// the calling thread.
		if(createSessionWithoutDispatchThread_ && connection_ instanceof ESTopicConnection) {
			session_ = ((ESTopicConnection)connection_).createTopicSession(createSessionWithoutDispatchThread_);
			EventService.useThreadLocalCachedInstance(RDEvent.class);
		} else {
			session_ = connection_.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		
		// isSessionES_ must be set here, since initializeTopicConnection reads it to name the
		// session. An override must set it in the same way.
		isSessionES_ = session_ instanceof ESSession;
		
		if(isSessionES_) {
    		((ESSession)session_).initialize("RDRecordFacilityProxy session");
    	}
	}

	/**
	 * Retrieves a topic name using the destination name factory associated with the data feed bridged by this proxy.
	 * 
	 * @param scope A JMS destination scope.
	 * @param shortName A short destination name 
	 * @return The full topic name.
	 */
	protected String getFullTopicName(String scope, String shortName) {
		// This relies on destNameFactory_, which is set only when a topic connection was obtained;
		// without a connection this call fails.
		return destNameFactory_.createDestinationName(new Object[] { scope, shortName });
	}

	/**
	 * At most one subscriber is kept for each name. The subscriber it replaces is closed, and any
	 * error while closing is ignored, so a resubscription cannot leave the old subscriber still
	 * delivering.
	 */
	protected void putNewSubscriber(String name, TopicSubscriber newSubscriber) {
		TopicSubscriber previousSubscriber = rootNameToSubscriber_.put(name, newSubscriber);
		
		if (null != previousSubscriber) {
			try {
				previousSubscriber.close();
			} catch(JMSException ex) { /* ignored */ }
		}
	}
	
	/**
	 * Constructs a topic subscriber for a specified topic.
	 * 
	 * @param scope A JMS destination scope.
	 * @param shortName A short destination name.
	 * @param name A topic subscriber name.
	 * @param listener A message listener to attach to the JMS topic subscriber.
	 */
	protected void createTopicSubscriber(String scope, String shortName, String name, MessageListener listener) {
	    // JMS failures are logged and not thrown. The previous subscriber for the name stays in
	    // place if the new one could not be created.
	    try {
	    	String topicName = getFullTopicName(scope, shortName);
			Topic topic = session_.createTopic(topicName);
			TopicSubscriber newSubscriber = session_.createSubscriber(topic);

			if (null != listener) {
				newSubscriber.setMessageListener(listener);
			}
			
			putNewSubscriber(name, newSubscriber);
			printDiagnosticsMessage("createTopicSubscriber(" + name + "): created subscriber " + newSubscriber + " for topic " + shortName, 1);
		} catch (JMSException ex) {
			GlobalSystem.getLogFacility().error().write(getName(), ex);
		}
	}
	
	/**
	 * The record is initialised with the context found at its own context index. A null record is
	 * ignored.
	 */
	protected void initializeRecord(IRDRecord out) {
		if (null != out) {
		    // Get record instance for the current record.
		    final int recordContextIndex = out.getContextIndex();
		
		    out.initialize(
	    		recordContextIndex, 
	    		recordContext_.getContext(recordContextIndex)
	    	);
		}
	}
	
	/**
	 * Indicates that newly inserted records learned from selected JMS update notifications should 
	 * be defined to contain all fields configured for a particular target record context object.
	 * <p>
	 * @return True, when a proxy is configured to generate records with all configured field entries defined.
	*/
	public final boolean isPropagateWholeRecord() {
		return propagateWholeRecord_;
	}

	/**
	 * Indicates whether the proxy implementation should resend incoming record feed updates to local listeners.
	 * <p>
	 * @return True, when a proxy is set to resend incoming record feed data to local listeners.
	 * @see #setSendingUpdatesToSubscribers(boolean)
	 */
	public final boolean isSendingUpdatesToSubscribers() {
		return isSendingUpdates_;
	}
	
	/**
	 * Sets whether the proxy implementation should resend incoming record feed updates to local listeners.
	 * <p>
	 * @param value Set to true, if a proxy is requested to resend incoming record feed data to local listeners.
	 */
	public final void setSendingUpdatesToSubscribers(boolean value) {
		isSendingUpdates_ = value;
	}

	//==========================================================================
	//  IRDRecordFacilityProxy interface implementation
	//==========================================================================

    /**
     * Returns the name of this proxy.
	 * @return The name of the proxy.
	 */
    public String getName() {
    	return name_;
    }

    /**
     * Returns the set of record names indexed by this proxy. This set does not contain names 
     * on remote/local configured record facilities.
     * @return The set of record names maintained by the proxy.
     */
	public Set<String> getAllRecordNames() {
	    // The returned set is a copy taken under the lock, so callers can iterate it while the map
	    // changes.
	    synchronized(recordsName_) {
	    	return new HashSet<String>(recordsName_.keySet());
	    }
    }

	public void enableMonitor(int interval, boolean detailed) {
		monitor.setParams(interval, detailed);
	}

    /**
     * Returns the set of record names provided by the local or remote record facility configured at this proxy.
     * This set is an optional information that a facility can provide.
     * @return The set of record names maintained by a local or remote facility.
     */
	public Set<String> getAllRecordNamesOnFacility() {
		try {
			// This throws if the facility is null. An RDException from the facility gives an empty
			// set.
			return facility_.getAllRecordNames();
		} catch (RDException e) {
			GlobalSystem.getLogFacility().error().write(getName(), e);
			return new HashSet<String>();
		}
	}

	/** Returns the number of records indexed by this proxy. This record count may include stale or stalled records.
	 * The count includes only those records that the proxy maintains.
	 * @return The number of instantiated and maintained records at this proxy.
	 * */
	public int getRecordCount()
	{
	    synchronized(recordsName_) {
	    	return recordsName_.size();
	    }
	}
	
	/**
	 * Returns a default record context configuration for the proxy.
	 * @return A default record context configuration for the proxy.
	 */
	public IRDRecordContext getRecordContext() {
		return recordContext_.getDefaultContext();
	}
	
	/**
	 * Returns a record context configuration for a given context name. 
	 * 
	 * @param name The name of a record context configuration.
	 * @return The request record context configuration.
	 */
	public IRDRecordContext getRecordContext(String name) {
		return recordContext_.getContext(name);
	}
	
	/**
	 * Returns all record context configurations of the proxy. 
	 * 
	 * @return All record context configurations.
	 */
	public IRDRecordContext[] getAllRecordContexts() {
		return recordContext_.getAllContexts();
	}

	/**
	 * Returns the record facility configured at this proxy. 
	 * @return The record facility configured at this proxy, or 'null' if the facility is remote.
	 */
    public IRDRecordFacility getFacility() {
    	// Only an RDRecordFacility counts as local. Any other facility implementation, or none,
    	// returns null.
    	return facility_ instanceof RDRecordFacility ? facility_ : null;
    }

    /**
     * Outputs a message to the diagnostics stream (if the logging level allows it).
     * @param message A message to send to the diagnostics stream.
     * @param level A logging level.
     */
	protected void printDiagnosticsMessage(String message, int level) {
		if(diagnosticsLevel_ >= level) {
			GlobalSystem.getLogFacility().debug().write(getName(), message);
		}
	}

	//----------------------------------------------------------------------------------
	/**
	 * Outputs a message to the diagnostics stream (if the logging level and required conditions allow it).
	 * <p>
	 * @param arg An argument object to append to the message entry.
	 * @param record A reference to a record instance.  
	 * @see RDUtilityFunctions#printDiagnosticsMessage
	 */
	protected void printDiagnosticsMessage(Object arg, IRDRecord record) {
		printDiagnosticsMessage(arg, "", record);
	}

	/**
	 * Outputs a message to the diagnostics stream (if the logging level and required conditions allow it).
	 * @param prefix A text prefix placed in front of the message.
	 * @param arg An argument object to append to the message entry.
	 * @param record A reference to a record instance.  
	 * @see RDUtilityFunctions#printDiagnosticsMessage
	 */
	protected void printDiagnosticsMessage(Object prefix, Object arg, IRDRecord record) {
		RDUtilityFunctions.printDiagnosticsMessage(getName(), " (proxy) ", prefix, arg, record, diagnosticsLevel_, 
			    diagnostedRecordNames_, diagnostedFieldNames_);
	}
	//----------------------------------------------------------------------------------

	/**
	 * Indicates whether a provided record name is being diagnosted. 
	 * 
	 * @param recName Record name within the scope of this proxy's record facility.
	 * @return True when the record with the given name is being diagnosted. Otherwise false is returned.
	 */
	protected boolean isNameDiagnosted(String recName) {
		// A null name filter means every record is diagnosed. Otherwise the name must match one of
		// the template entries.
		return diagnostedRecordNames_ == null || UtilityFunctions.indexOfInTemplateArray(recName, diagnostedRecordNames_) >= 0;
	}
	
	protected boolean isNameDiagnostedMed(String recName) {
		return diagnosticsLevel_ == 1 && isNameDiagnosted(recName);
	}

	/**
	 * This is false for a null list and true as soon as one name passes. An empty list with no
	 * filter gives true.
	 */
	protected boolean areNamesDiagnosted(List<String> recNames) {
		if (recNames != null) {
			if (diagnostedRecordNames_ == null)
				return true;
			else {
				for (String recName : recNames) {
					if (isNameDiagnosted(recName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected boolean isNameDiagnostedMax(String recName) {
		return diagnosticsLevel_ == 2 && isNameDiagnosted(recName);
	}

	protected boolean isNameDiagnostedMedMax(String recName) {
		return (diagnosticsLevel_ == 1 || diagnosticsLevel_ == 2) && isNameDiagnosted(recName);
	}

    //--------------------------------------------------------------------------------------------------
    
    /**
     * Returns an array of level 2 record names derived from the record name provided as a parameter.
     * @param recName The name of a Level 1 record.
     * @return An array of Level 2 names based on a provided Level 1 record name.
     */
	public String[] getChildRecordNames(String recName) {
		String names[];
	    // Keys are copied under the chain lock, so the returned array does not change afterwards.
	    // A root without a chain returns the shared empty array.
	    synchronized(rootToChainMap_) {
			Map chain = rootToChainMap_.get(recName);
			names = chain != null ? (String[])chain.keySet().toArray(new String[chain.size()]) : EmptyArrays.STRING_ARRAY;
		}
		return names;
	}

	/**
	 * Creates a new record instance for a given record name.
	 * @param recName The name of a record to create.
	 * @return A new record instance for a given record name.
	 */
	protected IRDRecord createRecord(String recName) throws RDProxyException {
		// Null and empty names are rejected with an exception before the factory is called.
		if(UtilityFunctions.isEmpty(recName))
			throw RDProxyException.createNullRecordNameException();
		return recordFactory.createRecord(recName);
	}
	
	// Logs the subscription call stack when enabled through the '.dumpStackOnSubscription' global variable.
	protected void dumpStackOnSubscription(IRDRecordFacilityListener listener,String op,String... recordNames) {
		if(!dumpStackOnSubscriptionEnabled) return;
		 
		String output = RDUtilityFunctions.getDumpStackOnSubscriptionOutput(listener, op, recordNames);
		
		GlobalSystem.getLogFacility().debug().write(
				getName(), output
		);
	}

	//==========================================================================
	//  Facility property access methods
	//==========================================================================

    /**
     * Sets the value of a specified record facility property. The property is an optional
     * record facility configuration parameter.
	 * @param key The property name.
	 * @param value The value being set for the specified property.
     * @throws RDException
     */
    public void setFacilityProperty(String key, Object value) throws RDException
	{
		// Both facility property methods need a non-null facility_.
		facility_.setFacilityProperty(key, value);
	}

    /**
     * Returns the value of the specified record facility property. The property is an optional
     * record facility status parameter.
	 * @param key The property name.
     * @throws RDException
     */
	public Object getFacilityProperty(String key) throws RDException
	{
	    return facility_.getFacilityProperty(key);
	}

	/**
	 * Retrieves a facility proxy property.
	 * Note that unlike facility properties, facility proxy properties are locally managed by 
	 * each IRDRecordFacilityProxy.
	 * @param name Property name.
	 */
	public Object getFacilityProxyProperty(String name) {
		return properties_.get(name);
	}

	/**
	 * Sets a facility proxy property.
	 * Note that unlike facility properties, facility proxy properties are locally managed by 
	 * each IRDRecordFacilityProxy.
	 * @param name Property name.
	 * @param value Property value.
	 */
	public void setFacilityProxyProperty(String name, Object value) {
		properties_.set(name, value);
	}

	/**
	 * Adds a property listener to an RDRecordFacilityProxy 
	 * interested in tracking a particular property status information.
	 * @param listener A property listener.
	 */
	public void addProxyPropertyListener(IRDPropertyListener listener) {
		properties_.addListener(listener);
	}

	/**
	 * Removes a facility proxy property listener.
	 * @param listener A property listener.
	 */
	public void removeProxyPropertyListener(IRDPropertyListener listener) {
		properties_.removeListener(listener);
	}

	//==========================================================================
	//  Subscription-related methods
	//==========================================================================

	/**
	 * Subscribes a given record listener to updates on a set of records.
	 * Once a subscription is created, the listener will receive updates on all named records.
	 * The listener is also registered for the record chain names of any subscribed records.
	 * @param listener A record listener.
	 * @param recNames A set of record names.
	 */
	public final void subscribe(IRDRecordFacilityListener listener, String... recNames) {
		// Chain names such as "A[B]" are reduced to their root "A" before filtering. The listener
		// is registered for chain names through rootToChainMap_ when the event runs.
		dumpStackOnSubscription(listener, "proxy subscribe", recNames);

		Set<String> ignored = new HashSet<String>();
		Collection<String> filtered_names = subscriptionFilter.getNamesForSubscription(getL1RecordNames(recNames), ignored);

		if(!ignored.isEmpty()) {
			GlobalSystem.getLogFacility().warning().write(getName(), "The following subscriptions will be filtered out on proxy side: " + ignored + ". Subscriptions will be made for: " + filtered_names);
		}

		// The subscription itself runs later on the control queue thread, so when this method
		// returns the listener is not registered yet.
		if(!filtered_names.isEmpty()) {
			controlEventQueue_.postEvent(new SubscribeEvent(listener, filtered_names.toArray(new String[filtered_names.size()])));
		}
	}

	/**
	 * Unsubscribes a given record listener from updates on a set of named records.
	 * Unsubscription does not directly trigger a subscription adjustment request to 
	 * any underlying data feed.
	 * @param listener A record listener.
	 * @param recNames A set of Level 1 record names.
	 */
	public final void unsubscribe(IRDRecordFacilityListener listener, String... recNames) {
		dumpStackOnSubscription(listener, "proxy unsubscribe", recNames);

		controlEventQueue_.postEvent(new UnsubscribeEvent(listener, recNames));
	}

	/**
	 * Unsubscribes a provided record update listener from all subscribed records.
	 * @param listener A record listener.
	 */
	public final void unsubscribeListener(IRDRecordFacilityListener listener) {
		dumpStackOnSubscription(listener, "proxy unsubscribeListener");

		controlEventQueue_.postEvent(new UnsubscribeListenerEvent(listener)); 
	}

	/**
	 * Unsubscribes all listeners from specified record updates.
	 * @param recNames A list of level 1 record names.
	 */
	public final void unsubscribeAllListeners(String... recNames) {
		dumpStackOnSubscription(null, "proxy unsubscribeAllListeners", recNames);

		controlEventQueue_.postEvent(new UnsubscribeAllListenersEvent(recNames));
	}
	
	/**
	 * Resubscribes listeners to specified record updates.
	 * @param recNames A list of level 1 record names or null (in this case resubscribes on all records).
	 */
	public void resubscribe(String[] recNames) {
		// recordsName_ is taken first, then the chain, name and listener maps. This is the order
		// used elsewhere, so the locks cannot deadlock with each other.
		Map<IRDRecordFacilityListener, Set<String>> listener2NamesMap = new HashMap<IRDRecordFacilityListener, Set<String>>();
		
		synchronized (recordsName_) {
			if(recNames == null) {
				// A null argument means all records this proxy holds. Names that have listeners
				// but no record are not covered.
				Set<String> names = getAllRecordNames();
				recNames = names.toArray(new String[names.size()]);
			}

			synchronized(rootToChainMap_) {
				synchronized(nameToListenersMap_) {
					synchronized(listenerToNamesMap_) {
						for(String recName : recNames)
						{
							ListenerList listenerList = nameToListenersMap_.get(recName); 
							if(listenerList != null)
							{
								for(Iterator it = listenerList.iterator(); it.hasNext();)
								{
									IRDRecordFacilityListener l = (IRDRecordFacilityListener)it.next();

									Set<String> names = listener2NamesMap.get(l);
									if(names == null)
									{
										names = new HashSet<String>();
										listener2NamesMap.put(l, names);
									}
									
									names.add(recName);
								}
							}
						}
						
						// Every listener is given exactly the names it holds. Both unsubscribe and
						// subscribe only post events, and the queue runs the unsubscribe first.
						for(Map.Entry<IRDRecordFacilityListener, Set<String>> e : listener2NamesMap.entrySet()) {
							String[] names = e.getValue().toArray(new String[e.getValue().size()]);
							unsubscribe(e.getKey(), names);
							subscribe(e.getKey(), names);
						}
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------------

	/**
	 * Should only be called synchronously.
	 * @param listener
	 * @param recNames
	 */
	private void removeListenerNames(IRDRecordFacilityListener listener, String[] recNames) {
		// The caller must hold the chain, name and listener map locks; this method touches all
		// three maps without taking any lock.
		Map<String, ListenerList> recName2LLMap = listenerToNamesMap_.get(listener);
		
		if(recName2LLMap != null)
		{
			for(String recName : recNames)
			{
				recName2LLMap.remove(recName);
			}
			
			// A listener left with no names is removed from the reverse map, and a name left with
			// no listeners is removed, so neither map keeps empty entries.
			if(recName2LLMap.size() < 1)
			{
				listenerToNamesMap_.remove(listener);
			}
		}
		
		for(String recName : recNames)
		{
			ListenerList listenerList = nameToListenersMap_.get(recName);
			if(listenerList != null)
			{
				listenerList.remove(listener);
				
				if(listenerList.length() < 1)
				{
					nameToListenersMap_.remove(recName);
				}
			}
		}
		
		// The listener is removed from each root's chain names too, calling itself recursively the
		// same way addFacilityListener adds them.
		for(String recName : recNames)
		{
		    Map l2Names = (Map)rootToChainMap_.get(recName);
	        if(l2Names != null)
	        {
	            removeListenerNames(listener, (String[])l2Names.keySet().toArray(new String[l2Names.size()]));
	        }
		}
	}

	// Registers the listener for the name and, recursively, for its chain names.
    protected void addFacilityListener(String recName, IRDRecordFacilityListener listener) {
    	// An empty name is only logged with the call stack. Registration still goes ahead under
    	// that name.
    	if(UtilityFunctions.isEmpty(recName)) {
    		GlobalSystem.getLogFacility().error().write(getName(), "Subscribing to null and empty names is not allowed: " + SystemUtilities.getCurrentThreadStack());
    	}
		synchronized(rootToChainMap_) {
			synchronized(nameToListenersMap_) {
				synchronized(listenerToNamesMap_) {
			        ListenerList listenerList = nameToListenersMap_.get(recName);
					if(listenerList == null)
					{
			            listenerList = new ListenerList();
			    	    listenerList.add(listener);
						nameToListenersMap_.put(recName, listenerList);
						// The flag is set when the first listener list for a name is created, and
						// it never goes back to false.
						everHadListeners_ = true;
					}
					else
					{
			            listenerList.add(listener);
					}

			        Map l2Names = (Map)listenerToNamesMap_.get(listener);
			        if(l2Names == null)
			        {
			            l2Names = new HashMap();
				    	l2Names.put(recName, listenerList);
				        listenerToNamesMap_.put(listener, l2Names);
			        }
			        else
			        {
				    	l2Names.put(recName, listenerList);
			        }
			        
			        // The listener is also registered for every chain name of this root that is
			        // already known, calling itself recursively. Chain names that appear later are
			        // not added here.
			        l2Names = (Map)rootToChainMap_.get(recName);
			        if(l2Names != null)
			        {
			    		Iterator<String> i2Names = l2Names.keySet().iterator();
			    		while(i2Names.hasNext())
			    		{
			                // Subscribing chain name
			    			String l2RecName = i2Names.next();
			    			addFacilityListener(l2RecName, listener);
			    		}
			        }
				}
			}
		}
    }

    private void loadDiagnosticsSettings() {
    	/**
         * The proxy level diagnostics setting may be overridden using system properties. 
         * The override uses the following, command line format: '-D<name>Proxy.DiagLevel=N'
         * The 'N' value in this case would be 1 or 2, depending on a desired proxy diagnostics level.
         */
    	int level = Integer.getInteger(name_ + "Proxy.DiagLevel", 0).intValue();
        // Only levels 1 and 2 are accepted. Any other value, including a negative one or 3, sets
        // the level to 0.
        switch (level) {
        case 1:
		case 2:
    		break;
		default:
			level = 0;
    	}
	
		String[] recordSymbols = null;
	
		String value = System.getProperty(name_ + "Proxy.DiagRecords");
		if (!UtilityFunctions.isEmpty(value)) {
			// The record and field filters are comma separated lists. A missing or empty property
			// leaves the filter null, which for records means every record.
			recordSymbols = UtilityFunctions.getTokens(value, ",", true, true);
    	}
	
		String[] fieldSymbols = null;
		value = System.getProperty(name_ + "Proxy.DiagFields");
		if (!UtilityFunctions.isEmpty(value))
			fieldSymbols = UtilityFunctions.getTokens(value, ",", true, true);
	
		setDiagnotiscsLevel(level, recordSymbols, fieldSymbols);
	}
	
	@Override
	public void setDiagnotiscsLevel(int dlevel, String recordSymbols[], String fieldSymbols[]) {
		diagnosticsLevel_ = dlevel;
		diagnostedRecordNames_ = recordSymbols;
		diagnostedFieldNames_ = fieldSymbols;
		GlobalSystem.getLogFacility().debug().write(getName() + " proxy", 0, "Setting diag level to " + diagnosticsLevel_ +
		              ", records: " + Arrays.toString(recordSymbols) +
				      ", fields: " + Arrays.toString(fieldSymbols));
    }

    /**
     * Clears cached records of the feed and notifies admin listeners about the disconnect.
     * 
	 * @param feedName Name of feed/provider named in the feed status message.
	 * @param event String identifying/encapsulating the feed status event.
     * @param errInfo Possible error object with a message and possibly a root cause exception.
	 */
    protected void fireDataFeedDisconnected(String feedName, String event, Object errInfo) {
        // Cached records are cleared before admin listeners are told, so a listener that reads
        // records during the callback already sees them cleared.
        clearCachedRecords(feedName);
        Object[] listeners = eventListenerList_.getListeners(IRDRecordFacilityAdminListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedDisconnected(feedName, event, errInfo);
            ((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedCustomStatusUpdate(feedName, "disconnected");
        }
    }
	
	/**
	 * Generates an event on reconnect.
	 *  
	 * @param feedName Name of feed/provider named in the feed status message.
	 */
	protected void fireDataFeedReconnected(String feedName) {
		onDataFeedReconnected(feedName);
		Object[] listeners = eventListenerList_.getListeners(IRDRecordFacilityAdminListener.class);
		for (int i = 0; i < listeners.length; i++) {
			((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedConnected(feedName);
			((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedCustomStatusUpdate(feedName, "connected");
		}
	}

	/**
	 * Clears parts of internal caches when the connection is established again.
	 * Derived implementations can override the base implementation.
	 * @param feedName Name of feed/provider named in the feed status message.
	 */
	protected void onDataFeedReconnected(String feedName) {
		facilityInfoCache.clear();
	}

	protected void fireDataFeedReconnecting(String feedName) {
        Object[] listeners = eventListenerList_.getListeners(IRDRecordFacilityAdminListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedConnecting(feedName);
            ((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedCustomStatusUpdate(feedName, "connecting");
        }
	}

	protected void fireDataFeedDisconnecting(String feedName) {
        Object[] listeners = eventListenerList_.getListeners(IRDRecordFacilityAdminListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedDisconnecting(feedName);
            ((IRDRecordFacilityAdminListener)listeners[i]).onDataFeedCustomStatusUpdate(feedName, "disconnecting");
        }
	}

	protected void fireDataFeedError(String feedName, String errCode, Object o) {
		Object[] listeners = eventListenerList_.getListeners(IRDRecordFacilityAdminListener.class);
		IRDRecordFacilityAdminListener l;
		for (int i = 0; i < listeners.length; i++) {
			l = (IRDRecordFacilityAdminListener)listeners[i];
			l.onDataFeedError(feedName, errCode, o);
		}
	}

	protected void fireDataFeedInfo(String feedName, String infoCode, Object info) {
	    EventListener[] supports = eventListenerList_.getListeners(IRDRecordFacilityAdminListener.class);
	    for (int i = 0; i < supports.length; i++) {
	        ((IRDRecordFacilityAdminListener)supports[i]).onDataFeedInfo(feedName, infoCode, info);
	    }
	}

	/**
	 * A null feed name clears every record. Otherwise only records whose field 1156 is in context
	 * and equals the feed name are cleared.
	 */
	protected void clearCachedRecords(String feedName) {
		List<IRDRecord> recordsToSend = new ArrayList<IRDRecord>();
		IRDRecordCleaner cleaner = getRecordCleaner();
		// The clone cache lock is taken before recordsName_, the same order as in getCachedRecord.
		// Marking an entry deprecated makes the next read rebuild the clone from the cleared
		// record.
		synchronized (recordClonesName_) {
			synchronized (recordsName_) {
				for (IRDRecord rec : recordsName_.values()) {
					boolean needsUpdate = false;
					synchronized (rec) {
						if ((feedName == null)
							||
							(rec.isFieldInContext(1156) &&
							feedName.equals(rec.getStringFieldValue(1156)))) {
							if (cleaner == null) {
								rec.clearFields(EMPTY_NUMERIC_VALUE, EMPTY_STRING_VALUE);
							} else {
								cleaner.clean(rec, facility_);
							}

							needsUpdate = true;
						}
					}

					if (needsUpdate) {
						CloneCacheEntry cacheEntry = getCacheEntry(rec.getName());
						if (cacheEntry != null) {
							synchronized (cacheEntry) {
                                cacheEntry.deprecated = true;
							}
						}

						recordsToSend.add(rec);
					}
				}
			}
		}

		// Listeners are notified only after all locks are released, so a callback cannot block the
		// record maps.
		for (IRDRecord record : recordsToSend) {
			fireRecordChanged(record.getName(), record, record);
		}
	}

	protected void processFeedEvent(RDFeedEvent feedEvent) {	    
        if (feedEvent instanceof RDFeedReconnectedEvent) {
            fireDataFeedReconnected(((RDFeedReconnectedEvent)feedEvent).getProviderName());
        } else if (feedEvent instanceof RDFeedDisconnectedEvent) {
            RDFeedDisconnectedEvent discEvent = (RDFeedDisconnectedEvent)feedEvent;
            fireDataFeedDisconnected(discEvent.getProviderName(), discEvent.getErrorCode(), discEvent.getErrorInfo());
        } else if (feedEvent instanceof RDFeedErrorEvent) {
            RDFeedErrorEvent errEvent = (RDFeedErrorEvent)feedEvent;
            fireDataFeedError(errEvent.getProviderName(), errEvent.getErrorCode(), errEvent.getErrorInfo());
        } else if (feedEvent instanceof RDFeedInfoEvent) {
            RDFeedInfoEvent infoEvent = (RDFeedInfoEvent) feedEvent;
            fireDataFeedInfo(infoEvent.getProviderName(), infoEvent.getInfoCode(), infoEvent.getAdditionalData());
        } else if (feedEvent instanceof RDSubscriptionEvent) {
            RDSubscriptionEvent subsEvent = (RDSubscriptionEvent) feedEvent;
            EventListener[] l2Listeners = eventListenerList_.getListeners(IRDRecordFacilityAdminListener.class);
            // Action 0: name added, action 1: name removed.
            if (subsEvent.getAction() == RDSubscriptionEvent.NAME_ADDED) {
                for (EventListener listener : l2Listeners)
                    ((IRDRecordFacilityAdminListener)listener).onNameAdded(subsEvent.getRecordName());
            } else if (subsEvent.getAction() == RDSubscriptionEvent.NAME_REMOVED) {
                for (EventListener listener : l2Listeners)
                    ((IRDRecordFacilityAdminListener)listener).onNameRemoved(subsEvent.getRecordName());
			}
        } else {
            // Feed events of no specific subtype matter only for the "connecting" and
            // "disconnecting" states; any other status is ignored.
            String feedStatus = feedEvent.getFeedStatus();
            // transition states
            if ("connecting".equals(feedStatus)) {
                fireDataFeedReconnecting(feedEvent.getProviderName());
            } else if ("disconnecting".equals(feedStatus)) {
                fireDataFeedDisconnecting(feedEvent.getProviderName());
            }
        }
	}

	/** Adds a provided listener to the list of listeners notified about feed status 
	 * updates.
	 * @param listener A provided listener.
	 */
	public void addListener(IRDRecordFacilityAdminListener listener) {
        eventListenerList_.add(IRDRecordFacilityAdminListener.class, listener);
    }

	/**
	 * @param l The <code>IRDRecordFacilityAdminListener</code> to be 
	 * removed from the list
	 * @see #addListener(IRDRecordFacilityAdminListener)
	 */
	public void removeListener(IRDRecordFacilityAdminListener l) {
        eventListenerList_.remove(IRDRecordFacilityAdminListener.class, l);
    }

	public final IRDRecord getRecordAndSubscribe(IRDRecordFacilityListener listener, String recName) { 
		// This returns null when nothing matches; the array is never empty, since it has one slot
		// for the one name.
		return any(getRecordsAndSubscribe(listener, recName));
	}

	public final IRDRecord[] getRecordsAndSubscribe(IRDRecordFacilityListener listener, String... recNames) {
		Set<String> ignored = new HashSet<String>();
		// The filter receives the names as given, not reduced to their roots, unlike subscribe.
		Collection<String> availableNames = subscriptionFilter.getNamesForSubscription(recNames, ignored);

		if(!ignored.isEmpty()) {
			GlobalSystem.getLogFacility().warning().write(getName(), "The following subscriptions will be filtered out on proxy side: " + ignored + ". Subscriptions will be made for: " + availableNames);
		}

		List<String> normalNames = new ArrayList<String>();
		// The result has one slot per requested name, in the same order. Filtered, empty and
		// rejected names give null, and a rejected name may still return a cached record.
		IRDRecord[] records = new IRDRecord[recNames.length];
		CloneCacheEntry[] entries = getCacheEntries(recNames);
		
		for(int i = 0; i < entries.length; ++i) {
			if(ignored.contains(recNames[i]) || UtilityFunctions.isEmpty(recNames[i])) {
				records[i] = null;
			} else {
				records[i] = getCachedRecord(recNames[i], entries[i]);

				if(!isRecordNameAccessible(recNames[i])) {
					GlobalSystem.getLogFacility().warning().write(getName(), "Record name \"" + recNames[i] + "\" is not valid. Cannot subscribe for this instrument.");
				} else {
					if(records[i] == null) {
						try {
							// A record that is not cached yet gets an empty new instance, so the
							// caller gets a value at once while the subscription is still pending.
							records[i] = createRecord(recNames[i]);
							normalNames.add(recNames[i]);
						} catch(RDProxyException e) {
							GlobalSystem.getLogFacility().error().write(getName(), e);
						}
					} else {
						normalNames.add(recNames[i]);
					}
				}
			}
		}

		// These names go through subscribe, so they are filtered a second time after being reduced
		// to their roots.
		if(normalNames.size() > 0) {
			subscribe(listener, normalNames.toArray(new String[normalNames.size()]));
		}
		
		return records;
	}

	public final IRDRecord getRemoteRecord(String recName) {
		return any(getRemoteRecords(recName));
	}
	
	public final IRDRecord[] getRemoteRecords(String[] recNames, long timeoutMillis) {
		// The names are touched before the fetch, so their touch times change even when the fetch
		// finds nothing.
		touch(recNames);
		return getRemoteRecordsImpl(recNames, timeoutMillis);
	}

	protected abstract IRDRecord[] getRemoteRecordsImpl(String[] recNames, long timeoutMillis);

	public final IRDRecord[] getRemoteRecords(String... recNames) {
		touch(recNames);
		// An age of -1 is passed when no maximum name age is given.
		return getRemoteRecordsImpl(recNames, -1);
	}
	
	public final IRDRecord getCachedRecord(String recName) {
		return any(getCachedRecords(recName));
	}

	/**
	 * recNames must be the merge of splittedNames[ALLOWED_IDX] and splittedNames[FORBIDDEN_IDX] in
	 * their original order. recordsL1 and recordsL2 line up with those two lists. Example: names
	 * A, x?, B split into ALLOWED [A, B] and FORBIDDEN [x?], and the result takes L1[0], L2[0],
	 * L1[1].
	 */
	protected IRDRecord[] mergeRecords(IRDRecord[] recordsL1, IRDRecord[] recordsL2, String[] recNames, String[][] splittedNames) {
		IRDRecord[] records = new IRDRecord[recNames.length];
		
		for(int l1 = 0, l2 = 0, i = 0; i < records.length; ++i) {
			final IRDRecord r;
			if(splittedNames[FORBIDDEN_IDX].length <= l2) {
				r = recordsL1[l1++];
			} else if(splittedNames[ALLOWED_IDX].length <= l1) {
				r = recordsL2[l2++];
			} else {
				// When both lists still have names, the current name decides which side it comes
				// from by matching the next allowed name.
				if(UtilityFunctions.eq(recNames[i], splittedNames[ALLOWED_IDX][l1])) {
					r = recordsL1[l1++];
				} else {
					r = recordsL2[l2++];
				}
			}
			records[i] = transformRecord(r, recNames[i]);
		}
		
		return records;
	}
	
	protected IRDRecord getRecord(IRDRecord[] array, int idx) {
		return array == null ? null : array.length > idx ? array[idx] : null;
	}
	
	/**
	 * A null record is replaced by a new empty record. If creation fails, the result is still
	 * null.
	 */
	protected IRDRecord transformRecord(IRDRecord r, String name) {
		if(r == null) {
			try {
				r = createRecord(name);
			} catch(RDProxyException e) {
				GlobalSystem.getLogFacility().error().write(getName(), e);
			}
		}
		return r;
	}
	
	/**
	 * This registers listeners at once, without the subscription filter, the name limit or the
	 * control queue.
	 */
	public void prepareNamesForUpdates(IRDRecordFacilityListener listener, String... recNames) {
		if(listener != null) {
			for(String name: recNames) {
				addFacilityListener(name, listener);
			}
		}
	}

	public final IRDRecord[] getCachedRecords(String... recNames) {
		// The flag is set even when no listener is registered, because cached reads also count as
		// interest.
		everHadListeners_ = true;
		IRDRecord[] records = new IRDRecord[recNames.length];
		CloneCacheEntry[] entries = createCacheEntriesAndSubscribe(recNames);

		for(int i = 0; i < records.length; ++i) {
			records[i] = getCachedRecord(recNames[i], entries[i]);
			touch(recNames[i]);
		}

		return records;
	}

	public String sendCommandToProviders(String[] names, String command, Configurator config) {
		
		String commandId = generateCommandId();
		// The id is written into the caller's configurator before it is cloned into the event, so
		// the caller's object changes as well.
		config.setPropertyValue(COMMAND_ID_PROPERTY_NAME, commandId);
		
		if(diagnosticsLevel_ >= 1) {
			StringBuilder out = new StringBuilder();
			
			out.append("Sending command '").append(command)
			.append("' to ").append(Arrays.toString(names))
			.append(", props: ").append(config);
			
			if(diagnosticsLevel_ >= 2) {
				out.append(", call stack: ").append(SystemUtilities.getCurrentThreadStack());
			}
			
			GlobalSystem.getLogFacility().debug().write(getName(), out.toString());
		}
		
		controlEventQueue_.postEvent(new CommandEvent(names, command, config));
		
		return commandId;
	}

	//=========================================================================================
	// Static Utility Functions
	//=========================================================================================
	
	public static String createL2RecordName(String l1RecName, String l2RecName) {
		// Example: root "A" and chain "B" give "A[B]".
		return l1RecName + openBracket + l2RecName + closeBracket;
	}

	/**
	 * At least four characters are required, the name must end with ']' and contain '['. "A[B]"
	 * qualifies; "[B]" and "AB]" do not.
	 */
	public static boolean isL2Name(String l2Name) {
		return l2Name != null &&
		   l2Name.length() >= 4 &&
		   l2Name.charAt(l2Name.length() - 1) == closeBracket &&
		   l2Name.indexOf(openBracket) >= 0;
	}

	public static String getL2RecordName(String l2RecName) {
		// The chain part runs from the first '[' up to the final ']'. Example: "A[B[C]]" gives
		// "B[C]".
		return isL2Name(l2RecName) ?
		   l2RecName.substring(l2RecName.indexOf(openBracket) + 1, l2RecName.length() - 1):
		   null;
	}

	public static String getL1RecordName(String l2RecName) {
		// The root is everything before the first '['. A name that is not a chain name is returned
		// as it is, including null.
		return isL2Name(l2RecName) ?
				l2RecName.substring(0, l2RecName.indexOf(openBracket)) :
				l2RecName;
	}
	
	public static String[] getL1RecordNames(String recNames[]) {
		String[] names = new String[recNames.length];
		for(int i = 0; i < recNames.length; ++i) {
			names[i] = getL1RecordName(recNames[i]);
		}
		return names;
	}

	public static IRDRecord[] createEmptyRecords(String... names) {
		return new IRDRecord[names.length];
	}

	// Returns the cached facility mode until the feed reconnects. 
	public IRDRecordFacility.FacilityMode getFacilityMode() throws RDProxyException {
		// The mode is fetched from the facility once and kept until the facility info cache is
		// cleared on reconnect. A null facility_ gives a not-connected exception only when nothing
		// is cached yet.
		if(facilityInfoCache.facilityMode_ == null) {
			if(facility_ == null) {
				throw RDProxyException.createNotConnectedException();
			} else {
				try {
					facilityInfoCache.facilityMode_ = facility_.getFacilityMode();
				} catch(RDException e) {
					throw new RDProxyException(e);
				}
			}
		}
		return facilityInfoCache.facilityMode_;
	}
	
	protected String generateCommandId() {
		return CommandIdGenerator.nextId();
	}
	
	@SneakyThrows
	protected IRDRecord getCachedRecord(String recName, CloneCacheEntry entry) {
		// A missing cache entry means the name was never set up for caching, so null is returned.
		if(entry == null) return null;

		IRDRecord ret = null;

		synchronized(recordsName_) {
			synchronized (entry) {
				// A deprecated entry rebuilds its stored clone from the live record under that
				// record's lock. If the record is gone, the stored clone is set to null.
				if (entry.deprecated) {
					IRDRecord record = recordsName_.get(recName);

					if (record != null) {
						synchronized (record) {
							entry.record = (IRDRecord)record.clone();
						}
					} else {
						entry.record = null;
					}

					entry.deprecated = false;
				}

				if (entry.record != null) {
					// Each caller gets its own clone of the stored clone, so changes made by
					// callers never reach the cache.
					ret = (IRDRecord)entry.record.clone();
				}
			}
		}

		// The censor runs after every lock is released. A record it refuses comes back as null.
		if(ret != null && !checkExchangePermission(ret, ret)) {
			ret = null;
		}

		return ret;
	}

	protected CloneCacheEntry getCacheEntry(String recordName) {
		synchronized(recordClonesName_) {
			return recordClonesName_.get(recordName);
		}
	}
	
	protected CloneCacheEntry[] getCacheEntries(String[] recordNames) {
		synchronized(recordClonesName_) {
			CloneCacheEntry[] entries = new CloneCacheEntry[recordNames.length];
			for(int i = 0; i < recordNames.length; ++i) {
				entries[i] = recordClonesName_.get(recordNames[i]);
			}
			return entries;
		}
	}
	
	/** Indicates whether a given record name can be used for cache and subscriptions. */
	protected boolean isRecordNameAccessible(String name) {
		return !UtilityFunctions.isEmpty(name);
	}

	/** Indicates whether a given record name is free of forbidden symbols and characters. 
	 * This method might be used by some junk names filters. */
	protected boolean isRecordNameCorrect(String name) {
		if(name == null || name.trim().length() == 0) {
			return false;
		}
		
		for(String symbol: effectiveForbiddenSymbols) {
			if(name.indexOf(symbol) >= 0) {
				return false;
			}
		}

		// Names with characters of code 1040 (U+0410) and greater are rejected.
		for(int i = 0; i < name.length(); ++i) {
			// Characters whose code is 1040 or higher reject the whole name.
			if(name.charAt(i) >= 1040) {
				return false;
			}
		}
		
		return true;
	}

	protected boolean everHadListeners() {
		return everHadListeners_;
	}

	/** Returns the max names count that can be subscribed to through the proxy. */
	protected int getMaxNamesCount() {
		return this.maxNamesCount;
	}

	/** 
	 * Filters the provided set of names for those that can be subscribed to and also records
	 * the root names as pending. Note that calling this method for a list of names 
	 * does not actually perform the subscription, or await the subscription response.
	 * @return Array of names presumed resolvable for subscription on the proxy.
	 */
	protected String[] getAvailableRecords(String[] recNames) {
		Set<String> ignored = new HashSet<String>();
		Collection<String> candidates = subscriptionFilter.getNamesForSubscription(recNames, ignored);

		if(!ignored.isEmpty()) {
			GlobalSystem.getLogFacility().warning().write(getName(), "The following subscriptions will be filtered out on proxy side: " + ignored + ". Subscriptions will be made for: " + candidates);
		}

		if(candidates.isEmpty()) {
			return EmptyArrays.STRING_ARRAY;
		}

		final int maxNamesCount = getMaxNamesCount();
		// Do not populate pendingNames in case of infinite value of 'maxNamesCount'.
		if(maxNamesCount == Integer.MAX_VALUE) {
			return candidates.toArray(new String[candidates.size()]);
		}
		
		StringBuilder msg = new StringBuilder();
		List<String> normalNames = new ArrayList<String>(candidates.size());

		String[] rootNames = UtilityFunctions.distinctArray(
				getL1RecordNames(candidates.toArray(new String[candidates.size()])));

		// The chain lock is taken before pendingNames. removeFromPending takes only pendingNames,
		// so the two cannot deadlock.
		synchronized(rootToChainMap_) {
			synchronized(pendingNames) {
				List<String> permitted = new ArrayList<String>(candidates.size());

				for(String name: rootNames) {
					if(name != null) {
						// To prevent a name from being discarded, if it is already being processed...
						if(rootToChainMap_.containsKey(name) || pendingNames.contains(name)) {
							permitted.add(name);
						} else if(pendingNames.size() < maxNamesCount) {
							pendingNames.add(name);
							permitted.add(name);
						}
					}
				}

				List<String> discardedNames = new ArrayList<String>(rootNames.length);
				for(String name: candidates) {
					// Whole roots are accepted or refused together: a name is kept exactly when
					// its root was allowed.
					if(permitted.contains(getL1RecordName(name))) {
						normalNames.add(name);
					} else {
						discardedNames.add(name);
					}
				}

				if(discardedNames.size() > 0) {
					msg.append("Proxy: ");
					// The first refusal logs "is hit" and later ones log "is still exceeded",
					// until removeFromPending brings the count below the limit.
					if(subscriptionLimitHit) {
						msg.append("Subscription limit of ").append(maxNamesCount).append(" names is still exceeded.");
					} else {
						msg.append("Subscription limit of ").append(maxNamesCount).append(" names is hit.");
					}
					
					msg.append(" Could not subscribe to: ").append(discardedNames)
					.append(". Subscribing to ").append(normalNames);
							
					subscriptionLimitHit = true;
				}
			}
		}

		if(msg.length() > 0) {
			GlobalSystem.getLogFacility().error().write(getName(), msg);
		}
		
		return normalNames.toArray(new String[normalNames.size()]);
	}
	
	private boolean subscriptionLimitHit = false;
	private final Set<String> pendingNames = new HashSet<String>();

	protected String getRootName(String recName) {
		IRDRecord recData;
		synchronized(recordsName_) {
			recData = recordsName_.get(recName);
		}
		String pName = recName;
		if(recData != null) {
			pName = recData.getParentRecordName();
			// A record without a parent name is its own root. A name with no record is returned as
			// given.
			if(pName == null) {
				pName = recData.getName();
			}
		}
		return pName;
	}

	protected void onHandshakeCompleted(String name) {
		synchronized(nameToListenersMap_) {
			ListenerList list = nameToListenersMap_.get(name);
			if(list != null) {
				list.onHandshakeCompleted(name);
			}
		}
	}

	protected void touch(String recordName) {
		if(!UtilityFunctions.isEmpty(recordName)) {
			// Touch times are stored under the root name without its suffix, so all chain names of
			// one root share one time.
			touchTimes.put(RDUtilityFunctions.getL1NameWithoutSuffix(recordName), new Long(System.currentTimeMillis()));
		}
	}

	protected void touch(String[] names) {
		for(String name: names) {
			touch(name);
		}
	}

	// Return value is a time period passed between the last touch and the current moment.
	protected long getTimeSinceTouched(String recordName) {
		Long t = null;
		if(!UtilityFunctions.isEmpty(recordName)) {
			t = touchTimes.get(RDUtilityFunctions.getL1NameWithoutSuffix(recordName));
		}
		// -1 means the name was never touched, or it is empty.
		return t == null ? -1 : System.currentTimeMillis() - t.longValue();
	}

	protected void clearTouchedInfo() {
		touchTimes.clear();
	}

	protected boolean isTouchedTimeBefore(String name, long time) {
		Long t = null;
		if(!UtilityFunctions.isEmpty(name)) {
			t = touchTimes.get(RDUtilityFunctions.getL1NameWithoutSuffix(name));
		}
		// A name that was never touched counts as touched before any time.
		return t == null || t <= time;
	}

	//=========================================================================================
	// Inner classes
	//=========================================================================================

	protected static class ListenerList {
		/**
		 * CopyOnWriteArraySet lets updates go through the listeners without a lock while other
		 * threads add or remove them. A set never holds one listener twice.
		 */
		private final Collection<IRDRecordFacilityListener> listeners = new CopyOnWriteArraySet<IRDRecordFacilityListener>();

		public int length() {
			return this.listeners.size();
		}

		public void update(IRDRecord rec) {
			for (IRDRecordFacilityListener l : listeners) {
				l.onUpdate(rec);
			}
		}

		public void add(IRDRecordFacilityListener l) {
			if (l != null)
				this.listeners.add(l);
		}

		public Iterator<IRDRecordFacilityListener> iterator() {
			return this.listeners.iterator();
		}

		public void remove(IRDRecordFacilityListener l) {
			// Removal repeats until it fails; with a set, the first removal is already the only
			// one.
			while (listeners.remove(l))
				;
		}
		
		public void onHandshakeCompleted(String recName) {
			for(IRDRecordFacilityListener l : listeners) {
				if(l instanceof IRDRecordFacilityExtendedListener) {
					((IRDRecordFacilityExtendedListener)l).onHandshakeCompleted(recName);
				}
			}
		}

		public boolean contains(IRDRecordFacilityListener l) {
			return listeners.contains(l);
		}
	}

	protected static class NonEmptyKeyHashMap<V> extends HashMap<String, V> {
		private static final long serialVersionUID = 893751980737705598L;

		/**
		 * Null and empty keys are rejected. All inserts must use this method, because put and
		 * putAll always throw.
		 */
		public V putValue(String key, V value) throws RDProxyException {
			if (UtilityFunctions.isEmpty(key)) {
				throw RDProxyException.createNullRecordNameException();
			}

			return super.put(key, value);
		}

		@Override
		@Deprecated
		public V put(String key, V value) {
			throw new UnsupportedOperationException("Please, use putValue() method.");
		}

		@Override
		@Deprecated
		public void putAll(Map<? extends String, ? extends V> t) {
			throw new UnsupportedOperationException("Please, use putValue() method.");
		}
	}

	//==========================================================================
	//  Service methods
	//==========================================================================

	protected static class CloneCacheEntry {
		IRDRecord record = null;
		/**
		 * A new entry starts as deprecated, so its first read fills it from the live record.
		 */
		boolean deprecated = true;
		/**
		 * This lock keeps one listener's initial update for a record together with the cache read
		 * it is based on.
		 */
		final Object listenerUpdateLock_ = new Object();
	}

	/**
	 * Fires a record changed event and sends the updated record to all listeners associated with
	 * the provided record name.
	 * @param recName Record name.
	 */
	protected void fireRecordChanged(String recName, IRDRecord rec, IRDRecord out) {
		if (isSendingUpdatesToSubscribers()) {
		    ListenerList listeners = null;

		    // The time is set before the listener lookup, so it is recorded even when nobody is
		    // subscribed.
		    if (RDRecord.SET_READY_FOR_LISTENERS_TIME && out instanceof RDRecord) {
				((RDRecord)out).setReadyForListenersTime(System.currentTimeMillis());
			}

		    // Only the lookup runs under the lock. Listeners are called outside it, on the
		    // CopyOnWriteArraySet.
		    synchronized (nameToListenersMap_) {
		    	listeners = nameToListenersMap_.get(recName);
		    }
		    if (isNameDiagnostedMedMax(recName)) {
		    	printDiagnosticsMessage(listeners == null ? "0" : String.valueOf(listeners.length()), " subscribers will be updated with record: ", out);
		    }

			if (listeners != null && listeners.length() > 0) {
				monitor.registerUpdate(out);
				listeners.update(out);
			}
		}
	}

	//==========================================================================
	//  Record update processing support methods
	//==========================================================================

	/** Creates the record censor used when no censor class is configured. 
	 * @return A censor that permits every record.
	 */
	protected IRDRecordCensor newDefaultRecordCensor() {
		return new RDCarelessRecordCensor();
	}

	protected boolean checkExchangePermission(IRDRecord exchObj, IRDRecord parent) {
		return recordCensor.censor(this, exchObj, parent);
	}
	
	/**
	 * The cleaner is created on first use and kept. If creation failed, it stays null and a new
	 * attempt is made on each call.
	 */
	private synchronized IRDRecordCleaner getRecordCleaner() {
		Class cleanerClass = configProvider_.getCustomRecordCleanerClass();
		if (cleanerClass != null && recordCleaner == null) {
			recordCleaner = createRecordCleaner(cleanerClass);
		}

		return recordCleaner;
	}
	
	private static IRDRecordCleaner createRecordCleaner(Class<IRDRecordCleaner> cleanerClass) {
		IRDRecordCleaner cleaner = null;
		try {
			cleaner = cleanerClass.newInstance();
		} catch (InstantiationException ex) {
			GlobalSystem.getLogFacility().error().write("Error creating record cleaner from " + cleanerClass, ex);
		} catch (IllegalAccessException ex) {
			GlobalSystem.getLogFacility().error().write("Error creating record cleaner from " + cleanerClass, ex);
		}
		
		return cleaner;
	}

	private static class FacilityInfoCache {
		public IRDRecordFacility.FacilityMode facilityMode_;

		public void clear() {
			// Every public field is reset to null through reflection, so a new public field added
			// later is cleared on reconnect as well.
			Field[] fields = getClass().getFields();
			for(Field f: fields) {
				try {
					f.set(this, null);
				} catch(IllegalAccessException e) {}
			}
		} 
	}

	//=========================================================================================
	// Control events
	//=========================================================================================
	
	protected abstract static class ControlEvent extends Event {
		private static final long serialVersionUID = 1L;
		protected String[] names_;
		protected IRDRecordFacilityListener listener_;
		
		public ControlEvent(IRDRecordFacilityListener listener, String[] names) {
			super(Boolean.FALSE);
			listener_ = listener;
			// The names array is copied, so later changes by the caller do not affect a queued
			// event.
			names_ = names != null ? names.clone() : null;
		}

		public ControlEvent(String[] names) {
			this(null,  names);
		}

		public ControlEvent(IRDRecordFacilityListener listener) {
			this(listener, null);
		}
		public void dispatch() { perform(); }
		
		protected abstract void perform();
	}

	public class SubscribeEvent extends ControlEvent {
		private static final long serialVersionUID = 1L;

		public SubscribeEvent(IRDRecordFacilityListener listener, String... recNames) {
			super(listener, recNames);
		}

		public void perform() {
			if(names_ != null && names_.length > 0) {
				IRDRecord[] l1Records;
				// The limit and filter check runs here on the queue thread, not in subscribe.
				String[] availNames = getAvailableRecords(names_);
				l1Records = new IRDRecord[availNames.length];
				
				if(listener_ != null) {
					for(int i = 0; i < availNames.length; ++i) {
						// Each available name gets the listener first. getRecordForListener then
						// sends the listener any record that is already cached, before the
						// subscription is made.
						addFacilityListener(availNames[i], listener_);
						
						l1Records[i] = getRecordForListener(availNames[i], null); 
					}
					
					// L2 names
					ArrayList<String> names = new ArrayList<String>();
					synchronized(rootToChainMap_) {
						for(String recName : availNames) {
							Map l2Names = rootToChainMap_.get(recName);
							if(l2Names != null) {
								names.addAll(l2Names.keySet());
							}
						}
				    }
					Iterator<String> iNames = names.iterator();
					while(iNames.hasNext()) {
					    getRecordForListener(iNames.next(), null);
					}
				}

				// A single name uses its own subscription method; two or more, and also none, go
				// through the array method.
				if(availNames.length == 1) {
					createCacheEntryAndSubscribe(availNames[0]);
				} else {
					createCacheEntriesAndSubscribe(availNames);
				}

				if(listener_ != null) {
					for(int i = 0; i < availNames.length; ++i) {
						// Names with no cached record before the subscription are checked again
						// afterwards. A name already sent in the first pass is not sent a second
						// time.
						l1Records[i] = getRecordForListener(availNames[i], l1Records[i]);
					}
				}
			}
		}
		
		private IRDRecord getRecordForListener(String recName, IRDRecord rec) {
			// A non-null record means the listener already received it, so nothing is sent again.
			if(rec == null) {
				CloneCacheEntry entry = getCacheEntry(recName);
				if(entry != null) {
					synchronized (entry.listenerUpdateLock_) {
						rec = getCachedRecord(recName, entry);
						if(rec != null) {
							listener_.onUpdate(rec);
						}
					}
				}
			}
			
			return rec;
		}
	}
	
	public class UnsubscribeEvent extends ControlEvent {
		private static final long serialVersionUID = 1L;

		public UnsubscribeEvent(IRDRecordFacilityListener listener, String[] recNames) {
			super(listener, recNames);
		}

		public void perform() {
			if(names_ != null && names_.length > 0) {
				synchronized(rootToChainMap_) {
					synchronized(nameToListenersMap_) {
						synchronized(listenerToNamesMap_) {
							removeListenerNames(listener_, names_);
						}
					}
				}
			}
		}
	}
	
	public class UnsubscribeListenerEvent extends ControlEvent {
		private static final long serialVersionUID = 1L;

		public UnsubscribeListenerEvent(IRDRecordFacilityListener listener) {
			super(listener);
		}

		public void perform() {
			synchronized(nameToListenersMap_) {
				synchronized(listenerToNamesMap_) {
			        // The listener is removed from every name it holds, root and chain alike, at
			        // once. The chain map is not read, so that lock is not taken.
			        Map listenerNames = (Map)listenerToNamesMap_.remove(listener_);
			        if(listenerNames != null) {
			        	// remove from all listener lists
			        	for(Object o : listenerNames.values()) {
			        		((ListenerList)o).remove(listener_);
			        	}
	
			        	// remove listener lists if zero-length
			        	for(Object s : listenerNames.keySet()) {
			        		ListenerList listeners = nameToListenersMap_.get(s);
			        		if(listeners != null && listeners.length() == 0) {
			        			nameToListenersMap_.remove(s);
			        		}
			        	}
			        }
				}
			}
		}
		
	}

	public class UnsubscribeAllListenersEvent extends ControlEvent {
		private static final long serialVersionUID = 1L;

		public UnsubscribeAllListenersEvent(String[] names) {
			super(names);
		}

		public void perform() {
			if(names_ != null && names_.length > 0) {
				synchronized(rootToChainMap_) {
					synchronized(nameToListenersMap_) {
						synchronized(listenerToNamesMap_) {
							Set keys = listenerToNamesMap_.keySet();
							// The keys are copied into an array first, because removeListenerNames
							// can remove listeners from the map being iterated.
							for(IRDRecordFacilityListener l : (IRDRecordFacilityListener[])keys.toArray(new IRDRecordFacilityListener[keys.size()])) {
								removeListenerNames(l, names_);
							}
						}
					}
				}
				
				// Cleanup runs outside the map locks, right after the names lose all their
				// listeners.
				performSubscriptionCleanup();
			}
		}
	}

    //==========================================================================
    //  LIFECYCLE METHODS
    //==========================================================================

	/**
	 * Releases subscriptions that are no longer needed. Called periodically when a cleanup 
	 * interval is configured, and after all listeners are unsubscribed from names.
	 */
	protected abstract void performSubscriptionCleanup();

	protected abstract CloneCacheEntry[] createCacheEntriesAndSubscribe(String[] recNames);
	
	protected abstract CloneCacheEntry createCacheEntryAndSubscribe(String recName);

	protected abstract void sendCommandToProvidersImpl(String[] names, String command, Configurator config);
	
	//=========================================================================================
	// Command events
	//=========================================================================================
	
	protected class CommandEvent extends Event {
		private static final long serialVersionUID = 1L;
		private final String[] names;
		private final String command;
		private final Configurator configurator;

		public CommandEvent(String[] names, String command, Configurator config) {
			super(command);
			this.names = names != null ? names.clone() : null;
			this.command = command;
			// The configurator is cloned, so changes the caller makes after sending do not reach
			// the queued command.
			this.configurator = (Configurator)config.clone();
		}

		public void dispatch() {
			sendCommandToProvidersImpl(names, command, configurator);
		}
	}

	protected static class CommandIdGenerator {
		private static int sequence = 0;
		private static StringBuffer buf = new StringBuffer();
		
		/**
		 * Ids have the form "<process id>.<sequence>", both written in base 36. Example: process
		 * 10 and sequence 36 give "a.10". The method is synchronized because the counter and the
		 * buffer are static and shared.
		 */
		public synchronized static String nextId() {
			++sequence;
			buf.setLength(0);
			buf.append(Integer.toString(GlobalSystem.getProcessOperatorNumericId(), Character.MAX_RADIX)).append(".")
			.append(Integer.toString(sequence, Character.MAX_RADIX));
			
			return buf.toString();
		}
	}

	protected static <T> T any(T... entries){
		return entries.length == 0 ? null : entries[0];
	}
	
	@Override
	public final String getDiagnosticMessage(boolean isDetailed) {
	    // A detailed request returns null here; the detailed text comes from getDetailedMessage.
	    return isDetailed ? null : getDiagnosticMessageImpl(isDetailed, "", ", ").toString();
	}

	@Override
	public String getDetailedMessage() {
		return getDiagnosticMessageImpl(true, "", ", ").toString();
	}
	
	protected StringBuilder getDiagnosticMessageImpl(boolean detailed, String headerPrefix, String delim) {
		StringBuilder builder = new StringBuilder();
		builder.append(headerPrefix);
		long listeners;
		synchronized (listenerToNamesMap_) {
			listeners = listenerToNamesMap_.size();
		}

		builder.append("Record listeners: ").append(listeners);
		builder.append(delim);
		builder.append("Admin listeners: ").append(eventListenerList_.getListenerCount());
		
		TopicSubscriber[] subscribers = null;
		long topics;
		// Subscriber topic names are copied under the lock and read outside it. A topic that
		// cannot be read is logged and left out.
		synchronized (rootNameToSubscriber_) {
			topics = rootNameToSubscriber_.size();
			if(detailed) {
				subscribers = rootNameToSubscriber_.values().toArray(new TopicSubscriber[rootNameToSubscriber_.size()]);
			}
		}

		builder.append(delim);
		builder.append("Subscribed topics: ").append(topics);
		if(subscribers != null) {
			builder.append(" [");
			for (int i = 0; i < subscribers.length; i++)
			{
				try {
				    if (i > 0) builder.append(",");
					builder.append(subscribers[i].getTopic().getTopicName());
				} catch (JMSException e) { GlobalSystem.getLogFacility().error().write(getName(), e); }
			}
			builder.append("]");
		}
		
		builder.append(delim);
		builder.append("Max names: ").append(maxNamesCount);

		long records;
		synchronized (recordsName_) {
			records = recordsName_.size();
		}
		
		builder.append(delim);
		builder.append("Records: ").append(records);

		long chains;
		synchronized (rootToChainMap_) {
			chains = rootToChainMap_.size();
		}

		builder.append(delim);
		builder.append("Record chains: ").append(chains);

		long pending;
		synchronized(pendingNames) {
			pending = pendingNames.size();
		}

		builder.append(delim);
		builder.append("Pending records: ").append(pending);
		
		return builder;
	}

	protected String[] wrapProviderNames(String[] providerNames) {
		return (providerNames == null) ? EmptyArrays.STRING_ARRAY : providerNames;
	}
	
	protected void removeFromPending(String name) {
		synchronized (pendingNames) {
			pendingNames.remove(name);
			// Going below the limit resets the flag, so the next refusal logs "is hit" again.
			if(pendingNames.size() < getMaxNamesCount()) {
				subscriptionLimitHit = false;
			}
		}
	}
	
	protected IRDRecord createRecordAndPutToMap(String recName) {
		IRDRecord entry = null;
		try {
			entry = createRecord(recName);
			// If creating the record or putting it into the map fails, the error is logged and
			// null or an unstored record is returned. The caller must hold the recordsName_ lock,
			// since this method takes none.
			recordsName_.putValue(recName, entry);
		} catch(RDProxyException e) {
			GlobalSystem.getLogFacility().error().write(getName(), e);
		}
		
		return entry;
	}
	
}
