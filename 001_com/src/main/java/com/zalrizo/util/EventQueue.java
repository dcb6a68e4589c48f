package com.zalrizo.util;

import com.zalrizo.util.diagnostics.DiagnosableQueueConfig;
import com.zalrizo.util.diagnostics.DiagnosticsCenter;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.diagnostics.IDiagnosableEx;
import com.zalrizo.util.eventqueue.BaseDiagnosable;
import com.zalrizo.util.eventqueue.DiagnosabeQueue;
import com.zalrizo.util.eventqueue.SimpleDiagnosable;
import com.zalrizo.util.log.Logger;
import com.zalrizo.util.map.ObjectCounterMap;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.MenuComponent;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.EventObject;

/**
 * An event queue that processes the posted events in a separate thread.
 */
@SuppressWarnings({ "all" })
public class EventQueue<EventType> implements IEventQueue<EventType>, IEventQueueController, Runnable {

  // Static gate checked at every log site together with the per-instance debug_. Both must be true
  // for anything to be logged.
  static protected boolean Debug_ = true;

  /**
   * The name of this event queue
   */
  protected String name_;

  /**
   * Whether the dispatch thread should be a daemon thread.
   */
  protected boolean daemon_ = true;

  /**
   * Whether this event queue should have debug logs. When set to false,
   * the event queue will not log anything even when global debug is turned on.
   *
   * This is initialized from the global EventQueue debug flag.
   */
  protected boolean debug_ = EventQueue.Debug_;

  /**
   * The thread in which this <code>EventQueue</code> processes
   * the events it contains
   */
  protected Thread dispatchThread_;

  /**
   * The queue of events to be processed by this <code>EventQueue</code>
   */
  protected IQueue<EventType> notificationQueue_;

  /**
   * Optional custom dispatcher of EventType events.
   */
  protected IEventDispatcher<EventType> eventDispatcher_;

  /**
   * The flag that describes the state of this <code>EventQueue</code>
   */
  public volatile boolean stateRunning_;

  /**
   * The flag that describes whether this <code>EventQueue</code>
   * dispatching should be "paused".
   */
  public volatile boolean statePaused_;

  /**
   * The flag that describes whether this <code>EventQueue</code>
   * receiving new events to be dispatched is paused.
   */
  public volatile boolean stateNotReceiving_;

  // True only while the dispatch thread is parked in wait() inside run().
  // waitUntilAllUpdatesProcessed relies on it to detect an idle dispatcher.
  public volatile boolean stateWaiting_;

  protected IEventHandler errorHandler_;
  protected IDiagnosable diagnosable_;
  protected int sizeThreshold_;
  protected int trailingThreshold_;

  protected int debugSizeThreshold_;
  protected int debugSizeIncrement_;

  protected volatile long postedEventCount_;
  protected volatile long processedEventCount_;

  /**
   * The number of events that were posted during dispatching of the previous event.
   * In other words, this field will hold either 0 or 1 unless dispatching is
   * severely trailing behind.
   */
  protected volatile int postedDuringDispatchEventCount_;

  /**
   * The number of events dispatched since the last debug log of the dispatched count,
   * if in debug mode.
   */
  protected volatile int newDispatchedEventCount_;

  protected boolean shouldLogTroubleState_ = true;

  /**
   * Constructs a non-dispatching <code>EventQueue</code> with no name.
   * Call the {@link #startDispatching} method to start dispatching.
   * Care must be taken to call the {@link #stopDispatching} method to stop
   * dispatching.
   */
  public EventQueue() {
    this((String) null);
  }

  /**
   * Constructs a non-dispatching <code>EventQueue</code> with the given name.
   * A default implementation of notification collection queue (ArrayQueueList)
   * is used.
   * <p>
   * Note: To start actual dispatching, you still need to call startDispatching().
   * And don't forget to correctly terminate the <code>EventQueue</code> before
   * releasing any references to it; for example by calling the stopDispatching
   * method.
   *
   * @param name The name of this event queue; if it's null, it will be assigned
   *             name like "EventQueue-hashcode"
   */
  public EventQueue(String name) {
    this((IEventDispatcher<EventType>) null, name);
  }

  public EventQueue(IEventDispatcher<EventType> eventDispatcher, String name) {
    this(eventDispatcher, name, new ArrayQueueList());
  }
  /**
   * Constructs a non-dispatching <code>EventQueue</code> with the given name.
   * <p>
   * Note: To start actual dispatching, you still need to call startDispatching().
   * And don't forget to correctly terminate the <code>EventQueue</code> before
   * releasing any references to it; for example by calling the stopDispatching
   * method.
   *
   * @param name the name for this <code>EventQueue</code>;
   *        if it's null, it will be assigned name like "EventQueue-hashcode".
   * @param notificationQueue the implementation of notification queue for
   *        actually taking on the events posted in postEvent().
   */
  public EventQueue(IEventDispatcher<EventType> eventDispatcher_, String name, IQueue<EventType> notificationQueue) {
    // initialize the data members
    this.eventDispatcher_ = eventDispatcher_;
    debug_ = null == name ? false : Debug_;
    // The name must be set before the Diagnosable is created and registered, since its getName
    // reads name_. A null name yields "EventQueue-<hashCode>".
    setName(name);
    notificationQueue_ = notificationQueue;
    diagnosable_ = new Diagnosable();

    // register this queue with the global diagnostics center, if any
    DiagnosticsCenter diagnosticCenter = GlobalSystem.getDiagnosticsCenter();

    // The lookup uses the name argument as passed, so an unnamed queue is looked up with null
    // rather than its generated name.
    DiagnosableQueueConfig queueConfig = (null != diagnosticCenter) ? diagnosticCenter.getQueueConfig(name) : DiagnosableQueueConfig.getDefalutConfig();
    sizeThreshold_ = queueConfig.getTroubleSizeThreshold();
    trailingThreshold_ = queueConfig.getTroubleTrailingThreshold();
    debugSizeThreshold_ = queueConfig.getDebugSizeThreshold();
    debugSizeIncrement_ = queueConfig.getDebugSizeIncrement();
    // The config's debug flag replaces the value computed from the name above.
    debug_ = queueConfig.isDebug();

    if (null != diagnosticCenter) {
      diagnosticCenter.registerDiagnosable(diagnosable_);
    }
    else {
      // Without a center the default config's thresholds apply, and diagnosable_ is never
      // registered.
      System.out.println("*** warning: could not register with GlobalSystem's DiagnosticsCenter: " + this);
    }
  }

  protected void finalize() throws Throwable {
    // The no-argument form passes -1, so nothing is joined here; the thread is only signalled to
    // stop.
    stopDispatching();
  }

  /**
   * Sets the name of this event queue. If null is specified, the default name,
   * which has the form EventQueue-hashcode, will be assigned.
   * If the dispatching thread exists, it is renamed as well.
   */
  public synchronized final void setName(String name) {
    name_ = (null == name) ? ("EventQueue-" + hashCode()) : name;
    if (null != dispatchThread_) {
      dispatchThread_.setName(name_);
    }
  }

  /**
   * Sets whether to dispatch events using a daemon thread. By default, event
   * dispatching is done using a daemon thread.
   * <p>
   * Note: This method will take effect the next time the dispatching thread
   * is started (that is, if the event queue is currently started, this method
   * does not have any immediate effect).
   * </p>
   */
  public synchronized final void setDaemon(boolean daemon) {
    daemon_ = daemon;
  }

  /**
   * Sets the event dispatcher that is used to dispatch events in this queue.
   */
  public synchronized final void setEventDispatcher(IEventDispatcher<EventType> eventDispatcher_) {
    this.eventDispatcher_ = eventDispatcher_;
  }

  /**
   * Sets the queue that is used to hold notifications to be processed.
   */
  public synchronized final void setNotificationQueue(IQueue<EventType> notificationQueue) {
    notificationQueue_ = notificationQueue;
  }

  /**
   * Starts dispatching events from this <code>EventQueue</code>
   * in a separate thread. If a live dispatching thread is already running,
   * this call has no effect; otherwise a new dispatching thread is created.
   * <p>
   * The dispatch thread is named the same as the name of this
   * <code>EventQueue</code>.
   */
  public synchronized void startDispatching() {
    // if dispatching has already started and isn't dead, then just return.
    if (null != dispatchThread_ && dispatchThread_.isAlive() && isRunning()) {
      return;
    }

    dispatchThread_ = new Thread(this, name_);
    // daemon_ is read only here, so setDaemon takes effect at the next start.
    dispatchThread_.setDaemon(daemon_);
    // set the state that the event dispatching thread is "running"
    stateRunning_ = true;
    // try and run the event dispatching thread
    dispatchThread_.start();
  }

  /**
   * Stops the dispatching of events from this <code>EventQueue</code>.
   * If the event dispatching has been already stopped, this method has no
   * effect.
   */
  public void stopDispatching() {
    // -1 means signal the stop without waiting for the dispatch thread.
    stopDispatching(-1);
  }

  public void stopDispatching(long timeout) {
    synchronized (this) {
      // unset the state that the event dispatching thread is "running", and
      // notify the waiting dispatch thread in case it's waiting
      stateRunning_ = false;
      // This wakes the dispatch thread parked in run() and any callers in
      // waitUntilAllUpdatesProcessed, which both exit once isRunning() is false.
      notifyAll();
    }
    // now wait for the dispatch thread to terminate, after the notify() call
    if (null != dispatchThread_ && dispatchThread_.isAlive() && timeout >= 0 && Thread.currentThread() != dispatchThread_) {
      try {
        dispatchThread_.join(timeout);
      }
      catch (InterruptedException e) {
        // catch if thread.join was interrupted.
      }
    }
    synchronized (this) {
      // With the field cleared, a dispatch thread that is still running fails the currentThread
      // check and exits.
      dispatchThread_ = null;
    }
  }

  /**
   * Pauses the dispatching of the events from this <code>EventQueue</code>.
   * Events will still be added to the queue.
   * If the event dispatching has already been
   * paused, this method has no effect.
   */
  public final synchronized void pauseDispatching() {
    // No notify is needed here; the dispatch thread re-checks isPaused() each time it wakes.
    statePaused_ = true;
  }

  /**
   * Resumes the dispatching of events from this <code>EventQueue</code>
   * which has been paused.  If the queue has alrady been resumed (or was not
   * paused), this method has no effect.
   */
  public final synchronized void resumeDispatching() {
    statePaused_ = false;
    // Wakes the dispatch thread so queued events resume without waiting out the 100 ms poll.
    notifyAll();
  }

  /**
   * Pauses the receiving of events from this <code>EventQueue</code>; dispatching
   * will continue, but no newly posted events will be accepted.
   * If the event recieving has already been paused, this method has no effect.
   */
  public final synchronized void pauseReceiving() {
    // Events posted while this is set are dropped, not queued.
    stateNotReceiving_ = true;
  }

  /**
   * Resumes the receiving of events into this <code>EventQueue</code>.
   * If the queue has already been resumed (or was not
   * paused), this method has no effect.
   */
  public final synchronized void resumeReceiving() {
    stateNotReceiving_ = false;
  }

  /**
   * Accept a generic event and stores it in a <code>Collection</code>
   * for asynchronous dispatching.
   *
   * @param event The event to put on this queue
   */
  public void postEvent(EventType event) {
    postEvent(event, false);
  }

  /**
   * Accept a generic event and stores it at the head of a <code>Collection</code>
   * for asynchronous dispatching.
   *
   * @param event The event to put on this queue
   */
  public void postEventAtHead(EventType event) {
    postEvent(event, true);
  }

  /**
   * Accept a generic event and stores it in a <code>Collection</code>
   * for asynchronous dispatching.
   *
   * @param event The event to put on this queue
   */
  protected void postEvent(EventType event, boolean atHead) {
    // if receiving is paused, then get out of here
    if (stateNotReceiving_) {
      // Dropped events are not counted in postedEventCount_.
      return;
    }
    long timeBefore = System.currentTimeMillis();
    long timeAfter;

    // acquire a lock on this object, so that the queue won't get corrupted.
    synchronized (this) {
      timeAfter = System.currentTimeMillis();

      // put the event in the queue
      if (atHead) {
        // An event pushed to the front is dispatched before every event already waiting.
        notificationQueue_.pushFront(event);
      }
      else {
        notificationQueue_.push(event);
      }
      postedEventCount_++;
      // The dispatch thread resets this to 0 at each pop, so it counts posts since the last pop.
      postedDuringDispatchEventCount_++;

      // if the dispatching is paused, then get out of here
      if (isPaused()) {
        // Returning while paused also skips the throttle sleep and the trailing diagnostics below.
        return;
      }

      // notify (possibly) sleeping dispatching thread that there's something to do
      notifyAll();
    }

    // end of synchronized block

    long timeAfterPost = System.currentTimeMillis();

    // if it took more than 1 ms to get the lock and if the posting of the event took less than 1 ms, put this thread to sleep for 1 ms to allow for the dispatching thread to process the event
    if ((timeAfter - timeBefore) > 1 && timeAfterPost == timeAfter) {
      try {
        Thread.sleep(1);
      }
      catch (InterruptedException e) {
        // Thread.sleep clears the interrupt status when it throws. The diagnostics are skipped for
        // this post.
        return;
      }
    }

    // diagnosable: log if it looks like dispatching is trailing behind
    if (Debug_ && debug_ && GlobalSystem.getLogFacility().debug().getOutputLevel() >= 1 && dispatchThread_ != Logger.getEventQueueThread()) {
      int size = getSize();
      if (null == diagnosable_ || null == diagnosable_.getDiagnosticMessage(true)) {
        // log again the next time the queue gets into trouble
        shouldLogTroubleState_ = true;
      }
      else {
        if (shouldLogTroubleState_) {
          GlobalSystem.getLogFacility().debug().write(new Object[] { "Event queue ", name_, " dispatching is probably trailing behind. ", new Integer(postedDuringDispatchEventCount_), " new events have been posted; queue size is ", new Integer(size) });
          shouldLogTroubleState_ = false;
        }
      }
    }
  }

  /**
   * Returns the first event waiting to be processed in this
   * <code>EventQueue</code> if the queue already had some; otherwise returns
   * null.  It does not remove the event from the queue.
   *
   * @return the first event in this <code>EventQueue</code>, null if the queue
   *         is empty
   */
  public synchronized EventType peekEvent() {
    return notificationQueue_.front();
  }

  /**
   * Removes and returns the first event in this <code>EventQueue</code>
   * waiting to be processed.
   *
   * @return The first event in this <code>EventQueue</code> before this method
   *         was called
   */
  public synchronized EventType pop() {
    return notificationQueue_.pop();
  }

  /**
   * Dispatches a single event. This implementation dispatches the event to the
   * custom event dispatcher if one is set; otherwise to the event source if it
   * is a dispatcher, to an AWT component or menu component source for AWT
   * events, or calls {@link Event#dispatch()} for <code>Event</code>s.
   * <p>
   * It is invoked by the dispatching thread for every event taken from the queue.
   *
   * @param event The generic <code>Object</code> that the
   *        <code>EventQueue</code> delivers
   */
  public void dispatchEvent(final EventType event) {
    // if there is custom dispatcher, use it.
    if (null != eventDispatcher_) {
      // A custom dispatcher takes precedence and receives every event, including those that are
      // not EventObjects.
      eventDispatcher_.dispatchEvent(event);
    }
    else {
      if (!(event instanceof EventObject)) {
        // Without a dispatcher, non-EventObject events are discarded, yet run() still counts them
        // as processed.
        return;
      }
      Object eventSource = ((EventObject) event).getSource();
      // The source's dispatcher is checked before the AWT cases, so an AWT event whose source
      // implements IEventDispatcher goes there.
      if (eventSource instanceof IEventDispatcher) {
        ((IEventDispatcher) eventSource).dispatchEvent(event);
      }
      else {
        if (event instanceof AWTEvent) {
          // An AWT event whose source is neither a Component nor a MenuComponent is discarded.
          if (eventSource instanceof Component) {
            ((Component) eventSource).dispatchEvent((AWTEvent) event);
          }
          else if ((eventSource instanceof MenuComponent)) {
            ((MenuComponent) eventSource).dispatchEvent((AWTEvent) event);
          }
        }
        else if (event instanceof Event) {
          ((Event) event).dispatch();
        }
      }
    }
  }

  /**
   * Sets the error handler for this <code>EventQueue</code>
   *
   * @param errorHandler the new error handler to be used
   */
  public synchronized void setErrorHandler(IEventHandler errorHandler) {
    errorHandler_ = errorHandler;
  }

  /**
   * Clears this <code>EventQueue</code>; removes all events in it
   */
  public synchronized void clear() {
    notificationQueue_.clear();
  }

  /**
   * @return true is this <code>EventQueue</code> is running; false otherwise
   */
  public final boolean isRunning() {
    return stateRunning_;
  }

  /**
   * @return true is this <code>EventQueue</code> has been paused and events
   *         are being added but not dispatched; false otherwise
   */
  public final boolean isPaused() {
    return statePaused_;
  }

  /**
   * @return true is this <code>EventQueue</code> received new events; false
   *         when it is paused and no events are being received
   */
  public final boolean isReceiving() {
    return !stateNotReceiving_;
  }

  /**
   * @return true is this <code>EventQueue</code> is waiting for events; false
   *         otherwise.
   */
  public final boolean isWaiting() {
    return stateWaiting_;
  }

  /**
   * @return true is this <code>EventQueue</code> is empty; false otherwise.
   */
  public final synchronized boolean isEmpty() {
    return notificationQueue_.isEmpty();
  }

  /**
   * @return The size of this <code>EventQueue</code>, i.e. the number of
   *         events pending processing.
   */
  public final synchronized int getSize() {
    return notificationQueue_.size();
  }

  /**
   * @return the name of this <code>EventQueue</code>.
   */
  public final String getName() {
    return name_;
  }

  /**
   * @return the thread in which this <code>EventQueue</code> dispatches events.
   */
  public final Thread getThread() {
    return dispatchThread_;
  }

  /**
   * @return the total number of received events by this <code>EventQueue</code> since it started operation.
   */
  public final long getPostedEventCount() {
    return postedEventCount_;
  }

  /**
   * @return the total number of processed events by this <code>EventQueue</code> since it started operation.
   */
  public final long getProcessedEventCount() {
    return processedEventCount_;
  }

  public final int getSizeThreshold() {
    return sizeThreshold_;
  }

  public final int getTrailingThreshold() {
    return trailingThreshold_;
  }

  public final int getPostedDuringDispatchEventCount() {
    return postedDuringDispatchEventCount_;
  }

  /**
   * @return a string describing the <code>EventQueue</code>. This may be used
   *         for debugging or logging purposes.
   */
  public String toString() {
    return "EventQueue \"" + name_ + "\" [state = " + getStateStringValue() + "; size = " + getSize() + "]";
  }

  /**
   * Returns the string value of the state.
   *
   * @return the string value of the state. This may be used
   *         for human readable form of debugging or logging.
   */
  protected String getStateStringValue() {
    StringBuffer result = new StringBuffer();
    if (isRunning()) {
      if (isPaused()) {
        result.append("paused dispatching");
      }
      else
        result.append("active");

      if (!isReceiving()) {
        result.append("paused receiving");
      }
    }
    else {
      result.append("stopped");
    }
    return result.toString();
  }

  protected void onNotificationQueueIsEmpty() {

  }

  public synchronized void waitUntilAllUpdatesProcessed() {
    // Returns at once if the queue is not running. Otherwise it waits until the queue is empty and
    // the dispatch thread is parked, and the notifyAll in run() re-triggers this check each time
    // that thread starts waiting.
    while (isRunning() && (!isEmpty() || !isWaiting())) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        GlobalSystem.getLogFacility().error().write(e);
        // Restores the interrupt status that wait() cleared.
        Thread.currentThread().interrupt();
        return;
      }
    }

  }

  /**
   * Dispatches the events in this <code>EventQueue</code> one at a time
   * while the queue is running, waiting when the queue is empty or dispatching
   * is paused. The thread ends when the queue is stopped or when another
   * dispatching thread has replaced it.
   */
  public void run() {
    GlobalSystem.getLogFacility().debug().write(2, new Object[] { getName(), " dispatcher thread has been started." });
    // These per-thread counters restart with each dispatch thread; the posted and processed totals
    // carry over.
    newDispatchedEventCount_ = 0;
    postedDuringDispatchEventCount_ = 0;
    if (Debug_ && debug_ && GlobalSystem.getLogFacility().debug().getOutputLevel() >= 1 && dispatchThread_ != Logger.getEventQueueThread()) {
      GlobalSystem.getLogFacility().debug().write(new Object[] { "Event queue has dispatched 0 events; queue size is 0" });
    }
    try {
      while (isRunning()) {
        Object poppedEvent = null;
        try {
          // if this is not the current thread (i.e. stopDispatching has been
          // called and the thread reset to null, and start has been called and
          // another thread has been started), then this thread should die
          if (Thread.currentThread() != dispatchThread_) {
            return;
          }

          // wait until there are events in the queue and dispatching is not paused
          boolean queueIsEmpty = false;
          synchronized (this) {
            // wait if nothing to dispatch or paused dispatching
            while (notificationQueue_.isEmpty() || isPaused()) {
              // stop if this queue has been stopped or this thread has been replaced
              if (!isRunning() || Thread.currentThread() != dispatchThread_) {
                return;
              }
              // wait until an event is received or the thread has been asked to stop
              try {
                // Publishing the waiting state and notifying lets waitUntilAllUpdatesProcessed see
                // an idle dispatcher. wait(100) bounds each sleep, so a stop or replacement is
                // noticed within about 100 ms even without a notify.
                stateWaiting_ = true;
                notifyAll();
                wait(100);
              }
              catch (InterruptedException e) {
                // ignore
              }
              finally {
                // Cleared in finally so the flag is true only while actually inside wait().
                stateWaiting_ = false;
              }
            }
            // Reset under the lock just before the pop, so the count measures posts that arrive
            // while this event is dispatched.
            postedDuringDispatchEventCount_ = 0;
            poppedEvent = pop();
            // Emptiness is sampled at pop time; events posted during dispatch do not cancel the
            // onNotificationQueueIsEmpty callback.
            queueIsEmpty = getSize() == 0 ? true : false;
          }
          // Dispatch runs outside the lock, so posting and the control methods are not blocked by
          // a slow handler, and handlers may post back into this queue.
          dispatchEvent((EventType) poppedEvent);
          processedEventCount_++;
          newDispatchedEventCount_++;
          // diagnosable: log if queue's too large
          if (Debug_ && debug_ && GlobalSystem.getLogFacility().debug().getOutputLevel() >= 1 && dispatchThread_ != Logger.getEventQueueThread()) {
            int size = getSize();
            // The log fires at most once per debugSizeIncrement_ dispatches while the backlog
            // exceeds debugSizeThreshold_. For example, with threshold 100 and increment 500 and
            // the size staying at 150, every 500th dispatch is logged. The counter is reset only
            // when a line is written.
            if (size > debugSizeThreshold_ && newDispatchedEventCount_ >= debugSizeIncrement_) {
              GlobalSystem.getLogFacility().debug().write(new Object[] { "Event queue ", name_, " has dispatched ", new Integer(newDispatchedEventCount_), " events; queue size is ", new Integer(size) });
              newDispatchedEventCount_ = 0;
            }
          }

          if (queueIsEmpty) {
            onNotificationQueueIsEmpty();
          }
        }
        catch (ThreadDeath e) {
          // the thread is being killed; end dispatching
          break;
        }
        catch (Throwable e) {
          // if there's an error handler set, let it process the error; otherwise log it.
          if (null != errorHandler_) {
            // Any other Throwable, Errors included, is reported and the loop continues with the
            // next event. The failed event is not retried, and it is not counted as processed.
            errorHandler_.process(e);
          }
          else {
            GlobalSystem.getLogFacility().error().write(this, 0, e);
          }
        }
      }
    }
    finally {
      // Runs on every exit path, including the early returns above.
      GlobalSystem.getLogFacility().debug().write(2, new Object[] { getName(), " dispatcher thread has been stopped." });
    }
  }

  /**
   * Turn on/off EventQueue debugging for all EventQueues.
   * This only controls whether a class writes to the log, not what level is
   * being logged.
   */
  public synchronized static void setDebug(boolean value) {
    // Affects every queue at once. A queue logs only if its own debug_ is also true.
    Debug_ = value;
  }

  public synchronized void setInstanceLevelDebug(boolean value) {
    debug_ = value;
  }

  /**
   * Assigns a separate <code>IDiagnosable</code> object to this
   * <code>EventQueue</code>. By default, a generic <code>IDiagnosable</code> is maintained
   * in this class to provide diagnostics.
   * The assigned <code>IDiagnosable</code> object is typically more class-specific and provides
   * more accurate and appropriate feedback.
   *
   * @param diagnosable typically a specific non-<code>null</code>
   *        <code>IDiagnosable</code> object; a <code>null</code> parameter is allowed and indicates
   *        that no diagnostic information from this <code>EventQueue</code> will be provided.
   */
  public void assignDiagnosable(IDiagnosable diagnosable) {
    DiagnosticsCenter diagnosticCenter = GlobalSystem.getDiagnosticsCenter();
    // The old diagnosable is unregistered first, so the center never holds both. A null argument
    // leaves nothing registered.
    if (null != diagnosable_ && null != diagnosticCenter) {
      diagnosticCenter.unregisterDiagnosable(diagnosable_);
    }
    diagnosable_ = diagnosable;
    if (null != diagnosable_ && null != diagnosticCenter) {
      diagnosticCenter.registerDiagnosable(diagnosable_);
    }
  }

  /**
   * Sets size and trailing thresholds for the event queue.
   * Trouble diagnostic messages are produced when either
   * the sizeThreshold or the trailingThreshold value is reached.
   *
   * @param sizeThreshold the event queue's diagnostic message will be printed when
   * the total number of events in the event queue reach this value.
   * @param trailingThreshold the trailing threshold of the event queue.
   */
  public synchronized void setTroubleThresholds(int sizeThreshold, int trailingThreshold) {
    // Read on the next getDiagnosticMessage call; the queue config is not consulted again.
    sizeThreshold_ = sizeThreshold;
    trailingThreshold_ = trailingThreshold;
  }

  protected class Diagnosable implements IDiagnosableEx {
    public String getName() {
      return "EventQueue." + (name_);
    }

    public String getDiagnosticMessage(boolean withTroubleOnly) {
      synchronized (EventQueue.this) {
        int size = getSize();
        int posted = postedDuringDispatchEventCount_;
        // With withTroubleOnly false a message is always returned. Otherwise one is returned only
        // past a threshold: for example, with thresholds 1000 and 50, a size of 1000 or 50 posts
        // since the last pop.
        if (!withTroubleOnly || size >= sizeThreshold_ || posted >= trailingThreshold_) {
          StringBuilder message = new StringBuilder(100);
          message.append("state = ").append(getStateStringValue());
          message.append(", size = ").append(size);
          // The posted total is shown only when it differs from the processed total.
          if (postedEventCount_ != processedEventCount_) {
            message.append(", posted = ").append(postedEventCount_);
          }
          message.append(", processed = ").append(processedEventCount_);
          message.append(", new postings = ").append(posted);
          return message.toString();
        }
        return null;
      }
    }

    public String getDetailedMessage() {
      // getDiagnosticMessage(false) never returns null. The lock is released between the two
      // blocks, so the counts below may differ slightly from the summary line.
      StringBuilder message = new StringBuilder(getDiagnosticMessage(false));
      ObjectCounterMap<Class<? extends Object>> classMap = new ObjectCounterMap<Class<? extends Object>>();
      synchronized (EventQueue.this) {
        // Iterated under the queue monitor because postEvent mutates the queue under the same
        // monitor.
        for (Object event : notificationQueue_) {
          classMap.add(event.getClass());
        }
      }
      for (ObjectCounterMap.Entry entry = classMap.getFirstEntry(); entry != null; entry = classMap.getNextEntry()) {
        // A null key is printed as "null".
        String className = (entry.getKey() == null) ? "null" : ((Class<Object>) entry.getKey()).getSimpleName();
        message.append("\n").append(className).append(" count = ").append(entry.getValue());
      }
      return message.toString();
    }
  }

  public static class Simple<T> implements IEventQueue<T>, DiagnosabeQueue<T>, Runnable {
    /**
     * Posting and draining synchronize on this private lock, while setDiagnosable and start/stop
     * synchronize on the instance, so posting never waits on start or stop.
     */
    private final Object lock = new Object();
    private ArrayDeque<T> pendingQueue;
    private ArrayDeque<T> dispatchingBuffer;
    private final String name;
    private Thread dispatchThread;
    private final IEventDispatcher<T> dispatcher;
    IDiagnosable diagnosable_;

    public Simple(IEventDispatcher<T> eventDispatcher, String name) {
      this.name = name;
      // The two deques trade roles on every drain cycle, so both get the same initial capacity.
      this.pendingQueue = new ArrayDeque<T>(0xffff);
      this.dispatchingBuffer = new ArrayDeque<T>(0xffff);
      this.dispatcher = eventDispatcher;
      setDiagnosable(new SimpleDiagnosable<T>());

    }

    public Simple(IEventDispatcher<T> eventDispatcher, String name, IDiagnosable diagnosable) {
      this.name = name;
      this.pendingQueue = new ArrayDeque<T>(0xffff);
      this.dispatchingBuffer = new ArrayDeque<T>(0xffff);
      this.dispatcher = eventDispatcher;
      setDiagnosable(diagnosable);
    }

    @Override
    public String getName() {
      return name;
    }

    public final synchronized void setDiagnosable(IDiagnosable newDiagnosable) {
      DiagnosticsCenter diagnosticCenter = GlobalSystem.getDiagnosticsCenter();
      if (null != diagnosable_) {
        if (null != diagnosticCenter) {
          diagnosticCenter.unregisterDiagnosable(diagnosable_);
        }
        else {
          System.out.println("*** warning: could not unregister from GlobalSystem DiagnosticsCenter for " + name);
        }
      }
      diagnosable_ = newDiagnosable;
      if (null != diagnosable_) {
        if (diagnosable_ instanceof BaseDiagnosable) {
          ((BaseDiagnosable) diagnosable_).setQueue(this);
        }

        if (null != diagnosticCenter) {
          diagnosticCenter.registerDiagnosable(diagnosable_);
        }
        else {
          System.out.println("*** warning: could not register with GlobalSystem DiagnosticsCenter for " + name);
        }
      }
    }

    @Override
    final public void postEvent(T event) {
      synchronized (lock) {
        pendingQueue.addLast(event);
        // Notify only on the empty-to-non-empty transition; the dispatch thread waits only while
        // pendingQueue is empty, and wait(300) bounds any missed wake-up.
        if (pendingQueue.size() == 1) {
          lock.notifyAll();
        }
      } // synchronized

    }

    @Override
    public int size() {
      synchronized (lock) {
        return pendingQueue.size();
      } // synchronized
    }

    @Override
    public Collection<T> getElementsCopy() {
      synchronized (lock) {
        // The copy holds only events not yet moved to the dispatching buffer.
        return new ArrayDeque<T>(pendingQueue);
      } // synchronized
    }

    @Override
    public void run() {
      try {
        while (!Thread.interrupted()) {
          // tmp is the drained buffer from the previous cycle and becomes the new pending queue.
          ArrayDeque<T> tmp = dispatchingBuffer;
          // swap the pending queue with the emptied dispatching buffer
          synchronized (lock) {
            while (pendingQueue.isEmpty()) {
              // An interrupt while waiting ends run() through the outer catch.
              lock.wait(300);
            }
            // Swapping the deques lets producers fill a fresh one while this thread drains outside
            // the lock, so the lock is held only for the swap.
            dispatchingBuffer = pendingQueue;
            pendingQueue = tmp;
          } // synchronized

          while (!dispatchingBuffer.isEmpty() && !Thread.currentThread().isInterrupted()) {
            T event = dispatchingBuffer.poll();
            try {
              // Exceptions are logged per event and the drain continues; Errors end the thread.
              dispatchEvent(event);
            }
            catch (Exception ex) {
              GlobalSystem.getLogFacility().error().write(ex);
            }
          }
        } // while
      }
      catch (InterruptedException e) {
        // terminating
      }
    }

    public int getDispatchingBufferSize() {
      return dispatchingBuffer.size();
    }

    final public void dispatchEvent(final T event) {
      dispatcher.dispatchEvent(event);
    }

    @Override
    synchronized public void startDispatching() {
      // Only one thread is started; after stopDispatching clears the field a new one can start,
      // and pending events are kept.
      if (dispatchThread == null) {
        dispatchThread = new Thread(this, "queue dispatcher(" + name + ")");
        // Non-daemon: a started queue keeps the JVM alive until stopDispatching is called.
        dispatchThread.setDaemon(false);
        dispatchThread.start();
      }
    }

    @Override
    public synchronized void stopDispatching() {
      if (dispatchThread != null) {
        // The interrupt ends the wait or the drain loop, leaving any undispatched events in the
        // buffers. join has no timeout, so it waits for the current event to finish.
        dispatchThread.interrupt();
        try {
          dispatchThread.join();
        }
        catch (Exception zzz) {
        }
        dispatchThread = null;
      }
    }
  }
}
