/*
 * Lock-free counter of free connection slots: acquire takes one slot and release gives one back,
 * each returning the new count. A compare-and-set loop retries when another thread changed the
 * count in between, and an acquire that would go below zero changes nothing and returns a negative
 * number.
 */
package com.zalrizo.net.broker;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ConnectionLimiter
{
    public ConnectionLimiter(final int limit)
    {
        if (limit < 0) throw new IllegalArgumentException("limit=" + limit);
        b = limit;
    }
    
    public int acquire()
    {
        return inc(-1);
    }
    
    public int release()
    {
        return inc(1);
    }
    
    int inc(final int delta)
    {
        int result;
        
        do
        {
            final int cur = b;
            result = cur + delta;
            // With limit 1, the first acquire returns 0; the second computes -1, leaves the loop
            // without storing and returns -1.
            if (result < 0) break;
        } while (!remainsUpdater.compareAndSet(this, result - delta, result));
        
        return result;
    }
    
    public int remains()
    {
        return b;
    }
    
    // the updater finds the field by its name "b"
    private static AtomicIntegerFieldUpdater<ConnectionLimiter> remainsUpdater =
            AtomicIntegerFieldUpdater.newUpdater(ConnectionLimiter.class, "b");
    
    private volatile int b;
}
