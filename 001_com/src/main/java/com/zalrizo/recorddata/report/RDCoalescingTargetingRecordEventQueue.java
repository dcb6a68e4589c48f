package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.report.record.RPTEmptyRecord;
import com.zalrizo.report.targeting.RPTTargetingEventSource;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.util.ArrayQueueList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IQueue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Queue that coalesces targeting events per subscription id: while an event for an id is still
 * queued, newer events for that id are merged into it rather than queued again. Pops may be
 * throttled by maxDelay and minDelay.
 */
public class RDCoalescingTargetingRecordEventQueue implements IQueue {
    /**
     * Debug logging switch, read from the system property &lt;class name&gt;.DEBUG
     */
    public static volatile boolean DEBUG = Boolean.getBoolean(RDCoalescingTargetingRecordEventQueue.class.getName() + ".DEBUG");

    /// <constant value="false" />
    public static final boolean     DFLT_IS_CLONING = false;
    /**
     * Default max delay (ms)
     */
    public static final long        DFLT_MAX_DELAY  = 0;
    /**
     * Default min delay (ms)
     */
    public static final long        DFLT_MIN_DELAY  = 0;

    /// <member />
    protected Map<Object, RPTTargetingRecordEventHolder> targetingEventByRecordName_ = new HashMap<Object, RPTTargetingRecordEventHolder>();
    /**
     * <code>boolean</code> - True if we have a service propagating all input event fields.
     */
    protected boolean isSourcePropagatingWholeRecord_;
    /**
     * <code>boolean</code> - True if the held event should be cloned before 
     * the fields of an incoming event are copied into it.
     */
    protected boolean isCloningEvents_;

    /**
     * <code>double</code> - Total delay in milliseconds across all waits in this bin.
     */
    protected final double maxDelay_;
    /**
     * <code>long</code> - Minimum allowable delay before an RPTRecordEvent is sent for processing.
     */
    protected final long minDelay_;
    /**
     * <code>double</code> - Incremental delay in milliseconds between each wait.
     */
    protected double      delayInc_;
    /**
     * <code>double</code> - Accumulated delay in milliseconds.
     */
    protected double      accumulatedDelay_;
    /**
     * <code>long</code> - Count of RPTRecordEvents yet to be popped.
     */
    protected long        eventsYetToBePopped_;
    /**
     * Define the object on wich we must wait before poping an event
     */
    private Object lockToWaitOn;

    /// <member />
    protected ArrayQueueList   impl_;

    /**
     * Default constructor
     */
    public RDCoalescingTargetingRecordEventQueue() {
        this(DFLT_IS_CLONING, DFLT_MAX_DELAY, DFLT_MIN_DELAY, null);
    }

    /**
     * Initialization constructor.
     * @param isCloningEvents <code>boolean</code> True to clone the held event
     * before the fields of an incoming event are copied into it.
     * @param maxDelay <code>long</code> equals {@link #maxDelay_}
     * @param minDelay <code>long</code> equals {@link #minDelay_}
     * @param lockToWaitOn <code>Object</code> to wait on while delaying a pop, or null
     */
    public RDCoalescingTargetingRecordEventQueue(final boolean isCloningEvents, final long maxDelay, final long minDelay, final Object lockToWaitOn) {
        isCloningEvents_ = isCloningEvents;
        impl_ = new ArrayQueueList();

        // Stored as a double so that dividing it by the pending count gives a fractional per-event
        // increment.
        maxDelay_ = maxDelay;
        minDelay_ = minDelay;
        
        // With a null lock, pop sleeps instead of waiting and add sends no notification.
        setLockToWaitOn(lockToWaitOn);
    }

    /**
     * Sets the lock this queue waits on while delaying the next pop
     * @param lockToWaitOn <code>Object</code> or null to sleep instead
     */
    public void setLockToWaitOn(Object lockToWaitOn) {
        this.lockToWaitOn = lockToWaitOn;
    }

    public Object getLockToWaitOn() {
        return lockToWaitOn;
    }

    /**
     * Set the member <code>isSourcePropagatingWholeRecord_</code>.
     * @param isSourcePropagatingWholeRecord <code>boolean</code>.
     */
    public void setIsSourcePropagatingWholeRecord(final boolean isSourcePropagatingWholeRecord) {
        isSourcePropagatingWholeRecord_ = isSourcePropagatingWholeRecord;
    }

    /**
     * Clears all incoming events without processing.
     */
    public void close() {
        clear();        
    }

    /**
     * Gets {@link #isCloningEvents_} <code>boolean</code>
     * @return <code>boolean</code>
     */
    public boolean isCloningEvents() {
        return isCloningEvents_;
    }

    /**
     * clears this queue
     */
    @Override
    public void clear() {
        targetingEventByRecordName_.clear();
        impl_.clear();
    }

    /**
     * returns <code>true</code> if impl is empty
     * @return <code>boolean</code>
     */
    @Override
    public boolean isEmpty() {
        return impl_.isEmpty();
    }

    /**
     * returns the size of this queue
     * @return <code>int</code> size of this queue
     */
    @Override
    public int size() {
        return impl_.size();
    }

    /**
     * returns the size of this queue 
     * @return <code>int</code> size of this queue
     */
    @Override
    public int weight() {
        return impl_.size();
    }

    /**
     * Gets the head element of <code>this</code> <code>Object</code> 
     * @return <code>Object</code>
     */
    @Override
    public Object front() {
        Object headElmt = impl_.front();
        if (headElmt instanceof RPTTargetingRecordEventHolder) {
            headElmt = ((RPTTargetingRecordEventHolder)headElmt).getEvent();
        }
        return headElmt;
    }

    /**
     * Gets the tail element of <code>this</code> <code>Object</code> 
     * @return <code>Object</code>
     */
    @Override
    public Object back() {
        Object headElmt = impl_.back();
        if (headElmt instanceof RPTTargetingRecordEventHolder) {
            headElmt = ((RPTTargetingRecordEventHolder)headElmt).getEvent();
        }
        return headElmt;
    }

    /**
     * Pushes the specified <code>obj</code> to this queue
     * @param obj <code>Object</code> to insert
     */
    @Override
    public void push(final Object obj) {
        add(obj, false);
    }

    /**
     * Pushes the specified <code>obj</code> to this queue
     * @param obj <code>Object</code> to insert
     */
    @Override
    public void pushFront(final Object obj) {
        add(obj, true);
    }

    /**
     * Handles the specified <code>obj</code>.  Targeting events are coalesced
     * by subscription id; any other object is pushed to the front.
     * @param obj <code>Object</code>
     */
    protected void add(final Object obj, final boolean toFront) {
        // Holders stay in the map after popping with a null event, so a later event for the same
        // id reuses the holder instead of allocating a new one.
        if (obj instanceof RPTTargetingRecordEvent) {
            final RPTTargetingRecordEvent evt = (RPTTargetingRecordEvent)obj;

            RPTTargetingRecordEventHolder holder = targetingEventByRecordName_.get(evt.getSubscriptionId());
            // A null event means the holder was already popped, so the event is queued again as
            // new.
            if (null == holder || null == holder.getEvent()) {
                if (null == holder) {
                    if (DEBUG) GlobalSystem.getLogFacility().debug().write("<+><+><+><+><+> " + evt.getSubscriptionId() + (toFront ? " toFront" : " toBack") + " is ADDED! --> " + evt.toString(2));
                    holder = new RPTTargetingRecordEventHolder(evt);
                    targetingEventByRecordName_.put(evt.getSubscriptionId(), holder);
                }
                else {
                    if (DEBUG) GlobalSystem.getLogFacility().debug().write("<+><+><+><+><+> " + evt.getSubscriptionId() + (toFront ? " toFront" : " toBack") + " is RE-INITIALIZED! --> " + evt.toString(2));
                    holder.initialize(evt);
                }

                if (toFront) {
                    impl_.pushFront(holder);
                }
                else {
                    impl_.push(holder);
                }
            }
            else if (isSourcePropagatingWholeRecord_) {
                if (DEBUG) GlobalSystem.getLogFacility().debug().write("<+><+><+><+><+> " + evt.getSubscriptionId() + (toFront ? " toFront" : " toBack") + " is COALESCING! set --> " + evt.toString(2));
                holder.setEvent(evt);
            }
            else {
                if (DEBUG) GlobalSystem.getLogFacility().debug().write("<+><+><+><+><+> " + evt.getSubscriptionId() + (toFront ? " toFront" : " toBack") + " is COALESCING! copying --> " + evt.toString(2) + " to --> " + holder.getEvent().toString(2));
                // Otherwise only the incoming fields are overlaid on the held event, so fields set
                // by earlier events survive.
                holder.copyFields(evt);
                if (DEBUG) GlobalSystem.getLogFacility().debug().write("<+><+><+><+><+> " + evt.getSubscriptionId() + " COALESCING finished copying --> " + holder.getEvent().toString(2));
            }
        }
        else {
            if (DEBUG) {
                StringBuilder strb = new StringBuilder();
                strb.append("<+><+><+><+><+> NON-TARGETING EVENT ");
                strb.append(toFront ? "toFront " : "toBack ");
                if (obj instanceof RPTTargetingEventSource.DispatchingInfo) {
                    strb.append(((RPTTargetingEventSource.DispatchingInfo)obj).getEvent().toString(2));
                }
                else {
                    strb.append(obj);
                }
                GlobalSystem.getLogFacility().debug().write(strb.toString());
            }
            // Non-targeting objects always go to the front, whatever toFront says, and are not
            // coalesced.
            impl_.pushFront(obj);
            if (lockToWaitOn != null) {
                // notify requires the caller to hold the lock's monitor; otherwise
                // IllegalMonitorStateException is thrown. It wakes a pop that is waiting so the
                // control object is handled promptly.
                lockToWaitOn.notify();
            }
        }
    }

    protected void onUnsubscribe(final Object key) {
        // Removing the holder means a later event for this key starts a fresh holder; a copy
        // already queued is still popped.
        final Object previous = targetingEventByRecordName_.remove(key);
        if (null == previous) {
            return;
        }
    }

    /**
     * Pops an element from this queue
     * @return <code>Object</code> poded
     */
    @Override
    public Object pop() {
        Object obj = null;

        if (!impl_.isEmpty()) {
            obj = impl_.pop();
            if (obj instanceof RPTTargetingRecordEventHolder) {
                final RPTTargetingRecordEventHolder holder = (RPTTargetingRecordEventHolder)obj;
                // Throttling only happens when both delays are positive; a holder already delayed
                // once is never delayed again.
                if (maxDelay_ > 0 && minDelay_ > 0 && !holder.isSkipingWait()) {
                    // The budget is recalculated whenever the backlog doubles relative to the
                    // remaining count. Example: size 9 gives 10 pending, so maxDelay 1000 gives
                    // 100 ms per event.
                    if (eventsYetToBePopped_ <= size()/2) {
                        eventsYetToBePopped_ = size() + 1;
                        delayInc_         = maxDelay_ / eventsYetToBePopped_;
                        accumulatedDelay_ = 0;
                    }

                    accumulatedDelay_ += delayInc_;
                    // Waiting happens only once the accumulated delay reaches minDelay. Example:
                    // with 100 ms increments and minDelay 250, the third pop waits.
                    if (accumulatedDelay_ >= minDelay_) {
                        if (DEBUG) GlobalSystem.getLogFacility().debug().write("<-><-><-><-><-> Waiting while pop --> " + (null != holder.getEvent() ? holder.getEvent().toString(2) : "null"));
                        holder.setSkipWaiting(true);
                        // The holder goes back to the front and is marked, so the pop after the
                        // wait takes it without waiting again.
                        impl_.pushFront(obj);
                        // The wait ends early if the queue grows beyond twice the pending count,
                        // so a burst is not held back.
                        long growWhileWaitingAllowable = 2l * eventsYetToBePopped_;
                        final long startTime = System.currentTimeMillis();
                        long endTime = startTime + (long)accumulatedDelay_;
                        long now;
                        do {
                            try {
                                if (lockToWaitOn != null) {
                                    // Waiting requires holding the lock's monitor, and the wait
                                    // may end early on notify from add.
                                    lockToWaitOn.wait(minDelay_);
                                }
                                else {
                                    Thread.sleep(minDelay_);
                                }
                            }
                            catch (InterruptedException e) {
                            }

                            now = System.currentTimeMillis();
                        }
                        while (now < endTime && size() <= growWhileWaitingAllowable);
                        // The elapsed time is subtracted from the accumulated delay, with any
                        // overshoot clamped to zero so it does not reduce later waits.
                        accumulatedDelay_ += startTime;
                        accumulatedDelay_ -= now;
                        if (accumulatedDelay_ < 0) {
                            accumulatedDelay_ = 0;
                        }

                        obj = impl_.pop();
                    }
                    // Decremented even when no wait occurred, so the budget is spread across the
                    // remaining pops.
                    eventsYetToBePopped_--;
                }
            }
            
            if (obj instanceof RPTTargetingRecordEventHolder) {
                // Clearing the held event lets add queue this subscription again, and resets
                // skipWaiting.
                obj = ((RPTTargetingRecordEventHolder)obj).popEvent();
                if (DEBUG) GlobalSystem.getLogFacility().debug().write("<-><-><-><-><-> Processing --> " + ((RPTTargetingRecordEvent)obj).toString(2));
            }
            else {
                if (DEBUG) {
                    StringBuilder strb = new StringBuilder();
                    strb.append("<-><-><-><-><-> Pop NON-TARGETING EVENT --> ");
                    if (obj instanceof RPTTargetingEventSource.DispatchingInfo) {
                        strb.append(((RPTTargetingEventSource.DispatchingInfo)obj).getEvent().toString(2));
                    }
                    else {
                        strb.append(obj);
                    }
                    GlobalSystem.getLogFacility().debug().write(strb.toString());
                }
            }
        }
        
        return obj;
    }

    /**
     * Moves all elements to the collection, unwrapping the events of any RPTTargetingRecordEventHolder
     * @param collection <code>Collection</code>
     */
    public void popAll(final Collection collection) {
        if (!impl_.isEmpty()) {
            final Object[] objs = impl_.toArray();
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof RPTTargetingRecordEventHolder) {
                    collection.add(((RPTTargetingRecordEventHolder)objs[i]).popEvent());
                }
                else {
                    collection.add(objs[i]);
                }
            }
        }
        
        // The map is kept, so holders for the popped events are reused as new events arrive.
        impl_ = new ArrayQueueList();
    }

    /**
     * Unsupported iterator
     * @return <code>Iterator</code>
     */
    @Override
    public Iterator iterator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Utility object for holding a targeting event being processed.  This
     * facilitates copying the fields of concurrent targeting events if
     * a set of data fields are to be propagated to the output event, so
     * that a new output event is not queued on the arrival of each input event.
     * The holders are stored in a hash map by subscription id.
     */
    protected class RPTTargetingRecordEventHolder {
        /// <member />
        private RPTTargetingRecordEvent event;
        private boolean                 cloned;
        private boolean                 skipWaiting;

        /**
         * Initialization constructor accepts an initial holder instance.
         * 
         * @param event <code>RPTTargetingRecordEvent</code>.
         */
        protected RPTTargetingRecordEventHolder(final RPTTargetingRecordEvent event) {
            initialize(event);
        }

        /**
         * Initializes the event coallescing holder by setting the member event.
         * 
         * @param event <code>RPTTargetingRecordEvent</code>.
         */
        protected void initialize(final RPTTargetingRecordEvent event) {
            setEvent(event);
        }
        
        /**
         * Sets the event for coallescing by setting the member event.
         * 
         * @param event <code>RPTTargetingRecordEvent</code>.
         */
        protected final void setEvent(final RPTTargetingRecordEvent event) {
            this.event = event;
        }
        
        /**
         * Copies all fields from an incoming event to overlay all event
         * field values.
         * 
         * @param incoming <code>RPTTargetingRecordEvent</code> to copy.
         */
        protected void copyFields(final RPTTargetingRecordEvent incoming) {
            // Empty records cannot be merged field by field, so the incoming event replaces the
            // held one and the clone flag is reset.
            if ((incoming.getNewRecord() instanceof RPTEmptyRecord) || (this.event.getNewRecord() instanceof RPTEmptyRecord)) {
                this.cloned = false;
                this.event  = incoming;                
            }
            else if (incoming.getNewRecord() instanceof IRDRecord) {
                final IRDRecord record = (IRDRecord)incoming.getNewRecord();
                // At most one clone is made per held event, so the original event is never changed
                // when cloning is on.
                if (RDCoalescingTargetingRecordEventQueue.this.isCloningEvents() && !this.cloned) {
                    this.event = (RPTTargetingRecordEvent)this.event.clone();
                    this.cloned = true;
                }
                ((IRDRecord)this.event.getNewRecord()).copyFieldsFromRecord(record, false, true);
            }
            else {
                // Only empty records and IRDRecord can be merged; any other record type is a hard
                // error.
                throw new IllegalStateException("Unable to copy contents of unknown record=" + incoming.getNewRecord() + 
                                                " with subscriptionId=" + this.event.getSubscriptionId());
            }
        }

        protected RPTTargetingRecordEvent getEvent() {
            return event;
        }
        
        protected RPTTargetingRecordEvent popEvent() {
            final RPTTargetingRecordEvent ret = event;
            skipWaiting = false;
            cloned      = false;
            event       = null;
            return ret;
        }

        protected boolean isSkipingWait() {
            return skipWaiting;
        }
        
        protected void setSkipWaiting(final boolean skipWaiting) {
            this.skipWaiting = skipWaiting;
        }
    }
}
