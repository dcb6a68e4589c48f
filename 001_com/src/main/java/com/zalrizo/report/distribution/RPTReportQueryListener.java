/*
 * Mirrors one remote report, filtered by one state query, for local listeners. An inward adapter
 * delivers remote events into processEvent, and an outward adapter sends handshakes, connection
 * setup and state requests back. The first addListener or requestState connects and blocks in
 * connectAndAwaitInitialEvents until processEvent has seen both initial events and called
 * initConnection, signalling through the lock object. Listeners added under a query are held until
 * their own state snapshot ends, matched by the query id kept in pendingStateRequests, and only
 * then join the active listeners. Once no listeners and no pending requests remain, it disconnects
 * and resets its flags, so the next call handshakes again.
 */
package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportAccessException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.distribution.adapters.IRPTInwardEventListenerAdapter;
import com.zalrizo.report.distribution.adapters.IRPTOutwardReportAdapter;
import com.zalrizo.report.distribution.adapters.RPTRemoteStateQuery;
import com.zalrizo.report.distribution.adapters.eventservice.RPTInitialEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.INamed;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An event listener thar remotely listens to some events from IRPTReport. The events are
 * specified by a certain query.
 *
 */
public class RPTReportQueryListener implements IRPTEventListener, INamed
{
  /**
   * Read from the system property "RPTReportQueryListener.DEBUG"; when true, a failed handshake
   * also dumps all thread stacks to the log.
   */
  static final boolean Debug_ = Boolean.getBoolean(RPTReportQueryListener.class.getSimpleName() + ".DEBUG");
  /**
   * Milliseconds that one event may take in processEvent before a warning is logged; the property
   * "RPTReportQueryListener.EventProcessingTimeThreshold" overrides the default of 1000.
   */
  static final long EventProcessingTimeThreshold_ = Long.getLong(RPTReportQueryListener.class.getSimpleName() + ".EventProcessingTimeThreshold", 1000L);
  
  /**
   * Links a state request's query id to the listener waiting for its answer. The listener becomes
   * null once that listener is removed, so later state events for the id are swallowed.
   */
  private static class RequestStateInfo
  {
    private int queryId;
    private IRPTEventListener listener;
    
    public RequestStateInfo(int qId, IRPTEventListener l) {
      this(qId, l, false);
    }      
    
    public RequestStateInfo(int qId, IRPTEventListener l, boolean onHold)
    {
      queryId = qId;
      listener = l;
      listenerOnHold = onHold;
    }
    
    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * the value passed to the constructor wins over this false.
     */
    private boolean listenerOnHold = false;    
  }
  
  /**
   * Upper bound in milliseconds for the summed waits in connectAndAwaitInitialEvents, read from
   * the ReportHandShakeTimeout property; a non-numeric value makes parseInt throw when the class
   * initializes.
   */
  private static final int handShakeTimeoutMillis =
    Integer.parseInt(System.getProperty("ReportHandShakeTimeout", "30000"));
  
  private IRPTStateQuery stateQuery;
  /**
   * Ids come out as 0, 1, 2 and so on; after Integer.MAX_VALUE the increment wraps to a negative
   * value.
   */
  private int queryIdCounter = 0;
  private RPTReportProxy reportProxy;
  private LocalListeners localListeners = new LocalListeners();
  private IRPTInwardEventListenerAdapter inwardAdapter;
  private IRPTOutwardReportAdapter outwardAdapter;
  /**
   * Used only for the handshake wait. processEvent takes this lock without taking this object's
   * monitor, so it can wake a caller that is waiting here while still holding the monitor in
   * addListener or requestState.
   */
  private Object lock = new Object();
  /**
   * Set by the initial event of kind 1 (this flag) and of any other kind (the next one);
   * connection setup needs both, and stopListening clears them.
   */
  private boolean initialEventOneReceived = false;
  private boolean initialEventTwoReceived = false;
  private boolean connected = false;
  private RPTAccessException connectionError = null;
  /**
   * Outstanding state requests in the order they were sent; processStateEvent drops an entry when
   * its last state event arrives, and stopListening clears the list.
   */
  private List<RequestStateInfo> pendingStateRequests;
  
  public RPTReportQueryListener(RPTReportProxy reportProxy, IRPTStateQuery stateQuery,
      IRPTOutwardReportAdapter outwardReportAdapter,
      IInwardAdapterConfigProvider configProvider)
    throws RPTCannotConnectException
  {
    this.stateQuery = stateQuery;
    outwardAdapter = outwardReportAdapter;
    this.reportProxy = reportProxy;
    pendingStateRequests = new ArrayList<RequestStateInfo>();
    
    try
    {
      inwardAdapter = RPTAdaptersFactory.createInwardEventListenerAdapter(
          configProvider, this, outwardAdapter.getTopicNameForQuery(stateQuery), reportProxy.getName());
    }
    catch (RPTAccessException e)
    {
      throw new RPTCannotConnectException(e);
    }
  }
  
  public synchronized void removeListener(IRPTEventListener listener)
    throws RPTAccessException
  {
    localListeners.removeListener(listener);
    // Entries stay in place with a null listener, so the state events still arriving for that
    // query id are matched and swallowed until the last one removes the entry.
    for (RequestStateInfo info : pendingStateRequests)
    {
      if (listener.equals(info.listener))
        info.listener = null;
    }
    // While requests are still open, disconnecting is left to processStateEvent, which checks
    // again once the list is empty.
    if (pendingStateRequests.size() == 0)
      stopEventListeningIfNobodyListensMe();      
  }

  public synchronized void addListener(IRPTEventListener listener)
    throws RPTAccessException, RPTIllegalListenerException
  {
    // The first listener triggers the connection; if the blocking wait throws, the listener is not
    // registered.
    if (localListeners.getListenerCount() == 0 && !isListening())
      connectAndAwaitInitialEvents();
  
    // Without a query there is no snapshot to wait for, so the listener becomes active at once.
    if (stateQuery == null)
    {
      localListeners.addListener(listener);
    }
    else
    {
      // Comparison is by equals on the wrapped listener, so adding the same listener twice sends
      // no second state request.
      if (localListeners.containsListener(listener) ||
          localListeners.containsListenerOnHold(listener))
        return; // Alread listening
      // A held listener gets only status and system events until the last state event of its
      // request moves it to the active list.
      localListeners.addListenerOnHold(listener);
      RequestStateInfo info = new RequestStateInfo(generateUniqueQueryId(), listener, true); 
      pendingStateRequests.add(info);
      // The answer comes back on the inward adapter's state topic, tagged with this id, which
      // processStateEvent uses to find the entry.
      outwardAdapter.requestState(inwardAdapter.getTopicNameForStateEvent(),
        stateQuery, info.queryId);
    }
  }

  /**
   * Asks for one state snapshot for the listener without registering it for regular events. The
   * entry is not on hold, so nothing is moved to the active list after the last state event.
   */
  public synchronized void requestState(IRPTEventListener listener)
    throws RPTAccessException, RPTIllegalListenerException
  {
    int qId = generateUniqueQueryId();
    RequestStateInfo info = new RequestStateInfo(qId, listener);
    
    pendingStateRequests.add(info);
    if (!isListening())
      connectAndAwaitInitialEvents();
    outwardAdapter.requestState(inwardAdapter.getTopicNameForStateEvent(),
        stateQuery, qId);
  }
    
  /**
   * Called by the inward adapter for each incoming event. It is not synchronized, so the
   * initial-event branch can run while another thread holds this object's monitor and waits on
   * lock.
   */
  @Override public void processEvent(RPTEvent event)
  {
    if(GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)){
      GlobalSystem.getLogFacility().debug().write(
        RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, event) +
        " query [ " + stateQuery + " ] ", GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
    }
    
    if (event instanceof RPTInitialEvent)
    {
      // Kind 1 sets the first flag and any other kind counts as the second, so two events of kind
      // 1 never complete the pair.
      if (((RPTInitialEvent)event).getInitialEventKind() == 1)
        initialEventOneReceived = true;
      else
        initialEventTwoReceived = true;

      if (initialEventOneReceived && initialEventTwoReceived) // Received both initial events
      {
        // Initial events repeat with every handshake round; once connected, a repeated pair does
        // not call initConnection again.
        if (!connected)
        {
          try
          {
            outwardAdapter.initConnection(stateQuery);
            connected = true;
            connectionError = null;
          }
          catch (RPTAccessException e)
          {
            // Stored for the waiting thread, which rethrows it after it wakes.
            connectionError = e;
          }
        }
        synchronized (lock)
        {
          lock.notifyAll();
        }
      }
    } else if (isListening())
    {
      // System events reach the report proxy first and then the local listeners.
      if(RPTEvent.isSystemEvent(event)){
        reportProxy.processEvent(event);
      }
      long start = System.currentTimeMillis();
      processRegularEvent(event);
      long end = System.currentTimeMillis();
      // The timing covers the whole delivery to local listeners. With the default threshold, a
      // 1500 ms delivery is logged, and an event of weight 20 or less is shown by its toString.
      if ((end - start) > EventProcessingTimeThreshold_)
      {
        // Heavy events are described only by class name and weight
        String additionalInfo = event.getWeight() > 20 ? event.getClass().getSimpleName() + "(weight=" + event.getWeight() + ")" : event.toString();
        GlobalSystem.getLogFacility().warning().write("It took " + (end - start) + " millis to process " + additionalInfo + ". Listeners shouldn't block event thread for such a long time");
      }
    }
  }
  
  /**
   * Synchronized, so event deliveries, listener changes and state requests never interleave. State
   * events go to request matching and all other events go to the active listeners.
   */
  public synchronized void processRegularEvent(RPTEvent event)
  {
    // Events whose source is already set keep it.
    if (event != null && event.getSource() == null)
    {
      event.setSource(reportProxy); // To notify all the listeners that a proxy is an actual source of this event
    }
    if (event instanceof RPTStateEvent)
    {
      processStateEvent((RPTStateEvent)event);
    }
    else
    {
      localListeners.fireRPTEvent(event);
      // System events also reach listeners on hold
      if(RPTEvent.isSystemEvent(event)){
        localListeners.fireRPTEventForListenersOnHold(event);
      }
    }
  }

  /**
   * Runs with this object's monitor held by processRegularEvent while it iterates over and removes
   * from pendingStateRequests.
   */
  protected void processStateEvent(RPTStateEvent event)
  {
    // A state event carrying any other query type fails this cast with a ClassCastException.
    RPTRemoteStateQuery remoteQuery = (RPTRemoteStateQuery) event.getStateQuery();
    boolean sourceFound = false;
    
    for (Iterator<RequestStateInfo> iter = pendingStateRequests.iterator(); iter.hasNext();)
    {
      RequestStateInfo info = iter.next();
      // A state event without a query matches no entry and falls through to the active listeners
      // below.
      if (remoteQuery != null && remoteQuery.getQueryId() == info.queryId)
      {
        sourceFound = true;
        if (info.listener == null)
        {
          if (event.isLast())
            iter.remove();
          continue;
        }
        // The remote id query is replaced by this listener's own stateQuery, so receivers see the
        // query they registered for; all other fields are copied unchanged.
        RPTStateEvent eventToFire = new RPTStateEvent(
            event.getSource(), event.getEvents(), stateQuery,
              event.isFirst(), event.isLast(), event.getPercentsComplete(), event.isEventDataVolatile());
        
        info.listener.processEvent(eventToFire);
        // Only the last event of a snapshot ends the request, and a held listener becomes active
        // right after receiving it, under the same monitor as later regular deliveries.
        if (event.isLast())
        {
          iter.remove();
          if (info.listenerOnHold)
            localListeners.moveListenerFromHold(info.listener);
        }
      }
    }
    // State events whose id matches no entry are still delivered, to every active listener.
    if (!sourceFound)
    {
      localListeners.fireRPTEvent(event);
    }
    try
    {
      // Completing the last request may make disconnecting possible; a failure is only logged,
      // because this method has no caller to report it to.
      if (pendingStateRequests.size() == 0)
        stopEventListeningIfNobodyListensMe();
    }
    catch (RPTAccessException e)
    {
      GlobalSystem.getLogFacility().error().write("Cannot stop listening for remote report because of error:", e);
    }
  }

  /**
   * Both conditions are required: disconnecting is skipped when not connected, and held listeners
   * count as listeners.
   */
  protected synchronized void stopEventListeningIfNobodyListensMe() throws RPTAccessException
  {
    if (nobodyListensMe() && isListening())
      stopListening();
  }

  protected synchronized boolean nobodyListensMe()
  {
    return localListeners.getListenerCount() == 0;
  }

  /**
   * Not synchronized itself; each caller in this class holds this object's monitor.
   */
  protected int generateUniqueQueryId()
  {
    return queryIdCounter++;
  }

  synchronized IRPTEventListener[] getListeners()
  {
    return localListeners.getListeners();
  }

  @Override
  public String getName()
  {
    return reportProxy.getName();
  }  

  /**
   * Blocks until both initial events arrive and the connection is initialised, sending a fresh
   * handshake before each wait. Waits grow by 1.5x from 50 ms: 50, 75, 112... The loop ends after
   * 100 rounds or once the total wait exceeds the handshake timeout. It must not run on the shared
   * inward adapter thread, because that thread delivers the initial events and would deadlock.
   */
  private void connectAndAwaitInitialEvents() throws RPTAccessException
  {
    if (Thread.currentThread().getName().equals("Shared inward adapter for all report proxies"))
      throw new IllegalStateException("Cannot start listening from ES thread");
    try
    {
      inwardAdapter.connect();
      
      String stateEventTopicName = inwardAdapter.getTopicNameForStateEvent();
      
      // Because lock is held from the connected check through each wait, processEvent can issue
      // its notifyAll only while this thread is waiting, so a wake-up is not lost.
      synchronized (lock)
      {
        int maxIterationCount = 100;
        long waitTime = 50;
        double waitTimeCoefficient = 1.5;
        int elapsedIterationCount = 0;
        int elapsedWaitTime = 0;
        connectionError = null;
  
        while (true)
        {
          // Checked before each handshake, so a connection completed during the previous wait
          // returns without sending another handshake.
          if (connected)
            return;
          elapsedIterationCount++;
          // The handshake is resent every round, so a lost initial event is asked for again.
          outwardAdapter.handShake(stateQuery, stateEventTopicName);
   
          try
          {
            // The wait may end early on notifyAll, but the full waitTime is still added, so
            // elapsedWaitTime counts the budget rather than real time.
            lock.wait(waitTime);
            elapsedWaitTime += waitTime;
          }
          catch (Exception e)
          {
            System.err.println(e);
          }
          if (connectionError != null)
            throw connectionError;
          // With the default 30000 ms, the waits run 50, 75, 112 and on up to 9679, summing to
          // 28941 after 14 rounds; the 15th wait of 14518 brings the sum to 43459, past the limit,
          // so the 100-round cap is not reached.
          if (elapsedIterationCount > maxIterationCount ||
              // limit for total waiting time
              elapsedWaitTime > handShakeTimeoutMillis)
            break;
          waitTime *= waitTimeCoefficient;
        }
        
        // The message depends on which flag is set: if the non-kind-1 initial event arrived, the
        // text points at the query's equals and hashCode.
        if (initialEventTwoReceived)
        {
          GlobalSystem.getLogFacility().error().write(
              "Report query listener with query [" + stateQuery + "] for report \""
              + outwardAdapter.getName() + "\"" +
                  " could not get initial events for" +
                  " regular topic. " +
                  "\n!!!!CHECK QUERY's equals() & hashCode() METHODS. " +
                  "It's highly possible that event cannot come because of this incorrect query:" + stateQuery);          
        }
        else
        {
          GlobalSystem.getLogFacility().error().write(
              "Report query listener with query [" + stateQuery + "] " +
              "could not get initial events from report \"" + outwardAdapter.getName() + "\"");
        }
        if (Debug_)
          SystemUtilities.dumpAllStacksToLog();
        throw new RPTReportAccessException(outwardAdapter.getName());
      }
    }
    catch (CannotConnectException e)
    {
      // A connection failure of the inward adapter is reported with the proxy name and the adapter
      // kind.
      throw new RPTReportAccessException(e, reportProxy.getName(), inwardAdapter.getAdapterKind());
    }
  }

  /**
   * Runs with the monitor held. Clearing connected makes isListening false, so the next
   * addListener or requestState runs the whole handshake again, and state events still in flight
   * for the cleared requests are dropped in processEvent.
   */
  private void stopListening() throws RPTAccessException
  {
    pendingStateRequests.clear();
    inwardAdapter.disconnect();
    initialEventOneReceived = false;
    initialEventTwoReceived = false;
    connected = false;
  }
  
  public boolean isListening()
  {
    return connected;
  }
  
  /**
   * Wraps each local listener. With queueEvents it hands events to its own EventQueue, whose
   * dispatcher calls dispatchEvent back; without it, it calls the listener directly on the
   * delivering thread.
   */
  private static class QueuingListener implements IRPTEventListener, IEventDispatcher
  {
    private IRPTEventListener redirectTarget;
    private EventQueue eventQueue;

    public QueuingListener(IRPTEventListener redirectTarget, boolean queueEvents)
    {
      if (queueEvents)
      {
        String queueDescription = "RPTReportQueryListener event queue";
        if (redirectTarget instanceof IRPTReport)
          queueDescription += " for report \"" + ((IRPTReport)redirectTarget).getName() + "\"";
        eventQueue = new EventQueue(queueDescription);
        eventQueue.setEventDispatcher(this);
        eventQueue.startDispatching();
      }
      this.redirectTarget = redirectTarget;
    }
    
    public void processEvent(RPTEvent event)
    {
      if (eventQueue != null)
      {
        // Volatile events are cloned before queuing, since queued delivery happens after
        // processEvent has returned.
        eventQueue.postEvent(event.isEventDataVolatile() ? event.clone() : event);
      }
      else
      {
        redirectTarget.processEvent(event);
      }
    }
    
    public void dispatchEvent(Object event)
    {
      redirectTarget.processEvent((RPTEvent)event);
    }
    
    public IRPTEventListener getListenerToRedirect()
    {
      return redirectTarget;
    }

    public void stopDispatching()
    {
      if (eventQueue != null)
        eventQueue.stopDispatching();
    }
  }
    
  /**
   * Active listeners receive all events; held ones receive only status and system events until
   * their snapshot ends. Both lists hold QueuingListener wrappers and are searched by the wrapped
   * listener's equals.
   */
  private class LocalListeners
  {
    private List<IRPTEventListener> activeListeners = new ArrayList<IRPTEventListener>(10);
    private List<IRPTEventListener> inactiveListeners = new ArrayList<IRPTEventListener>(10);

    public LocalListeners()
    {
    }
    
    public boolean containsListener(IRPTEventListener listener)
    {
      return indexOfListener(activeListeners, listener) >= 0;      
    }
    
    public boolean containsListenerOnHold(IRPTEventListener listener)
    {
      return indexOfListener(inactiveListeners, listener) >= 0;      
    }

    public void addListener(IRPTEventListener listener)
    {
      if (containsListener(listener))
        return;
      
      // The config decides, per listener, whether the wrapper gets its own queue; the status event
      // announces the new listener to every active listener, the new one included.
      activeListeners.add(new QueuingListener(listener, reportProxy.getConfig().shouldCreateThreadPerListener()));
      RPTEventSourceStatusEvent statusEvent = new RPTEventSourceStatusEvent(reportProxy,
          listener, stateQuery);
      fireRPTEvent(statusEvent);
    }

    /**
     * Unlike addListener there is no duplicate check here; the outer addListener checks both lists
     * before calling it.
     */
    public void addListenerOnHold(IRPTEventListener listener)
    {
      RPTEventSourceStatusEvent statusEvent = new RPTEventSourceStatusEvent(reportProxy,
          listener, stateQuery);
      // add listener
      inactiveListeners.add(new QueuingListener(listener, reportProxy.getConfig().shouldCreateThreadPerListener()));
      fireRPTEventForListenersOnHold(statusEvent);
      fireRPTEvent(statusEvent);
    }

    public void moveListenerFromHold(IRPTEventListener listener)
    {
      int pos = indexOfListener(inactiveListeners, listener);
      if (pos < 0)
        return;
      
      IRPTEventListener l = inactiveListeners.remove(pos);
      // contains compares wrapper objects, so this only stops the same wrapper from being added
      // twice.
      if (!activeListeners.contains(l))
        activeListeners.add(l);
    }

    public void removeListener(IRPTEventListener listener)
    {
      // The held list is searched only if the listener was not active.
      if (!removeListenerFrom(listener, activeListeners))
        removeListenerFrom(listener, inactiveListeners);
    }
    
    private boolean removeListenerFrom(IRPTEventListener listener, List list)
    {
      int pos = indexOfListener(list, listener);
      if (pos >= 0)
      {
        QueuingListener queuingListener = (QueuingListener)list.remove(pos);
        
        RPTEventSourceStatusEvent statusEvent = new RPTEventSourceStatusEvent(reportProxy, listener);
        // The removed listener receives the status event through its own wrapper before its queue
        // stops; held and active listeners then receive it too.
        queuingListener.processEvent(statusEvent);
        queuingListener.stopDispatching();
        fireRPTEventForListenersOnHold(statusEvent);
        fireRPTEvent(statusEvent);
        return true;
      }
      return false;
    }

    /**
     * Held listeners count too, so a listener still waiting for its snapshot keeps the connection
     * open.
     */
    public int getListenerCount()
    {
      return activeListeners.size() + inactiveListeners.size();
    }
    
    public void fireRPTEvent(RPTEvent event)
    {
      int curSize = activeListeners.size();
      // Iterates from the end and re-reads the size after each call, keeping get in range when a
      // listener removes itself during dispatch. For example, with 3 listeners, if the one at
      // index 2 removes itself, index 1 is still below the new size of 2 and is called next.
      for (int i = curSize - 1; i >= 0 && i < curSize; i--, curSize = activeListeners.size())
      {
        activeListeners.get(i).processEvent(event);
      }
    }
    
    public void fireRPTEventForListenersOnHold(RPTEvent event)
    {
      int sz = inactiveListeners.size();
      for (int i = 0; i < sz; i++)
        inactiveListeners.get(i).processEvent(event);
    }
    
    public String toString()
    {
      return "Active listeners: " + activeListeners + "\nInactive listeners: " + inactiveListeners;
    }
    
    /**
     * Returns the wrappers, not the registered listeners.
     */
    IRPTEventListener[] getListeners()
    {
      return activeListeners.toArray(new IRPTEventListener[activeListeners.size()]);
    }
    
    /**
     * The cast requires every entry to be a QueuingListener, and equals is called on the wrapped
     * listener.
     */
    private int indexOfListener(List listenersList, IRPTEventListener listener)
    {
      for (int i = 0; i < listenersList.size(); i++)
      {
        if (((QueuingListener)listenersList.get(i)).getListenerToRedirect().equals(listener))
          return i;
      }
      return -1;
    }
  }
}
