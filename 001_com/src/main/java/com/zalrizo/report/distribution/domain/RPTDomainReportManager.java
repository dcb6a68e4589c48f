/*
 * Keeps a domain-wide registry of reports and of the assistants that host them, and creates new
 * reports on the assistant reporting the least memory use, with CPU load breaking ties. Each
 * registration takes a per-report lock from ReportSynchronizer, records the access info by report
 * name, files the report under its assistant in AssistantReportsRegistry, logs a transaction in
 * the users system report and fires a domain event that the outward adapter receives as a
 * listener. Every assistant or report change is written as XML to the state directory and replayed
 * by the constructor, and the restoringState flag stops writes during that replay. An optional
 * timer unregisters reports that have gone unused past configured limits, and facade reports are
 * kept with a marker access info and their spec but no proxy.
 */
package com.zalrizo.report.distribution.domain;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportManager;
import com.zalrizo.report.RPTReportManagerStateEvent;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.distribution.RPTAdaptersFactory;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.RPTDistributedReport;
import com.zalrizo.report.distribution.RPTReportProxy;
import com.zalrizo.report.distribution.adapters.IRPTOutwardEventListenerAdapter;
import com.zalrizo.report.distribution.config.IRPTReportProxyConfigProvider;
import com.zalrizo.report.distribution.config.RPTDefaultReportProxyConfigProvider;
import com.zalrizo.report.permissions.RPTRemoveReportPermission;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.ActionPermission;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.GuardedBy;

/**
 * RPTDomainReportManager provides report creation facilities
 * to the domain where it serves. It does not provide the execution environment
 * but delegates creation calls to assistants.
 */
public class RPTDomainReportManager extends RPTDefaultEventSource implements IRPTDomainRegistrationInfoProvider, IRPTDomainReportManager, IRPTUserTransactionsKeeper
{
  /**
   * Tag and attribute names of the persisted XML layout: a DomainManagerState root holding an
   * AssistantList of Assistant elements, each with a ReportList of Report elements; persistState
   * writes these names and restoreState reads them, so both must change together.
   */
  private static final String stateTag="DomainManagerState";
  private static final String assistantListTag="AssistantList";
  private static final String assistantTag="Assistant";
  private static final String reportListTag="ReportList";
  private static final String reportTag="Report";
  private static final String nameAttribute="name";
  private static final String accessInfoAttribute="accessInfo";

  /**
   * Stored as the access info of facade reports instead of a real address; unregistering compares
   * the removed access info with it to flag the unregister event as a facade one.
   */
  public static final String FACADE_ACCESS_INFO="Facade report dummy access info";

  /**
   * Assistant name to outward adapter; wrapped as a synchronized map, but bulk reads such as
   * values().toArray() still lock on the map itself, as getAssistantToCreateReportOn does.
   */
  protected final Map<String, IRPTDomainManagerAssistant> assistantsMap_ = Collections.synchronizedMap(new OrderedMap<>(3));
  /**
   * Assistant name to its access info; persistState iterates only this map, so a report filed
   * under a name that is missing here is not persisted.
   */
  @GuardedBy("this")
  protected Map<String, String> assistantNameToAccessInfoMap_;
  /**
   * Authoritative set of registered reports: a name is registered exactly when it is a key here,
   * and the value is the access info returned to clients.
   */
  protected ConcurrentHashMap<String, String> reportNameToAccessInfoMap_ ;

  private IMiddlewareAdapter inwardAdapter;
  private IRPTOutwardEventListenerAdapter outwardEventListenerAdapter;
  /**
   * Specs of facade reports by name, kept only for getFacadeReportSpec since such reports have no
   * proxy in reportManager.
   */
  private ConcurrentHashMap<String,IRPTReportSpec> facadeReportSpecMap;
  /**
   * Time of the last isReportRegistered call per report; the unused-report check treats a missing
   * entry as time zero, i.e. unused since the epoch.
   */
  private ConcurrentHashMap<String,Date> reportLastUsedMap;

  private String domainName;
  private String stateDirectory;
  /**
   * True only while restoreState replays saved registrations, so persistState does not overwrite
   * the file with a partial state.
   */
  private boolean restoringState;
  protected RPTSystemUsersReport usersSystemReport_;
  private RPTReportManager reportManager;

  // memory sizes are compared in units of this many bytes
  private static final int memorySizeUnit=100000;

  /**
   * One shared proxy configuration used by every RPTReportProxy this class creates.
   */
  protected static IRPTReportProxyConfigProvider REPORT_PROXY_CONFIG =
    new RPTDefaultReportProxyConfigProvider(0,false);

  @Override
  public String getName()
  {
    return domainName;
  }

  public RPTDomainReportManager(IInwardAdapterConfigProvider inwardProvider,
    IOutwardAdapterConfigProvider outwardProvider,
    IInwardAdapterConfigProvider systemUsersInwardProvider,
    String domainName,String stateDirectory,
    final IRPTDomainStatusCheckerConfigProvider statusCheckerConfigProvider) throws RPTCannotConnectException
  {
    // Assigned first because the adapter factory below and the report manager are given this name.
    this.domainName=domainName;

    inwardAdapter=createInwardAdapter(inwardProvider);
    outwardEventListenerAdapter = RPTAdaptersFactory.createOutwardEventListenerAdapter(outwardProvider,this.domainName,null);
    reportManager=new RPTReportManager(this.domainName);
    try
    {
      // Connecting and adding the outward adapter as a listener must succeed before anything else;
      // each failure is turned into an unchecked IllegalStateException, so construction aborts.
      inwardAdapter.connect();
      outwardEventListenerAdapter.connect();

      addListener(outwardEventListenerAdapter, RPTCompleteStateQuery.getDefaultInstance());
    }
    catch(CannotConnectException ex)
    {
      ex.printStackTrace();
      throw new IllegalStateException("Domain reports manager cannot create inward adapter: "+ex);
    } catch (RPTIllegalListenerException e) {
      e.printStackTrace();
      throw new IllegalStateException("Domain reports manager publish events: "+e);
    } catch (RPTAccessException e) {
      e.printStackTrace();
      throw new IllegalStateException("Domain reports manager publish events: "+e);
    }

    // The maps are created only after the adapters connect but before the users report is
    // registered, since registration writes into them.
    reportNameToAccessInfoMap_ = new ConcurrentHashMap<>(3);
    assistantNameToAccessInfoMap_ = new OrderedMap<>(3);
    reportLastUsedMap=new ConcurrentHashMap<>();
    facadeReportSpecMap=new ConcurrentHashMap<>(11);
    try {
      // A failed users report registration is only logged; usersSystemReport_ is assigned before
      // the attempt inside createSystemUsersReport, so it is still set afterwards.
      createSystemUsersReport(systemUsersInwardProvider, outwardProvider);
    } catch (RPTReportRegistrationException ex1) {
      GlobalSystem.getLogFacility().warning().write(ex1);
    }
    // Restoring happens after the users report exists, because replayed registrations log
    // transactions to it.
    this.stateDirectory=stateDirectory;
    if(this.stateDirectory!=null)
    {
      try
      {
        IDirectoryResource resource=SimpleDirectoryAccess.retrieveResource(this.stateDirectory);
        if(resource!=null)
        {
          restoreState(XMLData.createOnResource(resource));
        }
      }
      catch(DirectoryException ex) { GlobalSystem.getLogFacility().warning().write(ex); }
      // On system shutdown the saved state resource is removed, so a later start with the same
      // directory begins with no saved assistants or reports.
      GlobalSystem.registerUninitializer(new IUninitializer()
        {
          @Override
          public void uninitialize()
          {
            try
            {
              SimpleDirectoryAccess.removeResource(RPTDomainReportManager.this.stateDirectory);
            }
            catch(DirectoryException ex) { GlobalSystem.getLogFacility().warning().write(ex); }
          }
        });
    }
    if(statusCheckerConfigProvider!=null)
    {
      scheduleUnusedReportsCheck(statusCheckerConfigProvider);
    }
  }

  /**
   * Runs performUnusedReportsCheck repeatedly with the same delay and period, both taken from the
   * config in seconds.
   */
  private final void scheduleUnusedReportsCheck(final IRPTDomainStatusCheckerConfigProvider statusCheckerConfigProvider)
  {
    TimerTask task=new TimerTask()
    {
      @Override
      protected void onTimerEvent()
      {
        performUnusedReportsCheck(statusCheckerConfigProvider);
      }
    };
    // The 1000L literal keeps the product a long; for example, 30 seconds becomes 30000
    // milliseconds.
    long interval=statusCheckerConfigProvider.getCheckIntervalInSeconds()*1000L;
    GlobalSystem.getTimer().schedule(task,interval,interval);
  }

  /**
   * Removes reports that both the users report and reportLastUsedMap show as idle for too long.
   * Names are copied under the lock, specs are fetched from reportManager outside it, and the
   * decision loop runs under the lock again; a spec is null when the report is not found or its
   * lookup threw.
   */
  protected void performUnusedReportsCheck(IRPTDomainStatusCheckerConfigProvider statusCheckerConfigProvider)
  {
    final String[] reportNames;
    synchronized(this)
    {
      reportNames=UtilityFunctions.toStringArray(reportNameToAccessInfoMap_.keySet().toArray());
    }
    final IRPTReportSpec[] reportSpecs=new IRPTReportSpec[reportNames.length];
    for(int i=0;i<reportNames.length;i++)
    {
      try
      {
        IRPTReport report=reportManager.getReport(reportNames[i]);
        // A null spec still reaches the checks below, where the doNotAutoRemove lookup then yields
        // false.
        reportSpecs[i]=(report != null ? (IRPTReportSpec)report.getSpec() : null);
      }
      catch(RPTException ex) { GlobalSystem.getLogFacility().error().write(ex); }
    }
    synchronized(this)
    {
      final String[] untouchableReports=statusCheckerConfigProvider.getUntouchableReports();
      final ParameterContainer container=(ParameterContainer)RPTRemoveReportPermission.createEmptyParameterContainer();
      final long reportLifeTimeInSeconds=statusCheckerConfigProvider.getReportLifeTimeInSeconds();
      final long considerUnusedAfterInSeconds=statusCheckerConfigProvider.getConsiderUnusedAfterInSeconds();
      final UserTicket userTicket=GlobalSystem.getUserTicket();
      for(int i=0;i<reportNames.length;i++)
      {
        final IRPTReportSpec spec=reportSpecs[i];
        // Reports that RPTUtilityFunctions identifies as system reports are never auto-removed.
        if(RPTUtilityFunctions.isSystemReport(spec))continue;
        // The container is reused for every report; its parameter is overwritten with the current
        // name before each permission check against the current user ticket.
        container.setParameterValue("notAllowDeleteReports",reportNames[i]);
        if(!SecurityService.checkPermission(userTicket,"*","RemoveReport",container))continue;
        boolean canRemove=true;
        if(untouchableReports!=null)
        {
          // The loop stops at the first untouchable pattern that matches the name, leaving
          // canRemove false.
          for(int j=0;canRemove&&j<untouchableReports.length;j++)
          {
            canRemove=!UtilityFunctions.isStringLike(reportNames[i],untouchableReports[j]);
          }
        }
        if(!canRemove)continue;
        // A report opts out through a Boolean meta value named doNotAutoRemove; any other type, or
        // no value, leaves it eligible.
        boolean doNotAutoRemoveValue=false;
        final Object doNotAutoRemoveMetaValue=spec!=null?spec.getMetaValue("doNotAutoRemove"):null;
        if(doNotAutoRemoveMetaValue instanceof Boolean)
        {
          doNotAutoRemoveValue=((Boolean)doNotAutoRemoveMetaValue).booleanValue();
        }
        if(doNotAutoRemoveValue)continue;
        long reportUnused=usersSystemReport_.getTimeInSecondsTheReportWasNotUsed(reportNames[i]);
        Date lastUsedDate=reportLastUsedMap.get(reportNames[i]);
        long reportLastUsed=(lastUsedDate!=null)?lastUsedDate.getTime():0;
        // Seconds since the last isReportRegistered call; with no recorded date this is seconds
        // since the epoch, so only the users report's idle time decides.
        long reportUnusedInClosedState= (new Date().getTime()-reportLastUsed )/1000;
        // Both limits must be exceeded. For example, with a lifetime of 3600 and an unused limit
        // of 600, a report idle 4000 s per the users report and last checked 900 s ago is removed,
        // while one checked 300 s ago stays.
        if(reportUnused>reportLifeTimeInSeconds&&reportUnusedInClosedState>considerUnusedAfterInSeconds)
        {
          try
          {
            // Listeners are detached from source reports before unregistering, while the report
            // can still be looked up in reportManager.
            detachFromSourceReports(reportNames[i]);
            unregisterReportWithNoSecurityCheck(reportNames[i],GlobalSystem.getUserTicket());
            GlobalSystem.getLogFacility().warning().write("Report \""+reportNames[i]+"\" "+
              "was automatically unregistered since it was not used for "+reportUnused+" seconds.");
          }
          catch(RPTException ex)
          {
            GlobalSystem.getLogFacility().error().write(ex);
          }
        }
      }
    }
  }

  /**
   * Removes the given report as a listener from each of its source reports that is registered with
   * this domain, found by matching this manager's name among the managers listed for each source.
   * Sources registered elsewhere are left alone, and a missing report, missing reference array or
   * missing source report means nothing is done.
   */
  private final void detachFromSourceReports(String reportName) throws RPTAccessException
  {
    IRPTReport report = reportManager.getReport(reportName);
    if (report == null)
      return;
    IRPTReportReference[] sourceRefs = report.getRuntimeInfo().getSourceReportReferences();
    if (sourceRefs == null)
      return;
    for (int i = 0; i < sourceRefs.length; i++)
    {
      String managerNames[] = sourceRefs[i].getManagersReportIsRegisteredWith();
      for (int j = 0; j < managerNames.length; j++)
      {
        if (getName().equals(managerNames[j]))
        {
          String sourceReportName = sourceRefs[i].getReportName();
          IRPTReport sourceReport = reportManager.getReport(sourceReportName);
          if (sourceReport != null)
            sourceReport.removeListener(report);
        }
      }
    }
  }

  /**
   * Wraps a new users report in a distributed report and registers it under this domain like any
   * other report. Any exception, including construction failures, is rethrown as a registration
   * exception naming the users report.
   */
  protected void createSystemUsersReport(
    IInwardAdapterConfigProvider inwardProvider,
    IOutwardAdapterConfigProvider outwardProvider) throws RPTReportRegistrationException {
    usersSystemReport_ = new RPTSystemUsersReport();
    try
    {
      RPTDistributedReport usersReport =
        new RPTDistributedReport(
          inwardProvider,
          outwardProvider,
          usersSystemReport_,
          this.getName(),
          this);
      // Clears any earlier registration under the same name first, because registerReport rejects
      // a name that is already present.
      unregisterReportWithNoSecurityCheck(usersSystemReport_.getName(),GlobalSystem.getUserTicket());
      registerReport(usersSystemReport_.getName(), getName(),
        usersReport.getAccessInfo(),GlobalSystem.getUserTicket());
      usersSystemReport_.wasRegisteredOnManager(getName());
    }
    catch (Exception ex)
    {
      throw new RPTReportRegistrationException(
        usersSystemReport_.getName(),getName(),ex);
    }
  }

  /**
   * Returns the access info for the named report, creating it on the selected assistant only if
   * the name is not yet registered. A blank name such as "  " is rejected after trimming, and the
   * create permission is checked before any lookup.
   */
  @Override
  public String createReport(IRPTReportSpec reportSpec,UserTicket userTicket)
    throws RPTReportCreationException,
    RPTReportRegistrationException,RPTSecurityException
  {
    if(reportSpec == null)throw RPTReportCreationException.createReportCannotBeCreatedBasedOnNullSpec();
    String reportName=reportSpec.getReportName();
    if(reportName==null||reportName.trim().length()==0)
    {
      throw RPTReportCreationException.createReportCannotBeCreatedWithoutName();
    }
    boolean createReportsPermitted=SecurityService.checkPermission(userTicket,"*",
      "CreateReports",ActionPermission.createExecutionParameterContainer());

    if(!createReportsPermitted)throw
      RPTSecurityException.createUserHasNotRightsToCreateReports(userTicket.getUserId(),getName());
    boolean wasCreated=false;
    String accessInfo=null;
    // Locking on the per-report object makes the check-then-create atomic for one name while other
    // names proceed in parallel.
    synchronized(reportSynchronizer_.getSynchObjectForReport(reportName))
    {
      accessInfo=reportNameToAccessInfoMap_.get(reportName);
      if(accessInfo==null)
      {
        IRPTDomainManagerAssistant assistant=getAssistantToCreateReportOn();
        if(assistant==null)
        {
          GlobalSystem.getLogFacility().warning().write(RPTDomainReportManager.class.getName(), 0,
            "Could not create report - no accessible satellites");
          throw RPTReportCreationException.createNoAccessibleSatellites
            (reportName,getName());
        }
        // registerReportImpl is called directly because the per-report lock is already held; its
        // own duplicate check re-reads the map that was just read.
        accessInfo=assistant.createReport(reportSpec);
        registerReportImpl(reportName,assistant.getName(),accessInfo,userTicket);
        wasCreated=true;
      }
      // Fired for both a new and an existing report, so listeners also see requests that reused a
      // report.
      fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.REPORT_CREATED,reportName));
    }
    if(wasCreated)
    {
      // Persisting happens outside the per-report lock and only when something changed.
      persistState();
    }
    return accessInfo;
  }

  /**
   * @return number of reports currently registered within the manager
   */
  public int getRegisteredReportCount(UserTicket userTicket) throws RPTSecurityException {
    return reportNameToAccessInfoMap_.size();
  }

  /**
   * Return all names of reports that are under control
   * of this report manager.
   */
  public String[] getReportNames(UserTicket userTicket) throws RPTSecurityException
  {
    // Returns a snapshot copy, so later registrations do not change the returned array.
    return UtilityFunctions.toStringArray(reportNameToAccessInfoMap_.keySet().toArray());
  }

  /**
   * search for report with a given name. Returns true if the name is among the
   * names of reports kept in this map.
   */
  public boolean isReportRegistered(String reportName,
                                    UserTicket userTicket)
    throws RPTSecurityException
  {
    // Besides answering, this stamps the report's last-used time, so every registration through
    // registerReportImpl also counts as a use for the unused-report check.
    synchronized(reportSynchronizer_.getSynchObjectForReport(reportName))
    {
      reportLastUsedMap.put(reportName,new Date());
      return reportNameToAccessInfoMap_.containsKey(reportName);
    }
  }

  /**
   * Asks report manager to provide domain state information according to
   * given query.
   */
  public synchronized void requestState(IRPTStateQuery query)
    throws RPTIllegalListenerException
  {
    RPTStateEvent[] events;
     if(query instanceof RPTCompleteStateQuery)
      events = createFullStateEventFlow((RPTCompleteStateQuery)query);
     else
       events=new RPTStateEvent[] { new RPTStateEvent(this,query) };
    int size = events.length;
    for(int i=0;i<size;i++)
    {
      fireRPTEvent(events[i]);
    }
  }

  /**
   * When the users report exists, returns a single event listing, for each report name known to
   * it, the users of that report; otherwise a plain state event.
   */
  protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery query)
  {
    RPTStateEvent[] events;
    if( usersSystemReport_ != null )
    {
      String[] reportNames = usersSystemReport_.getRegisteredReportNames();
      RPTReportManagerStateEvent.RPTReportUsersInfo[] reportsUsers =
        new RPTReportManagerStateEvent.RPTReportUsersInfo[reportNames.length];
      for( int i = 0; i < reportsUsers.length; i++ )
      {
        reportsUsers[i] =
          new RPTReportManagerStateEvent.RPTReportUsersInfo(
            reportNames[i],usersSystemReport_.getUsersOfReport(reportNames[i]));
      }
      events =
        new RPTReportManagerStateEvent[] {
        new RPTReportManagerStateEvent( this, query, reportsUsers ) };
    }
    else
    {
      events =
        new RPTStateEvent[] { new RPTStateEvent(this, query ) };
    }
    return events;
  }

  /**
   * Registers already existing report within this manager. The access
   * info and the originating assistant name are supplied.
   */
  public void registerReport(String reportName,String assistantName,String reportAccessInfo,UserTicket userTicket)
    throws RPTReportRegistrationException,RPTSecurityException
  {
    // Takes the per-report lock for registration and releases it before persisting, which itself
    // locks the whole manager.
    synchronized(reportSynchronizer_.getSynchObjectForReport(reportName))
    {
      registerReportImpl(reportName,assistantName,reportAccessInfo,userTicket);
    }
    persistState();
  }

  /**
   * caller is responsible for acquireing needed sync objects
   */
  @GuardedBy("reportSynchronizer_.getSynchObjectForReport(name)")
  protected void registerReportImpl(String name,String assistantName,String reportAccessInfo,UserTicket userTicket)
    throws RPTSecurityException,RPTReportRegistrationException
  {
    // Rejects duplicates; the lookup also records a last-used time for the name.
    if(isReportRegistered(name,userTicket))
    {
      throw new RPTReportRegistrationException(name,getName());
    }
    // The entry is added before the proxy is built and removed again if the proxy cannot connect,
    // so a failed registration leaves the map as it was.
    reportNameToAccessInfoMap_.put(name, reportAccessInfo);
    try
    {
      RPTReportProxy proxy = new RPTReportProxy(
        name, reportAccessInfo, getName(), REPORT_PROXY_CONFIG);
      reportManager.registerReport(proxy);
    }
    catch (RPTCannotConnectException ex)
    {
      reportNameToAccessInfoMap_.remove(name);
      throw new RPTReportRegistrationException(name,getName(),ex);
    }
    // Only after the proxy is registered are the assistant mapping, user transaction and event
    // recorded, so a connect failure leaves none of them behind.
    assistantReports_.registerReportOnAssistant(name,assistantName);
    usersSystemReport_.setTransaction(new RPTUserTransaction(
      RPTUserTransaction.REPORT_IS_REGISTERED,
      userTicket,name,new Date(),assistantName));
    fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.REGISTER_REPORT,name));
  }

  /**
   * Removes a named report from the map
   */
  public void unregisterReport(String reportName,UserTicket userTicket)
    throws RPTSecurityException,RPTReportRegistrationException
  {
    // Removal is allowed for the report's owner as recorded in the users report, or for any user
    // granted the RemoveReport permission for this name.
    ParameterContainer container=(ParameterContainer)RPTRemoveReportPermission.createEmptyParameterContainer();
    container.setParameterValue("notAllowDeleteReports",reportName);
    String owner=usersSystemReport_.getReportOwner(reportName);
    boolean havePermissionToRemove=userTicket.getUserId().equals(owner)||
      SecurityService.checkPermission(userTicket,"*","RemoveReport",container);
    if(!havePermissionToRemove)
    {
      throw RPTSecurityException.createUserHasNotRightsToPerformReportUnregistrationOperation(userTicket.getUserId(),getName());
    }
    unregisterReportWithNoSecurityCheck(reportName,userTicket);
  }

  /**
   * Unregisters without permission checks and also works for unknown names: with no assistant
   * found, the assistant is not notified and the registry removal finds no list.
   */
  protected void unregisterReportWithNoSecurityCheck(String reportName,UserTicket userTicket)
      throws RPTReportRegistrationException
  {
    synchronized(reportSynchronizer_.getSynchObjectForReport(reportName))
    {
      // The hosting assistant is looked up before anything is removed, since the registry entry is
      // deleted below.
      String assistantName=assistantReports_.getAssistantNameReportIsRegisteredOn(reportName);
      if(assistantName!=null)
      {
        IRPTDomainManagerAssistant assistant=assistantsMap_.get(assistantName);
        // The assistant can already be gone from assistantsMap_, as during unregisterAssistant, in
        // which case it is not notified.
        if(assistant!=null)
        {
          assistant.unregisterReportFromDomain(reportName);
        }
      }
      Object removedAccessInfo=reportNameToAccessInfoMap_.remove(reportName);
      reportLastUsedMap.remove(reportName);
      reportManager.unregisterReport(reportName);
      assistantReports_.unregisterReportOnAssistant(reportName,assistantName);
      // The lock object entry is dropped while still held; a later request for the same name gets
      // the same interned string again, so callers still share one lock.
      reportSynchronizer_.unregisterReportSynchObject(reportName);
      usersSystemReport_.setTransaction(new RPTUserTransaction(
                RPTUserTransaction.REPORT_IS_UNREGISTERED,
                userTicket,reportName,new Date(),assistantName));
       // Decided from the value just removed, so the event marks facade reports even though the
       // facade spec itself is removed elsewhere.
       boolean isFacadeReport=FACADE_ACCESS_INFO.equals(removedAccessInfo);
      fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.UNREGISTER_REPORT,reportName,isFacadeReport));
    }
    persistState();
  }

  /**
   * Adds an assistant to its' map.
   */
  public synchronized void registerAssistant(String assistanName,
                                             String assistantAccessInfo,
                                             UserTicket userTicket
  ) throws RPTAssistantRegistrationException,RPTSecurityException
  {
    IRPTDomainManagerAssistant managerAssistant=assistantsMap_.get(assistanName);
    if(managerAssistant!=null)
    {
      if(managerAssistant.getState()!=null)
      {
        throw new RPTAssistantRegistrationException(assistanName,getName());
      }
      else
      {
        unregisterAssistant(assistanName,GlobalSystem.getUserTicket());
      }
    }
    try
    {
      // If the adapter cannot be connected, an unchecked exception is thrown before any map is
      // updated, so the assistant is not recorded.
      final IRPTDomainManagerAssistant assistantAdapter=RPTAdaptersFactory.
        createOutwardDomainManagerAssistantAdapter(assistantAccessInfo);
      assistantsMap_.put(assistanName,assistantAdapter);
    }
    catch(RPTCannotConnectException ex)
    {
      throw new IllegalStateException("outward domain manager ASSISTANT adapter "+
        "created, but cannot be connected, nested exception:"+ex);
    }

    assistantNameToAccessInfoMap_.put(assistanName,assistantAccessInfo);
    fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.REGISTER_ASSISTANT,assistanName));
    persistState();
  }

  /**
   * Removes assistant from manager's map and unregisters the reports
   * registered on it
   */
  public synchronized void unregisterAssistant(
    String assistanName,
    UserTicket userTicket)
    throws RPTSecurityException,RPTAssistantRegistrationException
  {
    assistantsMap_.remove(assistanName);
    assistantNameToAccessInfoMap_.remove(assistanName);
    String[] reportNames = assistantReports_.getRegisteredReportsOnAssistant(assistanName);
    if(reportNames!=null)
    {
      for(int i=0;i<reportNames.length;i++)
      {
        try
        {
          unregisterReportWithNoSecurityCheck(reportNames[i],userTicket);
        }
        catch(RPTReportRegistrationException ex)
        {
          throw RPTAssistantRegistrationException.createCannotUnregisterAssistantException
            (assistanName,getName());
        }
      }
    }
    fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.UNREGISTER_ASSISTANT,assistanName));
    persistState();
  }

  /**
   * Rewrites the whole state document on each call, listing only assistants that have an access
   * info entry and, under each, the reports filed on it with their access info. Save failures are
   * logged and not thrown.
   */
  protected synchronized void persistState()
  {
    if(!restoringState&&stateDirectory!=null)
    {
      XMLData data=XMLData.valueOf("<?xml version=\"1.0\"?>\n<"+stateTag+"/>");
      data.setAttributeValue(nameAttribute,domainName);
      XMLData assistantListPart=XMLData.valueOf("<"+assistantListTag+"/>");
      // Keys are copied to an array so the loop does not iterate the live map.
      String[] assistants=assistantNameToAccessInfoMap_.keySet().toArray(new String[0]);
      for(int i=0;i!=assistants.length;i++)
      {
        String assistantName=assistants[i];
        String assistantAddress=assistantNameToAccessInfoMap_.get(assistantName);
        if(assistantAddress!=null)
        {
          XMLData assistantPart=XMLData.valueOf("<"+assistantTag+"/>");
          assistantPart.setAttributeValue(nameAttribute,assistantName);
          assistantPart.setAttributeValue(accessInfoAttribute,assistantAddress);
          XMLData reportListPart=XMLData.valueOf("<"+reportListTag+"/>");
          String[] reports=assistantReports_.getRegisteredReportsOnAssistant(assistantName);
          if(reports!=null)
          {
            for(int j=0;j!=reports.length;j++)
            {
              XMLData reportPart=XMLData.valueOf("<"+reportTag+"/>");
              reportPart.setAttributeValue(nameAttribute,reports[j]);
              reportPart.setAttributeValue(accessInfoAttribute,reportNameToAccessInfoMap_.get(reports[j]));
              reportListPart.addData(reportPart);
            }
          }
          assistantPart.addData(reportListPart);
          assistantListPart.addData(assistantPart);
        }
      }
      data.addData(assistantListPart);
      try
      {
        data.saveToDirectory(stateDirectory);
      }
      catch(DirectoryException ex)
      {
        GlobalSystem.getLogFacility().error().write("Exception for persisting state of "+
          "RPTDomainReportManager"+ex);
      }
    }
  }

  /**
   * Replays saved assistants, then the reports under each, through the normal registration
   * methods. restoringState is held true throughout, so those calls skip persisting; the domain
   * name is replaced by the saved one when present.
   */
  protected synchronized void restoreState(XMLData data)
  {
    restoringState=true;
    domainName=data.getAttributeStringValue(nameAttribute,domainName);
    XMLData assistantListPart=data.getDocumentPart(assistantListTag);
    if(assistantListPart!=null)
    {
      Iterator assistantIterator=assistantListPart.getDocumentPartsByTagName(assistantTag);
      while(assistantIterator.hasNext())
      {
        XMLData assistantPart=(XMLData)assistantIterator.next();
        String assistantName=assistantPart.getAttributeStringValue(nameAttribute,null);
        String assistantAddress=assistantPart.getAttributeStringValue(accessInfoAttribute,null);
        // An assistant element missing either attribute is skipped along with its reports.
        if(assistantName!=null&&assistantAddress!=null)
        {
          try
          {
            registerAssistant(assistantName,assistantAddress,GlobalSystem.getUserTicket());
          }
          catch(Throwable t)
          {
            GlobalSystem.getLogFacility().warning().write(
            new Object[] { "Connection with "+assistantName+
            " cannot be restored",t });
            // Reports under an assistant that cannot be re-registered are skipped, since they
            // would have nowhere to run.
            continue;
          }
        }
        else
        {
          continue;
        }
        XMLData reportListPart=assistantPart.getDocumentPart(reportListTag);
        if(reportListPart!=null)
        {
          Iterator reportIterator=reportListPart.getDocumentPartsByTagName(reportTag);
          while(reportIterator.hasNext())
          {
            XMLData reportPart=(XMLData)reportIterator.next();
            String reportName=reportPart.getAttributeStringValue(nameAttribute,null);
            String reportAddress=reportPart.getAttributeStringValue(accessInfoAttribute,null);
            if(reportName!=null&&reportAddress!=null)
            {
              try
              {
                // Each report failure is logged and the loop continues with the next report.
                registerReport(reportName,assistantName,reportAddress,GlobalSystem.getUserTicket());
              }
              catch(Throwable t)
              {
                GlobalSystem.getLogFacility().warning().write(
                new Object[] { "Connection with report "+reportName+
                " cannot be restored",t });
              }
            }
          }
        }
      }
    }
    restoringState=false;
  }

  /**
   * Records the transaction in the users report; for start or stop listening transactions it also
   * fires a domain event carrying the report's current users, taking the transaction subject as
   * the report name.
   */
  public void setTransaction(RPTUserTransaction transaction)
  {
    GlobalSystem.getLogFacility().debug().write(transaction);
    usersSystemReport_.setTransaction(transaction);
    if(transaction.getType()==RPTUserTransaction.START_LISTENING_REPORT||
       transaction.getType()==RPTUserTransaction.STOP_LISTENING_REPORT)
    {
      String reportName=(String)transaction.getSubject();
      fireRPTEvent(new RPTDomainEvent(reportName,usersSystemReport_.getUsersOfReport(reportName)));
    }
  }

  /**
   * Picks the assistant with the lowest memory size in units of memorySizeUnit, using CPU load
   * only to break ties. Assistants that cannot create reports or report a null state are never
   * chosen, and null is returned when none qualifies.
   */
  protected IRPTDomainManagerAssistant getAssistantToCreateReportOn()
  {
    IRPTDomainManagerAssistant[] assistants;

    final long maxMemorySize=Long.MAX_VALUE;
    final int maxCpuLoadPercentage=Integer.MAX_VALUE;

    synchronized(assistantsMap_)
    {
      // Copied under the map's lock so the scan below runs without holding it.
      assistants=assistantsMap_.values().toArray(new IRPTDomainManagerAssistant[assistantsMap_.size()]);
    }
    long minMemorySize=maxMemorySize;
    int minCpuLoad=maxCpuLoadPercentage;
    int selectedIndex=-1;

    for(int i=0;i<assistants.length;i++)
    {
      if(assistants[i].canCreateReports())
      {
        IRPTAssistantState assistantState=assistants[i].getState();
        long thisAssistantMemorySize=maxMemorySize;
        int thisAssistantCPUload=maxCpuLoadPercentage;
        if(assistantState!=null)
        {
          thisAssistantMemorySize=assistantState.getMemorySize();
          // Integer division groups close sizes: for example, 320000 and 350000 both become 3, so
          // they tie and CPU load decides.
          thisAssistantMemorySize/=memorySizeUnit;
          if(thisAssistantMemorySize<minMemorySize)
          {
            // A strictly smaller size wins outright and resets the CPU baseline to this
            // assistant's load. For example, after A (3, CPU 40), B (3, CPU 20) ties on size and
            // wins on CPU 20.
            selectedIndex=i;
            minMemorySize=thisAssistantMemorySize;
            minCpuLoad=assistantState.getCPULoad();
          }
          else if(thisAssistantMemorySize==minMemorySize)//we rarely will have to perform this check
          {
            thisAssistantCPUload=assistantState.getCPULoad();
            if(thisAssistantCPUload<minCpuLoad)
            {
              selectedIndex=i;
              minCpuLoad=thisAssistantCPUload;
            }
          }
        }
      }
    }
    return selectedIndex>=0?assistants[selectedIndex]:null;
  }

  /**
   * May return empty access info
   */
  public String getReport(String name, UserTicket userTicket)
      throws RPTSecurityException
  {
    synchronized(reportSynchronizer_.getSynchObjectForReport(name))
    {
      String accessInfo=reportNameToAccessInfoMap_.get(name);
      fireRPTEvent( new RPTDomainEvent(RPTDomainEvent.REPORT_REQUESTED,name));
      return (accessInfo!=null)?accessInfo:"";
    }
  }

  /**
   * Locks on the synchronized map while copying its keys, since toArray on its key set is not made
   * atomic by the wrapper.
   */
  public synchronized String[] getDomainManagerAssistantNames()
  {
    String[] assistantNamesList;
    synchronized(assistantsMap_)
    {
      assistantNamesList=new String[assistantsMap_.size()];
      assistantsMap_.keySet().toArray(assistantNamesList);
    }
    return assistantNamesList;
  }

  public synchronized String[] getReportNamesOnAssistant(String assistantName)
  {
    return assistantReports_.getRegisteredReportsOnAssistant(assistantName);
  }

  /**
   * locking object provider to help lock on specific report only
   */
  protected ReportSynchronizer reportSynchronizer_=new ReportSynchronizer();

  /**
   * Hands out one lock object per report name: the interned name, so equal names always get the
   * identical object. The map key is a fresh String copy, and both methods are synchronized on the
   * synchronizer.
   */
  protected static class ReportSynchronizer
  {
    public synchronized Object getSynchObjectForReport(String reportName)
    {
      if(!synchObjectMap.containsKey(reportName))
      {
        synchObjectMap.put(new String(reportName),reportName.intern());
      }
      return synchObjectMap.get(reportName);
    }

    public synchronized void unregisterReportSynchObject(String reportName)
    {
      synchObjectMap.remove(reportName);
    }

    private Map synchObjectMap=new HashMap(3);
  }

  /**
   * Assistant name to the list of report names filed on it; facade reports are filed under their
   * container name here.
   */
  protected AssistantReportsRegistry assistantReports_=new AssistantReportsRegistry();

  protected IMiddlewareAdapter createInwardAdapter(IInwardAdapterConfigProvider inwardConfigProvider) throws RPTCannotConnectException
  {
      return RPTAdaptersFactory.createInwardDomainReportManagerAdapter(inwardConfigProvider,this);
  }

  /**
   * All methods are synchronized on the registry. A report is added without a duplicate check, and
   * emptied lists stay in the map.
   */
  protected static class AssistantReportsRegistry
  {
    public synchronized void registerReportOnAssistant(String reportName,String assistantName)
    {
      List list=(List)assistantNameToReportsListMap_.get(assistantName);
      if(list==null)
      {
        list=new ArrayList(2);
        assistantNameToReportsListMap_.put(assistantName,list);
      }
      list.add(reportName);
    }

    public synchronized String[] getRegisteredReportsOnAssistant(String assistantName)
    {
      List list=(List)assistantNameToReportsListMap_.get(assistantName);
      // Returns null for an unknown assistant, which callers check before iterating.
      if(list!=null) return UtilityFunctions.toStringArray(list.toArray());
      else return null;
    }

    /**
     * Linear scan over all assistants' lists; returns the first assistant whose list contains the
     * name, or null.
     */
    public synchronized String getAssistantNameReportIsRegisteredOn(String reportName)
    {
      Set assistantNames=assistantNameToReportsListMap_.keySet();
      for(Iterator iterator=assistantNames.iterator();iterator.hasNext();)
      {
        String assistantName=(String)iterator.next();
        List list=(List)assistantNameToReportsListMap_.get(assistantName);
        if(list.contains(reportName))return assistantName;
      }
      return null;
    }

    public synchronized void unregisterReportOnAssistant(String reportName,String assistantName)
    {
      List list=(List)assistantNameToReportsListMap_.get(assistantName);
      if(list!=null)list.remove(reportName);
    }

    protected Map assistantNameToReportsListMap_=new HashMap(3);
  }

  /**
   * Registers a report that exists only as a spec: the marker access info is stored and the report
   * is filed under the container name, but no proxy is created or added to reportManager. The
   * event is flagged as a facade registration.
   */
  public void registerFacadeReport(IRPTReportSpec reportSpec,String containerName,UserTicket userTicket) throws RPTReportRegistrationException,RPTSecurityException {
    String reportName=reportSpec.getReportName();
    synchronized(reportSynchronizer_.getSynchObjectForReport(reportName))
    {
      if(isReportRegistered(reportName,userTicket))
      {
        throw new RPTReportRegistrationException(reportName,getName());
      }
      reportNameToAccessInfoMap_.put(reportName, FACADE_ACCESS_INFO);
      assistantReports_.registerReportOnAssistant(reportName,containerName);
      facadeReportSpecMap.put(reportName,reportSpec);
      usersSystemReport_.setTransaction(new RPTUserTransaction(
        RPTUserTransaction.REPORT_IS_REGISTERED,
        userTicket,reportName,new Date(),containerName));
      fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.REGISTER_REPORT, reportName,true));
    }
    persistState();
  }

  public void unregisterFacadeReport(String reportName, UserTicket userTicket)
      throws RPTSecurityException, RPTReportRegistrationException {
    // Goes through the owner or permission check; when it throws, the stored spec is left in
    // place.
    unregisterReport(reportName,userTicket);
    facadeReportSpecMap.remove(reportName);
  }

  public IRPTReportSpec getFacadeReportSpec(String reportName, UserTicket userTicket) {
    return facadeReportSpecMap.get(reportName);
  }

  /**
   * True only when some assistant currently qualifies to host a report and the report system is
   * initialized.
   */
  public boolean canCreateReports()
  {
    return getAssistantToCreateReportOn()!=null&&RPTSystem.isInitialized();

  }
}
