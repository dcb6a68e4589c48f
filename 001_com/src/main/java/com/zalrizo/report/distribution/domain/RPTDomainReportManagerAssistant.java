package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportManager;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.RPTAdaptersFactory;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.RPTDistributedReport;
import com.zalrizo.report.distribution.adapters.IRPTAccessibleInwardAdapter;
import com.zalrizo.report.distribution.adapters.IRPTOutwardDomainManagerAdapter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Assistant of a domain report manager in a process hosting reports: it registers itself on the
 * domain manager, creates the reports the manager asks for in its local report manager, and
 * makes them, and the local reports registered through it, accessible remotely.
 */
public class RPTDomainReportManagerAssistant implements IRPTDomainManagerAssistant, IRPTDomainReportRegistry, IRPTUserTransactionsKeeper
{
  private final String name;
  private final IRPTOutwardDomainManagerAdapter domainManagerAdapter_;
  private final IRPTAccessibleInwardAdapter inwardAdapter_;
  private final RPTReportManager localManager_;
  private final IInwardAdapterConfigProvider reportAdapterConfig_;
  private final IOutwardAdapterConfigProvider eventListenerAdapterConfig_;
  private final boolean cannotCreateReports_;
  /**
   * The reports hosted here, by name, with their remote access points.
   */
  private final Map<String, RPTDistributedReport> distributedReports_ = new ConcurrentHashMap<String, RPTDistributedReport>();
  private final Map<String, IRPTReport> localReports_ = new ConcurrentHashMap<String, IRPTReport>();

  /**
   * @param domainManagerAdapterConfig outward adapter to the domain report manager
   * @param assistantAdapterConfig inward adapter through which the domain manager calls this assistant
   * @param localManager local report manager the reports are created in
   * @param reportAdapterConfig inward adapter of each hosted report
   * @param eventListenerAdapterConfig outward adapter sending the events of each hosted report
   * @param replicated whether the domain manager is a replicated one
   * @param cannotCreateReports whether the domain manager may not create reports here
   */
  public RPTDomainReportManagerAssistant(IOutwardAdapterConfigProvider domainManagerAdapterConfig,
    IInwardAdapterConfigProvider assistantAdapterConfig, RPTReportManager localManager,
    IInwardAdapterConfigProvider reportAdapterConfig, IOutwardAdapterConfigProvider eventListenerAdapterConfig,
    boolean replicated, boolean cannotCreateReports)
    throws RPTCannotConnectException, RPTAssistantRegistrationException, RPTAccessException
  {
    // A replicated domain manager gets its own adapter kind; the config is the same either way.
    domainManagerAdapter_ = replicated
      ? RPTAdaptersFactory.createOutwardReplicatedDomainReportManagerAdapter(domainManagerAdapterConfig)
      : RPTAdaptersFactory.createOutwardDomainReportManagerAdapter(domainManagerAdapterConfig);
    localManager_ = localManager;
    reportAdapterConfig_ = reportAdapterConfig;
    eventListenerAdapterConfig_ = eventListenerAdapterConfig;
    cannotCreateReports_ = cannotCreateReports;
    String adapterName = assistantAdapterConfig.getAdapterName();
    // Without an adapter name, the name is the local manager name followed by "@" and the process
    // handle. For a manager named Risk, that is "Risk@" plus the handle.
    name = adapterName != null ? adapterName : localManager.getName() + "@" + GlobalSystem.getProcessHandle();
    // The inward adapter must exist before registration, because the registration sends its access
    // info for the domain manager to call back on.
    inwardAdapter_ = RPTAdaptersFactory.createInwardDomainManagerAssistantAdapter(assistantAdapterConfig, this);
    try
    {
      // Registration is the last step. A security refusal here surfaces as
      // RPTAssistantRegistrationException.
      domainManagerAdapter_.registerAssistant(name, getAccessInfo(), GlobalSystem.getUserTicket());
    }
    catch (RPTSecurityException e)
    {
      throw new RPTAssistantRegistrationException(e);
    }
  }

  public String getName()
  {
    return name;
  }

  public String getAccessInfo()
  {
    return inwardAdapter_.getAccessInfo();
  }

  public IRPTOutwardDomainManagerAdapter getDomainReportManagerOutwardAdapter()
  {
    return domainManagerAdapter_;
  }

  public boolean canCreateReports()
  {
    // Both the flag given at construction and the local manager must allow creation.
    return !cannotCreateReports_ && localManager_.canCreateReports();
  }

  /**
   * Creates the report in the local manager and returns the access info of its remote access
   * point; the domain manager registers it under that access info.
   */
  public String createReport(IRPTReportSpec reportSpec)
    throws RPTReportCreationException, RPTReportRegistrationException
  {
    // Once the local manager holds the report, every failure to distribute it removes it again. No
    // report is left created here without a remote access point.
    IRPTReport report = localManager_.createReport(reportSpec);
    try
    {
      return distribute(report);
    }
    catch (RPTAccessException e)
    {
      localManager_.unregisterReport(report.getName());
      throw new RPTReportCreationException(e);
    }
    catch (RPTCannotConnectException e)
    {
      localManager_.unregisterReport(report.getName());
      throw new RPTReportCreationException(e);
    }
  }

  private String distribute(IRPTReport report) throws RPTAccessException, RPTCannotConnectException
  {
    RPTDistributedReport distributed = new RPTDistributedReport(reportAdapterConfig_,
      eventListenerAdapterConfig_, report, domainManagerAdapter_.getName(), this);
    // Both maps are keyed by report name, so a report under an existing name takes over both
    // entries.
    distributedReports_.put(report.getName(), distributed);
    localReports_.put(report.getName(), report);
    return distributed.getAccessInfo();
  }

  /**
   * Stops hosting the report: its remote access point is closed, and a report created here
   * leaves the local manager.
   */
  public void unregisterReportFromDomain(String reportName)
    throws RPTReportRegistrationException
  {
    // Both maps are cleared first. An unknown name leaves everything unchanged.
    RPTDistributedReport distributed = distributedReports_.remove(reportName);
    IRPTReport report = localReports_.remove(reportName);
    if (distributed != null)
    {
      distributed.disconnect();
    }
    // The report leaves the local manager only while it still holds this same instance. Another
    // report registered there under the same name is kept.
    if (report != null && localManager_.getReport(reportName) == report)
    {
      localManager_.unregisterReport(reportName);
    }
  }

  public IRPTAssistantState getState()
  {
    Runtime runtime = Runtime.getRuntime();
    double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
    // A negative load average means none is available, and counts as 0. Otherwise the load is a
    // percent of the processors: 2.0 on 4 processors gives 50. It can exceed 100.
    int cpuLoad = load < 0 ? 0 : (int)(100 * load / runtime.availableProcessors());
    // Memory is the heap in use: total minus free, in bytes.
    return new AssistantState(runtime.totalMemory() - runtime.freeMemory(), cpuLoad);
  }

  /**
   * Makes a local report accessible remotely and registers it on the domain manager as hosted
   * here.
   */
  public void registerReport(IRPTReport report)
    throws RPTReportRegistrationException, RPTAccessException
  {
    String reportName = report.getName();
    String accessInfo;
    try
    {
      // Distribution comes first because the domain manager registers the report under the access
      // info it yields.
      accessInfo = distribute(report);
    }
    catch (RPTCannotConnectException e)
    {
      throw new RPTReportRegistrationException(reportName, domainManagerAdapter_.getName(), e);
    }
    try
    {
      domainManagerAdapter_.registerReport(reportName, name, accessInfo, GlobalSystem.getUserTicket());
    }
    catch (RPTSecurityException e)
    {
      // Each refusal by the domain manager undoes the local distribution before the exception goes
      // on.
      forget(reportName);
      throw new RPTReportRegistrationException(reportName, domainManagerAdapter_.getName(), e);
    }
    catch (RPTReportRegistrationException e)
    {
      forget(reportName);
      throw e;
    }
    catch (RPTAccessException e)
    {
      forget(reportName);
      throw e;
    }
  }

  /**
   * Closes the access point and drops the report from this assistant only. The local manager is
   * not touched.
   */
  private void forget(String reportName)
  {
    localReports_.remove(reportName);
    RPTDistributedReport distributed = distributedReports_.remove(reportName);
    if (distributed != null)
    {
      distributed.disconnect();
    }
  }

  public IRPTReport getRegisteredLocalReport(String reportName)
  {
    return localReports_.get(reportName);
  }

  /**
   * Registers again on the domain manager every report hosted here, after the manager recovered.
   */
  public void reregisterReports() throws RPTAccessException
  {
    // A report the domain manager refuses is logged, and the rest are still registered. A security
    // failure stops the loop.
    for (Map.Entry<String, RPTDistributedReport> entry : distributedReports_.entrySet())
    {
      try
      {
        domainManagerAdapter_.registerReport(entry.getKey(), name, entry.getValue().getAccessInfo(), GlobalSystem.getUserTicket());
      }
      catch (RPTReportRegistrationException e)
      {
        GlobalSystem.getLogFacility().error().write(e);
      }
      catch (RPTSecurityException e)
      {
        throw new RPTAccessException(e);
      }
    }
  }

  /**
   * Withdraws this assistant from the domain manager and closes the remote access points.
   */
  public void unregister()
  {
    try
    {
      // A failed withdrawal is only logged, so the access points below are closed anyway.
      domainManagerAdapter_.unregisterAssistant(name, GlobalSystem.getUserTicket());
    }
    catch (Exception e)
    {
      GlobalSystem.getLogFacility().error().write(e);
    }
    // Loops over a snapshot of the names, since forget removes entries from the map.
    for (String reportName : distributedReports_.keySet().toArray(new String[0]))
    {
      forget(reportName);
    }
    // The assistant's own access point is closed last, after those of its reports.
    inwardAdapter_.disconnect();
  }

  /**
   * Transactions apply to the calls made to the domain manager through its adapter.
   */
  public void setTransaction(RPTUserTransaction transaction)
  {
    domainManagerAdapter_.setTransaction(transaction);
  }

  /**
   * The load of this process when the state was taken.
   */
  private static class AssistantState implements IRPTAssistantState
  {
    private static final long serialVersionUID = 1L;

    private final long memorySize;
    private final int cpuLoad;

    /**
     * Memory is in bytes; CPU load is a percent of the processors, at least 0.
     */
    AssistantState(long memorySize, int cpuLoad)
    {
      this.memorySize = memorySize;
      this.cpuLoad = cpuLoad;
    }

    public long getMemorySize()
    {
      return memorySize;
    }

    public int getCPULoad()
    {
      return cpuLoad;
    }
  }
}
