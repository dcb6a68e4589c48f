/*
 * Presents a remote domain report manager as a local IRPTReportManager. Names, registration and
 * report creation go through an outward adapter. A local RPTReportManager caches the report
 * objects already handed out, so later lookups find them without a remote call. Remote reports
 * arrive as an access-info string that becomes an RPTReportProxy; facade reports are rebuilt here
 * from a fetched spec. Domain events come in through an inward adapter to EventListener, which
 * updates the cache and re-fires them to this source's listeners. Most calls and events are
 * checked against RPTAvailableReportsPermission, and cache changes synchronize on this instance.
 */
package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportManager;
import com.zalrizo.report.RPTReportManagerEvent;
import com.zalrizo.report.RPTReportManagerStateEvent;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.adapters.IRPTOutwardDomainManagerAdapter;
import com.zalrizo.report.distribution.config.IRPTReportManagerProxyConfigProvider;
import com.zalrizo.report.distribution.domain.IRPTDomainReportRegistry;
import com.zalrizo.report.distribution.domain.IRPTUserTransactionsKeeper;
import com.zalrizo.report.distribution.domain.RPTDomainEvent;
import com.zalrizo.report.distribution.domain.RPTDomainReportManagerAssistant;
import com.zalrizo.report.distribution.domain.RPTUserTransaction;
import com.zalrizo.report.facade.RPTFacadeReport;
import com.zalrizo.report.facade.RPTFacadeReportSpec;
import com.zalrizo.report.permissions.RPTAvailableReportsPermission;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link IRPTReportManager} that proxies a remote domain report manager.
 */
public class RPTReportManagerProxy extends RPTDefaultEventSource implements IRPTReportManager {

    /**
     * Outward adapter to the remote domain manager. Its name is also this proxy's name (see
     * getName), so it must be set before anything calls getName. Replaced by reconnect.
     */
    protected IRPTOutwardDomainManagerAdapter domainReportManager_;

    /**
     * Read at construction and again on reconnect for both adapter configs, and for each
     * RPTReportProxy built from access info.
     */
    protected IRPTReportManagerProxyConfigProvider config_;

    /**
     * Optional registry of reports that live in this process. It stays null with the one-argument
     * constructor; then registerReport always fails and lookups skip it.
     */
    protected IRPTDomainReportRegistry domainRegistry_ = null;

    /**
     * Cache of reports handed out by this proxy, keyed by report name and named after the domain
     * manager.
     */
    protected IRPTReportManager localReportManager_;

    /**
     * Create instance of the report manager proxy with the specified configuration.
     *
     * @param configProvider - configuration of this report manager.
     * @throws RPTCannotConnectException if an error occurs while connecting to a remote domain report manager.
     */
    public RPTReportManagerProxy(IRPTReportManagerProxyConfigProvider configProvider) throws RPTCannotConnectException {
        // The outward adapter is created before the local manager because getName reads it. The
        // inward adapter uses inwardEventListener, which its field initializer has already set
        // before this body runs.
        config_ = configProvider;
        domainReportManager_ = createOutwardDomainManagerAdapter(config_.getOutwardDomainReportManagerAdapterConfig());
        localReportManager_ = new RPTReportManager(getName());
        createInwardEventListenerAdapter(config_.inwardEventListenerAdapterConfig());
        GlobalSystem.getLogFacility().debug().write(new Object[]{"Report manager proxy \"", domainReportManager_.getName(),
                "\" was created with configuration = " + config_});
    }

    /**
     * Creates an instance of the report manager proxy with the specified configuration
     * and list of locally registered reports.
     *
     * @param configProvider - configuration of this report manager.
     * @param domainRegistry - identifies locally registered reports.
     * @throws RPTCannotConnectException if an error occurs while connecting to a remote domain report manager.
     */
    public RPTReportManagerProxy(IRPTReportManagerProxyConfigProvider configProvider, IRPTDomainReportRegistry domainRegistry)
            throws RPTCannotConnectException {
        config_ = configProvider;
        domainRegistry_ = domainRegistry;
        // When the registry is an assistant that already holds an outward adapter, that adapter is
        // shared instead of creating another one. A null result falls back to a new adapter below.
        if (domainRegistry_ instanceof RPTDomainReportManagerAssistant)
            domainReportManager_ = ((RPTDomainReportManagerAssistant)domainRegistry_).getDomainReportManagerOutwardAdapter();
        if (domainReportManager_ == null)
            domainReportManager_ = createOutwardDomainManagerAdapter(config_.getOutwardDomainReportManagerAdapterConfig());
        localReportManager_ = new RPTReportManager(getName());
        createInwardEventListenerAdapter(config_.inwardEventListenerAdapterConfig());
        GlobalSystem.getLogFacility().debug().write(new Object[]{"Report manager proxy \"", domainReportManager_.getName(),
                "\" was created with configuration = " + config_});
    }

    /**
     * {@inheritDoc}
     * <p/>
     *
     * @return the name of domain report manager that is proxied by this report manager proxy.
     */
    @Override
    public String getName() {
        return domainReportManager_.getName();
    }

    /**
     * Creates a report through the domain manager and caches it locally. Structure, access,
     * security and connection failures are all rethrown as RPTReportCreationException;
     * registration failures pass through unchanged.
     */
    @Override
    public synchronized IRPTReport createReport(IRPTReportSpec reportSpec) throws RPTReportCreationException, RPTReportRegistrationException {
        try {
            if (!RPTAvailableReportsPermission.isReportAvailable(reportSpec.getReportName()))
                throw RPTAccessException.createReportNotAvailable(domainReportManager_.getName(), reportSpec.getReportName());
            // Facade reports are built in this process from the spec. The spec is registered
            // remotely under this manager's name and the wrapped proxy is cached. The result is
            // then fetched back through getReport, so it gets the same handling as any cached
            // report.
            if (reportSpec instanceof RPTFacadeReportSpec) {
                RPTFacadeReport report = new RPTFacadeReport((RPTFacadeReportSpec)reportSpec);
                domainReportManager_.registerFacadeReport(reportSpec, getName(), GlobalSystem.getUserTicket());
                RPTFacadeReportProxy reportProxy = new RPTFacadeReportProxy(report, getName());
                localReportManager_.registerReport(reportProxy);
                return getReport(reportSpec.getReportName());
            }
            // Other reports are created remotely. The returned access info is how an
            // RPTReportProxy reaches the new report, so a null or blank value means there is
            // nothing to connect to.
            String accessInfo = domainReportManager_.createReport(reportSpec, GlobalSystem.getUserTicket());
            if (accessInfo == null || accessInfo.trim().length() == 0)
                throw RPTReportCreationException.createEmptyReportAccessInfo();
            IRPTReport report = null;
            // A report already living in this process is preferred over a remote proxy for the
            // same name.
            if (domainRegistry_ != null)
                report = domainRegistry_.getRegisteredLocalReport(reportSpec.getReportName());
            if (report == null)
                report = createReportByAccessInfo(reportSpec.getReportName(), accessInfo);
            // Any RPTReportRegistrationException from the local cache propagates as it is.
            localReportManager_.registerReport(report);
            return report;
        } catch (RPTElementStructureException e) {
            throw new RPTReportCreationException(e);
        } catch (RPTAccessException e) {
            throw new RPTReportCreationException(e);
        } catch (RPTSecurityException e) {
            throw new RPTReportCreationException(e);
        } catch (RPTCannotConnectException e) {
            throw new RPTReportCreationException(e);
        }
    }

    /**
     * Registers the specified report in the local registry and in the domain registry that was
     * set during the report manager creation. If the registration in the domain registry fails,
     * the report is unregistered from the local registry again.
     * <p/>
     * See {@link #RPTReportManagerProxy(IRPTReportManagerProxyConfigProvider, IRPTDomainReportRegistry)}
     *
     * @throws com.zalrizo.report.RPTReportRegistrationException
     *          if the domain registry was not set, or if an error occurs while registering the report in the registry.
     */
    @Override
    public synchronized void registerReport(IRPTReport report) throws RPTReportRegistrationException, RPTAccessException {
        if (!RPTAvailableReportsPermission.isReportAvailable(report.getName()))
            throw RPTAccessException.createReportNotAvailable(domainReportManager_.getName(), report.getName());
        // Registration needs the domain registry, so a proxy built with the one-argument
        // constructor cannot register reports.
        if (domainRegistry_ == null)
            throw RPTReportRegistrationException.createRemoteRegistryIsNotInitialized();
        // Local registration comes first. If the domain registry then rejects the report, the
        // local entry is removed again so both stay in step. An access failure is rewrapped as a
        // registration failure for this manager.
        localReportManager_.registerReport(report);
        try {
            domainRegistry_.registerReport(report);
        } catch (RPTReportRegistrationException e) {
            localReportManager_.unregisterReport(report.getName());
            throw e;
        } catch (RPTAccessException e) {
            localReportManager_.unregisterReport(report.getName());
            throw new RPTReportRegistrationException(report.getName(), getName(), e);
        }
    }

    /**
     * Removes the name from the domain as both a regular and a facade report, then from the local
     * cache. A failure in either remote call skips the local removal.
     */
    @Override
    public synchronized void unregisterReport(String reportName) throws RPTReportRegistrationException {
        try {
            domainReportManager_.unregisterReport(reportName, GlobalSystem.getUserTicket());
            domainReportManager_.unregisterFacadeReport(reportName, GlobalSystem.getUserTicket());
            localReportManager_.unregisterReport(reportName);
        } catch (RPTAccessException e) {
            throw new RPTReportRegistrationException(reportName, getName(), e);
        } catch (RPTSecurityException e) {
            throw RPTReportRegistrationException.createReportCannotBeUnregisteredException(reportName, getName(), e);
        }
    }

    /**
     * @return names of domain reports that are registered in the domain report manager to which this report manager is connected.
     */
    @Override
    public String[] getRegisteredReportNames() throws RPTAccessException {
        // A null ticket means the current user's permissions decide the filter.
        return getRegisteredReportNames(null);
    }

    @Override
    public String[] getRegisteredReportNames(UserTicket userTicket) throws RPTAccessException {
        // The remote list is always fetched with the ticket from GlobalSystem; the given ticket
        // only decides which names pass the permission filter. Example: remote names A, B and C,
        // with only B available to the ticket, give [B].
        try {
            String[] reportNames = domainReportManager_.getReportNames(GlobalSystem.getUserTicket());
            ArrayList list = new ArrayList();
            for (String reportName : reportNames) {
                if (userTicket != null) {
                    if (RPTAvailableReportsPermission.isReportAvailable(userTicket, reportName))
                        list.add(reportName);
                } else {
                    if (RPTAvailableReportsPermission.isReportAvailable(reportName))
                        list.add(reportName);
                }
            }
            return (String[])list.toArray(new String[list.size()]);
        } catch (RPTSecurityException e) {
            throw new RPTAccessException(e);
        }
    }

    /**
     * @return a report or null if a report was not found.
     */
    @Override
    public synchronized IRPTReport getReport(String name) throws RPTAccessException {
        // Lookup order is permission check, local cache, in-process domain registry, then the
        // remote manager. Only the remote path adds to the local cache.
        if (!RPTAvailableReportsPermission.isReportAvailable(name))
            throw RPTAccessException.createReportNotAvailable(domainReportManager_.getName(), name);
        IRPTReport report = null;
        if (localReportManager_.isReportRegistered(name)) {
            report = localReportManager_.getReport(name);
        } else {
            if (domainRegistry_ != null)
                report = domainRegistry_.getRegisteredLocalReport(name);
        }
        // A new dynamic proxy is created on each call for the same local report. Because of its
        // equals handling, two such results are not equal to each other.
        if (report != null) {
            // local reports are wrapped in a dynamic proxy that routes listener calls
            if (!(report instanceof RPTReportProxy))
                report = createReportProxy(report);
            return report;
        }
        String accessInfo;
        try {
            // The remote manager answers with access info. A null or blank answer means the name
            // is unknown there, and the method returns null.
            accessInfo = domainReportManager_.getReport(name, GlobalSystem.getUserTicket());
        } catch (RPTSecurityException e) {
            throw new RPTAccessException(e);
        }
        if (accessInfo == null || accessInfo.trim().length() == 0)
            return null;
        try {
            // A fixed marker string replaces the access info for facade reports; their spec is
            // then fetched and the report is rebuilt in this process.
            if ("Facade report dummy access info".equals(accessInfo)) {
                report = createFacadeReport(name);
            } else {
                report = createReportByAccessInfo(name, accessInfo);
            }
            // A local registration failure is only logged, and the newly built report is still
            // returned.
            localReportManager_.registerReport(report);
        } catch (RPTElementStructureException e) {
            throw new RPTAccessException(e);
        } catch (RPTCannotConnectException e) {
            throw new RPTAccessException(e);
        } catch (RPTReportRegistrationException e) {
            GlobalSystem.getLogFacility().error().write(new Object[]{"Internal error in the RPTReportManagerProxy \"", domainReportManager_.getName(), "\" - report \"", name, "\" cannot be registered twise"});
        }
        return report;
    }

    @Override
    public int getRegisteredReportCount() throws RPTAccessException {
        // Counts names after permission filtering, so each call makes a full remote name fetch.
        return getRegisteredReportNames().length;
    }

    /**
     * @return true if a report with the specified name is registered in the domain report manager; and false otherwise.
     */
    @Override
    public boolean isReportRegistered(String name) throws RPTAccessException {
        try {
            // Both must hold: the domain knows the name, and the current user may see it. The
            // remote check runs first.
            return domainReportManager_.isReportRegistered(name, GlobalSystem.getUserTicket())
                    && RPTAvailableReportsPermission.isReportAvailable(name);
        } catch (RPTSecurityException e) {
            throw new RPTAccessException(e);
        }
    }

    /**
     * Fetches the facade spec from the domain and builds the report locally. The cast requires the
     * domain to return an RPTFacadeReportSpec for this name.
     */
    protected IRPTReport createFacadeReport(String reportName) throws RPTElementStructureException {
        RPTFacadeReportSpec facadeSpec = (RPTFacadeReportSpec)domainReportManager_.getFacadeReportSpec(reportName, GlobalSystem.getUserTicket());
        return new RPTFacadeReportProxy(new RPTFacadeReport(facadeSpec), getName());
    }

    /**
     * The access info, the domain manager's name and the report-proxy config are what the
     * RPTReportProxy is given to reach the remote report.
     */
    protected IRPTReport createReportByAccessInfo(String name, String accessInfo) throws RPTCannotConnectException {
        return new RPTReportProxy(name, accessInfo, domainReportManager_.getName(),
                config_.getReportProxyConfig());
    }

    protected void createInwardEventListenerAdapter(InwardAdapterConfigProvider configProvider) throws RPTCannotConnectException {
        // The adapter delivers domain events to inwardEventListener, and the domain manager's name
        // is passed for both name arguments. A connection failure is rewrapped as
        // RPTCannotConnectException.
        this.inwardAdapter = RPTAdaptersFactory.createInwardEventListenerAdapter(configProvider, inwardEventListener,
                domainReportManager_.getName(), domainReportManager_.getName());
        try {
            inwardAdapter.connect();
        } catch (CannotConnectException e) {
            throw RPTCannotConnectException.createInwardAdapter(e);
        }
    }

    @Override
    public synchronized void uninitialize() {
        // Withdraws the in-process registry from the domain, if there is one, and then
        // uninitializes the local cache.
        if (domainRegistry_ != null)
            domainRegistry_.unregister();
        localReportManager_.uninitialize();
    }

    @Override
    public boolean canCreateReports() {
        return domainReportManager_.canCreateReports();
    }

    /**
     * Both adapters are disconnected before new ones are built from the same config. The local
     * cache and domain registry are kept, so reports already cached are returned again by
     * getReport.
     */
    public synchronized void reconnect() throws RPTCannotConnectException {
        domainReportManager_.disconnect();
        inwardAdapter.disconnect();
        domainReportManager_ = createOutwardDomainManagerAdapter(config_.getOutwardDomainReportManagerAdapterConfig());
        createInwardEventListenerAdapter(config_.inwardEventListenerAdapterConfig());
    }

    /**
     * Overridable factory for the listener given to the inward adapter. It runs from a field
     * initializer, before any constructor body.
     */
    protected IRPTEventListener createInwardAdapterEventListener() {
        return new EventListener();
    }

    private IRPTEventListener inwardEventListener = createInwardAdapterEventListener();

    /**
     * Set by createInwardEventListenerAdapter and replaced on reconnect.
     */
    private IMiddlewareAdapter inwardAdapter;

    /**
     * Takes the proxy's lock for cache changes, either directly or through getReport, and fires
     * events to listeners without holding it.
     */
    protected class EventListener implements IRPTEventListener {
        @Override
        public void processEvent(RPTEvent event) {
            // Domain events for reports the current user may not see are dropped silently.
            if (event instanceof RPTDomainEvent) {
                RPTDomainEvent devent = (RPTDomainEvent)event;
                String reportName = devent.getName();
                if (!RPTAvailableReportsPermission.isReportAvailable(reportName))
                    return;
                // code 3 registers a report, code 5 unregisters it
                if (devent.getCode() == RPTDomainEvent.REGISTER_REPORT
                        || devent.getCode() == RPTDomainEvent.UNREGISTER_REPORT) {
                    try {
                        // One RPTReportManagerEvent is built from the domain code and reused for
                        // the facade source report and for this proxy's listeners.
                        RPTReportManagerEvent userEvent = new RPTReportManagerEvent(RPTReportManagerProxy.this,
                                reportName, devent.getCode() == RPTDomainEvent.REGISTER_REPORT
                                ? RPTReportManagerEvent.ACTION_REPORT_REGISTERED
                                : RPTReportManagerEvent.ACTION_REPORT_UNREGISTERED);
                        if (devent.getCode() == RPTDomainEvent.REGISTER_REPORT) {
                            // A second register event for the same name, with no unregister in
                            // between, is logged and ignored, so listeners hear of each
                            // registration once.
                            if (!eventRegisteredNames.add(reportName)) {
                                GlobalSystem.getLogFacility().warning().write(reportName + " report is already registered. So ingnore RPTDomainEvent.REGISTER_REPORT event processing");
                                return;
                            }
                            // For a facade report, getReport may build and cache the local facade
                            // proxy, and the event is then passed straight to its source report.
                            if (devent.isFacadeReport()) {
                                IRPTReport report = getReport(reportName);
                                if (report instanceof RPTFacadeReportProxy)
                                    ((RPTFacadeReportProxy)report).getSourceReport().processEvent(userEvent);
                            }
                        } else if (devent.getCode() == RPTDomainEvent.UNREGISTER_REPORT) {
                            IRPTEventListener sourceListener = null;
                            // Clearing the name lets a later register event for it through again.
                            eventRegisteredNames.remove(reportName);
                            // The cache entry is removed under the proxy's lock, but the facade
                            // source report is notified only after the lock is released.
                            synchronized (RPTReportManagerProxy.this) {
                                if (localReportManager_.isReportRegistered(reportName)) {
                                    IRPTReport report = localReportManager_.getReport(reportName);
                                    localReportManager_.unregisterReport(reportName);
                                    if (report instanceof RPTFacadeReportProxy)
                                        sourceListener = ((RPTFacadeReportProxy)report).getSourceReport();
                                }
                            }
                            if (sourceListener != null)
                                sourceListener.processEvent(userEvent);
                        }
                        // Register and unregister both end here, unless the register event was a
                        // duplicate. Failures are logged rather than thrown because processEvent
                        // declares no checked exceptions.
                        fireRPTEvent(userEvent);
                    } catch (RPTAccessException e) {
                        GlobalSystem.getLogFacility().error().write(e);
                    } catch (RPTReportRegistrationException e) {
                        GlobalSystem.getLogFacility().error().write("Report \"" + devent.getName()
                                + "\" was unregistered on the domain manager, but its proxy cannot be unregistered:");
                        GlobalSystem.getLogFacility().error().write(e);
                    }
                    return;
                }
                // User-list changes are forwarded as information-updated events carrying the
                // domain's user list; the cache is not touched.
                if (devent.getCode() == RPTDomainEvent.REPORT_USERS_CHANGED) {
                    RPTReportManagerEvent userEvent = new RPTReportManagerEvent(RPTReportManagerProxy.this,
                            devent.getName(), devent.getUsers(), RPTReportManagerEvent.ACTION_REPORT_INFORMATION_UPDATED);
                    fireRPTEvent(userEvent);
                }
            } else if (event instanceof RPTReportManagerStateEvent) {
                // State answers are filtered to reports that isReportRegistered accepts, and an
                // entry whose check throws is dropped. The event keeps its original source when it
                // has one; otherwise this proxy becomes the source.
                RPTReportManagerStateEvent seEvent = (RPTReportManagerStateEvent)event;
                RPTReportManagerStateEvent.RPTReportUsersInfo[] _infos = seEvent.getReportInfos();
                ArrayList<RPTReportManagerStateEvent.RPTReportUsersInfo> _infoList = new ArrayList<RPTReportManagerStateEvent.RPTReportUsersInfo>();
                for (RPTReportManagerStateEvent.RPTReportUsersInfo info : _infos) {
                    try {
                        if (isReportRegistered(info.reportName_)) _infoList.add(info);
                    } catch (RPTAccessException e) {
                        //noop
                    }
                }
                fireRPTEvent(new RPTReportManagerStateEvent(seEvent.getSource() != null
                        ? seEvent.getSource() : RPTReportManagerProxy.this, seEvent.getStateQuery(),
                        _infoList.toArray(new RPTReportManagerStateEvent.RPTReportUsersInfo[_infoList.size()])));
            }
        }
    }

    /**
     * Names seen in register events. It is a synchronized set because EventListener changes it
     * outside the proxy's lock.
     */
    private Set<String> eventRegisteredNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * After the listener is added, the domain is asked to publish state for the query. A failure
     * there is only logged, and the listener stays added.
     */
    @Override
    public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery stateQuery) throws RPTIllegalListenerException, RPTAccessException {
        super.addListener(listener, stateQuery);
        try {
            domainReportManager_.requestState(stateQuery, GlobalSystem.getUserTicket());
        } catch (RPTAccessException e) {
            GlobalSystem.getLogFacility().error().write("Cannot request state from remote domain manager " + getName());
            GlobalSystem.getLogFacility().error().write(e);
        } catch (RPTSecurityException e) {
            GlobalSystem.getLogFacility().error().write("Cannot request state from remote domain manager " + getName());
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Public and overridable, so the outward adapter can be supplied another way; both
     * constructors and reconnect go through it.
     */
    public IRPTOutwardDomainManagerAdapter createOutwardDomainManagerAdapter(OutwardAdapterConfigProvider configProvider) throws RPTCannotConnectException {
        return RPTAdaptersFactory.createOutwardDomainReportManagerAdapter(configProvider);
    }

    /**
     * Builds a java.lang.reflect.Proxy over every interface the wrapped report's class implements,
     * using the current thread's context class loader.
     */
    private IRPTReport createReportProxy(final IRPTReport wrappedReport) {
        return (IRPTReport)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                ReflectionUtils.getAllImplementedInterfaces(wrappedReport.getClass()),
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        // When the listener is itself an RPTReportProxy, it is connected to the
                        // report by manager and report name instead of being added to it, and the
                        // call ends with null.
                        if (methodName.equals("addListener")) {
                            if (args[0] instanceof RPTReportProxy) {
                                ((RPTReportProxy)args[0]).connectToReport(getName(), wrappedReport.getName(), (IRPTStateQuery)args[1]);
                                return null;
                            }
                            // Any other listener is recorded as a start-listening transaction with
                            // the current ticket, time and process handle. The call then goes on
                            // to the wrapped report.
                            if (domainRegistry_ instanceof IRPTUserTransactionsKeeper) {
                                ((IRPTUserTransactionsKeeper)domainRegistry_).setTransaction(new RPTUserTransaction(RPTUserTransaction.START_LISTENING_REPORT, GlobalSystem.getUserTicket(), wrappedReport.getName(), new Date(), GlobalSystem.getProcessHandle()));
                            }
                        } else if (methodName.equals("removeListener")) {
                            // Mirrors addListener: an RPTReportProxy is disconnected by name, and
                            // other listeners record a stop-listening transaction before reaching
                            // the wrapped report.
                            if (args[0] instanceof RPTReportProxy) {
                                ((RPTReportProxy)args[0]).disconnectFromReport(getName(), wrappedReport.getName());
                                return null;
                            }
                            if (domainRegistry_ instanceof IRPTUserTransactionsKeeper) {
                                ((IRPTUserTransactionsKeeper)domainRegistry_).setTransaction(new RPTUserTransaction(RPTUserTransaction.STOP_LISTENING_REPORT, GlobalSystem.getUserTicket(), wrappedReport.getName(), new Date(), GlobalSystem.getProcessHandle()));
                            }
                        } else if (methodName.equals("requestState")) {
                            // State requests from an RPTReportProxy are routed the same way; other
                            // callers reach the wrapped report.
                            if (args[0] instanceof RPTReportProxy) {
                                ((RPTReportProxy)args[0]).requestStateFromReport(getName(),
                                        wrappedReport.getName(), (IRPTStateQuery)args[1]);
                                return null;
                            }
                        } else if (methodName.equals("equals")) {
                            // Equality is identity with this proxy, so comparing against the
                            // wrapped report itself gives false. Every other method, hashCode
                            // included, reaches the wrapped report.
                            return args[0] == proxy;
                        }

                        method.setAccessible(true);
                        try {
                            // InvocationTargetException is unwrapped so callers see the wrapped
                            // report's own exception, as they would with a direct call.
                            return method.invoke(wrappedReport, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }
                }
        );
    }
}
