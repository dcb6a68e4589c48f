/*
 * Wraps an event dispatcher with a queue. Events posted here go into a MultiBinEventThread whose
 * bins come from the broker's multi-bin manager, and this object is handed to that thread as its
 * dispatcher. dispatchEvent then forwards each event to the wrapped dispatcher. Most other methods
 * pass straight through to the thread for starting, pausing, clearing and sizing.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.multibin.IBinManager;
import com.zalrizo.util.multibin.MultiBinEventThread;

/**
 * Event dispatching service within {@link ESEventBroker}.
 * Queues events in a {@link MultiBinEventThread} and hands them on
 * to the wrapped {@link IEventDispatcher}.
 */
final class EventQueueDispatcher implements IEventDispatcher<ESEventBase>
{
  final private ESEventBroker eventBroker_;
  final private IBinManager<ESEventBase> binManager_;
  final private IEventDispatcher<ESEventBase> eventDispatcher_;
  final private MultiBinEventThread<ESEventBase> eventThread_;
  final private SequenceNumberTracker sequenceNumberTracker_;

  public EventQueueDispatcher(IEventDispatcher<ESEventBase> eventDispatcher, String description, ESEventBroker eventBroker)
  {
    eventBroker_ = eventBroker;
    binManager_ = eventBroker_.createMultiBinManager( description );
    eventThread_ = new MultiBinEventThread<ESEventBase>(this, description, binManager_);
    eventDispatcher_ = eventDispatcher;
    // A tracker exists only when the broker uses sequence numbers. When it is null, posted events
    // are queued without any sequence check.
    sequenceNumberTracker_ = eventBroker_.isUsingSeqNum()
                             ? new SequenceNumberTracker( description + " caller thread", true)
                             : null;
  }
  final public void close()
  {
    eventThread_.close();
  }

  final public void startDispatching()
  {
    eventThread_.startDispatching();
  }
  final public void stopDispatching()
  {
    eventThread_.stopDispatching();
  }


  final public MultiBinEventThread<ESEventBase> getMultiBinEventThread()
  {
    return eventThread_;
  }

  /**
   * The sequence check runs on the posting thread before the event enters the queue, so it sees
   * events in the caller's posting order.
   */
  public final void postEvent(ESEventBase event, boolean isHighPriority)
  {
    if(null != sequenceNumberTracker_)
    {
      sequenceNumberTracker_.checkSeqNum(event);
    }
    eventThread_.postEvent(event, isHighPriority);
  }

  /**
   * Unlike postEvent, this path skips the sequence number check.
   */
  public final void postEventAtHead( ESEventBase event, boolean isHighPriority )
  {
    eventThread_.postEventAtHead( event, isHighPriority );
  }

  public final void clear()
  {
    eventThread_.clear();
  }

  /**
   * Exceptions from the wrapped dispatcher are logged as warnings and dropped, so a failing event
   * does not propagate out of this call.
   */
  @Override
  final public void dispatchEvent(ESEventBase event)
  {
    try
    {
      eventDispatcher_.dispatchEvent(event);
    }
    catch(Exception e)
    {
      EventService.getLogFacility().warning().write(e);
    }
  }
  final public void pauseEventReceiving()
  {
    eventThread_.pauseReceiving();
  }

  final public void resumeEventReceiving()
  {
    eventThread_.resumeReceiving();
  }

  final public void pauseEventDispatching()
  {
    eventThread_.pauseDispatching();
  }

  final public void resumeEventDispatching()
  {
    eventThread_.resumeDispatching();
  }

  public final int getQueueSize()
  {
    return eventThread_.getSize();
  }

  public final int getQueueWeight()
  {
    return eventThread_.getWeight();
  }

  /**
   * Returns the same thread object as getMultiBinEventThread.
   */
  public final MultiBinEventThread<ESEventBase> getDispatchThread()
  {
    return eventThread_;
  }
  /**
   * The bin manager itself serves as the lock object.
   */
  public final Object getDispatchLock()
  {
    return binManager_;
  }
}
