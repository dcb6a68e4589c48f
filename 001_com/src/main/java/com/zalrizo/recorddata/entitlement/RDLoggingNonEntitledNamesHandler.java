/*
 * Wraps the default non-entitled names handler so that each subscription, unsubscription and
 * record request is first carried out by the base class and then, when debug output is at level 2
 * or higher, reported as one debug line tagged with the name of the inherited proxy_. Results from
 * the base class are returned unchanged, and logging has no effect on them.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityListener;
import com.zalrizo.util.GlobalSystem;

import java.util.Arrays;

/**
 * A non-entitled names handler implementation that logs the requests it receives at debug level.
 */
public class RDLoggingNonEntitledNamesHandler extends RDDefaultNonEntitledNamesHandler
{
    public RDLoggingNonEntitledNamesHandler(String key)
    {
        super(key);
    }

    @Override
    public void subscribe(IRDRecordFacilityListener listener, String... names)
    {
        // The base call runs first, so a request that throws is not logged and each log line
        // reports a request that completed.
        super.subscribe(listener, names);
        // The level check comes before the message is built, so the Arrays.toString concatenation
        // costs nothing when debug output is below 2.
        if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
            GlobalSystem.getLogFacility().debug().write(proxy_.getName(), 2, "Non-entitled names were subscribed: " + Arrays.toString(names));
        }
    }

    @Override
    public void unsubscribe(IRDRecordFacilityListener listener, String... names)
    {
        super.unsubscribe(listener, names);
        if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
            GlobalSystem.getLogFacility().debug().write(proxy_.getName(), 2, "Non-entitled names were unsubscribed: " + Arrays.toString(names));
        }
    }

    @Override
    public void unsubscribeAllListeners(String... names)
    {
        // No listener is given here; the message marks that all listeners of the names were
        // removed.
        super.unsubscribeAllListeners(names);
        if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
            GlobalSystem.getLogFacility().debug().write(proxy_.getName(), 2, "Non-entitled names were unsubscribed (all listeners): " + Arrays.toString(names));
        }
    }

    @Override
    public IRDRecord[] getCachedRecords(String... names)
    {
        // The records are captured before logging and returned as they are.
        IRDRecord[] result = super.getCachedRecords(names);
        if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
            GlobalSystem.getLogFacility().debug().write(proxy_.getName(), 2, "Non-entitled cached records were requested: " + Arrays.toString(names));
        }
        return result;
    }

    @Override
    public IRDRecord[] getRemoteRecords(long timeoutMillis, String... names)
    {
        IRDRecord[] result = super.getRemoteRecords(timeoutMillis, names);
        if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
            // The timeout is logged together with the names it applied to.
            GlobalSystem.getLogFacility().debug().write(proxy_.getName(), 2, "Non-entitled remote records were requested with timeout " + timeoutMillis + ": " + Arrays.toString(names));
        }
        return result;
    }

    @Override
    public IRDRecord[] getRecordsAndSubscribe(IRDRecordFacilityListener listener, String... names)
    {
        IRDRecord[] result = super.getRecordsAndSubscribe(listener, names);
        if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
            GlobalSystem.getLogFacility().debug().write(proxy_.getName(), 2, "Non-entitled records were requested with subscription: " + Arrays.toString(names));
        }
        return result;
    }
}
