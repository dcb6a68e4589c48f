package com.zalrizo.recorddata.diagnostics;

import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDProvider;
import com.zalrizo.util.GlobalSystem;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is intended to monitor RDProvider updates. It provides capabilities to start and stop
 * logging of the updates as well as to (potentially) query the statistics. It displays update
 * rate stats for RDProvider itself, and for each individual record in it.
 */
public class RDProviderMonitor extends RDUpdatesMonitor {
    private final String  description;
    private final IRDProviderAccessor accessor;

    private final AtomicInteger providerUpdateCount = new AtomicInteger();

    public RDProviderMonitor(IRDProviderAccessor accessor) {
        // The description is built once here, so a later change of the provider's name is not
        // reflected in log lines.
        description = "RDProviderMonitor("+accessor.getName()+")";
        this.accessor = accessor;
    }

    @Override
    protected String getName() {
        return description;
    }

    @Override
    protected String getStatus() {
        return accessor.getStatus();
    }

    @Override
    protected Set<String> getNames() {
        return accessor.getAllRecordNames();
    }

    @Override
    protected int getAndResetAdditionalCount() {
        // Returns the provider updates since the last report and zeroes them, so each report shows
        // only its own interval's count.
        return providerUpdateCount.getAndSet(0);
    }

    @Override
    public void setParams(int intervalSec, boolean detailed) {
        // Cleared before the base class restarts the task so a new run does not inherit counts
        // from a previous one.
        providerUpdateCount.set(0);
        super.setParams(intervalSec, detailed);
    }

    /**
     * To be called after each provider update (despite whether a particular record in the provider
     * has been updated).
     */
    public final void registerProviderUpdate() {
        // Counts only while a timer task exists; with monitoring off, updates are not accumulated.
        if (task_ != null) {
            providerUpdateCount.incrementAndGet();
        }
    }

    /**
     * Builds a monitor that reads the name, status and record names live from the given provider
     * at each report.
     */
    public static RDProviderMonitor createMonitor(final RDProvider provider) {
        return new RDProviderMonitor(new IRDProviderAccessor() {
            @Override
            public String getName() {
                return provider.getName();
            }

            @Override
            public String getStatus() {
                return provider.getProviderStatus();
            }

            @Override
            public Set<String> getAllRecordNames() {
                try {
                    // On failure the error is logged and an empty set is returned, so the report
                    // shows zero records rather than aborting.
                    return provider.getRecordFacility().getAllRecordNames();
                }
                catch (RDException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                    return new HashSet<String>();
                }
            }
        });
    }

    /** Extracted accessor to the provider interface for easier testing. */
    interface IRDProviderAccessor {
        String getName();
        String getStatus();
        Set<String> getAllRecordNames();
    }
}
