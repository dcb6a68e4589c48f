/*
 * Times each entitlement call passed to the delegate with System.nanoTime and adds up a call count
 * and total nanoseconds, both per method and per argument key in lazily filled maps. A console
 * command registered at construction either prints these figures as count, total milliseconds and
 * average, or resets them. isEntitled and checkEntitled feed the same counters, so their timings
 * are reported together under the isEntitled label.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.lazy.IFactory;
import com.zalrizo.util.map.lazy.LazyMap;
import com.zalrizo.util.xml.XMLData;

import java.io.Writer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Delegating entitlement checker that holds timing statistics for its methods.
 */
public class RDStatisticsEntitlementChecker
    extends RDDelegatingEntitlementChecker  
{
    /**
     * Creates statistics checker from configuration.
     * The console command name is taken from the "command" attribute
     * (default is "entitlement-stats").
     */
    public RDStatisticsEntitlementChecker(XMLData aCfg) throws BadConfigFileException {
        // Builds the target checker from the same configuration and registers the command with the
        // global command interpreter.
        this(newTargetEntitlementChecker(aCfg), com.zalrizo.util.GlobalSystem.getCmdInterpreter(),
             aCfg.getAttributeStringValue("command", "entitlement-stats") );
    }

    /**
     * Creates statistics checker and adds console command handler for printing and resetting statistics.
     */
    public RDStatisticsEntitlementChecker(IRDEntitlementBulkChecker aTarget,
                                          CmdInterpreter aCmdInterp, String commandName) {
        super(aTarget);
        aCmdInterp.registerCmdHandler(commandName,
            new com.zalrizo.util.ICmdHandler() {
            @Override
            public int commandEntered(Writer cmdStream, String cmd, String[] args) throws IllegalArgumentException {
                // Only a first argument of exactly clear resets; no arguments or any other first
                // argument prints the statistics.
                if(args.length > 0 && args[0].equals("clear")) {
                    // Clearing zeroes the counters in place; per-key entries stay in their maps
                    // but are skipped when printed until they are counted again.
                    clear(refreshStats_);
                    clear(subscriptionLimitStats_);
                    clear(subscriptionLimitStatsByNames_);
                    clear(entitledStats_);
                    clear(entitledStatsByKey_);
                }
                else {
                    // Global counters print under the bare method name, while the per-key maps
                    // append the key's list form, e.g. getSubscriptionNumberLimit[u1, ns1].
                    writeln(cmdStream, "refresh", refreshStats_);
                    writeln(cmdStream, "getSubscriptionNumberLimit", subscriptionLimitStats_);
                    writeln(cmdStream, "getSubscriptionNumberLimit", subscriptionLimitStatsByNames_);
                    writeln(cmdStream, "isEntitled", entitledStats_);
                    writeln(cmdStream, "isEntitled", entitledStatsByKey_);
                }
                return 0;
            }
            void writeln(Writer cmdStream, String cmd, Map<Object, AtomicLongArray> stats) {
                // Entries are walked while holding the map's monitor, the same lock that clear
                // takes before its own walk.
                synchronized(stats) {
                    for( Map.Entry<Object, AtomicLongArray> e : stats.entrySet() ) {
                        writeln(cmdStream, cmd + e.getKey(), e.getValue());
                    }
                }
            }
            void writeln(Writer cmdStream, String cmd, AtomicLongArray stats) {
                long count = stats.get(COUNT_INDEX);
                // Keys that were never counted, or were reset by clear, have count 0 and are
                // skipped, which also keeps the average from dividing by zero.
                if( count > 0 ) {
                    // Nanoseconds are turned into milliseconds: a total of 3,500,000 ns over 7
                    // calls prints time 3.5 ms and avg 0.5 ms.
                    double time = (double) stats.get(TIME_INDEX) / 1000000.;
                    UtilityFunctions.writeln(cmdStream,
                                             cmd + "\n\tcount:\t" + count
                                             + "\n\ttime:\t" + time + " ms"
                                             + "\n\tavg:\t" + (time/(double)count) + " ms");
                }
            }
            void clear(Map<Object, AtomicLongArray> stats) {
                synchronized(stats) {
                    for( Map.Entry<Object, AtomicLongArray> e : stats.entrySet() ) {
                        clear(e.getValue());
                    }
                }
            }
            void clear(AtomicLongArray stats) {
                stats.set(COUNT_INDEX, 0);
                stats.set(TIME_INDEX, 0);
            }
        } );
    }

    /**
     * The same method as {@link RDDelegatingEntitlementChecker#getSubscriptionNumberLimit(String,String)}
     * but measured and counted in statistics.
     */
    @Override
    public int getSubscriptionNumberLimit(String subscriber, String ns) 
    {
        // Elapsed time is taken in finally, so calls that throw are still counted and timed.
        long time = System.nanoTime();
        try {
            return super.getSubscriptionNumberLimit(subscriber, ns);
        }
        finally {
            time = System.nanoTime() - time;
            updateStats(subscriptionLimitStats_, time);
            // Arrays.asList compares by elements, so each distinct subscriber and ns pair gets its
            // own counter, created from statsFactory on first lookup.
            updateStats(subscriptionLimitStatsByNames_.get(Arrays.asList(subscriber, ns)), time);
        }
    }

    /**
     * The same method as {@link RDDelegatingEntitlementChecker#isEntitled(String,String,Object,RDEntitledObjectType)}
     * but measured and counted in statistics.
     */
    @Override
    public <T> boolean isEntitled(String subscriber, String ns,
                                  T name, RDEntitledObjectType<T> type)
    {
        long time = System.nanoTime();
        try {
            return super.isEntitled(subscriber, ns, name, type);
        }
        finally {
            time = System.nanoTime() - time;
            updateStats(entitledStats_, time);
            // The per-key entry adds the object type to subscriber and ns, but not the checked
            // object itself.
            updateStats(entitledStatsByKey_.get(Arrays.asList(subscriber, ns, type)),
                        time);
        }
    }

    /**
     * The same method as {@link RDDelegatingEntitlementChecker#checkEntitled(String,String,RDEntitledObjectType,Collection)}
     * but measured and counted in statistics.
     */
    @Override
    public <T> BitSet checkEntitled(String subscriber, String ns,
                                    RDEntitledObjectType<T> type, Collection<? extends T> names)
    {
        long time = System.nanoTime();
        try {
            return super.checkEntitled(subscriber, ns, type, names);
        }
        finally {
            time = System.nanoTime() - time;
            // Bulk checks share the isEntitled counters, so one call counts once, whatever the
            // number of names.
            updateStats(entitledStats_, time);
            updateStats(entitledStatsByKey_.get(Arrays.asList(subscriber, ns, type)),
                        time);
        }
    }

    /**
     * The same method as {@link RDDelegatingEntitlementChecker#refresh(boolean)}
     * but measured and counted in statistics.
     */
    @Override
    public long refresh(boolean forceRefresh)
    {
        long time = System.nanoTime();
        try {
            return super.refresh(forceRefresh);
        }
        finally {
            time = System.nanoTime() - time;
            updateStats(refreshStats_, time);
        }
    }

    /**
     * Count and time are updated by two separate atomic operations, so a reader may see one
     * updated before the other.
     */
    static void updateStats(AtomicLongArray stats, long time) {
        stats.incrementAndGet(COUNT_INDEX);
        stats.addAndGet(TIME_INDEX, time);
    }

    private static final int COUNT_INDEX = 0;
    private static final int TIME_INDEX = 1;
    /**
     * SPARE_INDEX is used as the array length, which gives each statistics array exactly the two
     * slots COUNT_INDEX and TIME_INDEX.
     */
    private static final int SPARE_INDEX = 2;

    /**
     * The factory ignores its key and hands every new map entry a fresh zeroed count and time
     * pair.
     */
    private static final IFactory<Object, AtomicLongArray> statsFactory = new IFactory<Object,AtomicLongArray>() {
        @Override
        public AtomicLongArray create(Object a) { return new AtomicLongArray(SPARE_INDEX); } };

    private final AtomicLongArray refreshStats_ = new AtomicLongArray(SPARE_INDEX);
    private final AtomicLongArray subscriptionLimitStats_ = new AtomicLongArray(SPARE_INDEX);
    private final AtomicLongArray entitledStats_ = new AtomicLongArray(SPARE_INDEX);
    private final Map<Object, AtomicLongArray> subscriptionLimitStatsByNames_ =
        LazyMap.create(statsFactory);
    private final Map<Object, AtomicLongArray> entitledStatsByKey_ =
        LazyMap.create(statsFactory);
}
