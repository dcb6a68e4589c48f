/*
 * Builds and keeps current a report with one record per configured engine connection, filled from
 * the engine's connection state, the connection and engine configuration, and process info from
 * the application admin channel. The constructor creates the report from the bootstrap section,
 * builds every record, sets up the JMS subscriber and process-info subscriptions, subscribes to
 * per-connection message destinations and starts a fixed-rate timer that calls updateState. Events
 * delivered to onEvent update fields under a fixed lock order (engine proxy, then this object,
 * then the record) and then publish the record into the report as a record event. Process info is
 * stored on the first record of each engine and copied to that engine's other connection records
 * whenever one of them is published. The state query methods answer from the cached state string
 * rather than asking the engine.
 */
package com.zalrizo.eltrader.engine.report;

import com.zalrizo.appadmin.ProcessOperator;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorEvent;
import com.zalrizo.appadmin.esevent.ComponentRegisteredEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.appadmin.esevent.ProcessInfoEvent;
import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineJMSUtil;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineSubscriber;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.esevent.ELTConfigChangedEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.engine.report.fields.FieldIdentifiers;
import com.zalrizo.eltrader.engine.report.fields.IELTTrnDestinationsProvider;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduleUtils;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportManagerEvent;
import com.zalrizo.report.RPTSimpleEventSource;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.record.RPTRecordReport;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.EventListenerList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

/**
 * Singleton holding every connection record; it is both the report's event source (passed as the
 * source of every record event) and the listener for engine, configuration and app admin events.
 */
public class ELTEngineStateReport implements IELTSubscribalManager, IEventListener<Object> {
    /**
     * Name of the bootstrap configuration section that initializeReport reads; its "name"
     * attribute names the report.
     */
    public static final String CONFIG_REPORT_ELEMENT             = "EngineStateReport";
    public static final String FIELDS_METADATA_IDENTIFIER        = "FieldsMetaData";
    /**
     * Bootstrap attribute holding the class name of an optional transformation destinations
     * provider.
     */
    public static final String TRN_DESTS_PROVIDER_CLASS         = "trnDestinationsProviderClass";

    /**
     * String form of the engine's "none or other" encryption constant, returned by
     * getEncryptionMethod when no encryption method is configured.
     */
    protected static final String ENCRYPTMETHOD_NONE = String.valueOf(ELT.ENCRYPTMETHOD_NONE_OR_OTHER);
    
    /**
     * Default client connection properties, reloaded on every populateReport and used as fallback
     * data when the client heartbeat is read from configuration.
     */
    protected static XMLData DefaultClientConnectionProps_;
    
    /**
     * Report that receives all record events; assigned only when the bootstrap section exists.
     */
    protected IRPTReport report_;
    
    
    /**
     * Created once by initializeSubscribal, so subscribeReportForConnections must run before any
     * subscribe or unsubscribe call.
     */
    protected ELTEngineSubscriber subscriber_ = null;
    /**
     * Keyed by ELTConnectionName; the concurrent map lets the getters read records without holding
     * the instance lock, while each record's fields are read and written under the record's own
     * monitor.
     */
    protected Map<Object, IRPTMutableRecord> records_;
    /**
     * Maps an engine name to the first record of a connection bound to that engine.
     */
    protected Map<String, IRPTMutableRecord> engineNameToRecordMap_;
    /**
     * Maps the process handle to the names of engines received in the process info for the handle.
     * Key: process handle (String)
     * Value: Set of engine names
     */
    protected Map<String, Set<String>> processHandleToEngineArrayMap_;
    /**
     * Stores listeners as alternating class-token and listener entries, which
     * fireConnectionStateChanged walks in pairs.
     */
    protected EventListenerList listenerList_;

    private XMLData reportConfig;
    /**
     * Snapshot of the connection list that updateState polls; replaced each time
     * subscribeReportForConnections runs.
     */
    private ELTConnectionName[] connectionNames = new ELTConnectionName[0];
    /**
     * Current periodic task; it is cancelled and replaced when the interval is changed.
     */
    private TimerTask updateTimer = null;
    private long updatingStateInterval = 0;
    /**
     * Stays null unless the bootstrap section names a provider class; while it is null,
     * configuration change events rebuild the report.
     */
    private IELTTrnDestinationsProvider trnDestinationsProvider;

    /**
     * Shared field layout of every record; sendClearEvent and copyProcessInfoTo ask it whether a
     * field is numeric or a string.
     */
    private static final IRPTRecordContext recordContext = new RPTRecordContext(
        FieldIdentifiers.FIELD_IDS, FieldIdentifiers.FIELD_TYPES); 

    /**
     * Event context wrapping the record layout, attached to every record event this class sends.
     */
    private static final IRPTEventContext recordEventContext = new RPTRecordEventContext(recordContext);

    /**
     * Set by the first successful call to initialize and never replaced afterwards.
     */
    private static ELTEngineStateReport instance = null;

    /**
     * The order of the calls matters: populateReport needs report_ from initializeReport, and
     * subscribeForMessageInfo needs subscriber_, which subscribeReportForConnections creates.
     */
    private ELTEngineStateReport(ELTConnectionName[] eltConnectionsToWatch, long updatingStateInterval) {
    	records_ = new ConcurrentHashMap<Object, IRPTMutableRecord>();
    	engineNameToRecordMap_ = new HashMap<String, IRPTMutableRecord>();
    	processHandleToEngineArrayMap_ = new HashMap<String, Set<String>>();
    	listenerList_ = new EventListenerList();
    
        initializeReport();
        populateReport(true);
        subscribeReportForConnections();
        subscribeForMessageInfo(eltConnectionsToWatch);
        if (updatingStateInterval > 0) {
            startUpdatingStateRegularly(updatingStateInterval);
        }
    }

    /**
     * Only the first call builds the instance; later calls are ignored, even when their
     * connections or interval differ. A non-positive interval is rejected before anything is
     * built.
     */
    public static void initialize(ELTConnectionName[] eltConnectionsToWatch, long updatingStateInterval) {
        if (instance == null) {
            if (updatingStateInterval <= 0) {
                throw new IllegalStateException("Updating state interval should be positive");
            }
            instance = new ELTEngineStateReport(eltConnectionsToWatch, updatingStateInterval);
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static ELTEngineStateReport getInstance() {
        return instance;
    }

    /**
     * Takes the engine proxy lock before this object's lock, the same order updateState and
     * repopulateReport use, so the handlers can change the maps and records without interleaving
     * with a rebuild.
     */
    public void onEvent(Object event) {
        synchronized (ELTSystem.getEngineProxy()) {
            synchronized (this) {
                if (event instanceof ELTConfigChangedEvent) {
                    processEvent((ELTConfigChangedEvent)event);
                } else if (event instanceof ProcessInfoEvent) {
                    processEvent((ProcessInfoEvent)event);
                } else if (event instanceof ComponentRegisteredEvent) {
                    processEvent((ComponentRegisteredEvent)event);
                } else if (event instanceof ComponentUnregisteredEvent) {
                    processEvent((ComponentUnregisteredEvent)event);
                } else if (event instanceof ComponentIsUnavailableEvent) {
                    processEvent((ComponentIsUnavailableEvent)event);
                } else if (event instanceof ComponentOperatorEvent) {
				} else if (event instanceof ELTMessageEvent) {	
					ELTMessageEvent messageEvent = (ELTMessageEvent) event;
					ELTMessage message = messageEvent.getBaseMessage();
					// The message's direction picks the column: a message from the counterparty
					// goes to the inbound field, any other message to the outbound field.
					int fieldId = ELTUtilityFunctions.isMessageFromCounterParty(message) ? FieldIdentifiers.FIELD_IDX_IN_MESSAGE 
							: FieldIdentifiers.FIELD_IDX_OUT_MESSAGE;
					// The message carries only the connection name string, so a new
					// ELTConnectionName is built to match the keys of records_.
					IRPTMutableRecord record = records_.get(
							new ELTConnectionName(message.connectionName()));
					if (record != null) {
						synchronized (record) {
							// Writes the sequence number and the message type joined by " : "; for
							// example, sequence 42 of type D gives "42 : D".
							record.setStringFieldValueAt(message.msgSeqNum() + " : " + message.msgType(), fieldId);
							// Process info is copied in before publishing so that every published
							// connection record carries its engine's latest process fields.
							copyProcessInfoTo(record);
							publishRecord(record);
						}
					}
				} else if (event instanceof ELTConnectionStateEvent) {
                    // A state event recomputes all state-derived fields through fillRecord, the
                    // same path the periodic poll uses.
                    ELTConnectionStateEvent connectionStateEvent = (ELTConnectionStateEvent)event;
                    IRPTMutableRecord record = records_.get(
                    	connectionStateEvent.getConnectionName());
                    if (record != null) {
                        synchronized (record) {
                            fillRecord(record, connectionStateEvent.getConnectionName(),
                            	connectionStateEvent.getConnectionState());
                            ELTSystem.getLogFacility().error().
                            	write(this, new Object[] {"Received unexpected event ",
                            	event.getClass(), ":\n", event});
                            copyProcessInfoTo(record);
                            publishRecord(record);
                        }
                    }                	
                }
            }
        }
    }

    /**
     * Copies the connection list under the locks, then asks for each state without holding them,
     * and relocks only to write and publish each record, so the proxy lock is not held while the
     * states are requested.
     */
    public void updateState() {
        ELTConnectionName[] connectionNames;
        synchronized (ELTSystem.getEngineProxy()) {
            synchronized (this) {
                if (this.connectionNames == null
                    || this.connectionNames.length < 1)
                {
                    // With no known connections there is nothing to poll.
                    return;
                }
                connectionNames = this.connectionNames.clone();
            }
        }
        // Shared across the whole pass: once a remote proxy fails, its remaining connections skip
        // the request and are shown as unavailable until the next pass.
        Set<String> disconnectedUnavailableRemoteProxies = new HashSet<String>();
        for (ELTConnectionName connectionName : connectionNames) {
        	ELTConnectionState connectionState = 
        		fetchConnectionState(connectionName, disconnectedUnavailableRemoteProxies);
            synchronized (ELTSystem.getEngineProxy()) {
                synchronized (this) {
                    IRPTMutableRecord connectionRecord =
                        	records_.get(connectionName);
                    // The record can be missing if the report was rebuilt after the list was
                    // copied; such a name is skipped.
                    if (connectionRecord != null) {
                        synchronized (connectionRecord) {
                            fillRecord(connectionRecord, connectionName, connectionState);
                            copyProcessInfoTo(connectionRecord);
                            publishRecord(connectionRecord);
                        }
                    }
                }
            }
        }
    }

    /**
     * Any earlier task is cancelled before the new one is scheduled, so only one periodic update
     * runs at a time. The delay of 0 makes the first updateState run at once on the timer thread.
     */
    public void startUpdatingStateRegularly(long updatingStateInterval) {
        synchronized (ELTSystem.getEngineProxy()) {
            synchronized (this) {
                if (updatingStateInterval <= 0) {
                    throw new IllegalStateException("Updating state interval should be positive");
                }
                if (updateTimer != null) {
                    updateTimer.cancel();
                }
                updateTimer = new TimerTask() {
                    protected void onTimerEvent() {
                        updateState();
                    }
                };
                this.updatingStateInterval = updatingStateInterval;
                GlobalSystem.getTimer().scheduleAtFixedRate(updateTimer,
                    0, this.updatingStateInterval);
            }
        }
    }

    public long getUpdatingStateInterval() {
        return updatingStateInterval;
    }

    /**
     * Numeric fields are set to NaN and string fields to null, and then one event is published for
     * the whole record. Callers hold the record's monitor.
     */
    protected void sendClearEvent(IRPTMutableRecord record, int[] fieldsToClear) {
        for (int fieldId : fieldsToClear) {
            if (recordContext.isFieldNumericAt(fieldId)) {
                record.setNumericFieldValueAt(Double.NaN, fieldId);
            } else {
                record.setStringFieldValueAt(null, fieldId);
            }
        }
        publishRecord(record);
    }

    /**
     * Registered listeners are called from fillRecord whenever a connection's state string
     * changes.
     */
    public void addConnectionStateListener(IELTConnectionStateListener l) {
        listenerList_.add(IELTConnectionStateListener.class, l);
    }

    public void removeConnectionStateListener(IELTConnectionStateListener l) {
        listenerList_.remove(IELTConnectionStateListener.class, l);
    }

    /**
     * Subscribes to both the admin-message and the application-message destinations of every given
     * connection in one call. A JMS failure is only logged, so the caller is not told about it.
     */
    public void subscribeForMessageInfo(ELTConnectionName[] eltConnectionsToWatch) {
        try {
            String[] dests = UtilityFunctions.uniteArrays(
                ELTEngineJMSUtil.makeDestNamesForConnections(
                    "newAdminMsg",
                    eltConnectionsToWatch
                ),
                ELTEngineJMSUtil.makeDestNamesForConnections(
                    "newAppMsg",
                    eltConnectionsToWatch
                )
            );
            subscriber_.subscribe(dests);
        } catch (JMSException ex) {
            ELTSystem.getLogFacility().error().write(ex);
        }
    }

    /**
     * After unsubscribing, the inbound and outbound message fields of each watched record are
     * cleared and published, so the report shows no stale last messages.
     */
    public void unsubscribeForMessageInfo(ELTConnectionName[] eltConnectionsToWatch) {
        try {
            int[] fieldsToClear = new int[] {
               FieldIdentifiers.FIELD_IDX_IN_MESSAGE, 
               FieldIdentifiers.FIELD_IDX_OUT_MESSAGE
            };
            String[] dests = UtilityFunctions.uniteArrays(
                ELTEngineJMSUtil.makeDestNamesForConnections(
                    "newAdminMsg",
                    eltConnectionsToWatch
                ),
                ELTEngineJMSUtil.makeDestNamesForConnections(
                    "newAppMsg",
                    eltConnectionsToWatch
                )
            );
            // If unsubscribing throws, the clear loop below is skipped and the exception is only
            // logged.
            subscriber_.unsubscribe(dests);
            // Send clear event for connections
            for (ELTConnectionName connName : eltConnectionsToWatch) {
                IRPTMutableRecord record = records_.get(connName);
                if (record != null) {
                    synchronized (record) {
                        sendClearEvent(record, fieldsToClear);
                    }
                }
            }
        } catch (JMSException ex) {
            ELTSystem.getLogFacility().error().write(ex);
        }
    }

    /**
     * Subscribes to the process-info destination of each name in turn. The first failure is logged
     * and rethrown as IllegalStateException; names already subscribed stay subscribed.
     */
    public void subscribeForProcessInfo(String[] engineNamesToWatch) {
        for (String engineName : engineNamesToWatch) {
            try {
                subscriber_.subscribe(
                    ProcessOperator.buildProcessInfoDestinationName(engineName));
            } catch (JMSException ex) {
                ELTSystem.getLogFacility().error().write(ex);
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Each name is also used as the process handle key, so after unsubscribing, all process fields
     * of the engines last reported under it are cleared (clearFields true).
     */
    public void unsubscribeForProcessInfo(String[] engineNamesToWatch) {
        for (String engineName : engineNamesToWatch) {
            unsubscribeForProcessInfo(engineName);
            processInfoReceivingStopped(engineName, true);
        }
    }

    protected void unsubscribeForProcessInfo(String engineName) {
        try {
            subscriber_.unsubscribe(
                ProcessOperator.buildProcessInfoDestinationName(engineName));
        } catch (JMSException ex) {
            ELTSystem.getLogFacility().error().write(ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Makes sure the subscriber exists, then stores the engine manager's current connection list
     * as the set that updateState polls. Any failure is logged and rethrown as
     * IllegalStateException.
     */
    protected void subscribeReportForConnections()
    {
        try
        {
            initializeSubscribal();
            ELTConnectionName[] eltConnectionsToWatch =
                ELTSystem.getEngineManager().getConnectionNameList(
                    UserTicket.getSystemTicket());
            if (updateTimer == null) {
            }
            connectionNames = eltConnectionsToWatch;
        } catch (Exception ex) {
            ELTSystem.getLogFacility().error().write(ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Does its work on the first call only: it creates the subscriber bound to this listener,
     * registers for configuration changes, subscribes to the app admin destination, and subscribes
     * to process info for every component operator already known.
     */
    protected void initializeSubscribal() throws JMSException, CannotConnectException
    {
        if (subscriber_ == null)
        {
            subscriber_ = new ELTEngineSubscriber(this);
            ELTEngineProxy.getInstance().addConfigurationListener(this);
            String dest = AppAdminJMSUtil.getAppAdminDestination();
            subscriber_.subscribe(dest);
            
            // Start listening to process info immediately
            subscribeForProcessInfo(GlobalSystem.getAppAdmin().getComponentOperatorList());
        }
    }

    /**
     * Builds the report from the bootstrap section. It also registers a listener with the report
     * manager so that every report registered later is added as a listener of this report with a
     * complete-state query and so receives its current records.
     */
    protected void initializeReport() {
        IRPTReportManager reportManager = RPTSystem.getReportManager();
        // Create empty report from bootstrap
        reportConfig = GlobalSystem.getBootstrapConfigData().
            getDocumentPart(ELTEngineStateReport.CONFIG_REPORT_ELEMENT);
        if (reportConfig != null) {
            try {
                String name = reportConfig.getAttributeStringValue("name");
                report_ = new SourceReport(name);
                // The provider is created before the report is registered, so a provider exists by
                // the time other parts can see the report.
                initializeTrnDestinationsProvider();
                reportManager.registerReport(report_);
            } catch (RPTException rptex) {
                ELTSystem.getLogFacility().error().write(rptex);
            }
        } else {
            ELTSystem.getLogFacility().error().write(
                new Object[] {
                    "Section ", CONFIG_REPORT_ELEMENT, "not found in bootstrap. ",
                    "Report cannot be created"
                }
            );
        }
        try {
            reportManager.addListener(
                new IRPTEventListener() {
                    public void processEvent(RPTEvent event) {
                        if (event instanceof RPTReportManagerEvent) {
                            // action 0: a report has been registered
                            if (((RPTReportManagerEvent)event).getAction()
                                == 0) {
                                RPTReportManagerEvent rmev = 
                                    (RPTReportManagerEvent)event;
                                IRPTReportManager mgr = (IRPTReportManager)
                                    rmev.getSource();
                                try {
                                    IRPTReport evtReport = 
                                        mgr.getReport(rmev.getReportName());
                                    // Each newly registered report is attached as a listener of
                                    // this report, not the other way round.
                                    report_.addListener(evtReport,
                                        RPTCompleteStateQuery.getDefaultInstance());
        						} catch (RPTException rex) {
                                    ELTSystem.getLogFacility().error().write(rex);
                                }
                            }
                        }
                    }
                },
                RPTCompleteStateQuery.getDefaultInstance()
            );
        } catch (RPTException rptex) {
            ELTSystem.getLogFacility().error().write(rptex);
        }
    }

    /**
     * Instantiates the provider by reflection through a constructor taking (XMLData,
     * IEventListener), passing the report section and a listener that rebuilds the report whenever
     * the provider signals a change. Nothing happens when the attribute is absent.
     */
    protected void initializeTrnDestinationsProvider() {
    	if (reportConfig.isAttributeSet(TRN_DESTS_PROVIDER_CLASS)) {
	        // Create transformation destinations provider
    		class ProviderChangeListener implements IEventListener<Object> {
				public void onEvent(Object event) {
					repopulateReport();
				}
    		}
	        trnDestinationsProvider = (IELTTrnDestinationsProvider)
	            UtilityFunctions.instantiateObject(
	            	reportConfig.getAttributeStringValue(TRN_DESTS_PROVIDER_CLASS),
	            	new Class[] {XMLData.class, IEventListener.class},
	            	new Object[] {reportConfig, new ProviderChangeListener()}
                );
    	}
    }

    
    public IELTTrnDestinationsProvider getTrnDestinationsProvider() {
		return trnDestinationsProvider ;
	}

	/**
	 * Rebuilds every record from scratch. The maps are cleared first, so a record is created for
	 * each name unless the same name appears twice in the list. The first build sends record
	 * events of type 0 and later rebuilds send type 2; all of them are delivered to the report in
	 * one state event.
	 */
	protected void populateReport(boolean initial) {
        List<RPTRecordEvent> reportEvents =
            new ArrayList<RPTRecordEvent>();
        clearDataMaps();
        // Reloaded on every build so that client heartbeat defaults follow configuration changes.
        DefaultClientConnectionProps_ = ELTSystem.getEngineManager()
            .getDefaultConnectionProperties(UserTicket.getSystemTicket(), "client");
        int recordEventType =
            initial ? 0 : 2;
        // Shared by all connections in this build, so a remote proxy that fails once is not asked
        // again for its other connections.
        Set<String> disconnectedRemoteProxies = new HashSet<String>();
        for (ELTConnectionName connectionName :
        	ELTSystem.getEngineManager().getConnectionNameList(
        		GlobalSystem.getUserTicket())) 
        {
            IRPTMutableRecord record =
            	records_.get(connectionName);
            if (record == null) {
                record = new RPTDefaultRecord(connectionName, recordContext);
                records_.put(connectionName, record);
            }
            synchronized (record) {
                fillRecordByInitialValues(record, connectionName, disconnectedRemoteProxies);
                // The engine name was just written by fillRecordByInitialValues.
                String engineName = record.getStringFieldValueAt(FieldIdentifiers.FIELD_IDX_ENGINE_NAME);
                // Only the first connection seen for an engine becomes the engine's record.
                // Process info is written there and copied to the engine's other connections on
                // publish.
                if (!engineNameToRecordMap_.containsKey(engineName)) {
                	engineNameToRecordMap_.put(engineName, record);
                }
                reportEvents.add(new RPTRecordEvent(this,
                    recordEventContext, recordEventType, record, false));
            }
        }
        RPTStateEvent event =
            new RPTStateEvent(this,
                (RPTEvent[])reportEvents.toArray(
                    new RPTRecordEvent[reportEvents.size()]),
                null, true);
        report_.processEvent(event);
    }

    /**
     * Walks the pair list from the end in steps of 2, checking the token and calling the listener
     * after it. For entries [token, L1, token, L2] the index goes 2 then 0, so L2 is notified
     * before L1.
     */
    protected synchronized void fireConnectionStateChanged(ELTConnectionName name) {
        Object[] listeners = listenerList_.getListenerList();
        // Step of 2, because at each iteration two elements are checked - token and listener
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == IELTConnectionStateListener.class) {
                ((IELTConnectionStateListener)listeners[i + 1]).stateChanged(name);
            }
        }
    }

    /**
     * Prefers the version cached in the record and asks ELTEngineUtil only when there is no record
     * or the field is unset. A null name yields null.
     */
    public String getProtocolVersion(ELTConnectionName connectionName) {
        String version = null;
        if (connectionName != null) {
            IRPTMutableRecord record =
                records_.get(connectionName);
            if (record != null) {
                synchronized (record) {
                    version = 
                    	record.getStringFieldValueAt(FieldIdentifiers.FIELD_IDX_PROTOCOL);
                }
                if (version == null) {                	
                	version = ELTEngineUtil.getProtocolVersion(connectionName);
                }
            } else {
            	version = ELTEngineUtil.getProtocolVersion(connectionName);
            }
        }
        return version;
    }
    
    public boolean isEngineAvailable(ELTConnectionName eltConnectionName) {
		return isEngineAvailable(getConnectionState(eltConnectionName));
	}

	/**
	 * Any known state other than "unavailable" counts as available, for example "disconnected"; a
	 * null state, meaning no record, counts as not available.
	 */
	public static boolean isEngineAvailable(String state) {
		return state != null && !state.equals("unavailable");
	}

	public boolean isConnected(ELTConnectionName eltConnectionName) {
    	return isConnected(getConnectionState(eltConnectionName));
    }

    /**
     * Like the other static checks below, this tests the exact state string that
     * createConnectionStateValue produces, and a null state is always false.
     */
    public static boolean isConnected(String state) {
        return state != null && "connected".equals(state);
    }

    public boolean isOnHold(ELTConnectionName eltConnectionName) {
    	return isOnHold(getConnectionState(eltConnectionName));
    }

    public static boolean isOnHold(String state) {
        return state != null && "on hold".equals(state);
    }

    public boolean isMuted(ELTConnectionName eltConnectionName) {
    	return isMuted(getConnectionState(eltConnectionName));
    }

    public static boolean isMuted(String state) {
        return state != null && "muted".equals(state);
    }
    
    /**
     * Reads the cached state as the other instance checks do, but compares it inline because there
     * is no static standby variant.
     */
    public boolean isStandby(ELTConnectionName eltConnectionName)
    {
    	String state = getConnectionState(eltConnectionName);
        return state != null && "standby".equals(state);
    }

    public boolean isConnecting(ELTConnectionName eltConnectionName)
    {
    	return isConnecting(getConnectionState(eltConnectionName));
    }

    public static boolean isConnecting(String state)
    {
        return state != null && "connecting".equals(state);
    }
    
    public static boolean isDisconnected(String state) {
        return state != null && "disconnected".equals(state);
    }

    /**
     * Gets the state of the connection from <code>ELTEngineStateReport</code>.
     * @param connectionName name of connection.
     * @return state.
     */
    public String getConnectionState(ELTConnectionName connectionName) {
        String state = null;
        // Reads only the string that fillRecord last stored and does not ask the engine. It
        // returns null when the connection has no record.
        IRPTRecord connectionRecord = (IRPTRecord) records_.get(connectionName);
        if (connectionRecord != null) {
            synchronized (connectionRecord) {
                state =
                    connectionRecord.getStringFieldValueAt(
                        FieldIdentifiers.FIELD_IDX_CONNECTION_STATE);
            }
        }
        return state;
    }

    /**
     * Uses only the first Server entry under ServerList. The host comes from clientRemoteAddress,
     * falling back to address; the port comes from clientRemotePort, then port, then "N/A". For
     * example, host hostA with port 9000 gives "hostA:9000", and hostA with no port gives
     * "hostA:N/A". With no host, or no ServerList, the result is null.
     */
    protected String createRemoteAddressValueForConnection(ELTConnectionName connectionName)
    {
        String resultValue = null;
        XMLData connectionPropertiesTree = ELTSystem.getEngineManager()
            .getConnectionProperties(UserTicket.getSystemTicket(),
                connectionName);
        if (connectionPropertiesTree != null)
        {
            XMLData serverList = connectionPropertiesTree.getDocumentPart("ServerList");
            if (serverList != null)
            {
                XMLData[] servers = serverList.getChildrenByTagName("Server");
                XMLData server = servers[0];
                resultValue = server.getAttributeStringValueSubst(
                    "clientRemoteAddress", server.getAttributeStringValueSubst("address", null));
                if (resultValue != null) {
                    resultValue += ":" + server.getAttributeStringValueSubst(
                        "clientRemotePort", server.getAttributeStringValueSubst("port", "N/A"));
                }
            }
        }
        return resultValue;
    }

    /**
     * Retrieves heartbeat field value for given connection.
     * @param connectionName given connection
     * @param connectionState current connection state.
     * @return Heartbeat.
     */
    protected String getHeartbeatValue(ELTConnectionName connectionName,
    		ELTConnectionState connectionState)
    {
        // For client connections, a value already cached in the record wins, so the configuration
        // is read only while the field is unset. Server connections show the negotiated value only
        // while connected, and a negative value yields null. Every other case yields null.
        String heartbeat = null;
        if (isClientConnection(connectionName)) {
        	IRPTMutableRecord record = records_.get(connectionName);
        	if (record != null) {
        		synchronized (record) {
        			heartbeat = record.getStringFieldValueAt(FieldIdentifiers.FIELD_IDX_HEARTBEAT_INTERVAL);
        		}
        	}
            if (heartbeat == null) {
            	XMLData cfg = getConnectionProperties(connectionName);
            	// Attributes missing from the connection's own configuration fall back to the
            	// client defaults loaded in populateReport.
            	cfg.setDefaultData(DefaultClientConnectionProps_);
            	// Configuration holds milliseconds and the report shows seconds, using integer
            	// division: 30000 gives "30", 1500 gives "1", and a missing attribute gives the
            	// default 20000, which gives "20".
            	heartbeat = 
                    String.valueOf(cfg.getAttributeIntegerValue("heartbeatInterval",
                            20000)/1000);
            }
        } else if (isServerConnection(connectionName) && isConnected(connectionName)) {
            // Show negotiated heartbeat for server only while it is connected
            int commonHeartbeat = connectionState.getHeartbeats();
            if (commonHeartbeat >= 0) {
            	heartbeat = String.valueOf(commonHeartbeat);
            }
        }
        return heartbeat;        	
    }

    /**
     * Connection state value shown in the report for the given connection.
     *
     * @param connectionName the name of connection.
     * @param connectionState current connection state, <code>null</code> if unavailable.
     * @return The connection state value.
     */
    protected String createConnectionStateValue(ELTConnectionName connectionName,
        ELTConnectionState connectionState)
    {
        // The order of the checks sets priority. A missing state, standby and the
        // server-unavailable flag win over any mode-specific result. Connection modes other than
        // server, client and loopback leave the value null.
        String stateValue;
        if (connectionState == null) {
            stateValue = "unavailable";
        } else if (connectionState.isStandby()) {
            stateValue = "standby";
        } else if (connectionState.isStateActive(
        		ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE))
        {
            stateValue = "unavailable";
        } else {
            stateValue = null;
            if (isServerConnection(connectionName)) {
                // A link that is up but has neither a session nor a logout is shown as still
                // authorizing.
                if (connectionState.isLinkActive() && !connectionState.isLoggedOut() 
                    && !connectionState.isSessionActive())
                {
                    stateValue = "authorizing";
                } else if (connectionState.isSessionActive()) {
                    if (connectionState.isMuted()) {
                        stateValue = "muted";
                    } else {
                        stateValue = "connected";
                    }
                } else if (connectionState.isStateActive(
                    ELTEngineDefs.CONNECTION_STATE_STOPPING)
                    || connectionState.isLinkActive())
                {
                    // A link can reach this branch only after logout, because the first branch
                    // took every active link without a logout or a session. A link still up after
                    // logout is therefore shown as disconnecting.
                    stateValue = "disconnecting";
                } else if (connectionState.isOnHold()) {
                    stateValue = "on hold";
                } else {
                    stateValue =
                        connectionState.isMaintenance()
                            ? "maintenance"
                            : "disconnected";
                }
            } else if (isClientConnection(connectionName)) {
                // For clients the starting and stopping flags are checked before the link flag, so
                // a link that is up while stopping shows "disconnecting".
                if (connectionState.isStateActive(ELTEngineDefs.CONNECTION_STATE_STARTING)) {
                    stateValue = "connecting";
                } else if (connectionState.isStateActive(
                	ELTEngineDefs.CONNECTION_STATE_STOPPING)) 
                {
                    stateValue = "disconnecting";
                } else if (connectionState.isLinkActive()) {
                    if (connectionState.isMuted()) {
                        stateValue = "muted";
                    } else {
                        stateValue = "connected";
                    }
                } else if (connectionState.isOnHold()) {
                    stateValue = "on hold";
                } else {
                    stateValue = 
                    	connectionState.isMaintenance()
                    		? "maintenance"
                    		: "disconnected";
                }
            } else if (isLoopbackConnection(connectionName)) {
                if (connectionState.isMaintenance()) {
                    stateValue = "maintenance";
                } else {
                    stateValue = connectionState.isSessionActive()?
                        "connected"
                        : "disconnected";
                }
            }
        }
        return stateValue;
    }
    
    /**
     * Returns null when there is no state or the server is unavailable. The client and server
     * branches check their flags in different orders: for clients a logout is checked right after
     * the session, for servers it is checked last.
     */
    protected String createMsgingStateValue(ELTConnectionName connectionName,
        ELTConnectionState connectionState)
    {
        String stateValue;
        if (connectionState == null 
            || connectionState.isStateActive(
            	ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE)) {
        	return null;
        }
        stateValue = null;
        if (isClientConnection(connectionName)) {
        	if (connectionState.isSessionActive())
            {
                stateValue = connectionState.isMessagingIdle()
                    ? "idle"
                    : "active";
            }
            else if (connectionState.isLoggedOut())
            {
                stateValue = "logged out";
            }
            else if (connectionState.isStateActive(
            	ELTEngineDefs.CONNECTION_STATE_TIMED_OUT))
            {
                // A timeout that happens while a logon is still in progress is shown as
                // "rejected", and any other timeout as "timed out".
                stateValue =
                	connectionState.isStateActive(
                		ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS)
                		? "rejected"
                		: "timed out";
            }
            else if (connectionState.isStateActive(
            	ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE))
            {
                stateValue = "broken";
            }
            else if (connectionState.isStateActive(
            	ELTEngineDefs.CONNECTION_STATE_DB_ERROR))
			{
            	stateValue = "db error";
			}
			else if (connectionState.isStateActive(
				ELTEngineDefs.CONNECTION_STATE_CRYPT_ERROR))
			{
				stateValue = "crypt error";
			}
			else if (connectionState.isStateActive(
				ELTEngineDefs.CONNECTION_STATE_SERVER_UNREACHABLE))
            {
			    stateValue = "unreachable";
            }
        } else if (isServerConnection(connectionName)) {
        	if (connectionState.isSessionActive())
            {
                stateValue = connectionState.isMessagingIdle()
                    ? "idle"
                    : "active";
            }
            else if (connectionState.isStateActive(
            	ELTEngineDefs.CONNECTION_STATE_TIMED_OUT))
            {
                stateValue = "timed out";
            }
            else if (connectionState.isStateActive(
            	ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE))
            {
                stateValue = "broken";
            }
            else if (connectionState.isStateActive(
            	ELTEngineDefs.CONNECTION_STATE_DB_ERROR))
			{
            	stateValue = "db error";
			}
			else if (connectionState.isStateActive(
				ELTEngineDefs.CONNECTION_STATE_CRYPT_ERROR))
			{
				stateValue = "crypt error";
			}
            else if (connectionState.isLoggedOut())
            {
                stateValue = "logged out";
            }
        } else if (isLoopbackConnection(connectionName)) {
            // Loopback connections have only two messaging states, depending solely on whether the
            // session is active.
            stateValue = 
            	connectionState.isSessionActive()
                	? "active"
                	: "logged out";
        }
        return stateValue;
    }

    /**
     * The owning engine's name comes from the engine proxy; getEncryptionMethod treats a null
     * result as a configuration error.
     */
    protected String getEngineName(ELTConnectionName connName) {
        return ELTSystem.getEngineProxy().getEngineName(connName);       
    }

    /**
     * Get connection mode ("server", "client" or "loopback") of connection. 
     * @param connectionName name of connection.
     * @return connection mode.
     */
    public String getConnectionMode(ELTConnectionName connectionName) {
    	// Prefers the mode cached in the record and reads the connectionMode attribute from
    	// configuration only when it is unset.
    	String mode = null;
    	IRPTMutableRecord record = records_.get(connectionName);
		if (record != null) {
			synchronized (record) {
				mode = record.getStringFieldValueAt(FieldIdentifiers.FIELD_IDX_CONNECTION_MODE);		
			}
		}
		if (mode == null) {
			mode = getConnectionProperties(connectionName).
				getAttributeStringValue("connectionMode");
		}
		return mode;
    }

    /**
     * 
     * @param connectionName name of connection.
     * @return <code>String</code> with encryption info for active connection, <code>null</code> in case of LOOPBACK connection and 
     * {@link ELTEngineStateReport#ENCRYPTMETHOD_NONE} for non-encrypted connection
     */
    protected String getEncryptionMethod(ELTConnectionName connectionName)
    {
    	// Loopback connections report no encryption. Otherwise the cached value is used when
    	// present; if not, clients read the Encryption section of their connection properties and
    	// other modes read that section from their engine's properties. A connection with no
    	// owning engine is logged and yields null; a missing section or attribute yields
    	// ENCRYPTMETHOD_NONE.
    	String connectionMode = getConnectionMode(connectionName);
    	if(connectionMode.equals("loopback"))
    		return null;
    	
    	String encryptionMethod = null;
    	IRPTMutableRecord record = records_.get(connectionName);
		if (record != null) {
			synchronized (record) {
				encryptionMethod =
            		record.getStringFieldValueAt(FieldIdentifiers.FIELD_IDX_ENCRYPTION);		
			}
		}
		
		if(encryptionMethod == null) {
			XMLData connectionSettings;
			if(connectionMode.equals("client"))
				connectionSettings = getConnectionProperties(connectionName);
			else {
				String engineName = getEngineName(connectionName);
				if (engineName == null)
				{
					ELTSystem.getLogFacility().error().write(
						"Config error: connection '" + connectionName + 
							"' doesn't associated with any engine");
					return null;
				}
				connectionSettings = getEngineProperties(engineName);
			}
			XMLData encryptSection = connectionSettings.getDocumentPart("Encryption");
			if(encryptSection != null)
				encryptionMethod = encryptSection.getAttributeStringValue("encryptionMethod");
		}
		return encryptionMethod != null ? encryptionMethod : ENCRYPTMETHOD_NONE;
    }
    
    /**
     * Always reads the engine manager's configuration with the system ticket and never consults
     * the record cache.
     */
    protected XMLData getConnectionProperties(ELTConnectionName connectionName)
    {
    	return ELTSystem.getEngineManager().
    		 getConnectionProperties(UserTicket.getSystemTicket(),
   				 connectionName);
    }
   
    protected XMLData getEngineProperties(String engineName)
    {
    	return ELTSystem.getEngineManager().getEngineProperties(UserTicket.getSystemTicket(), engineName);
    }

    /**
     * Determines is given connection is client only.
     * @param connectionName given connection name.
     * @return <code>true</code> if the connection is client only, <code>false</code> otherwise.
     */
    public boolean isClientConnection(ELTConnectionName connectionName) {
        // Putting the constant first makes a null mode compare as false.
        return "client".equals(
        	getConnectionMode(connectionName));
    }

    /**
     * Determines is given connection is inside engine server connection.
     * @param connectionName given connection name.
     * @return <code>true</code> if the connection is server connection, <code>false</code> otherwise.
     */
    public boolean isServerConnection(ELTConnectionName connectionName) {
        return isServerConnection(getConnectionMode(connectionName));
    }

    /**
     * Determines is given connection mode is server.
     * @param connectionMode given connection mode.
     * @return <code>true</code> if the mode is server, <code>false</code> otherwise.
     */
    public static boolean isServerConnection(String connectionMode) {
        return "server".equals(connectionMode);
    }

    /**
     * Determines is given connection is 'loopback' (no networking).
     * @param connectionName given connection name.
     * @return <code>true</code> if the connection is 'loopback' (no networking), <code>false</code> otherwise.
     */
    public boolean isLoopbackConnection(ELTConnectionName connectionName) {
        return isLoopbackConnection(getConnectionMode(connectionName));
    }

    /**
     * Determines is given connection mode is 'loopback' (no networking).
     * @param connectionMode given connection mode.
     * @return <code>true</code> if the mode is 'loopback' (no networking), <code>false</code> otherwise.
     */
    public static boolean isLoopbackConnection(String connectionMode) {
        return "loopback".equals(connectionMode);
    }

    
    /**
     * When a provider exists, its own change listener drives rebuilding, so configuration events
     * are ignored here.
     */
    protected void processEvent(ELTConfigChangedEvent event) {
    	if (trnDestinationsProvider == null) {
    		repopulateReport();
    	}
    }

	/**
	 * Uses the same proxy-then-this lock order as onEvent. The rebuild clears and recreates every
	 * record, but the process handle map is kept; until the next process info arrives, the new
	 * records carry no process fields.
	 */
	private void repopulateReport() {
		synchronized (ELTSystem.getEngineProxy()) {
			synchronized (this) {
				populateReport(false);
				subscribeReportForConnections();
			}
		}
	}

    /*
     * app admin notifications, which don't depend on engine's state 
     */
    protected void processEvent(ComponentRegisteredEvent event) {
        // A newly registered component's handle is treated as a process-info destination name.
        subscribeForProcessInfo(new String[] {event.getHandle()});
    }

    /**
     * Stops the process-info subscription, then handles the component as unavailable, which marks
     * its engines unavailable without clearing their last values.
     */
    protected void processEvent(ComponentUnregisteredEvent event) {
        unsubscribeForProcessInfo(event.getHandle());
        processEvent(new ComponentIsUnavailableEvent(event));
    }
    /**
     * Keeps the last process figures but sets each of the handle's engines to "unavailable"; this
     * also drops the handle's engine mapping.
     */
    protected void processEvent(ComponentIsUnavailableEvent event) {
        processInfoReceivingStopped(event.getHandle(), false);
    }

    /**
     * Reads the comma-separated "LocalEngineList" property and replaces the set of engines linked
     * to the handle. It then writes the handle, "available" and the memory, thread and time
     * figures into each engine's record and publishes it. For example, "E1,E2" links both engines;
     * an engine with no record is skipped. An empty list leaves the mapping unchanged.
     */
    protected void processEvent(ProcessInfoEvent infoEvt) {
        Map props = infoEvt.getProperties();
        String engineListValue =
        	(String) props.get("LocalEngineList");
        String[] engineNames =
            UtilityFunctions.getTokens(engineListValue, ",", true);
        if (engineNames.length == 0) return; // Ignore empty engine list
        String handle = infoEvt.getHandle();
        Set<String> engineNamesSet = processHandleToEngineArrayMap_.get(handle);
        if (engineNamesSet == null) {
        	engineNamesSet = new HashSet<String>();
        	processHandleToEngineArrayMap_.put(handle, engineNamesSet);
        } else {
        	// The existing set is emptied so that engines no longer listed stop being linked to
        	// this handle.
        	engineNamesSet.clear();
        }
        engineNamesSet.addAll(ArrayUtilityFunctions.asList(engineNames));
        long freeMemory = infoEvt.getFreeMemory();
        long memorySize = infoEvt.getMemorySize();
        int threadCount = infoEvt.getThreadCount();
        long originUTCTime = infoEvt.getOriginUTCTime();
        for (String engineName : engineNamesSet) {
            IRPTMutableRecord engineRecord = engineNameToRecordMap_.get(engineName);
            if (engineRecord != null) {
                synchronized (engineRecord) {
                    engineRecord.setStringFieldValueAt(handle,
                        FieldIdentifiers.FIELD_IDX_PROCESS);
                    engineRecord.setStringFieldValueAt("available",
                        FieldIdentifiers.FIELD_IDX_PROCESS_STATE);
                    engineRecord.setNumericFieldValueAt(freeMemory,
                        FieldIdentifiers.FIELD_IDX_MEMORY_AVAIL);
                    engineRecord.setNumericFieldValueAt(memorySize,
                        FieldIdentifiers.FIELD_IDX_MEMORY_USED);
                    engineRecord.setNumericFieldValueAt(threadCount,
                        FieldIdentifiers.FIELD_IDX_THREAD_COUNT);
                    engineRecord.setNumericFieldValueAt(originUTCTime,
                        FieldIdentifiers.FIELD_IDX_PROCESS_UPDATE_TIME);
                    publishRecord(engineRecord);
                }
            }
        }
    }

    /**
     * Recomputes every state-derived field of a record; callers hold its monitor. The previous
     * state string is read before it is overwritten so a change can be detected. When it changes,
     * the detection time is stamped and the listeners are notified while the caller's locks are
     * still held.
     */
    protected void fillRecord(IRPTMutableRecord connectionRecord, 
    	ELTConnectionName connectionName, ELTConnectionState connectionState)
    {
    		String connectedValue = 
    			createConnectionStateValue(connectionName, connectionState);
        	String oldConnectedValue = 
        		connectionRecord.getStringFieldValueAt(FieldIdentifiers.FIELD_IDX_CONNECTION_STATE);
	        // The expected-state flag below is derived from this new string, not from the raw
	        // connection state.
	        connectionRecord.setStringFieldValueAt(connectedValue,
	            FieldIdentifiers.FIELD_IDX_CONNECTION_STATE);
	        // activity status                     	
	        connectionRecord.setNumericFieldValueAt(
	        	isExpectedToBeAvailable(connectionName, connectedValue)
	            ? Value.YES : Value.NO,
	                FieldIdentifiers.FIELD_IDX_IS_IN_EXPECTED_STATE);
	        // messaging status                    	
	        connectionRecord.setStringFieldValueAt(
	            createMsgingStateValue(connectionName, connectionState),
	                FieldIdentifiers.FIELD_IDX_MSGING_STATE);
	        connectionRecord.setStringFieldValueAt(
	                connectionState != null ? connectionState.getCipherSuite() : null,
	                    FieldIdentifiers.FIELD_IDX_CIPHER_SUITE);
	        // heartbeat field                    	
	        connectionRecord.setStringFieldValueAt(
	            getHeartbeatValue(connectionName, connectionState),
	                FieldIdentifiers.FIELD_IDX_HEARTBEAT_INTERVAL);
	        // set local address & remote address                    	
	        if (connectionState != null) {
	        	// Addresses, times and last messages are written only when a state is available;
	        	// with no state, client records still get their configured remote address.
	        	connectionRecord.setStringFieldValueAt(connectionState.getLocalAddress(),
	                	FieldIdentifiers.FIELD_IDX_LOCAL_ADDR);
				String remoteAddress = connectionState.getRemoteAddress(); 
				// A client whose state has no remote address falls back to the first configured
				// server address.
				if(remoteAddress == null && isClientConnection(connectionName) )
					remoteAddress = createRemoteAddressValueForConnection(connectionName);
	        	connectionRecord.setStringFieldValueAt(remoteAddress,
		                FieldIdentifiers.FIELD_IDX_REMOTE_ADDR);
	            // set time of state change
	        	connectionRecord.setNumericFieldValueAt(
	        		new Date(connectionState.getTimeLastStateChange()).getTime(),
		                FieldIdentifiers.FIELD_IDX_STATUS_CHANGE_TIME);
                // The last messages are overwritten only when the state carries one, so values
                // written from message events survive a state without them.
                if (connectionState.getLastInMsg() != null) 
                {
					connectionRecord.setStringFieldValueAt(
						connectionState.getLastInSeqNum() + " : " 
							+ connectionState.getLastInMsg(),
								FieldIdentifiers.FIELD_IDX_IN_MESSAGE);
                }
                if (connectionState.getLastOutMsg() != null) 
                {
					connectionRecord.setStringFieldValueAt(
						connectionState.getLastOutSeqNum() + " : " 
							+ connectionState.getLastOutMsg(),
								FieldIdentifiers.FIELD_IDX_OUT_MESSAGE);
				}
	        }
			else if (isClientConnection(connectionName))
			{
				connectionRecord.setStringFieldValueAt(
					createRemoteAddressValueForConnection(connectionName),
						FieldIdentifiers.FIELD_IDX_REMOTE_ADDR);
			}

            // Both message fields are cleared for an unavailable connection, whatever message
            // events stored earlier.
            if ("unavailable".equals(connectedValue)) 
            {
                // message exchange for not running connections isn't supported
				connectionRecord.setStringFieldValueAt(null,
					FieldIdentifiers.FIELD_IDX_IN_MESSAGE);
				connectionRecord.setStringFieldValueAt(null,
					FieldIdentifiers.FIELD_IDX_OUT_MESSAGE);
            }
			if (!connectedValue.equals(oldConnectedValue))
            {
            	// state change detection time
            	connectionRecord.setNumericFieldValueAt(System.currentTimeMillis(),
	                	FieldIdentifiers.FIELD_IDX_STATE_CHANGE_TIME);
                fireConnectionStateChanged(connectionName);
    		}
    }

    /**
     * With no remote proxy name, the state is requested locally and any exception results in null.
     * For a remote proxy, a failure puts its name in the shared set so later calls in the same
     * pass return null at once. A null result is shown as "unavailable".
     */
    private final ELTConnectionState fetchConnectionState(ELTConnectionName connectionName, 
    	Set<String> disconnectedRemoteProxies) 
    {
        ELTConnectionState connectionState = null;
        String remoteProxyName = 
        	ELTSystem.getEngineProxy().getRemoteProxyName(connectionName);
        if (remoteProxyName == null) {
        	// Local proxy
        	try {
                connectionState = ELTSystem.getEngineProxy()
                    .getConnectionState(UserTicket.getSystemTicket(),
                        connectionName);
        	} catch (Exception ex) {
        	}
        } else {
        	if (!disconnectedRemoteProxies.contains(remoteProxyName)) {
        		try { 
	                connectionState = ELTSystem.getEngineProxy()
	                    .getConnectionState(UserTicket.getSystemTicket(),
	                        connectionName);
        		} catch (Exception ex) {
        			disconnectedRemoteProxies.add(remoteProxyName);
        		}
            }
        }
        return connectionState;
    }

    /**
     * Writes the configuration-derived fields and then the state-derived ones. The connection mode
     * is stored before the protocol and encryption lookups, and getEncryptionMethod and the later
     * mode checks read the mode back from the record. Missing sub-ids become empty strings.
     */
    protected void fillRecordByInitialValues(IRPTMutableRecord connectionRecord, 
    	ELTConnectionName connectionName, Set<String> disconnectedUnavailableRemoteProxies) 
    {
    	// Connection state will be obtained locally in case of local proxy;
    	// otherwise it will be requested from remote proxy if its state is available
		ELTConnectionState connectionState = 
			fetchConnectionState(connectionName, disconnectedUnavailableRemoteProxies);
        // engine name                    	
		connectionRecord.setStringFieldValueAt(getEngineName(connectionName),
    		FieldIdentifiers.FIELD_IDX_ENGINE_NAME);
        connectionRecord.setStringFieldValueAt(connectionName.getName(),
            FieldIdentifiers.FIELD_IDX_CONNECTION_NAME);
	    // connection mode                	
		connectionRecord.setStringFieldValueAt(getConnectionMode(connectionName),
	        FieldIdentifiers.FIELD_IDX_CONNECTION_MODE);
        // protocol version
		String protocolVer = getProtocolVersion(connectionName);
		connectionRecord.setStringFieldValueAt( protocolVer,
				FieldIdentifiers.FIELD_IDX_PROTOCOL);
        XMLData connectionProps = getConnectionProperties(connectionName);
		// CompanyId
		String companyId = connectionProps.getAttributeStringValue("companyId");
	    connectionRecord.setStringFieldValueAt(companyId,
	    	FieldIdentifiers.FIELD_IDX_COMP_ID);
		// OurCompanySubId
		String ourCompanySubId = connectionProps.getAttributeStringValue("companySubId", "");
		connectionRecord.setStringFieldValueAt(ourCompanySubId,
			FieldIdentifiers.FIELD_IDX_COMP_SUB_ID);
		// CounterpartyCompanyId
		String counterpartyId = 
			connectionProps.getAttributeStringValue("counterCompanyId");
		connectionRecord.setStringFieldValueAt(counterpartyId,
	           FieldIdentifiers.FIELD_IDX_TARGET_ID);
		// CounterpartySubId
		String counterpartySubId = 
			connectionProps.getAttributeStringValue("counterCompanySubId", "");
		connectionRecord.setStringFieldValueAt(counterpartySubId,
			FieldIdentifiers.FIELD_IDX_TARGET_SUB_ID);
		// encryption method
		String encryptionMethod = getEncryptionMethod(connectionName);
		connectionRecord.setStringFieldValueAt(encryptionMethod,
			FieldIdentifiers.FIELD_IDX_ENCRYPTION);
		fillRecord(connectionRecord, connectionName, connectionState);
    }

    /**
     * Copies every process info field from the engine's record into this connection record,
     * numeric or string as the layout says. It does nothing when the engine has no record, or when
     * this record is itself the engine record, compared by identifier. The caller's record monitor
     * is held while the engine record is locked.
     */
    protected void copyProcessInfoTo(IRPTMutableRecord connectionRecord)
    {
    	String engineName = connectionRecord.getStringFieldValueAt(
    		FieldIdentifiers.FIELD_IDX_ENGINE_NAME);
    	IRPTMutableRecord engineRecord = engineNameToRecordMap_.get(engineName);
    	if (engineRecord != null)
    	{
			synchronized (engineRecord)
       		{
    			if (!connectionRecord.getIdentifier().equals(engineRecord.getIdentifier()))
    			{
		           	for (int processInfoField : FieldIdentifiers.PROCESS_INFO_FIELD_IDXS)
		           	{
		           		if (recordContext.isFieldNumericAt(processInfoField))
		           	    	connectionRecord.setNumericFieldValueAt(
		           	    		engineRecord.getNumericFieldValueAt(processInfoField),
		           	    			processInfoField);
		           	    else
		           	    	connectionRecord.setStringFieldValueAt(
		           	    		engineRecord.getStringFieldValueAt(processInfoField),
		           	    			processInfoField);
		            }
		        }
			}
		}
	}
	    
    /**
     * Only the record maps are cleared; the process handle map survives rebuilds.
     */
    protected void clearDataMaps() {
    	records_.clear();
    	engineNameToRecordMap_.clear();
    }

    /**
     * Clear process info (or only mark engines unavailable) for all engines
     * associated with the process handle.
     * @param handle process handle which had its activity broken.
     * @param clearFields clear all process info fields instead of marking the engines unavailable. 
     */
    protected void processInfoReceivingStopped(String handle, boolean clearFields) {
    	// An unknown handle, or one already handled, returns at once, because the mapping is
    	// removed at the end.
    	Set<String> engineNames = processHandleToEngineArrayMap_.get(handle);
    	if (engineNames == null) return;
    	for (String engineName : engineNames) {
    		IRPTMutableRecord engineRecord =
    			engineNameToRecordMap_.get(engineName);
            if (engineRecord != null) {
                synchronized (engineRecord) {
                    // Send clear event for engine
                	if (clearFields) {
	                    // Clearing sets every process info field to NaN or null and publishes
	                    // once; the other branch changes only the process state to "unavailable".
	                    sendClearEvent(engineRecord,
	                    	FieldIdentifiers.PROCESS_INFO_FIELD_IDXS);
                	} else {
						engineRecord.setStringFieldValueAt(
							"unavailable",
							FieldIdentifiers.FIELD_IDX_PROCESS_STATE);
                		publishRecord(engineRecord);
                	}
                }
            }
    	}
    	processHandleToEngineArrayMap_.remove(handle);
    }

	/**
	 * An unavailable connection is never in its expected state. Inside one of its scheduled
	 * connection intervals (given disconnectThreshold), it is expected only when "connected";
	 * outside them any other state is accepted. For example, "disconnected" gives NO inside an
	 * interval and YES outside.
	 */
	private boolean isExpectedToBeAvailable(ELTConnectionName connName, String connState) {
		if(connState.equals("unavailable"))
			return false;
				
		if(ELTConnectionScheduleUtils.isCurrentTimeWithinOneOfConnectionIntervalsForConnection(
				connName, ELTConnectionScheduleUtils.disconnectThreshold))
		{
			return connState.equals("connected");
		}
		else
			return true;
	}

    /**
     * Report whose query event sources pass every event to their listeners except event-source
     * status events.
     */
    private static class SourceReport extends RPTRecordReport
    {
        public SourceReport(String name)
        {
            super(name, false);
        }

        protected RPTSimpleEventSource createQuerySource(final IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException
        {
            return new RPTDefaultEventSource.QueryEventSource(query)
            {
                protected void fireRPTEvent(RPTEvent event)
                {
                    if (!(event instanceof RPTEventSourceStatusEvent)) {
                        super.fireRPTEvent(event);
                    }
                }
            };
        }
    }
    
    /**
     * Single-record updates use event type 2, the same type a non-initial rebuild uses.
     */
    private void publishRecord(IRPTMutableRecord record) {
    	publishRecord(record, 2);
    }
    
    /**
     * Wraps the record with the shared event context and hands it straight to the report; callers
     * are expected to hold the record's monitor so the fields are consistent when sent.
     */
    private void publishRecord(IRPTMutableRecord record, int recordEventType) {
    	RPTRecordEvent recordEvent = new RPTRecordEvent(this,
	            recordEventContext, recordEventType, record, false);
	    this.report_.processEvent(recordEvent);
    }

}
