package com.zalrizo.util.multibin;

import com.zalrizo.util.Event;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IEventHandler;
import com.zalrizo.util.IEventQueue;
import com.zalrizo.util.IEventQueueController;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.DiagnosableQueueConfig;
import com.zalrizo.util.diagnostics.DiagnosticsCenter;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.diagnostics.IDiagnosableEx;
import com.zalrizo.util.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Event thread supporting multiple bins of events.
 */
public class MultiBinEventThread<T> implements IEventQueue<T>, IEventQueueController, Runnable {

  /** Creates the event thread over the given bin manager. */
  public MultiBinEventThread(IEventDispatcher<T> eventDispatcher_, String name, @Nonnull IBinManager<T> multiBinManager_) {
  	// The diagnosable must exist before setName runs, because setName registers it with the
  	// diagnostics center.
  	diagnosable_ = new Diagnosable();
  	this.eventDispatcher_ = eventDispatcher_;
  	debug_ = (null == name ? false : Debug_);
  	// The bin manager must be assigned before setName, which locks on it.
  	this.multiBinManager_ = multiBinManager_;
  	setName(name);  
  }

  /**
   * Close this event thread and all underlying resources.
   */
  public final void close() {
    // Stopping, closing and waking all happen under the queue lock, so no poster or dispatcher
    // sees a half-closed state.
    synchronized (multiBinManager_) {
      stopDispatching();
      multiBinManager_.close();
      // This wakes posters blocked on the high watermark and the dispatch thread. Both then see
      // that dispatching is no longer running and leave.
      multiBinManager_.notifyAll();
      if (null != diagnosable_) {
        GlobalSystem.getDiagnosticsCenter().unregisterDiagnosable(diagnosable_);
      }
    }
  }

  /**
   * Close this event thread and all underlying resources for completeness (not
   * recommended to rely on this).
   */
  @Override
  public void finalize() {
    // The superclass finalizer failing must not prevent close from running, so its error is logged
    // and close still follows.
    try {
      super.finalize();
    } catch (Throwable e) {
      GlobalSystem.getLogFacility().error().write(e);
    }
    
    close();
  }

  /**
   * Set the queue size at which posting threads start to wait.
   */
  public final void setHighWatermark(int highWatermark_) {
    synchronized (multiBinManager_) {
      this.highWatermark = highWatermark_;
    }
  }

  /**
   * Set the queue size at or below which waiting posting threads may resume.
   */
  public final void setLowWatermark(int lowWatermark_) {
    // Only negative values are rejected here. Nothing checks that the low watermark stays below
    // the high watermark.
    if (lowWatermark_ < 0) {
      throw new IllegalArgumentException(lowWatermark_ + " is invalid, lowWatermark cannot be negative");
    }
    
    synchronized (multiBinManager_) {
      this.lowWatermark = lowWatermark_;
    }
  }

  /**
   * Enable/disable log messages about watermarks.
   */
  public final void setIsLoggingWatermark(boolean isLoggingWatermark_) {
    this.isLoggingWatermark = isLoggingWatermark_;
  }

    
  /**
   * Set name of event queue for logging and/or diagnostic purposes.
   * 
   * @param name_ Event thread name.
   */
  public final void setName(String name_) {
    synchronized (multiBinManager_) {
      DiagnosticsCenter diagnosticsCenter = GlobalSystem.getDiagnosticsCenter();
      if (null != diagnosticsCenter) {
        // A previous registration is removed first, so the diagnosable is not left registered
        // under an old name.
        if (null != this.name_) {
          diagnosticsCenter.unregisterDiagnosable(diagnosable_);
        }
      }
      // A null name falls back to a name built from the identity hash, so the queue always has a
      // non-null name.
      this.name_ = (null == name_ ? "MultiBinEventThread-" + this.hashCode() : name_);
      if (null != dispatchThread_) {
        // rename the dispatch thread if it exists
        dispatchThread_.setName(this.name_);
      }
      // Thresholds and the debug flag are looked up by the argument as passed, not by the fallback
      // name. Without a diagnostics center, the default configuration is used.
      DiagnosableQueueConfig queueconfig = (null != diagnosticsCenter 
          ? diagnosticsCenter.getQueueConfig(name_) : DiagnosableQueueConfig.getDefalutConfig());
      sizeThreshold_ = queueconfig.getTroubleSizeThreshold();
      trailingThreshold_ = queueconfig.getTroubleTrailingThreshold();
      debugSizeThreshold_ = queueconfig.getDebugSizeThreshold();
      debugSizeIncrement_ = queueconfig.getDebugSizeIncrement();
      // This overwrites any instance debug flag set earlier, including the one the constructor
      // chose.
      debug_ = queueconfig.isDebug();
      
      if (null != diagnosticsCenter && null != this.name_) {
        diagnosticsCenter.registerDiagnosable(diagnosable_);
      }
      else {
        System.out.println("*** warning: could not register with GlobalSystem's DiagnosticsCenter: " + this);
      }
    }
  }
  

  /**
   * Set thread as daemon.
   * 
   * @param daemon_ Daemon flag.
   */
  public final void setDaemon(boolean daemon_) {
    this.daemon_ = daemon_;
  }



  /**
   * @param bufferingOnThreshold_ number of queued events at which the dispatch thread is notified
   * (zero or less disables buffering)
   * @param bufferedNotificationTimeout_ timeout before notifying the dispatcher thread of a queueing event
   */
  public final void setBufferingParams(int bufferingOnThreshold_, int bufferedNotificationTimeout_) {
    synchronized (multiBinManager_) {
      bufferingThreshold_ = bufferingOnThreshold_;
      bufferingTimeout_ = bufferedNotificationTimeout_;
    }
  }

  
  /**
   * Start event dispatching.
   */
  @Override
  public void startDispatching() {
    synchronized (multiBinManager_) {
      // A live thread is reused only while the running flag is set. After a stop, a fresh thread
      // is created even if the old one has not yet died.
      if (null != dispatchThread_ && dispatchThread_.isAlive() && isRunning()) {
        return;
      }
   
      dispatchThread_ = new Thread(this, name_);
      dispatchThread_.setDaemon(daemon_);
      // The flag is set before start, so the new thread's loop does not find itself stopped and
      // exit at once.
      isRunning_.set(true);
      dispatchThread_.start();
    }
  }

  /**
   * Stop dispatching and return to state where events can be posted, but will 
   * not be dispatched until startDispatching and/or resumeDispatching is called.
   */
  @Override
  public void stopDispatching() {
    // do not wait for pending dispatch to complete:
    stopDispatching(-1);
  }
  
  /**
   * Stop dispatching and return to state where events can be posted, but will 
   * not be dispatched until startDispatching and/or resumeDispatching is called.
   * 
   * @param timeoutMillis timeout to wait for pending dispatch to complete (negative: no wait).
   */
  public final void stopDispatching(long timeoutMillis) {
    final Thread stoppedThread;
    synchronized (multiBinManager_) {
      isRunning_.set(false);
      // This wakes the dispatcher and any posters blocked on the watermark, so they can notice the
      // stop.
      multiBinManager_.notifyAll();
      
      if (null == dispatchThread_ || !dispatchThread_.isAlive()) {
        return;
      }
      
      stoppedThread = dispatchThread_;
  
      // Clearing the reference makes the old thread's loop see it is no longer the assigned thread
      // and return, even if it is still finishing an event.
      dispatchThread_ = null;
    }

    // The dispatch thread never joins itself; that would block until the timeout or forever. A
    // negative timeout skips the wait.
    if (timeoutMillis >= 0 && Thread.currentThread() != stoppedThread) {
      try {
        stoppedThread.join(timeoutMillis);
      } catch (InterruptedException e) {
      }
    }
  }
  
  @Override
  public final void pauseDispatching() {
    // No notify is needed to pause. The dispatcher checks the flag before each pop and then waits.
    isPaused_.set(true);
  }

  @Override
  public final void resumeDispatching() {
    synchronized (multiBinManager_) {
      // Paused posts queue events without a wake-up, so resuming must notify or they would sit
      // until the next post.
      isPaused_.set(false);
      multiBinManager_.notifyAll();
    }
  }
  
  /**
   * Stop accepting posted events.
   */
  public final void pauseReceiving() {
    // While set, posted events are dropped silently rather than queued.
    isNotReceiving_.set(true);
  }
  
  /**
   * Accept posted events again.
   */
  public final void resumeReceiving() {
    isNotReceiving_.set(false);
  }
  
  /**
   * Post event to end of event queue.
   *
   * @param msg Event to post.
   */
  @Override
  public void postEvent(T msg) {
    postEvent( msg, true);
  }

  /**
   * Post event to end of event queue.
   *
   * @param msg Event to post.
   * @param checkWatermark if true, waits while the queue is above the high watermark.
   */
  public void postEvent( T msg, boolean checkWatermark) {
    postEvent(msg, false, checkWatermark);
  }


  /**
   * Post event to beginning of event queue.
   *
   * @param msg Event to post.
   */
  public void postEventAtHead(T msg) {
    postEventAtHead( msg, true);
  }

  /**
   * Post event to beginning of event queue.
   *
   * @param msg Event to post.
   * @param checkWatermark if true, waits while the queue is above the high watermark.
   */
  public void postEventAtHead(T msg, boolean checkWatermark) {
    postEvent(msg, true, checkWatermark);
  }

  /**
   * Post event to either end or beginning of event queue.
   *
   * @param msg Event to post.
   * @param atHead if true, events added to beginning of event list for priority processing.
   * @param checkWatermark if true, waits while the queue is above the high watermark.
   */
  protected final void postEvent(T msg, boolean atHead, boolean checkWatermark) {
    // The bin manager is both the data lock and the monitor used for all waits and wake-ups in
    // this class.
    synchronized (multiBinManager_) {
      if (isNotReceiving_.get()) {
        // do nothing if event processor is not receiving
        return;
      }
      
      // if the event queue size has hit the high watermark, the calling thread
      // must wait until the size has dropped back below the low watermark
      if (checkWatermark && 0 < highWatermark 
          && highWatermark <= multiBinManager_.size()) { 
        if (isLoggingWatermark) {
          GlobalSystem.getLogFacility().warning().write(getName(), " size = " + multiBinManager_.size(), 
              ", hitting high watermark of " + highWatermark,
              " while posting event ", msg);
        }
        
        // Example: with a high watermark of 1000 and a low watermark of 200, a poster arriving at
        // size 1000 blocks until the dispatcher drains the queue to 200. A high watermark of 0 or
        // less disables blocking.
        long startTime = System.currentTimeMillis();
        
        // This count tells the dispatch loop that someone is blocked, so it checks the low
        // watermark on each pass.
        waitingToPostCount++;
        do {
          try {
            // wait until notified
            multiBinManager_.wait();
          } catch (InterruptedException ignore) {}
        
          // While blocked, a stop or close makes the poster give up. The event is then not queued
          // at all.
          if (!isRunning()) {
            // the event queue was stopped or closed, so no need to wait any longer
            if (isLoggingWatermark) {
              StringBuilder buf = new StringBuilder();
              buf.append(getName());
              buf.append(" was closed while waiting ");
              buf.append(UtilityFunctions.roundToSignificantDigits(
                  (System.currentTimeMillis() - startTime) / 1000.0, 4));
              buf.append(" secs, size = ").append(multiBinManager_.size());
              buf.append(", lowWatermark = ").append(lowWatermark);
              GlobalSystem.getLogFacility().info().write(buf);
            }
            waitingToPostCount--;
            return;
          }
        } while (lowWatermark < multiBinManager_.size());
        waitingToPostCount--;
        
        if (isLoggingWatermark) {
          StringBuilder buf = new StringBuilder();
          buf.append(getName()).append(" waited ");
          buf.append(UtilityFunctions.roundToSignificantDigits(
              (System.currentTimeMillis() - startTime) / 1000.0, 4));
          buf.append(" secs, size = ").append(multiBinManager_.size());
          buf.append(", lowWatermark = ").append(lowWatermark);
          if (0 < waitingToPostCount) {
            buf.append(", waitingToPostCount = ").append(waitingToPostCount);
          }
          GlobalSystem.getLogFacility().info().write(buf);
        }
      }

      if (atHead) {
        multiBinManager_.pushFront(msg);
      } else {
        multiBinManager_.push(msg);
      }
      
      // increment posted counters:
      ++postedDuringDispatchEventCount_;
      ++postedEventCount_;
      
      // If paused, awaken will not occur.
      if (isPaused()) {
        return;
      }
      
      // Buffering delays the wake-up until enough events accumulate. A threshold of 0 or less
      // wakes the dispatcher on every post.
      if (0 < bufferingThreshold_) {
        final int currSize = getSize();
        
        // Only the post that takes the queue from empty to one event starts a timer. This ensures
        // a small batch below the threshold is still dispatched after the timeout. Example:
        // threshold 50, timeout 100, and 10 posts means the dispatcher wakes about 100 ms after
        // the first post.
        if (1 == currSize && 0 < bufferingTimeout_) {
          // this is a transition to non-empty;
          // awaken the dispatcher after the timeout expires:
          
          if (null != timerTask_) {
            // Only one pending timer is kept. Replacing it restarts the timeout from this post.
            timerTask_.cancel();
          }
          timerTask_ = new TimerTask() {
            @Override
            protected void onTimerEvent() {
              synchronized (multiBinManager_) {
                multiBinManager_.notifyAll();
              }
            }
          };
          GlobalSystem.getTimer().schedule(timerTask_, bufferingTimeout_);
        }
        
        // Posts below the threshold return here. They rely on the timer or a later post that
        // reaches the threshold.
        if (currSize < bufferingThreshold_) {
          // do not awaken dispatcher yet:
          return;
        }
      }
      
      // Awaken receiver, if any are waiting.
      multiBinManager_.notifyAll();
      
      // check for potential trailing dispatching
      if (Debug_ && debug_ && GlobalSystem.getLogFacility().debug().getOutputLevel() >= 1
              && dispatchThread_ != Logger.getEventQueueThread()) {
        final int size = getSize();
        if (null != diagnosable_ && null != diagnosable_.getDiagnosticMessage(true)) {
	        // if dispatching has fallen behind, this fact may have attention brought
	        // to it by writing a note to the log the first time it shows up:
	        if (shouldLogTroubleState_) {
	          GlobalSystem.getLogFacility().debug().write(
	                  "Event queue ", name_, " dispatching is probably trailing behind. ", 
	                  new Integer(postedDuringDispatchEventCount_), " new events have been posted; queue size is ", 
	                  new Integer(size));
	          shouldLogTroubleState_ = false;
	        }
        } else {
          // clear flag so that it will be set again the next time there is trouble:
          shouldLogTroubleState_ = true;
        }
      }
    }
  }
  
  /**
   * Dispatch event to event dispatcher, if set, else Event is called within this EventThread.
   * @param event
   */
  public void dispatchEvent(T event) {
    // With a dispatcher set, T may be any type. Without one, each event must be an Event, or the
    // cast throws, which the run loop then handles.
    if (null != eventDispatcher_) {
      eventDispatcher_.dispatchEvent(event);
      event = null;
      return;
    }
    
    ((Event) event).dispatch();
  }

  
  /**
   * Set error handler.
   * 
   * @param errorHandler_ Error handler (null value turns off).
   */
  public void setErrorHandler(IEventHandler errorHandler_) {
    synchronized (multiBinManager_) {
      this.errorHandler_ = errorHandler_;
    }
  }
  
  /**
   * Clear/remove all events from queue.
   */
  @Override
  public final void clear() {
    synchronized (multiBinManager_) {
      // This wakes blocked posters, since the size has dropped to empty and may now be under the
      // low watermark.
      multiBinManager_.clear();
      multiBinManager_.notifyAll();
    }
  }


  /**
   * Test for thread running state.
   * 
   * @return true if thread for message processing is started.
   */
  public final boolean isRunning() {
    return (isRunning_.get());
  }
  
  /**
   * Test for whether event dispatching is paused.
   * @return true if dispatching is paused, else false
   */
  public final boolean isPaused() {
    return (isPaused_.get());
  }
  
  /**
   * Test for whether event queue is empty and is waiting for events.
   */
  public final boolean isWaiting() {
    return (isWaiting_.get());
  }
  
  
  /**
   * Test for receiver running state.
   * (Default value is true.)
   * 
   * @return true if event queue is receiving events.
   */
  public final boolean isReceiving() {
    return (!isNotReceiving_.get());
  }

  
  /**
   * Test for whether event queue is empty.
   * 
   * @return true if empty.
   */
  public final boolean isEmpty() {
    synchronized (multiBinManager_) {
      return multiBinManager_.isEmpty();
    }
  }

  /**
   * @return number of queued events.
   */
  public final int getSize() {
    synchronized (multiBinManager_) {
      return multiBinManager_.size();
    }
  }
  
  /**
   * The weighted size of the queue.
   */
  public final int getWeight() {
    synchronized (multiBinManager_) {
      return multiBinManager_.weight();
    }
  }


  /**
   * Get name of event queue.
   * 
   * @return Event queue name.
   */
  public final String getName() {
    return (name_);
  }


  /**
   * Get the thread.
   * 
   * @return Thread.
   */
  public final Thread getThread() {
    return (dispatchThread_);
  }


  /**
   * Get the size threshold.
   * @return int threshold.
   */
  public final int getSizeThreshold() {
    return (sizeThreshold_);
  }
  
  /**
   * @return int trailing threshold.
   */
  public final int getTrailingThreshold() {
    return (trailingThreshold_);
  }
    
  /** Get count of events posted to queue.
   * 
   * @return count of posted events.
   */
  public final long getPostedEventCount() {
    synchronized (multiBinManager_) {
      return postedEventCount_;
    }
  }


  /** Get count of events processed from queue.
   * 
   * @return count of processed events.
   */
  public final long getProcessedEventCount() {
    synchronized (multiBinManager_) {
      return processedEventCount_;      
    }
  }

  /**
   * Get count of events posted since the dispatch thread last took an event.
   */
  public final int getPostedDuringDispatchEventCount() {
    return (postedDuringDispatchEventCount_);
  }
  
  @Override
  public String toString() {
    return ("MultiBinEventThread \"" + name_ + "\" [state = " + getStateStringValue() + "; size = " 
      + getSize() + "]");
  }

  protected String getStateStringValue() {
    StringBuilder buf = new StringBuilder();
    if (isRunning()) {
      buf.append(isPaused() ? "paused dispatching" : "active");
      if (!isReceiving()) {
        buf.append("paused receiving");
      }
    } else {
      buf.append("stopped");
    }
    return buf.toString();
  }

  /**
   * Perform event queue loop processing.
   */
  @Override
  public void run() {
    // The counters reset for each new dispatch thread, so debug increments start from zero after a
    // restart.
    newDispatchedEventCount_ = 0;
    postedDuringDispatchEventCount_ = 0;
    if (Debug_ && debug_
            && (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 1)
            && ( dispatchThread_ != Logger.getEventQueueThread())) {
        GlobalSystem.getLogFacility().debug().write("Event queue has dispatched 0 events; queue size is 0");
    }
    while (isRunning()) {
      try {
        // check that this is still the thread assigned to service this queue:
        if (Thread.currentThread() != dispatchThread_) {
          // just return and die
          return;
        }
        
        T event = null;
        synchronized (multiBinManager_) {
          // Every waiting poster is woken, because each one rechecks the low watermark itself and
          // more than one may now proceed.
          if (0 < waitingToPostCount) {
            // check if posting threads can resume because of low watermark; 
            // note there can be multiple threads waiting,
            // so they cannot be "steered" to resume one at a time:
            int currSize_ = multiBinManager_.size();
            if (currSize_ <= lowWatermark) {
              if (isLoggingWatermark) {
                GlobalSystem.getLogFacility().warning().write(
                    getName(), ", size = " + currSize_, 
                    ", lowWatermark = " + lowWatermark,
                    ", will notify to resume posting");
              }
              multiBinManager_.notifyAll();
            }
          }
          
          // The queue is waited on while it is empty or paused. Posts, the buffering timer,
          // resume, stop, close and clear all notify this monitor.
          if (multiBinManager_.isEmpty() || isPaused()) {
            try {
              // sleep until there is notification that events have arrived, or when 
              // processing resumes after stopping, closing, or pausing
              isWaiting_.set(true);
              
              // wake threads waiting on the queue:
              multiBinManager_.notifyAll();
              
              multiBinManager_.wait();
              
              isWaiting_.set(false);
            }
            catch (InterruptedException ex) {
              // An interrupt only restarts the loop. The loop exits only when the running flag is
              // cleared or the thread is no longer the assigned one.
              isWaiting_.set(false);
              continue;
            }
          }
          
          // The state is rechecked after waking, because the wake-up may come from a pause, a stop
          // or a timer with nothing to take.
          if (multiBinManager_.isEmpty() || isPaused() || Thread.currentThread() != dispatchThread_) {
            continue;
          }
          
          // reset posted during dispatch:
          postedDuringDispatchEventCount_  = 0;
          
          // The pop happens under the lock, but the dispatch below runs outside it, so posters are
          // not blocked while an event is handled.
          event = multiBinManager_.pop();
        }
        
        // check for break out:
        if (null == event) {
          // A null from the bin manager is skipped rather than dispatched.
          continue;
        }
        
        // dispatch event:
        dispatchEvent(event);
        
        synchronized (multiBinManager_) {
          ++processedEventCount_;
          ++newDispatchedEventCount_;
          if (Debug_ && debug_
              && (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 1)
              && ( dispatchThread_ != Logger.getEventQueueThread())) {
            final int size = getSize();
              
            // A debug line is written only when the queue is above the size threshold, and at most
            // once per increment of dispatched events. Example: with an increment of 500, the line
            // appears every 500 events while the queue stays large.
            if ((size > debugSizeThreshold_) && (newDispatchedEventCount_ >= debugSizeIncrement_)) {
              GlobalSystem.getLogFacility().debug().write("Event queue ", name_, " has dispatched ", 
                  new Integer(newDispatchedEventCount_), " events; queue size is ", new Integer(size));
              newDispatchedEventCount_ = 0;
            }
          }          
        }
      }
      // check for thread death:
      catch (ThreadDeath ex) {
        // The thread exits without calling the error handler or logging.
        return;
      }
      catch (Throwable ex) {
        // handle processing error:
        if (null == errorHandler_) {
          // no error handler, so stop processing on an unexpected throwable:
          stopDispatching();
          // stopDispatching clears the running flag, so this loop ends after logging. With a
          // handler set, the loop keeps going.
          GlobalSystem.getLogFacility().error().write(this, 0, getName() + " stopping dispatch on error.");
          GlobalSystem.getLogFacility().error().write(this, 0, ex);
        } else {
          // invoke the client's method for handling the error:
          errorHandler_.process(ex);
        }
      }
    }
  }
  

  /**
   * Set debugging flag globally (for all insances, or only if instance's debug flag is true).
   * 
   * @param debug_ if true, enables logging of queue size as an indicator of queue backup.
   */
  public static synchronized void setDebug( boolean debug_) {
    // The global flag is combined with each instance flag. Debug output needs both, plus a debug
    // log level of at least 1.
    Debug_ = debug_;
  }

  
  /**
   * Set debugging flag (if true and global debugging flag is enabled, queue size is logged on a regular basis).
   * 
   * @param debug_ if true, enables logging of queue size as an indicator of queue backup (if global debugging is enabled).
   */
  public void setInstanceLevelDebug( boolean debug_) {
    synchronized (multiBinManager_) {
      this.debug_ = debug_;
    }
  }

  /**
   * Provide replacement diagnosable reporting target, instead of the default provided
   * with this class.
   * 
   * @param diagnosable_ Diagnosable object instance.
   *
   * @see com.zalrizo.util.diagnostics.IDiagnosable
   * @see com.zalrizo.util.diagnostics.IDiagnosableEx
   */
  public void assignDiagnosable(IDiagnosable diagnosable_) {
    DiagnosticsCenter diagnosticsCenter = GlobalSystem.getDiagnosticsCenter();
    // The current diagnosable is unregistered before the replacement is registered, so only one is
    // registered for this queue. Passing null leaves none registered.
    if (null != this.diagnosable_ && null != diagnosticsCenter) {
      diagnosticsCenter.unregisterDiagnosable(this.diagnosable_);
    }
    this.diagnosable_ = diagnosable_;
    if (null != this.diagnosable_ && null != diagnosticsCenter) {
      diagnosticsCenter.registerDiagnosable(this.diagnosable_);
    }
  }
  
  /**
   * Get the Diagnosable interface to the event queue for help with diagnostics in case of performance issues.
   * 
   * @return the Diagnosable interface to the event queue.
   */
  public IDiagnosable getDiagnosable() {
    return diagnosable_;
  }
  
  /**
   * Set thresholds for diagnosable reporting.
   * 
   * @param sizeThreshold_ size of queue at which trouble is reported.
   * @param trailingThreshold_ number of new events posted while dispatching is occurring at which dispatching is thought to be trailing behind.
   */
  public void setTroubleThresholds(int sizeThreshold_, int trailingThreshold_) {
    synchronized (multiBinManager_) {
      this.sizeThreshold_ = sizeThreshold_;
      this.trailingThreshold_ = trailingThreshold_;
    }
  }   
  
  /**
   * kicks the dispatch thread
   */
  public void notifyDispatchThread() {
    // This is a manual wake-up, useful with buffering to dispatch before the threshold or the
    // timer is reached.
    synchronized (multiBinManager_) {    
      multiBinManager_.notifyAll();
    }
  }

  @GuardedBy("multiBinManager_")
  protected final IBinManager<T> multiBinManager_;
  
  protected IEventDispatcher<T> eventDispatcher_;
  
  /** If debugging is enabled, messages with queue size are written to log on a regular basis. */
  protected static boolean Debug_ = true;
  
  /** Name of event thread. */
  protected String name_;

  /** Daemon flag (true by default). */
  protected boolean daemon_ = true;

  /** If instance-specific debugging is enabled, messages with queue size are written to log on a regular basis. */
  protected boolean debug_ = Debug_;
  
  /** Thread. */
  protected Thread dispatchThread_;
  
  
  /** Flag indicating that event processor is not receiving messages. */
  protected AtomicBoolean isNotReceiving_ = new AtomicBoolean(false);

  /** Flag indicating that there is a thread running for message processing.
   * 
   * Boolean should initially be false, so external threads can post events
   * to the queue without being immediately processed
   **/
  protected AtomicBoolean isRunning_ = new AtomicBoolean(false);

  /** Flag indicating that dispatching is paused. */
  protected AtomicBoolean isPaused_ = new AtomicBoolean(false);
  
  /** Error handler (if set - initialized to null - queue processing stops on error). */
  protected IEventHandler errorHandler_;

  
  /**
   * Diagnosable reporting target; may be replaced using assignDiagnosable.
   *
   * @see com.zalrizo.util.diagnostics.IDiagnosable
   * @see com.zalrizo.util.diagnostics.IDiagnosableEx
   */
  protected IDiagnosable diagnosable_;

  /** threshold above which trouble is determined to have started. */
  protected int sizeThreshold_;

  /** threshold for number of new posts above which trailing dispatch is assumed to have started. */
  protected int trailingThreshold_;

  /** threshold above which queue size debug message is written. */
  protected int debugSizeThreshold_;

  /** increment at which debugging is written. */
  protected int debugSizeIncrement_;
  
  /** count of events posted */
  protected long postedEventCount_;
  
  /** count of events processed */
  protected long processedEventCount_;

  /** Event count for detecting trailing dispatch - reset when an event is taken, and incr on post. */
  protected int postedDuringDispatchEventCount_;
  
  /** Event count for debugging of queue size/state. */
  protected int newDispatchedEventCount_;

  /** Flag for controlling posting of queue state writes when excess queueing is occurring. */
  protected boolean shouldLogTroubleState_ = true;
  
  /** Flag indicating that the the dispatch thread is waiting for more events to appear. */
  protected AtomicBoolean isWaiting_ = new AtomicBoolean();
  
  
  /** Do not notify until after this many have been buffered */
  protected int bufferingThreshold_;
  
  /** timeout value for bufferingThreshold */
  protected int bufferingTimeout_;
  
  /** timer task that does the notification on buffered queues */
  protected TimerTask timerTask_;
  
  
  /** Flag to enable/disable log messages for starting and ending queue watermark. */
  private boolean isLoggingWatermark;
  
  /** If queue size reaches this value, waits until lowWatermark is reached. */
  private int highWatermark;
  
  /** See highWatermark */
  private int lowWatermark;

  /** Number of threads waiting to post to this queue. */
  private int waitingToPostCount;
  
  
  /**
   * Implementation of diagnosable interface for event queue.
   * The default class may be replaced using "assignDiagnosable(- IDiagnosable -)".
   */
  protected class Diagnosable implements IDiagnosableEx {
    /**
     * Get unique name of subsystem.
     * 
     * @return Unique subsystem name.
     */
    @Override
    public String getName() {
      // The prefix keeps this queue's diagnostic name distinct from other subsystems that share
      // the same base name.
      return ("MultiBinEventThread." + name_);
    }

    /**
     * Provide current diagnostic info.
     * 
     * @param onlyIfTroubled Flag set if diagnostic info should only be provided when troubles are apparent.
     * 
     * @return current diagnostic info (or null if no diagostics were generated)
     */
    @Override
    public String getDiagnosticMessage(boolean onlyIfTroubled) {
      synchronized (multiBinManager_) {
        if (onlyIfTroubled) {
          int size = getSize();
          // Trouble is reported when the size reaches its threshold, or when posts since the last
          // pop reach the trailing threshold. Example: with thresholds of 1000 and 200, 250 posts
          // without a pop count as trouble even if the queue is small.
          if ((size < sizeThreshold_) && (postedDuringDispatchEventCount_ < trailingThreshold_)) {
            // not overly backed up and/or dispatching does not seem to be trailing behind
            return (null);
          }
        }

        return (buildMessage(false));
      }
    }
    
    /**
     * Get detailed diagnostic info.
     * 
     * @return detailed diagnostic info.
     */
    @Override
    public String getDetailedMessage() {
      synchronized (multiBinManager_) {
        return (buildMessage(true));
      }
    }
    
    /**
     * Helper method to build the diagnostic message.
     */
    @GuardedBy("multiBinManager_")
    private String buildMessage(boolean detailed) {
      StringBuilder buf = new StringBuilder(100);
      buf.append("state = ").append(getStateStringValue());
      
      // get the current number of items in the event queue including all bins
      buf.append(", event count = ").append(getSize());
      buf.append(", size weight = ").append(getWeight());
      
      // if this is not a multi-bin manager then bins = 1 else ask for the bin count
      buf.append(", bin count = ").append
      		(  multiBinManager_ instanceof IMultiBinManager ? ((IMultiBinManager)multiBinManager_).getBinCount() : 1);

      buf.append(", posted = ").append(postedEventCount_);
      buf.append(", processed = ").append(processedEventCount_);
      buf.append(", new postings = ").append(postedDuringDispatchEventCount_);
 
      // Manager-specific detail is appended: statistics if it is the default manager, its own
      // diagnostics if it is diagnosable, and otherwise its toString output.
      if (multiBinManager_ instanceof DefaultMultiBinManager) {
        buf.append(((DefaultMultiBinManager) multiBinManager_).getStatistics(detailed));
      } else if (multiBinManager_ instanceof IDiagnosable) {
        buf.append(detailed && multiBinManager_ instanceof IDiagnosableEx
            ? ((IDiagnosableEx) multiBinManager_).getDetailedMessage()
            : ((IDiagnosable) multiBinManager_).getDiagnosticMessage(false));
      } else {
        buf.append(multiBinManager_.toString());
      }
     
      return (buf.toString());
    }
  }
}
