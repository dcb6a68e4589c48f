package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTListenerInfoProvider;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStatusEvent;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportAccessException;
import com.zalrizo.report.RPTReportManagerEvent;
import com.zalrizo.report.RPTReportRuntimeInfo;
import com.zalrizo.report.RPTReportSourceStatusEvent;
import com.zalrizo.report.RPTReportStatusEvent;
import com.zalrizo.report.distribution.adapters.IRPTOutwardReportAdapter;
import com.zalrizo.report.distribution.adapters.RPTAccessInfoXMLData;
import com.zalrizo.report.distribution.adapters.eventservice.RPTESInwardEventListenerAdapterConfigProvider;
import com.zalrizo.report.distribution.config.IRPTReportProxyConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.INamed;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RPTReportProxy implements IRPTListenerInfoProvider, IRPTReport {
    /**
     * Assigned only by the public constructor; the protected constructor leaves it null, and
     * getName and most report calls go through it.
     */
    private IRPTOutwardReportAdapter adapter;
    private String managerName;
    private IInwardAdapterConfigProvider inwardConfigProvider;
    /**
     * Starts true and is flipped by manager registration events; removeListener closes the adapter
     * connection only while it is true.
     */
    private boolean managerActive = true;
    /**
     * A non-null value marks the cached runtime info (this, reportLocation, managerNames,
     * sourceReportReferences) as valid.
     */
    private Date timeCreated;
    private String reportLocation;
    /**
     * Created on the first cached runtime info and then only cleared and refilled, so event
     * handlers always update the same set instance.
     */
    private Set managerNames;
    private Set sourceReportReferences;
    private IRPTElementSpec spec;
    /**
     * Guards the cached runtime info and spec; the queryListeners map is guarded by its own
     * monitor instead.
     */
    private final Object lock = new Object();
    /**
     * Used as the map key in place of a null query, so every listener added with a null query
     * shares one entry.
     */
    static final IRPTStateQuery nullQuery_ = new NullStateQuery();

    /**
     * All instances compare equal, hash alike and clone to themselves, so any instance finds the
     * same map entry.
     */
    private static class NullStateQuery extends RPTAbstractStateQuery {
        private static final long serialVersionUID = 1L;

        public NullStateQuery() {
            super(false);
        }

        @Override
        public Object clone() {
            return this;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof NullStateQuery;
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }

        @Override
        public String toString() {
            return "(none)";
        }
    }

    /**
     * Keyed by query equals/hashCode, so two equal queries share one query listener and its
     * connection.
     */
    private final Map<IRPTStateQuery, RPTReportQueryListener> queryListeners = new HashMap<IRPTStateQuery, RPTReportQueryListener>(
            3, 1f);

    private IRPTReportProxyConfigProvider configProvider;

    /**
     * The delegating constructor must run first because getInwardAdapterConfig reads getConfig();
     * the log line must follow adapter creation because getName() calls the adapter.
     */
    public RPTReportProxy(String serviceEndpoint, String reportIdentityInfo, String managerName,
            IRPTReportProxyConfigProvider config) throws RPTCannotConnectException {
        this(managerName, config);

        this.inwardConfigProvider = getInwardAdapterConfig(reportIdentityInfo);

        this.adapter = RPTAdaptersFactory.createOutwardReportAdapter(getOutwardAdapterConfig(reportIdentityInfo),
                serviceEndpoint);

        GlobalSystem.getLogFacility().debug().write(new Object[]{"Report proxy \"", getName(),
                "\" was created on domain manager \"", getManagerName(), "\""});
    }

    /**
     * Sets only the manager name and config; the adapter and inward config stay null.
     */
    protected RPTReportProxy(String managerName, IRPTReportProxyConfigProvider config) throws RPTCannotConnectException {
        this.managerName = managerName;
        configProvider = config;
    }

    @Override
    public synchronized String getListenersInfo() {
        StringBuilder buffer = new StringBuilder();
        Map.Entry[] set;
        // Copies the entries under the map monitor so formatting and listener calls run without
        // holding it.
        synchronized (queryListeners) {
            Set queryList = queryListeners.entrySet();
            set = new Map.Entry[queryList.size()];
            queryList.toArray(set);
        }

        for (Map.Entry entry : set) {
            IRPTStateQuery query = (IRPTStateQuery) entry.getKey();
            buffer.append("Query: ");
            String queryDescription;
            if (query instanceof IDebugStringProvider) {
                queryDescription = ((IDebugStringProvider) query).toString(2);
            }
            else {
                queryDescription = String.valueOf(query);
            }

            buffer.append(queryDescription);
            buffer.append('\n');

            IRPTEventListener[] listeners = ((RPTReportQueryListener) entry.getValue()).getListeners();
            buffer.append("Listeners:\n");
            for (IRPTEventListener listener : listeners) {
                buffer.append('\t');
                buffer.append(listener instanceof INamed ? ((INamed) listener).getName() : String.valueOf(listener));
                buffer.append('\n');
            }
        }
        return buffer.toString();
    }

    @Override
    public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTAccessException,
            RPTIllegalListenerException {
        if (listener instanceof RPTReportProxy) {
            ((RPTReportProxy) listener).requestStateFromReport(getManagerName(), getName(), query);
        }
        else {
            try {
                IRPTStateQuery queryWillBeUsed = query == null ? nullQuery_ : query;
                // Passes the raw query; getQueryListener substitutes nullQuery_ itself, matching
                // the key removed below.
                RPTReportQueryListener queryListener = getQueryListener(query);
                queryListener.requestState(listener);
                if (queryListener.nobodyListensMe()) {
                    synchronized (queryListeners) {
                        queryListeners.remove(queryWillBeUsed);
                    }
                }
            }
            catch (RPTCannotConnectException e) {
                // Connection failures while creating the query listener surface as an access error
                // naming this report.
                throw new RPTReportAccessException(getName(), e);
            }
        }
    }

    @Override
    public String getName() {
        return adapter.getName();
    }

    @Override
    public IRPTReportRuntimeInfo getRuntimeInfo() throws RPTAccessException {
        // Read before taking lock; clearing timeCreated here forces a fresh fetch once the last
        // listener is gone.
        boolean hasListeners = hasListeners();
        if (!hasListeners) {
            timeCreated = null;
        }
        synchronized (lock) {
            try {
                if (timeCreated != null) {
                    // Returns a new info built from array copies of the cached sets, so callers
                    // never get the live sets.
                    return new RPTReportRuntimeInfo(timeCreated, reportLocation, (String[]) managerNames
                            .toArray(new String[managerNames.size()]), (IRPTReportReference[]) sourceReportReferences
                            .toArray(new IRPTReportReference[sourceReportReferences.size()]));
                }

                IRPTReportRuntimeInfo info = adapter.getRuntimeInfo();

                // Cache the runtime info only while someone listens for updates
                if (hasListeners) {
                    timeCreated = info.getTimeCreated();
                    reportLocation = info.getReportLocation();

                    // This local shadows the field; the field is reached through this.managerNames
                    // below.
                    String[] managerNames = info.getManagersReportIsRegisteredWith();
                    if (this.managerNames == null) {
                        this.managerNames = new HashSet(managerNames.length);
                    }
                    else {
                        this.managerNames.clear();
                    }

                    UtilityFunctions.addAll(this.managerNames, managerNames);

                    IRPTReportReference[] refs = info.getSourceReportReferences();
                    if (this.sourceReportReferences == null) {
                        this.sourceReportReferences = new HashSet(refs.length);
                    }
                    else {
                        this.sourceReportReferences.clear();
                    }
                    UtilityFunctions.addAll(this.sourceReportReferences, refs);
                }

                return info;
            }
            catch (RPTAccessException e) {
                // Logged here and rethrown unchanged to the caller.
                GlobalSystem.getLogFacility().error().write(e);
                throw e;
            }

        }
    }

    @Override
    public IRPTElementStats getStatistics() throws RPTAccessException {
        return adapter.getStatistics();
    }

    @Override
    public synchronized IRPTElementSpec getSpec() throws RPTAccessException {
        synchronized (lock) {
            if (!hasListeners()) {
                spec = null;
                return adapter.getSpec();
            }
            if (spec == null) {
                spec = adapter.getSpec();
            }
            return spec;
        }
    }

    @Override
    public boolean setSpec(IRPTElementSpec spec) throws RPTAccessException, RPTElementStructureException {
        return adapter.setSpec(spec);
    }

    @Override
    public IRPTEventContext getEventContext() {
        return null;
    }

    @Override
    public void processEvent(RPTEvent e) {
        // Events of any other type are ignored.
        if (e instanceof RPTReportManagerEvent) {
            processManagerEvent((RPTReportManagerEvent) e);
        }
        else if (e instanceof RPTReportSourceStatusEvent) {
            processReportSourceStatusEvent((RPTReportSourceStatusEvent) e);
        }
        else if (e instanceof RPTReportStatusEvent) {
            processReportStatusEvent((RPTReportStatusEvent) e);
        }
        else if (e instanceof RPTElementStatusEvent) {
            processElementStatusEvent((RPTElementStatusEvent) e);
        }
    }

    protected void processManagerEvent(RPTReportManagerEvent e) {
        // -1 marks actions other than register and unregister, which change neither managerActive
        // nor the listeners.
        int status = -1;
        switch (e.getAction()) {
        case RPTReportManagerEvent.ACTION_REPORT_REGISTERED:
            status = RPTReportStatusEvent.ACTION_WAS_REGISTERED_ON_MANAGER;
            managerActive = true;
            break;
        case RPTReportManagerEvent.ACTION_REPORT_UNREGISTERED:
            status = RPTReportStatusEvent.ACTION_WAS_UNREGISTERED_ON_MANAGER;
            managerActive = false;
            break;
        }

        if (status != -1) {
            // The event source is cast to IRPTReportManager for its name; the new status event
            // carries this proxy as its source.
            RPTReportStatusEvent rptse = new RPTReportStatusEvent(this, ((IRPTReportManager) e.getSource()).getName(),
                    status);
            RPTReportQueryListener[] set;
            synchronized (queryListeners) {
                // Snapshot of the values so query listeners are called without holding the map
                // monitor.
                set = queryListeners.values().toArray(
                        new RPTReportQueryListener[queryListeners.size()]);
            }
            for (RPTReportQueryListener queryListener : set) {
                queryListener.processEvent(rptse);
            }
        }
    }

    protected void processReportSourceStatusEvent(RPTReportSourceStatusEvent e) {
        synchronized (lock) {
            // Updates only an existing cache; with no cache the next getRuntimeInfo fetches fresh
            // data anyway.
            if (sourceReportReferences != null) {
                if (e.getAction() == RPTReportSourceStatusEvent.REPORT_SOURCE_ADDED) {
                    sourceReportReferences.add(e.getSourceReportReference());
                }
                else if (e.getAction() == RPTReportSourceStatusEvent.REPORT_SOURCE_REMOVED) {
                    sourceReportReferences.remove(e.getSourceReportReference());
                }
            }
        }

        // The event is re-sourced to this proxy before it reaches the query listeners.
        e.setSource(this);
        RPTReportQueryListener[] set;
        synchronized (queryListeners) {
            set = queryListeners.values().toArray(new RPTReportQueryListener[queryListeners.size()]);
        }
        for (RPTReportQueryListener listener : set) {
            listener.processRegularEvent(e);
        }
    }

    protected void processReportStatusEvent(RPTReportStatusEvent e) {
        // Only the cached manager names are updated; these events are not passed on to listeners.
        synchronized (lock) {
            if (managerNames != null) {
                if (e.getAction() == RPTReportStatusEvent.ACTION_WAS_REGISTERED_ON_MANAGER) {
                    managerNames.add(e.getManagerName());
                }
                else if (e.getAction() == RPTReportStatusEvent.ACTION_WAS_UNREGISTERED_ON_MANAGER) {
                    managerNames.remove(e.getManagerName());
                }
            }
        }
    }

    protected void processElementStatusEvent(RPTElementStatusEvent e) {
        synchronized (lock) {
            if (e.getAction() == RPTElementStatusEvent.ACTION_STRUCTURE_CHANGED) {
                // Clearing the spec makes the next getSpec call fetch the changed structure from
                // the adapter.
                spec = null;
            }
        }
    }

    protected IInwardAdapterConfigProvider getInwardAdapterConfig(String reportIdentity) {
        // Builds an inward config of kind EVENTSERVICE from this proxy's config provider.
        IInwardAdapterConfigProvider config = new RPTESInwardEventListenerAdapterConfigProvider(getConfig());
        config.setAdapterKind("EVENTSERVICE");

        return config;
    }

    protected IOutwardAdapterConfigProvider getOutwardAdapterConfig(String reportIdentity) {
        // The access info built from the identity string supplies the adapter kind and remote
        // reference for the outward adapter.
        RPTAccessInfoXMLData accessInfo = new RPTAccessInfoXMLData(reportIdentity);
        IOutwardAdapterConfigProvider config = new OutwardAdapterConfigProvider();
        config.setAdapterKind(accessInfo.getAdapterKind());
        config.setRemoteReference(accessInfo.getAdapterReference());

        return config;
    }

    @Override
    public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        if (listener instanceof RPTReportProxy) {
            ((RPTReportProxy) listener).disconnectFromReport(getManagerName(), getName());
        }
        else {
            Map.Entry[] entries;
            synchronized (queryListeners) {
                Collection set = queryListeners.entrySet();
                entries = new Map.Entry[set.size()];
                set.toArray(entries);
            }

            // All removals finish before any emptiness check, so each entry is checked after the
            // listener has left every query listener.
            for (int i = 0; i < entries.length; i++) {
                ((RPTReportQueryListener) entries[i].getValue()).removeListener(listener);
            }

            for (int i = 0; i < entries.length; i++) {
                if (((RPTReportQueryListener) entries[i].getValue()).nobodyListensMe()) {
                    synchronized (queryListeners) {
                        // Removes by the snapshot key, which for a null query is the nullQuery_
                        // instance used when it was stored.
                        queryListeners.remove(entries[i].getKey());
                    }
                }
            }

            boolean empty;
            synchronized (queryListeners) {
                empty = queryListeners.isEmpty();
            }
            // While the manager is inactive the connection is not closed even if no listeners
            // remain.
            if (empty && managerActive) {
                adapter.uninitConnection(null);
            }
        }
    }

    @Override
    public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query) throws RPTAccessException,
            RPTIllegalListenerException {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }

        if (listener instanceof RPTReportProxy) {
            addListener((RPTReportProxy) listener, query);
        }
        else {
            try {
                getQueryListener(query).addListener(listener);
            }
            catch (RPTCannotConnectException e) {
                throw new RPTReportAccessException(getName(), e);
            }
        }
    }

    /**
     * The listener proxy connects its adapter to this report by manager and report name rather
     * than being stored in the map.
     */
    protected void addListener(RPTReportProxy reportProxy, IRPTStateQuery query) throws RPTAccessException,
            RPTIllegalListenerException {
        reportProxy.connectToReport(getManagerName(), getName(), query);
    }

    public void connectToReport(String managerName, String reportName, IRPTStateQuery query)
            throws RPTAccessException, RPTIllegalListenerException {
        adapter.connectToReport(managerName, reportName, query);
    }

    public void disconnectFromReport(String managerName, String reportName) throws RPTAccessException {
        adapter.disconnectFromReport(managerName, reportName);
    }

    public void requestStateFromReport(String managerName, String reportName, IRPTStateQuery query)
            throws RPTAccessException, RPTIllegalListenerException {
        adapter.requestStateFromReport(managerName, reportName, query);
    }

    public String getManagerName() {
        return managerName;
    }

    /**
     * Get-or-create runs under the map monitor so concurrent calls with equal queries share one
     * query listener; creation itself runs while the monitor is held.
     */
    private RPTReportQueryListener getQueryListener(IRPTStateQuery query) throws RPTCannotConnectException {
        IRPTStateQuery queryWillBeUsed = query == null ? nullQuery_ : query;
        RPTReportQueryListener queryListener;
        synchronized (queryListeners) {
            queryListener = queryListeners.get(queryWillBeUsed);
            if (queryListener == null) {
                queryListener = createReportQueryListener(query);
                queryListeners.put(queryWillBeUsed, queryListener);
            }
        }

        return queryListener;
    }

    protected RPTReportQueryListener createReportQueryListener(IRPTStateQuery query) throws RPTCannotConnectException {
        // Receives the original query, which may be null, together with the adapter and inward
        // config; the map key is substituted separately.
        return new RPTReportQueryListener(this, query, adapter, inwardConfigProvider);
    }

    protected IRPTReportProxyConfigProvider getConfig() {
        return configProvider;
    }

    /**
     * True while at least one query entry exists, which is what enables the runtime info and spec
     * caches.
     */
    private boolean hasListeners() {
        synchronized (queryListeners) {
            return !queryListeners.isEmpty();
        }
    }
}
