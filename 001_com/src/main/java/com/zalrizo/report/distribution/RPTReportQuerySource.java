/*
 * Listens to a local report under one state query and republishes its events to remote clients
 * through an outward adapter. A remote client first handshakes, which sends initial events to its
 * topic, and then asks for state with a topic and a query id. Each request clones the query and
 * hands the clone to the report. processEvent matches state events back to requests by that
 * clone's identity, rewraps them with the remote query id and sends them to the request's topic;
 * other non-empty events go to the adapter's regular output. When the adapter's callback fires,
 * the distributed report is told about this query.
 */
package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.distribution.adapters.RPTRemoteStateQuery;
import com.zalrizo.report.distribution.adapters.eventservice.RPTESOutwardEventListenerAdapter;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.INamed;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An event listener on an IRPTReport. The events are
 * specified by a certain query and are sent out
 * via an outward adapter.
 *
 */
public class RPTReportQuerySource implements IRPTEventListener, INamed
{
  private RPTESOutwardEventListenerAdapter outwardAdapter;
  private IRPTReport report;
  private IRPTStateQuery stateQuery;
  private boolean listening;
  private RPTEventExternalizationHelper externalizationHelper;
  /**
   * Guarded by its own monitor, because processEvent and requestState take no other lock.
   */
  private final List<RequestStateInfo> pendingStateRequests;
  private RPTDistributedReport distributedReport;
  
  private static class RequestStateInfo
  {
    private String stateTopicName;
    private int queryId;
    private IRPTStateQuery stateQuery;
    
    public RequestStateInfo(String stateTopicName, IRPTStateQuery stateQuery, int queryId)
    {
      this.stateTopicName = stateTopicName;
      this.queryId = queryId;
      this.stateQuery = stateQuery;
    }

    public String getStateTopicName()
    {
      return stateTopicName;
    }

    public int getQueryId()
    {
      return queryId;
    }

    public IRPTStateQuery getStateQuery()
    {
      return stateQuery;
    }
  }

  public RPTReportQuerySource(IRPTStateQuery stateQuery,
      IOutwardAdapterConfigProvider outwardAdapterConfig,
      IRPTReport report, String publisherIdentifierToken,
      RPTDistributedReport distributedReport)
    throws RPTCannotConnectException
  {
    this.distributedReport = distributedReport;
    this.stateQuery = stateQuery;
    this.report = report;
    pendingStateRequests = new ArrayList<RequestStateInfo>(3);  
    listening = false;
    // The cast requires the factory to return the event-service adapter for this config;
    // onLastRemoteListenerRemoved is passed in as the adapter's callback.
    outwardAdapter = (RPTESOutwardEventListenerAdapter) RPTAdaptersFactory.createOutwardEventListenerAdapter(
        outwardAdapterConfig, publisherIdentifierToken, this::onLastRemoteListenerRemoved);
    
    try
    {
      outwardAdapter.connect();
    }
    catch (CannotConnectException e)
    {
      throw new RPTCannotConnectException(e);
    }
  }

  @Override public String getName()
  {
    return report.getName();
  }
  
  /**
   * Callback method used by the outward adapter. It is invoked when
   * it receives a client's request to initiate its listening.
   * Upon this request, some initial events are sent by it.
   * @param stateRequestTopic a topic. where a state of the report should be sent.
   * @throws CannotConnectException
   */
  public synchronized void handShake(String stateRequestTopic) throws CannotConnectException
  {
    // connect is called again on every handshake, not only in the constructor.
    outwardAdapter.connect();
    outwardAdapter.sendInitialEvents(stateRequestTopic);
  }

  @Override public void processEvent(RPTEvent event)
  {
    if(GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)){
      GlobalSystem.getLogFacility().debug().write(
        RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, event) +
        " query [ " + stateQuery + " ] ", GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
    }
    
    // Runs before the state check, so every forwarded event, rewrapped state events included,
    // carries the helper.
    event = setupEventExternalizationHelper(event);
    // State events without a query take the regular path below.
    if (event instanceof RPTStateEvent && !(((RPTStateEvent)event).getStateQuery() == null))
    {
      RPTStateEvent stateEvent = (RPTStateEvent)event;
      synchronized (pendingStateRequests)
      {
        boolean stateRequestFound = false;
        for (Iterator<RequestStateInfo> iter = pendingStateRequests.iterator(); iter.hasNext();)
        {
          RequestStateInfo info = iter.next();
          
          // This is a reference comparison, so only the exact clone handed to the report matches,
          // not an equal query.
          if (info.stateQuery == ((RPTStateEvent)event).getStateQuery())
          {
            RPTStateEvent eventToFire = new RPTStateEvent(stateEvent.getSource(),
              stateEvent.getEvents(),
              new RPTRemoteStateQuery(info.queryId),
              stateEvent.isFirst(), stateEvent.isLast(),
              stateEvent.getPercentsComplete(),
              stateEvent.isEventDataVolatile());
            // The helper is copied explicitly because the new event is built from the fields only.
            eventToFire.setEventExternalizationHelper(stateEvent.getEventExternalizationHelper());
            // The entry is removed on the last event, but that event is still sent below.
            if (stateEvent.isLast())
              iter.remove();
            outwardAdapter.processEvent(eventToFire, info.stateTopicName);
            stateRequestFound = true;
          }
        }
        // An unmatched state event is only logged; no exception is raised.
        if (!stateRequestFound)
          GlobalSystem.getLogFacility().warning().write("State event " + stateEvent + " wasn't processed by any listener");
      }

    }
    else
    {
      // Empty events are not published.
      if (!event.isEmpty())
        outwardAdapter.processEvent(event);
    }
  }

  public void requestState(String stateTopic, int queryId) 
    throws RPTAccessException, RPTIllegalListenerException
  {
    // A fresh clone per request gives each request a distinct object to match in processEvent,
    // even when two requests use identical queries.
    IRPTStateQuery newQuery = (IRPTStateQuery) stateQuery.clone();
       
    synchronized (pendingStateRequests)
    {
      // Added before the report is asked, so state events it sends during that call already find
      // their request.
      pendingStateRequests.add(new RequestStateInfo(stateTopic, newQuery, queryId));
    }
    if (!listening)
    {
      // The first request registers this source as a listener with the query; later ones only ask
      // for state.
      report.addListener(this, newQuery);
      listening = true;
    }
    else
    {
      report.requestState(this, newQuery);
    }
  }
  
  public void disconnect() throws RPTAccessException
  {
    report.removeListener(this);
    listening = false;
    report = null;
    outwardAdapter.disconnect();
  }
  
  protected void onLastRemoteListenerRemoved()
  {
    distributedReport.onLastRemoteListenerRemovedForQuery(stateQuery);
  }
  
  protected boolean doesHaveRemoteListeners()
  {
    return outwardAdapter.getSubscriberCount() > 0;
  }
  
  /**
   * The helper is created once, from the first event that has a context, using the query's
   * preferred event context. That event is shallow-copied first so the caller's object is not
   * changed, while later events get the helper set directly. Until the helper exists, events
   * without a context are given null.
   */
  protected RPTEvent setupEventExternalizationHelper(RPTEvent event)
  {
    IRPTEventContext context = event.getEventContext();
    
    if ((context != null) && (externalizationHelper == null))
    {
      event = event.getShallowCopy();
      externalizationHelper =
        context.createEventExternalizationHelper(stateQuery.getPreferredEventContext());
    }
    event.setEventExternalizationHelper(externalizationHelper);
    return event;
  }
}
