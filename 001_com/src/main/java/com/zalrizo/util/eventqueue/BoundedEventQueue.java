/*
 * Holds events in a fixed-capacity circular list and hands them to a dispatcher, either on its own
 * thread started by startDispatching or through the dispatchOneEventIfAvailable and
 * dispatchNEventsInOneSync calls. A producer calling postEvent on a full list blocks until the
 * list drains to the size threshold, so a full queue makes producers wait. The circular list is
 * the monitor for queue contents and peak-size tracking, while the queue object's own monitor
 * guards thread start and stop and the diagnosable. The built-in diagnosable reports the current
 * size and the peak size since its previous report.
 */
package com.zalrizo.util.eventqueue;

import com.zalrizo.util.CircularList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IEventQueue;
import com.zalrizo.util.MathUtils;
import com.zalrizo.util.diagnostics.DiagnosticsCenter;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.xml.XMLData;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Suppresses the unchecked warning from casting the diagnosable to BaseDiagnosable<T> in
 * setDiagnosable.
 */
@SuppressWarnings("unchecked")
public class BoundedEventQueue<T> implements IEventQueue<T>, DiagnosabeQueue<T>, Runnable
{
    /**
     * SimpleDateFormat is not thread-safe, so its one use here is wrapped in
     * synchronized(timeFormat); it renders the peak-size time as hour and minute.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    static
    {
        // Peak-size times are shown in the local time zone from GlobalSystem instead of the
        // formatter's default zone.
        timeFormat.setTimeZone(GlobalSystem.getLocalTimeZone());
    }

    /**
     * The targeted logging facility.
     */
    private final ILogger logger;

    /**
     * The queue name.
     */
    private final String name;

    /**
     * The dispatcher to use.
     */
    private final IEventDispatcher<T> dispatcher;

    /**
     * If true, the queue logs when it becomes full and when it can accept events again.
     */
    private final boolean logFullQueue;

    /**
     * The size where the queue switches from the rejection state to normal state.
     */
    private final int sizeThreshold;

    /**
     * Pending events, popped from the front; this object is also the lock and wait/notify monitor
     * shared by producers and the dispatcher.
     */
    private final CircularList<T> circularList;

    /**
     * The dispatching thread; null before startDispatching and after stopDispatching, and changed
     * only inside those synchronized methods.
     */
    private Thread thread;

    /**
     * Volatile so run, on the dispatching thread, sees a stop request set by stopDispatching on
     * another thread; checked once per loop pass.
     */
    private volatile boolean stopRequested;

    /**
     * An inner-class instance cannot be created in the this(...) arguments, so the queue is built
     * with no diagnosable and the built-in Diagnosable is attached afterwards.
     */
    public BoundedEventQueue(final String name, IEventDispatcher<T> dispatcher, int maxSize, int sizeThreshold, boolean logFullQueue)
    {
        this(name, dispatcher, maxSize, sizeThreshold, logFullQueue, null);
        setDiagnosable(new Diagnosable<T>());
    }

    public BoundedEventQueue(String name, IEventDispatcher<T> dispatcher, 
                             int maxSize, int sizeThreshold, boolean logFullQueue, IDiagnosable diagnosable)
    {
        this.name = name;
        this.dispatcher = dispatcher;
        this.logFullQueue = logFullQueue;
        logger = GlobalSystem.getLogFacility("queue " + this.name).info();

        // Capacity is clamped to 1..1,000,000, so maxSize 0 becomes 1 and 5,000,000 becomes
        // 1,000,000.
        final int boundedMaxSize = MathUtils.clamp(maxSize, 1, 1000000);

        // Threshold is clamped to 0..capacity; capacity 100 with threshold 150 gives 100, and then
        // a blocked producer resumes as soon as one event is popped.
        this.sizeThreshold = MathUtils.clamp(sizeThreshold, 0, boundedMaxSize);

        circularList = CircularList.createFixedSizeCircularList(boundedMaxSize);

        logger.write(this.name, "created, maxSize=" + circularList.getCapacity() +
                     ", sizeThreshold=" + this.sizeThreshold);

        // May be null, as on the path from the five-argument constructor, and then nothing is
        // registered.
        setDiagnosable(diagnosable);
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Declared final because it is called from the constructor.
     */
    public final synchronized void setDiagnosable(IDiagnosable diagnosable)
    {
        // The diagnostics center may be absent; unregistering and registering are then skipped,
        // but the queue back-reference is still set.
        DiagnosticsCenter diagnosticsCenter = GlobalSystem.getDiagnosticsCenter();

        // A replaced diagnosable is unregistered first so the center stops reporting it.
        if (diagnosable_ != null && diagnosticsCenter != null)
        {
            diagnosticsCenter.unregisterDiagnosable(diagnosable_);
        }

        diagnosable_ = diagnosable;

        if (diagnosable_ != null)
        {
            // Only BaseDiagnosable subclasses get a back-reference to this queue; other
            // IDiagnosable implementations are registered without one.
            if (diagnosable_ instanceof BaseDiagnosable)
            {
                ((BaseDiagnosable<T>) diagnosable_).setQueue(this);
            }

            if (diagnosticsCenter != null)
            {
                diagnosticsCenter.registerDiagnosable(diagnosable_);
            }
        }
    }

    /**
     * The currently attached diagnosable, replaced only through setDiagnosable.
     */
    IDiagnosable diagnosable_;
    /**
     * Peak list size since the last built-in diagnostic report, and the wall-clock millis when it
     * was reached; both are read and written while circularList is held.
     */
    private int maxSizeSeen_;
    private long maxSizeTime_;

    /**
     * Never reports trouble; its size string adds the peak size and resets the peak each time it
     * is read.
     */
    private class Diagnosable<T> extends BaseDiagnosable<T>
    {
        public Diagnosable()
        {
        }

        @Override
        protected boolean isInTroubleState()
        {
            return false;
        }

        /**
         * With size 3 after a peak of 40 at 14:05 it returns "3, max size was 40 at 14:05", after
         * which the peak restarts from 0.
         */
        @Override
        protected String getQueueSizeString()
        {
            String status;

            // Holding circularList keeps the size, the peak and the reset from interleaving with
            // recordMaxSize in postEvent.
            synchronized (circularList)
            {
                StringBuilder builder = new StringBuilder();
                builder.append(circularList.size());
                builder.append(", max size was ");
                builder.append(maxSizeSeen_);
                builder.append(" at ");

                synchronized (BoundedEventQueue.timeFormat)
                {
                    builder.append(BoundedEventQueue.timeFormat.format(new Date(maxSizeTime_)));
                }

                // Resetting here makes each report cover only the time since the previous report.
                maxSizeSeen_ = 0;
                maxSizeTime_ = 0;

                status = builder.toString();
            }

            return status;
        }
    } //class Diagnosable

    /**
     * Must be called with circularList held; the peak moves only on a strictly larger size, so the
     * time kept is when that peak was first reached.
     */
    private void recordMaxSize()
    {
        if (circularList.size() > maxSizeSeen_)
        {
            maxSizeSeen_ = circularList.size();
            maxSizeTime_ = System.currentTimeMillis();
        }
    }

    @Override
    public final void postEvent(T event)
    {
        try
        {
            synchronized (circularList)
            {
                // Blocking starts only when the list is exactly at capacity; below capacity an
                // event is added at once even if the size is above the threshold.
                if (circularList.size() == circularList.getCapacity())
                {
                    recordMaxSize();

                    // The queue is full. Wait until there is room.
                    if (logFullQueue)
                    {
                        logger.write(name, "full, waiting for size=" +
                                     circularList.getCapacity() +
                                     " to drop to " + sizeThreshold);
                    }

                    int size = circularList.size();

                    // Once the list is full the producer waits for it to drain to the threshold:
                    // with capacity 100 and threshold 80 it waits from 100 down to 80. The
                    // capacity test keeps a threshold equal to capacity from admitting into a full
                    // list.
                    while (size > sizeThreshold ||
                            size == circularList.getCapacity())
                    {
                        // Waits at most 1 ms per round, so the size is rechecked even without a
                        // notify; wait releases circularList so the dispatcher can pop meanwhile.
                        circularList.wait(1);
                        size = circularList.size();
                    }

                    if (logFullQueue)
                    {
                        logger.write(name, "can accept events, size=" + circularList.size());
                    }
                }

                // The loop leaves the size below capacity and the lock is still held, so this add
                // cannot exceed capacity.
                circularList.add(event);
                recordMaxSize();

                // Only the empty-to-one change notifies, since only then can run be waiting for an
                // event; run also wakes on its own every 300 ms.
                if (circularList.size() == 1)
                {
                    // Wake up anyone who may be waiting for this.
                    circularList.notifyAll();
                }
            }
        }
        catch (InterruptedException e)
        {
            // An interrupted wait means the event is not added; the interrupt is only logged.
            logger.write(name, "error(!): post(event) was interrupted");
        }
    } //postEvent()

    @Override
    public int size()
    {
        synchronized (circularList)
        {
            return circularList.size();
        }
    } //size()

    /**
     * Copies under the lock so FullyDiagnosable's per-class count sees a consistent snapshot.
     */
    @Override
    public Collection<T> getElementsCopy()
    {
        synchronized (circularList)
        {
            return circularList.getElementsCopy();
        }
    }

    @Override
    public void run()
    {
        try
        {
            // stopRequested is tested only between events; the interrupt from stopDispatching is
            // what ends a wait inside the loop.
            while (stopRequested == false)
            {
                T event;

                // Only the pop happens under the lock; the event is dispatched after the block, so
                // producers can post while the dispatcher works.
                synchronized (circularList)
                {
                    int size = circularList.size();

                    // Waits in 300 ms slices and keeps waiting while the list is empty whatever
                    // the value of stopRequested.
                    while (size == 0)
                    {
                        // Wait for an event to be posted.
                        circularList.wait(300);
                        size = circularList.size();
                    }

                    // Get the first element in the list.
                    event = circularList.pop();
                    size = circularList.size();  //the size may have changed

                    // Notifies one waiting producer when the list leaves the full state or reaches
                    // the threshold: with capacity 100 and threshold 80, pops landing at 99 or 80
                    // notify. Producers also poll every 1 ms.
                    if (size == circularList.getCapacity() - 1 ||
                            size == sizeThreshold)
                    {
                        // Wake up anyone who was waiting to post events.
                        circularList.notify();
                    }
                }

                // Send the event out at this point.
                dispatchEvent(event);
            } //while
        }
        catch (InterruptedException e)
        {
            // An interrupt from stopDispatching during a wait ends the loop here, and the final
            // "done" line is still logged.
            logger.write(name, "error(!): run() was interrupted");
        }
        catch (Throwable e)
        {
            // Any other Throwable also ends the thread; dispatcher failures are already caught
            // inside dispatchEvent, so this catches failures in the loop itself.
            logger.write(name, "error(!), " + e.toString());
        }

        logger.write(name, "run() is done");
    } //run()
    
    //--------------------------------------------------------------------------
    
    /**
     * @return false if nothing was dispatched because the queue is empty.
     */
    public boolean dispatchOneEventIfAvailable()
    {
        // Same pop-and-notify step as run but without blocking, for callers that drive dispatch
        // themselves; the event is dispatched after the lock is released.
        T event;

        synchronized (circularList)
        {
            int size = circularList.size();

            if (size == 0)
            {
                // Nothing to dispatch
                return false;
            }

            // Get the first element in the list.
            event = circularList.pop();
            size = circularList.size();  //the size may have changed

            if (size == circularList.getCapacity() - 1 || size == sizeThreshold)
            {
                // Wake up anyone who was waiting to post events.
                circularList.notify();
            }
        }   /* end synchronized */

        // Send the event out at this point.
        dispatchEvent(event);

        return true;
    }

    /**
     * @return false if the queue is empty.
     */
    public boolean dispatchNEventsInOneSync(int numberToDispatch)
    {
        // Holds circularList across the whole batch, including each dispatcher call, so producers
        // block until the batch ends; with 10 queued and 4 requested, 4 are dispatched and 6
        // remain.
        synchronized (circularList)
        {
            int size = circularList.size();

            if (size == 0)
            {
                // Nothing to dispatch
                return false;
            }

            // Stops after numberToDispatch events or when the list empties; a zero or negative
            // count dispatches nothing.
            for (int evCount = 0; evCount < numberToDispatch && circularList.size() > 0; evCount++)
            {
                // Get the first element in the list.
                final T event = circularList.pop();
                size = circularList.size();  //the size may have changed

                if (size == circularList.getCapacity() - 1 || size == sizeThreshold)
                {
                    // Wake up anyone who was waiting to post events.
                    circularList.notify();
                }

                // Send the event out at this point.
                dispatchEvent(event);
            }

            // True only means the list was non-empty on entry, not that every requested event was
            // dispatched.
            return true;
        }
    }

    //--------------------------------------------------------------------------

    public final void dispatchEvent(T event)
    {
        // Catches every Throwable from the dispatcher and writes it to the error log, so one
        // failing event neither ends run nor stops a batch.
        try
        {
            dispatcher.dispatchEvent(event);
        }
        catch (Throwable t)
        {
            GlobalSystem.getLogFacility().error().write(t);
        }
    }

    @Override
    public synchronized void startDispatching()
    {
        // Does nothing while a thread exists; stopRequested is reset before start, so a queue
        // stopped earlier can be restarted.
        if (thread == null)
        {
            logger.write(name, "starting thread");

            thread = new Thread(this, "queue dispatcher(" + name + ")");
            // Non-daemon, so a running dispatcher keeps the JVM alive until stopDispatching is
            // called.
            thread.setDaemon(false);
            stopRequested = false;
            thread.start();
        }
    } //startDispatching()

    @Override
    public synchronized void stopDispatching()
    {
        if (thread != null)
        {
            logger.write(name, "stopping thread");

            stopRequested = true;

            // The interrupt is needed because run keeps waiting while the list is empty,
            // regardless of the flag.
            thread.interrupt();

            try
            {
                // Blocks the caller, still holding this queue's monitor, until the dispatcher
                // finishes its current event and exits.
                thread.join();
            }
            catch (Exception e)
            {
                logger.write(name, "stopDispatching(), interrupted");
            }

            // Cleared even when join was interrupted, so a later startDispatching creates a new
            // thread.
            thread = null;
        }
    } //stopDispatching()
    
    //--------------------------------------------------------------------------
    
    public static class Config
    {
        private final String name;
        private final boolean enabled;
        private final int maxSize;
        private final int sizeThreshold;
        private final boolean logFullQueue;
        
        /**
         * @param xmlData The configuration XML data.
         * @param elementName The name of the XML element holding configuration data.
         */
        public Config(XMLData xmlData, String elementName)
        {
            // A missing element gives a disabled config named N/A with size and threshold 1; for a
            // present element, missing attributes default to a null name, disabled, size and
            // threshold 10000, and no full-queue logging.
            XMLData element = xmlData.getDocumentPart(elementName, false);
            if (element == null)
            {
                name = "N/A";
                enabled = false;
                maxSize = 1;
                sizeThreshold = 1;
                logFullQueue = false;
            }
            else
            {
                name = element.getAttributeStringValue("name", null);
                enabled = element.getAttributeBooleanValue("enabled", false);
                maxSize = element.getAttributeIntegerValue("maxSize", 10000);
                // The default threshold equals the default maxSize, which in the queue means a
                // blocked producer resumes after a single pop.
                sizeThreshold = element.getAttributeIntegerValue("sizeThreshold", 10000);
                logFullQueue = element.getAttributeBooleanValue("logFullQueue", false);
            }
        }

        public String getName()
        {
            return name;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        public int getMaxSize()
        {
            return maxSize;
        }

        public int getSizeThreshold()
        {
            return sizeThreshold;
        }

        public boolean isLogFullQueue()
        {
            return logFullQueue;
        }
    } //class Config

} //class
