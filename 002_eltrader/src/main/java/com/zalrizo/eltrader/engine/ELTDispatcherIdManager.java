/*
 * Hands out dispatcher ids from one shared instance. getUniqueId returns increasing longs from an
 * atomic counter, and toString(long) formats an id with a prefix taken from the system's
 * initialization start time, so ids from runs with different start times format differently.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.GlobalSystem;

import java.util.concurrent.atomic.AtomicLong;

public class ELTDispatcherIdManager {

    //-------------------------- Static Fields ----------------------------------------------------------------------//

    private static final ELTDispatcherIdManager INSTANCE = new ELTDispatcherIdManager();

    //-------------------------- Fields -----------------------------------------------------------------------------//

    private final String startTimePrefix;
    /**
     * incrementAndGet makes 1 the first id, and each call gets a distinct value even across
     * threads.
     */
    private final AtomicLong idCounter = new AtomicLong(0);

    //-------------------------- Constructors -----------------------------------------------------------------------//

    private ELTDispatcherIdManager() {
        // Character.MAX_RADIX is 36, so the start time is written in base 36.
        startTimePrefix = Long.toString(GlobalSystem.getInitializationStartTime(), Character.MAX_RADIX);
    }

    //-------------------------- Methods ----------------------------------------------------------------------------//

    public static ELTDispatcherIdManager getInstance() {
        return INSTANCE;
    }

    //-------------------------- getUniqueId() ----------------------------------------------------------------------//

    /**
     * Gets an unique id.
     *
     * @return  the unique id.
     */
    public long getUniqueId() {
        return idCounter.incrementAndGet();
    }

    //-------------------------- toString() -------------------------------------------------------------------------//

    public String toString(long id) {
        // Example: id 35 gives "z" and id 36 gives "10", so the result is the prefix followed by
        // ".10".
        return startTimePrefix + "." + Long.toString(id, Character.MAX_RADIX);
    }
}
