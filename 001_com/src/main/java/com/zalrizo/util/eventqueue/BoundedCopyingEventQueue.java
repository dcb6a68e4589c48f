package com.zalrizo.util.eventqueue;

import com.zalrizo.util.CopyingCircularList;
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
 * Always copies events put into it. This avoids the need to match up the object granularity of
 * code producing events and code consuming events. As long as the producer synchronizes,
 * the consumer can safely access the contents of events placed into the queue by the producer.
 * @param <T> The type of object posted to the queue.
 * @param <C> The type of object the queue manages. 
 */
@SuppressWarnings("unchecked")
public class BoundedCopyingEventQueue<T, C> implements IEventQueue<T>, DiagnosabeQueue<T>, Runnable 
{
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
     * it.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    
    static 
    {
        timeFormat.setTimeZone(GlobalSystem.getLocalTimeZone());
    }

    /**
     * The targeted logging facility.
     */
    private final ILogger logger_;
    
    /**
     * The queue name.
     */
    private final String name_;
    
    /**
     * The dispatcher to use.
     */
    private final IEventDispatcher<C> dispatcher_;
    
    /**
     * If true, the queue logs when it becomes full and when it can accept events again.
     */
    private final boolean logFullQueue_;
   
    /**
     * The size where the queue switches from the rejection state to normal state.
     */
    private final int sizeThreshold_;
    
    /**
     * Also serves as the monitor for all waiting and notification between posters and the
     * dispatcher.
     */
    private final CopyingCircularList<T, C> circularList_;
    
    private Thread thread_;
    private volatile boolean stopRequested_;
    
    public BoundedCopyingEventQueue(String name, IEventDispatcher<C> dispatcher, 
            int maxSize, int sizeThreshold, boolean logFullQueue, IDiagnosable diagnosable,
            CopyingCircularList.IFactory factory, CopyingCircularList.ICopier<T, C> copier)
    {
        name_ = name;
        dispatcher_ = dispatcher;
        logFullQueue_ = logFullQueue;
        logger_ = GlobalSystem.getLogFacility("queue " + name_).info();

        // The capacity is kept between 1 and 1000000, and the threshold between 0 and that
        // capacity; for example maxSize 0 with sizeThreshold 50 gives capacity 1 and threshold 1.
        final int boundedMaxSize = MathUtils.clamp(maxSize, 1, 1000000);

        sizeThreshold_ = MathUtils.clamp(sizeThreshold, 0, boundedMaxSize);
        
        circularList_ = new CopyingCircularList<T, C>(boundedMaxSize, factory, copier);
        
        logger_.write(name_, "created, maxSize=" + circularList_.getCapacity() + 
                ", sizeThreshold=" + sizeThreshold_);
        
        // A null diagnosable is replaced by the built-in one, so this queue is always registered
        // with diagnostics when a center exists.
        setDiagnosable(diagnosable == null ? new Diagnosable<T>() : diagnosable);
    }

    @Override
    public String getName()
    {
        return name_;
    }
    
    /**
     * Declared final because it is called from the constructor.
     */
    public final synchronized void setDiagnosable(IDiagnosable diagnosable)
    {
        DiagnosticsCenter diagnosticCenter = GlobalSystem.getDiagnosticsCenter();
        
        // The previous diagnosable is unregistered first so replacing it leaves only one
        // registration for this queue.
        if (diagnosable_ != null && diagnosticCenter != null)
        {
            diagnosticCenter.unregisterDiagnosable(diagnosable_);
        }
        
        diagnosable_ = diagnosable;

        if (diagnosable_ != null)
        {
            // Only BaseDiagnosable subclasses get a back reference to the queue; other
            // implementations must find it themselves.
            if (diagnosable_ instanceof BaseDiagnosable)
            {
                ((BaseDiagnosable<T>)diagnosable_).setQueue(this);
            }
            
            if (diagnosticCenter != null)
            {
                diagnosticCenter.registerDiagnosable(diagnosable_); 
            }
        }
    }
    
    private IDiagnosable diagnosable_;
    private int maxSizeSeen_;
    private long maxSizeTime_;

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
        
        @Override
        protected String getQueueSizeString()
        {
            String status;

            // Reads and resets the peak under the queue lock, the same lock recordMaxSize runs
            // under, so each report covers the peak since the previous report.
            synchronized (circularList_)
            {
                StringBuilder builder = new StringBuilder();
                builder.append(circularList_.size());
                builder.append(", max size was ");
                builder.append(maxSizeSeen_);
                builder.append(" at ");
                
                synchronized (timeFormat)
                {
                    builder.append(timeFormat.format(new Date(maxSizeTime_)));
                }
                
                maxSizeSeen_ = 0;
                maxSizeTime_ = 0;
                
                status = builder.toString();
            }
            
            return status;
        }
    } //class Diagnosable

    /**
     * Must be called while holding the circularList_ lock.
     */
    private void recordMaxSize()
    {
        if (circularList_.size() > maxSizeSeen_)
        {
            maxSizeSeen_ = circularList_.size();
            maxSizeTime_ = System.currentTimeMillis();
        }
    }

    /**
     * Use this method to allow users of the queue to wrap multiple calls into a single critical section.
     *   
     * (!) Note that calling postEvent() might wait, which might suspend execution inside the 
     * critical section.
     * 
     * @return an object that should be used to lock the critical section.
     */
    public Object getLockObject()
    {
        return circularList_;
    }
    
    @Override
    public final void postEvent(T event)
    {
        try
        {
            synchronized  (circularList_)
            {
                // Once full, a poster waits until the size drops to sizeThreshold_, not just below
                // capacity, giving hysteresis; with capacity 100 and threshold 80, posting resumes
                // only at 80 or fewer.
                if (circularList_.size() == circularList_.getCapacity())
                {
                    recordMaxSize();
                    
                    // The queue is full. Wait until there is room.
                    if (logFullQueue_)
                    {
                        logger_.write(name_, "full, waiting for size=" +
                                circularList_.getCapacity() + 
                                " to drop to " + sizeThreshold_);
                    }

                    int size = circularList_.size();
                    
                    while (size > sizeThreshold_ ||
                            size == circularList_.getCapacity())
                    {
                        // A 1 ms timed wait also polls, so a missed notify from the dispatcher
                        // delays the poster by at most about a millisecond.
                        circularList_.wait(1);
                        size = circularList_.size(); 
                    }
                    
                    if (logFullQueue_)
                    {
                        logger_.write(name_, "can accept events, size=" + circularList_.size());
                    }
                }  
                
                circularList_.push(event);
                recordMaxSize();
                
                // Only the empty-to-one transition wakes waiters, since the dispatcher waits only
                // when the queue is empty.
                if (circularList_.size() == 1)
                {
                    // Wake up anyone who may be waiting for this.
                    circularList_.notifyAll();
                }
            }
        }
        catch (InterruptedException e)
        {
            // The interrupted event is dropped, not queued, and the interrupt status is not
            // restored.
            logger_.write(name_, "error(!): post(event) was interrupted");
        }
    } //postEvent()

    @Override
    public int size()
    {
        synchronized (circularList_)
        {
            return circularList_.size();
        }
    } //size()

    @Override
    public Collection<T> getElementsCopy()
    {
        // TO DO: Implement the ability to get at the objects being handled.
        return null;
    }

    @Override
    public void run()
    {
        try
        {
            // stopRequested_ is checked only between events; stopDispatching also interrupts to
            // break out of the wait below.
            while (stopRequested_ == false)
            {
                C event;
                
                synchronized (circularList_)
                {
                    int size = circularList_.size();
                
                    while (size == 0)
                    {
                        // Wait for an event to be posted.
                        circularList_.wait(300);
                        size = circularList_.size();
                    }

                    // Get the first element in the list.
                    event = circularList_.pop();
                    // A notification is sent only when the size first drops below capacity or
                    // reaches the threshold, the points where a blocked poster can proceed.
                    size = circularList_.size();  //the size may have changed
                                
                    if (size == circularList_.getCapacity() - 1 ||
                            size == sizeThreshold_)
                    {
                        // Wake up anyone who was waiting to post events.
                        circularList_.notify();
                    }
                }
                
                // Send the event out at this point.
                dispatchEvent(event);
            } //while
        }
        catch (InterruptedException e)
        {
            logger_.write(name_, "error(!): run() was interrupted");
        }
        catch (Throwable e)
        {
            logger_.write(name_, "error(!), " + e.toString());
        }
        
        logger_.write(name_, "run() is done");
    } //run()
    
    //--------------------------------------------------------------------------
    
    /**
     * @return false if nothing was dispatched because the queue is empty.
     */
    public boolean dispatchOneEventIfAvailable()
    {
        C event;

        synchronized (circularList_)
        {
            int size = circularList_.size();

            if (size == 0)
            {
                // Nothing to dispatch
                return false;
            }

            // Get the first element in the list.
            event = circularList_.pop();
            size = circularList_.size();  //the size may have changed

            // Same wake-up rule as run(), so callers pumping the queue by hand also release
            // blocked posters.
            if (size == circularList_.getCapacity() - 1 || size == sizeThreshold_)
            {
                // Wake up anyone who was waiting to post events.
                circularList_.notify();
            }
        }   /* end synchronized */

        // Send the event out at this point.
        dispatchEvent(event);

        return true;
    }

    /**
     * @return The number of remaining elements in the queue.  (returns -1 if queue is empty)
     */
    public int dispatchNEventsInOneSync(int numberToDispatch)
    {
        // All events, including dispatch, run under the queue lock, so posters block for the whole
        // batch; a dispatcher that posts back to this queue while it is full would wait forever.
        synchronized (circularList_)
        {
            int size = circularList_.size();

            if (size == 0)
            {
                // Nothing to dispatch
                return -1;
            }

            for (int evCount = 0; evCount < numberToDispatch && circularList_.size() > 0; evCount++)
            {
                // Get the first element in the list.
                final C event = circularList_.pop();
                size = circularList_.size();  //the size may have changed

                if (size == circularList_.getCapacity() - 1 || size == sizeThreshold_)
                {
                    // Wake up anyone who was waiting to post events.
                    circularList_.notify();
                }

                // Send the event out at this point.
                dispatchEvent(event);
            }

            // After a non-empty start this is 0 or more; -1 only means the queue was empty on
            // entry.
            return circularList_.size();
        }   /* end synchronized */
    }

    //--------------------------------------------------------------------------

    public final void dispatchEvent(C event)
    {
        try
        {
            dispatcher_.dispatchEvent(event);
        }
        catch (Throwable t)
        {
            // Failures of one event are logged and swallowed, so the dispatcher loop keeps
            // running.
            GlobalSystem.getLogFacility().error().write(t);
        }
    }

    @Override
    public synchronized void startDispatching()
    {
        if (thread_ == null)
        {
            logger_.write(name_, "starting thread");

            thread_ = new Thread(this, "queue dispatcher(" + name_ + ")");
            // Non-daemon, so a running dispatcher keeps the JVM alive until stopDispatching is
            // called.
            thread_.setDaemon(false);
            // Reset before start so a queue stopped earlier can be restarted.
            stopRequested_ = false;
            thread_.start();
        }
    } //startDispatching()

    @Override
    public synchronized void stopDispatching()
    {
        if (thread_ != null)
        {
            logger_.write(name_, "stopping thread");

            stopRequested_ = true;

            thread_.interrupt();

            try
            {
                // Waits for the dispatcher to finish its current event; calling this from the
                // dispatcher thread itself would wait forever.
                thread_.join();
            }
            catch (Exception e)
            {
                logger_.write(name_, "stopDispatching(), interrupted");
            }

            thread_ = null;
        }
    } //stopDispatching()
    
    //--------------------------------------------------------------------------
    
    public static class Config
    {
        private final String name_;
        private final boolean enabled_;
        private final int maxSize_;
        private final int sizeThreshold_;
        private final boolean logFullQueue_;
        
        /**
         * @param xmlData The configuration XML data.
         * @param elementName The name of the XML element holding configuration data.
         */
        public Config(XMLData xmlData, String elementName)
        {
            // With no configuration element the queue is disabled and has size 1.
            XMLData element = xmlData.getDocumentPart(elementName, false);
            if (element == null)
            {
                name_ = "N/A";
                enabled_ = false;
                maxSize_ = 1;
                sizeThreshold_ = 1;
                logFullQueue_ = false;
            }
            else
            {
                name_ = element.getAttributeStringValue("name", null);
                enabled_ = element.getAttributeBooleanValue("enabled", false);
                // Missing attributes default to 10000 for both size and threshold, so by default
                // posting resumes as soon as one event leaves a full queue.
                maxSize_ = element.getAttributeIntegerValue("maxSize", 10000);
                sizeThreshold_ = element.getAttributeIntegerValue("sizeThreshold", 10000);
                logFullQueue_ = element.getAttributeBooleanValue("logFullQueue", false);
            }
        }

        public String getName()
        {
            return name_;
        }

        public boolean isEnabled()
        {
            return enabled_;
        }

        public int getMaxSize()
        {
            return maxSize_;
        }

        public int getSizeThreshold()
        {
            return sizeThreshold_;
        }

        public boolean isLogFullQueue()
        {
            return logFullQueue_;
        }
    } //class Config

} //class
