package com.zalrizo.util.diagnostics;

import com.zalrizo.util.DualHashMap;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectCounterMap;
import com.zalrizo.util.ref.IReferenceTracker;
import com.zalrizo.util.ref.WeakReferenceTracker;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility class for specific memory diagnostics, 
 * based on info provided by {@link MemoryInformation} class.
 * <br>
 * Run-time detection of potential process trouble state on low free memory.
 * Emits diagnostics message when current free memory is less than specified percentage 
 * relative to maximum memory.<br>
 * Also registers and counts objects to track potential memory leaks / OOME reason.<br>
 */
public class MemoryMonitor implements IDiagnosable
{
    private static final String NAME = "Memory Monitor";

    /**
     * Only the exact lower-case string "true" enables it.
     */
    public static final boolean EXTENDED_MEMORY_DEBUGGING = "true".equals(System.getProperties().getProperty("extendedMemoryDebugging", "false"));
    /**
     * Internal utility constant, number of bytes in MB
     */
    private final static int BYTES_PER_MB = 1024*1024;

    private final static String COLLECT_ALLOCATION_STATS_PROPERTY = "collectAllocationStatistic";
    private final static String MAX_ALLOCATION_DUMP_LENGTH_PROPERTY = "maxAllocationDumpLength";

    private final static String SEPARATOR_LINE = "-------------------------------------------------------------------------------";
    private final static String BLOCK_SEPARATOR_LINE ="===============================================================================";

    /**
     * Enabled with a system property made from this class name plus
     * ".tryGCBeforeReportingTroubleState".
     */
    private static final boolean TRY_GC_BEFORE_REPORTING = Boolean.getBoolean(MemoryMonitor.class.getName() + ".tryGCBeforeReportingTroubleState");

    /**
     * Shared by all instances, so track keys are unique across monitors.
     */
    private final static AtomicLong nextTrackKey = new AtomicLong();

    private final boolean dumpHeapOnTrouble;
    /**
     * Counter used to assign IDs to allocation stack traces.
     */
    private int objectIdCounter = 0;

    /**
     * Counts of the registered objects per class name.
     */
    private final ObjectCounterMap<String> registeredObjectCounts;

    private boolean collectAllocationStats = false;
    private DualHashMap<String, Integer> allocationIds;
    private HashMap<String, ObjectCounterMap<Integer>> allocationCountsByClass;
    private LongToIntHashMap trackKeyToAllocationId;
    /**
     * Maximum characters kept per allocation stack trace; 0 or below keeps the whole trace.
     */
    private int maxAllocationDumpLength = 1000;
    /**
     * Current max memory, free memory and total memory for 'this'
     * running virtual machine.
     */

    private long maxHeapMb;
    private long currentHeapMb;
    private long freeHeapMb;
    private long permGenMb;
    private long permGenFreeMb;
    /**
     * 100 * (freeHeapMb + (maxHeapMb - currentHeapMb)) / maxHeapMb.
     */
    private int freeMemoryPercent;
    /**
     * Free memory threshold (percent) below which the process is in trouble state.
     */
    private int memoryThreshold;
    private int permGenFreePercent;
    /**
     * PermGen counts as trouble when 20% or less of its maximum is free.
     */
    private int permGenThresholdPercent = 20;
    /**
     * Set to true after the first time heap dump was taken on trouble state,
     * to prevent multiple heap dumps (they are long).
     */
    private volatile boolean heapDumpTaken = false;
    /**
     * Guards handleTroubleState so only one thread at a time runs the dumps.
     */
    private AtomicBoolean troubleStateHandled = new AtomicBoolean(false);

    private final IReferenceTracker referenceTracker = new WeakReferenceTracker();

    /**
     * Creates new instance of this class with specified
     * memory threshold (detection of potential OOME situation).
     *
     * @param memoryThreshold
     *            threshold is in percents from maximum available memory.
     * @param dumpHeapOnTrouble
     *            whether to dump heap on a trouble state (only once).
     */
    MemoryMonitor(int memoryThreshold, boolean dumpHeapOnTrouble)
    {
        this.dumpHeapOnTrouble = dumpHeapOnTrouble;
        this.registeredObjectCounts = new ObjectCounterMap<String>();
        this.memoryThreshold = memoryThreshold;

        // maxHeapMb is always 0 in a new instance, so this always runs; on failure it stays 0.
        if (maxHeapMb == 0L)
        {
            try
            {
                maxHeapMb=MemoryInformation.getRuntime().maxMemory()/BYTES_PER_MB;
            }
            catch(Exception e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        // The allocation maps exist only when this flag is set; every use of them checks the same
        // flag.
        collectAllocationStats = "true".equals(System.getProperties().getProperty(COLLECT_ALLOCATION_STATS_PROPERTY, "false"));
        if (collectAllocationStats)
        {
            allocationIds = new DualHashMap<String, Integer>();
            allocationCountsByClass = new HashMap<String, ObjectCounterMap<Integer>>();
            trackKeyToAllocationId = new LongToIntHashMap();
            String maxDumpLength = System.getProperties().getProperty(MAX_ALLOCATION_DUMP_LENGTH_PROPERTY, null);
            if (maxDumpLength != null)
            {
                try
                {
                    // A value that cannot be parsed keeps the default of 1000.
                    maxAllocationDumpLength = Integer.parseInt(maxDumpLength);
                }
                catch (NumberFormatException e)
                {
                    GlobalSystem.getLogFacility().error().write("Invalid value of 'maxAllocationDumpLength' -D parameter is specified.");
                }
            }
        }
    }

    /**
     * Updates the threshold value.
     *
     * @param memoryThreshold
     *            threshold is in percents from maximum available memory.
     */

    public void setMemoryThreshold(int memoryThreshold)
    {
        this.memoryThreshold = memoryThreshold;
    }

    /**
     * Returns the percentage of free memory computed at the last refresh
     * of the memory statistics.
     */
    public double getCurrentFreeMemoryRatio()
    {
        return freeMemoryPercent;
    }

    /**
     * Checks if the process is in a memory trouble state and performs the handling
     * steps if so.
     *
     * @return true if the memory is in trouble state
     */
    private boolean handleTroubleState()
    {
        boolean inTroubleState = isInTroubleState();

        if (!inTroubleState)
        {
            return false;
        }

        // A concurrent caller reports trouble without repeating the thread, diagnostics and heap
        // dumps.
        if (!troubleStateHandled.compareAndSet(false, true))
        {
            // Other thread is already handling it - so we just say that we
            // are in trouble state and do nothing...
            return true;
        }

        try
        {
            if (TRY_GC_BEFORE_REPORTING)
            {
                // Before we do anything else, let's try to fire GC and
                // free up some memory...
                GlobalSystem.getLogFacility().warning().write(getName() + " is in trouble state, will now forcefully run garbage collection...");
                UtilityFunctions.runFullGarbageCollection();
                // And check once again whether we are still at trouble state
                inTroubleState = isInTroubleState();
                // If GC cleared the trouble, the dumps below are skipped and the method
                // returns false.
                if (!inTroubleState)
                {
                    GlobalSystem.getLogFacility().info().write(getName() + " is no longer in trouble state.");
                    return false;
                }
            }
            //
            // Get stack traces and extended diagnostics info:
            //
            try
            {
                GlobalSystem.getLogFacility().warning().write(getName() + " is in trouble state, dumping thread stacks to log...");
                StringWriter writer = new StringWriter(20480);
                writer.write("Thread stacks:\n");
                SystemUtilities.dumpAllStacks(writer);
                GlobalSystem.getLogFacility().warning().write(writer.getBuffer());
            }
            catch (IOException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
            GlobalSystem.getLogFacility().warning().write(getName() + " is in trouble state, getting process diagnostics info to log...");
            GlobalSystem.getLogFacility().warning().write("Diagnostics info:\n" + GlobalSystem.getDiagnosticsCenter().getDiagnosticMessages(null, false, null, false, true));

            //
            //Take heap dump if enabled
            //

            if (dumpHeapOnTrouble && !heapDumpTaken)
            {
                heapDumpTaken = true;
                // Example: LOGS_DIR=/logs, process type server, pid 42 gives
                // /logs/server_pid42_MemMonitorTroubleState.hprof.
                String heapDumpFilename = System.getProperty("LOGS_DIR", ".") + File.separator + GlobalSystem.getProcessType() + "_pid" + SystemUtilities.getPID() + "_MemMonitorTroubleState.hprof";
                GlobalSystem.getLogFacility().warning().write(getName() + " is in trouble state, dumping heap to '" + heapDumpFilename + "'...");
                try
                {
                    UtilityFunctions.dumpHeap(heapDumpFilename, false);
                }
                catch (IOException e)
                {
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
        }
        finally
        {
            // Allow other threads to handle trouble state again
            troubleStateHandled.set(false);
        }
        return inTroubleState;
    }

    /**
     * @return <code>true</code> if either the heap or permGen free memory percentage is below
     * corresponding threshold.
     */
    private boolean isInTroubleState()
    {
        refreshMemoryStats();
        // A PermGen size of 0 means the pool was not found, and PermGen is then ignored.
        return freeMemoryPercent <= memoryThreshold || (permGenMb > 0 && permGenFreePercent <= permGenThresholdPercent);
    }

    /**
     * Registers the object for memory diagnostics.
     * 
     * @param trackKey
     *      unique key of the tracked object
     * @param objectKey
     *      class name of the tracked object
     */
    void registerObject(long trackKey, String objectKey)
    {
        // This one lock guards the counts and all allocation maps; unregisterObject and
        // getDiagnosticMessage take the same lock.
        synchronized (this.registeredObjectCounts)
        {
            this.registeredObjectCounts.modify(objectKey, 1);

            if (collectAllocationStats)
            {
                // Stack traces are kept as strings, only in allocation
                // statistics collection mode.
                String stackTrace = getAllocationSite();

                Integer id = allocationIds.getValue(stackTrace);
                if (id == null)
                {
                    id = new Integer(++objectIdCounter);
                    allocationIds.put(stackTrace, id);
                }

                ObjectCounterMap<Integer> classAllocationsCount = allocationCountsByClass.get(objectKey);
                if (classAllocationsCount == null)
                {
                    classAllocationsCount = new ObjectCounterMap<Integer>();
                    allocationCountsByClass.put(objectKey, classAllocationsCount);
                }

                classAllocationsCount.modify(id, 1);
                trackKeyToAllocationId.put(trackKey, id);
            }
        }
    }

    /**
     * Returns count of registered objects for given class name.
     * Given class name should be the same as one passed to {@link #registerObject}
     * or {@link #trackObject}, otherwise result will be 0.
     * @param classname
     *      class name of registered objects of the certain object
     * @return
     *      count of objects registered as being of the given class name
     */
    public int getRegisteredObjectsQty(String classname)
    {
        synchronized (registeredObjectCounts)
        {
            int qty = registeredObjectCounts.get(classname);
            // MIN_VALUE is the map's value for an absent key; it is returned as 0.
            if (qty == Integer.MIN_VALUE)
            {
                qty = 0;
            }
            return qty;
        }
    }

    /**
     * INTERNAL, DO NOT USE!
     * 
     * Unregisters the object for memory diagnostics after it has been killed.
     *
     * @param trackKey
     *      unique key of the tracked object
     * @param objectKey
     *      class name of the tracked object
     */
    void unregisterObject(long trackKey, String objectKey)
    {
        synchronized (this.registeredObjectCounts)
        {
            // Without allocation stats the id is 0, so the early return never happens and a
            // duplicate call lowers the count again.
            int allocationId = collectAllocationStats ? trackKeyToAllocationId.remove(trackKey) : 0;
            // With stats on, a missing track key means the object was already unregistered, which
            // makes a second call do nothing.
            if (allocationId == Integer.MIN_VALUE)
            {
                // Already unregistered
                return;
            }

            this.registeredObjectCounts.modify(objectKey, -1);

            if (collectAllocationStats)
            {
                ObjectCounterMap<Integer> classAllocationsCount = allocationCountsByClass.get(objectKey);
                if (classAllocationsCount != null)
                {
                    classAllocationsCount.modify(new Integer(allocationId), -1);
                    if (classAllocationsCount.isEmpty())
                    {
                        // Drops the per-class map when it empties so the dump shows only classes
                        // with live allocations.
                        allocationCountsByClass.remove(objectKey);
                    }
                }
            }
        }
    }

    /**
     * Registers the object for memory leaks tracking.
     * Will call {@link #unregisterObject(long, String)} when the object is garbage-collected.
     * 
     * @param object
     *      the object to track
     */
    public void trackObject(final Object object)
    {
        long trackKey0 = nextTrackKey.incrementAndGet();
        String className0 = object.getClass().getName();
        registerObject(trackKey0, className0);
        
        // The cleanup task keeps only the key and class name, never the object, so it cannot keep
        // the object reachable.
        this.referenceTracker.track(object, new Runnable()
        {
            final long trackKey = trackKey0;
            final String className = className0;
            
            /**
             * Cleanup task
             */
            public void run()
            {
                unregisterObject(this.trackKey, this.className);
            }
        });
    }

    /**
     * Returns human-readable name of this diagnosable object.
     *
     * @see IDiagnosable#getName()
     */

    public String getName()
    {
        return NAME;
    }

    /**
     * Returns the memory statistics message; when checkTrouble is true,
     * returns null unless the memory is in trouble state.
     *
     * @see IDiagnosable#getDiagnosticMessage(boolean)
     */

    public String getDiagnosticMessage(boolean checkTrouble)
    {
        // With checkTrouble true, this step may also write thread stacks, diagnostics and a heap
        // dump to the log.
        if (checkTrouble && !handleTroubleState())
        {
            // Not in trouble, no message to return 
            return null;
        }

        //
        // Common process memory statistics
        //

        refreshMemoryStats();
        StringBuilder builder = new StringBuilder(100);

        builder.append(freeHeapMb).append("M left in current ");
        builder.append(currentHeapMb).append("M heap; ");
        builder.append(freeMemoryPercent).append("% is free relative to ");
        // When the heap has grown to its maximum, the percentage is relative to the current heap
        // size.
        if (maxHeapMb > currentHeapMb)
        {
            builder.append(maxHeapMb).append("M maximum");
        }
        else
        {
            builder.append("current heap size");
        }
        long extraMemory = MemoryInformation.getRuntime().extraMemory();
        if (extraMemory > 0)
        {
            builder.append(" (elastic mem=").append(extraMemory/BYTES_PER_MB).append("M)");
        }
        if (permGenMb > 0)
        {
            builder.append("\n    PermGen: ").append(permGenFreeMb).append("M left in current ");
            builder.append(permGenMb).append("M heap; ");
            builder.append(permGenFreePercent).append("% is free");
        }
        builder.append("\n    Reference Tracker: size = ");
        builder.append(this.referenceTracker.size()).append("; total = ").append(this.referenceTracker.total());
        synchronized (registeredObjectCounts)
        {
            if (0 < registeredObjectCounts.size())
            {
                builder.append("\n    Registered objects:\n");
                // Entries are read with getFirstEntry/getNextEntry, so the map must not be changed
                // meanwhile; the lock ensures this.
                for (ObjectCounterMap.Entry entry = registeredObjectCounts.getFirstEntry(); entry != null; entry = registeredObjectCounts.getNextEntry())
                {
                    builder.append("\t").append(entry.getValue()).append(" ").append((String) entry.getKey()).append("\n");
                    if (collectAllocationStats)
                    {
                        builder.append(BLOCK_SEPARATOR_LINE).append("\n");
                        ObjectCounterMap<Integer> objectsCountByAllocation = allocationCountsByClass.get(entry.getKey());
                        if (objectsCountByAllocation != null)
                        {
                            ObjectCounterMap.Entry allocationInfo = objectsCountByAllocation.getFirstEntry();
                            while (allocationInfo != null)
                            {
                                Integer allocationId = (Integer)allocationInfo.getKey();
                                builder.append(allocationInfo.getValue()).append(" at\n").append(allocationIds.getKey(allocationId)).append("\n");
                                allocationInfo = objectsCountByAllocation.getNextEntry();
                                if (allocationInfo != null)
                                {
                                    builder.append(SEPARATOR_LINE).append("\n");
                                }
                            }
                        }
                        builder.append(BLOCK_SEPARATOR_LINE).append("\n\n\n");
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns a string corresponding to a call stack,
     * used in statistixs collection mode.
     */
    private String getAllocationSite()
    {
        StringWriter stringWriter = new StringWriter();
        // The trace comes from a throwaway exception and includes this monitor's own frames, which
        // are then cut off.
        new Exception().printStackTrace(new PrintWriter(stringWriter));
        String trace = stringWriter.toString();

        //"Cut" just part of the trace: starting after the last frame
        //of MemoryMonitor and at most maxAllocationDumpLength symbols long.

        String myClass = MemoryMonitor.class.getName();
        // Cuts at the end of the line holding the last frame of this class, so the kept trace
        // starts at the caller.
        int indexBegin = trace.indexOf("\n", trace.lastIndexOf(myClass) + myClass.length());

        // Example: maxAllocationDumpLength 1000 and a 5000-character remainder keep only its first
        // 1000 characters.
        return (maxAllocationDumpLength > 0 && indexBegin + 1 + maxAllocationDumpLength < trace.length()) ? trace.substring(indexBegin + 1, indexBegin + 1 + maxAllocationDumpLength) :
                    trace.substring(indexBegin + 1);
    }

    /**
     * Refreshes all the memory statistics.
     */
    private void refreshMemoryStats()
    {
        currentHeapMb = MemoryInformation.getRuntime().totalMemory() / BYTES_PER_MB;
        freeHeapMb = MemoryInformation.getRuntime().freeMemory() / BYTES_PER_MB;

        // Unallocated heap counts as free. Example: max 1000M, current 600M, free 100M gives
        // 100*(100+400)/1000 = 50%.
        freeMemoryPercent = (int) (100.0 * (freeHeapMb + (maxHeapMb - currentHeapMb)) / maxHeapMb);

        permGenMb = MemoryInformation.getRuntime().permGenMaxMemory() / BYTES_PER_MB;
        permGenFreeMb = permGenMb - MemoryInformation.getRuntime().permGenUsedMemory() / BYTES_PER_MB;
        // With permGenMb 0 this divides by zero in double arithmetic, and isInTroubleState skips
        // the result then.
        permGenFreePercent = (int)(100.0 * permGenFreeMb / permGenMb);
    }
}
