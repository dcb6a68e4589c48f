package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportAccessException;
import com.zalrizo.report.RPTReportManagerRegistry;
import com.zalrizo.report.distribution.adapters.IRPTAccessibleInwardAdapter;
import com.zalrizo.report.distribution.adapters.eventservice.RPTESInwardEventListenerAdapter;
import com.zalrizo.report.distribution.domain.IRPTUserTransactionsKeeper;
import com.zalrizo.report.distribution.domain.RPTUserTransaction;
import com.zalrizo.report.targeting.RPTTargetingEventSourceManager;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Decorator of the report to manage queries sources
 * to connect to it from the remote managers. They can
 * only have incomming events. All outgoing events
 * are not necessary are not allowed.
 */

public class RPTDistributedReport implements IRPTReport, IRPTAccessibleRemotely {

  /** Attribute defining name separator symbol */
  private static final String nameSeparator = "_";

  /** Domain manager name where this report is hosted. */
  private String domainManagerName;

  /** Report name */
  private final String reportName;

  /** Report cache object */
  private IRPTReport report;

  /** Counter to change topic names for different queries */
  private int topicCounter;
  /** Dependencies of the listeners queries */
  private Map querySources = new HashMap(3, 1f);
  /** Mapping of queries to topics for the report */
  private Map topicNames = new HashMap(3, 1f);

  /**
   * May be null; setTransaction then drops transactions silently.
   */
  private IRPTUserTransactionsKeeper transactionKeeper;
  /** Configuration provider of the outgoing adapter */
  IOutwardAdapterConfigProvider outwardEventListenerAdapterConfig_;
  /** Inward event adapter. */
  private IRPTAccessibleInwardAdapter inwardAdapter;


  public RPTDistributedReport(IInwardAdapterConfigProvider inwardAdapterConfig,
                               IOutwardAdapterConfigProvider outwardEventListenerAdapterConfig,
                                 IRPTReport report, String domainManagerName,
                                   IRPTUserTransactionsKeeper transactionKeeper)
        throws RPTAccessException, RPTCannotConnectException {

    this.transactionKeeper = transactionKeeper;
    this.report = report;
    // The name is copied once here, so getName keeps working after disconnect clears the report
    // field.
    this.reportName = report.getName();
    this.outwardEventListenerAdapterConfig_ = outwardEventListenerAdapterConfig;
    // The adapter receives this object before domainManagerName is set, so nothing it calls back
    // during construction may rely on that field yet.
    this.inwardAdapter = RPTAdaptersFactory.createInwardReportAdapter(inwardAdapterConfig, this);
    this.domainManagerName = domainManagerName;

    // The debug line runs last so it reports the manager name just assigned; by this point the
    // inward adapter has already been built with a reference to this object.
    GlobalSystem.getLogFacility().debug().write(new Object[] {"Distributed report \"",
		    getName(), "\" was created on domain manager \"", this.domainManagerName,
		    "\""});
  }

  // Implementation of the IRPTReport interface

  /**
   * Get EventContext for this Report
   * @return EventContext for this Report
   */
  public IRPTEventContext getEventContext() {
    return report.getEventContext();
  }

  /**
   * Processes incoming event by this Report
   * @param event RPTEvent.
   */
  public void processEvent(RPTEvent event) {
    // Local events are rejected outright, so callers must route them through an
    // RPTReportQuerySource obtained with getReportQuerySource.
    throw new UnsupportedOperationException("RPTDistributedReport is not " +
      "supposed to process local events. They should go through the " +
      "RPTReportQuerySource objects.");
  }

  /** Proxy of communication layer access */
  public String getAccessInfo() {
    return inwardAdapter.getAccessInfo();
  }

  /**
   * Teardown order: query sources first, then targeting listeners, then the report reference, then
   * the inward adapter. The report must still be set while removeListener is called on the
   * targeting reports.
   */
  public synchronized void disconnect() {
    // One failing source ends the loop and skips the remaining sources, yet the map is cleared
    // regardless, so skipped sources are no longer tracked.
    try {
      for (
        Iterator sourceIterator = this.querySources.values().iterator();
        sourceIterator.hasNext(); ) {
        RPTReportQuerySource source = (RPTReportQuerySource)sourceIterator.next();
        source.disconnect();
      }
    } catch (RPTAccessException ex) {
      GlobalSystem.getLogFacility().error().write(ex);
    }
    this.querySources.clear();

    // stop listening to the reports of the targeting event source manager
    if (RPTTargetingEventSourceManager.isInitialized()) {
      // Every registered targeting report is asked to drop the wrapped report as a listener. A
      // failure on any one of them is ignored so the rest are still handled.
      String[] reportNames = RPTTargetingEventSourceManager.getInstance().getRegisteredReportNames();
      for (int i = 0; i < reportNames.length; i++) {
        IRPTReport tempReport = RPTTargetingEventSourceManager.getInstance().getReport(reportNames[i]);
        try {
          tempReport.removeListener(this.report);
        } catch (RPTAccessException ex) {
        }
      }
    }


    // After this point requestState does nothing, while most delegating methods would throw
    // NullPointerException.
    this.report = null;

    // disconnect inward adapter, so no new nodes are added
    this.inwardAdapter.disconnect();
  }

  /**
   * Get name of this report
   * @return String
   */
  public String getName() {
    return reportName;
  }

  //--------------------------- Implementation of the IRPTReport methods ---------------------------------------
  /** Get runtime information about the reports */
  public IRPTReportRuntimeInfo getRuntimeInfo() throws RPTAccessException {
    return report.getRuntimeInfo();
  }

  /**
   * Get statistics of operations on the Report
   * @return IRPTElementStats statistics for this Report
   */
  public IRPTElementStats getStatistics() throws RPTAccessException {
    return report.getStatistics();
  }

  /** Set spec of the underlying report. */
  public boolean setSpec(IRPTElementSpec spec)
         throws  RPTAccessException, RPTElementStructureException {
    return report.setSpec(spec);

  }

  /**
   * Get spec describing structure of this report.
   */
  public IRPTElementSpec getSpec() throws RPTAccessException {
    return report.getSpec();
  }


  // Local/remote report methods synchronization

  /**
   * Get desired state of this Report
   * @param topicName Topic name.
   * @param query State query
   * @param useSnapshot Snapshot mode
   * @throws RPTAccessException if transport layer is broken
   * @throws RPTIllegalListenerException if the listener is already in the list
   */
  public synchronized void requestState(String topicName, IRPTStateQuery query,
      int useSnapshot) throws RPTAccessException, RPTIllegalListenerException {

    // If system is uninitializing then just return
    if (GlobalSystem.isUninitializing())
      return;

    // A null report means disconnect has already run, so the request is dropped without an error.
    try {
      // Only while the report is still connected
      if (report != null) {
        RPTReportQuerySource source = getReportQuerySource(query);
        source.requestState(topicName, useSnapshot);
      }
    }
    catch (RPTCannotConnectException ex) {
      // The checked connect failure is rethrown as an access exception tagged with this report's
      // name, to match the declared contract.
      throw new RPTReportAccessException(getName(), ex);
    }
  }

  /**
   * Perform handshake operation with the remote report to inquire why
   * incoming events are not processed on the local report.
   * @param topicName String
   * @param query IRPTStateQuery
   */
  public synchronized void handShake(String topicName,
           IRPTStateQuery query) throws
           RPTCannotConnectException {

    // Find appropriate report query for the current listener invocation
    RPTReportQuerySource source = getReportQuerySource(query);
    try {
      source.handShake(topicName);
    }
    catch (CannotConnectException ex) {
      throw new RPTCannotConnectException(ex);
    }
  }

  /**
   * Method returns topic name for the registered query
   * @param query IRPTStateQuery
   * @return String
   */
  public synchronized String getTopicNameForQuery(IRPTStateQuery query) {

    // A null query is stored under RPTReportProxy.nullQuery_, so every null-query caller shares
    // one topic and one source.
    IRPTStateQuery queryKey = (query == null)?
                              RPTReportProxy.nullQuery_:
                              query;
    String topicName = (String)this.topicNames.get(queryKey);
    if (topicName == null) {

      // Create topicName
      topicName = createTopicNameForQuery(queryKey);
      // Topics are created once per query key and then reused, so repeat calls for an equal query
      // return the same topic.
      this.topicNames.put(queryKey, topicName);
    }
    return topicName;
  }

  /** Create topic name for the given query */
  protected String createTopicNameForQuery(IRPTStateQuery query) {
    // Each call consumes a fresh counter value, so it must only run when the map has no entry. For
    // example, on manager "dm" with report "r", the name combines "dm_r" with the process id in
    // base 36, followed by "_0", then "_1", and so on.
    return RPTESInwardEventListenerAdapter.createReportTopic(domainManagerName +
      nameSeparator + getName(), Integer.toString(GlobalSystem.getProcessOperatorNumericId(),
      Character.MAX_RADIX) + nameSeparator + this.topicCounter++);
  }


  /**
   * Event listener notifies callback report about removing last listener
   * for the given query to clean up useless dependencies.
   * @param query IRPTStateQuery
   */
  public synchronized void onLastRemoteListenerRemovedForQuery(
        IRPTStateQuery query) {

      // Query
      IRPTStateQuery queryKey = query == null?
		    RPTReportProxy.nullQuery_:query;

      // Returns immediately if nothing is registered for this query.
      RPTReportQuerySource source = (RPTReportQuerySource)
         this.querySources.get(queryKey);
      if (source != null) {

        // If no more remote listeners depend on the source
        if (!source.doesHaveRemoteListeners()) {

          // remove source
          this.querySources.remove(queryKey);
          // The entry is removed before disconnecting, so a failed disconnect is logged but the
          // source is never retried.
          try {

            // disconnect from source
            source.disconnect();
          }
          catch (RPTAccessException ex) {
            GlobalSystem.getLogFacility().error().write("Cannot disconnect query source");
            GlobalSystem.getLogFacility().error().write(ex);
          }
        }
      }
  }

 /**
  * Find dependent querySource from the store
  * @param query IRPTStateQuery
  * @return RPTReportQuerySource
  */
  protected synchronized RPTReportQuerySource getReportQuerySource(
          IRPTStateQuery query)
      throws RPTCannotConnectException {

    // Query
    IRPTStateQuery queryKey = query == null?RPTReportProxy.nullQuery_:query;
    // Lazily creates and caches one source per query key. Since this is synchronized with the
    // other methods, two callers cannot create duplicates.
    RPTReportQuerySource source = (RPTReportQuerySource)
       this.querySources.get(queryKey);
    if (source == null) {

      // Create report query source
      source = createReportQuerySource(query);
      querySources.put(queryKey, source);
    }
    return source;
  }

 /**
  * Create inbound query source on demand upon inward report access request
  * @param query IRPTStateQuery
  * @return RPTReportQuerySource
  */
  protected RPTReportQuerySource createReportQuerySource(
          IRPTStateQuery query) throws RPTCannotConnectException {
    // The raw query, which may be null, is passed on; getTopicNameForQuery maps null to the shared
    // key.
    return new RPTReportQuerySource(query,
                                                    this.outwardEventListenerAdapterConfig_,
                                                    report, getTopicNameForQuery(query),
                                                    this);
  }


  public void requestState(IRPTEventListener listener, IRPTStateQuery query)
       throws RPTAccessException, RPTIllegalListenerException {
    report.requestState(listener, query);
  }

  public void addListener(IRPTEventListener listener, IRPTStateQuery query)
       throws RPTAccessException, RPTIllegalListenerException {
    // A proxy listener is wired through a remote connection rather than added locally, and only
    // when it belongs to the same domain manager.
    if (listener instanceof RPTReportProxy) {
      RPTReportProxy proxy = (RPTReportProxy) listener;
      String localManagerName = domainManagerName;
      String remoteManagerName = proxy.getManagerName();
      // A proxy from a different manager is rejected, and the error is both logged and thrown.
      if (!localManagerName.equals(remoteManagerName)) {
        String remoteReportName = ((RPTReportProxy) listener).getName();
        GlobalSystem.getLogFacility().error().write(
          "RPTReportProxy.addListener: listener from \"" +
          remoteManagerName + "\" domain manager cannot be added to the " +
          "report from the \"" + localManagerName + "\" domain managers");
        throw new RPTReportAccessException(localManagerName, getName(),
          remoteManagerName, remoteReportName);
      }
      proxy.connectToReport(localManagerName, getName(), query);
    }
    else {

      // An illegal listener is only logged
      try {
        // Unlike the proxy branch, an illegal local listener is logged only and not thrown,
        // despite the declared exception.
        report.addListener(listener, query);
      }
      catch (RPTIllegalListenerException ex) {
        GlobalSystem.getLogFacility().error().write(ex);
      }

    }
  }

  public void removeListener(IRPTEventListener listener)
           throws RPTAccessException {
    report.removeListener(listener);
  }


  // Generic implementation of connecting two remote reports together

  public void connectToReport(String managerName, String reportName, IRPTStateQuery query, UserTicket ticket) throws
      RPTAccessException, RPTIllegalListenerException {
    // A missing manager or report throws here, before the try block, so that failure is not
    // swallowed.
    IRPTReport remoteReport = retrieveReport(managerName, reportName);
    try {
      // An access or illegal-listener error from adding the listener is thrown on; any other
      // failure from this point on, including a failure to record the transaction, is only logged.
      remoteReport.addListener(report, query);

      // Transaction type 4 is written only after the listener was added successfully.
      setTransaction(new RPTUserTransaction(
        RPTUserTransaction.CONNECT_REPORTS,
        ticket, getName(), remoteReport.getName(), new Date(), GlobalSystem.getProcessHandle()));

      GlobalSystem.getLogFacility().debug().write(new Object[] {"Report \"", getName(),
          "\", started listening for report\"" + reportName, "\" on manager \"",
          managerName, "\""});

    } catch (RPTAccessException | RPTIllegalListenerException ex) {
      // No listener was added, so the caller is told the reports are not connected.
      throw ex;
    } catch (Exception ex) {

      // any other failure is logged, not thrown
      GlobalSystem.getLogFacility().error().write("RPTDistributedReport " +
          "connector cannot connect reports");
      GlobalSystem.getLogFacility().error().write(ex);
    }
  }

  public void disconnectFromReport(String managerName, String reportName, UserTicket ticket) throws RPTAccessException {
    IRPTReport remoteReport = retrieveReport(managerName, reportName);
    // Unlike connectToReport, failures here propagate to the caller, and no transaction (type 5)
    // is written if removal fails.
    remoteReport.removeListener(report);

    setTransaction(new RPTUserTransaction(
      RPTUserTransaction.DISCONNECT_REPORTS,
      ticket, getName(), remoteReport.getName(), new Date(), GlobalSystem.getProcessHandle()));

    GlobalSystem.getLogFacility().debug().write(new Object[] {"Report \"", getName(),
        "\", stopped listening for report\"" + reportName, "\" on manager \"",
        managerName, "\""});

  }

  public void requestStateFromReport(String managerName, String reportName, IRPTStateQuery query) throws RPTAccessException,
       RPTIllegalListenerException {
    IRPTReport remoteReport = retrieveReport(managerName, reportName);
    remoteReport.requestState(report, query);
  }

  public void setTransaction(RPTUserTransaction transaction) {
    if (transactionKeeper != null)
      transactionKeeper.setTransaction(transaction);
  }

  protected IRPTReport retrieveReport(String managerName, String reportName) throws RPTAccessException {
    IRPTReportManager manager = RPTReportManagerRegistry.getInstance().getReportManager(managerName);
    if (manager == null) {
      GlobalSystem.getLogFacility().error().write(new Object[] {"Report manager\"",
        managerName, "\" not found, so report \"", getName(),
        "\" cannot start listen for report \"" + reportName, "\""});
      // A null cause is passed because the registry returned no manager rather than raising an
      // error.
      throw RPTAccessException.createCannotAccessManager(managerName, null);
    }

    IRPTReport rptReport = manager.getReport(reportName);
    if (rptReport == null) {
      GlobalSystem.getLogFacility().error().write(new Object[] {"Report \"",
        reportName, "\" not found on manager \"", managerName,
        "\", so report \"" + getName(), "\" cannot start listen for unfound report"});
      throw new RPTReportAccessException(reportName, managerName);
    }
    return rptReport;
  }

}
