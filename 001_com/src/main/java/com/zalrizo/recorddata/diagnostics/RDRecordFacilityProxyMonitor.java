package com.zalrizo.recorddata.diagnostics;

import com.zalrizo.recorddata.RDRecordFacilityProxyBase;

import java.util.Set;

/**
 * This class is intended to monitor RDRecordFacilityProxyBase updates. It provides capabilities
 * to start and stop logging of the updates as well as to (potentially) query the statistics.
 * Note that the additional updates count (proxy updates themselves) is not available for the proxy.
 */
public class RDRecordFacilityProxyMonitor extends RDUpdatesMonitor {
    private final String description;
    private IRDProxyAccessor accessor;

    public RDRecordFacilityProxyMonitor(IRDProxyAccessor accessor) {
        this.accessor = accessor;
        this.description = "RDFProxyMonitor(" + this.accessor.getName() + ")";
    }

    @Override
    protected String getName() {
        return description;
    }

    @Override
    protected String getStatus() {
        // Reduces the proxy state to a fixed word that leads each report line.
        return accessor.isConnected() ? "connected" : "disconnected";
    }

    @Override
    protected Set<String> getNames() {
        return accessor.getAllRecordNames();
    }

    @Override
    protected int getAndResetAdditionalCount() {
        // Zero suppresses the parenthesised rate, since proxy updates themselves are not counted.
        return 0;
    }

    /**
     * Factory method.
     */
    public static RDRecordFacilityProxyMonitor createMonitor(final RDRecordFacilityProxyBase proxy) {
        // Each accessor call reads the proxy directly, so every report reflects its current state.
        return new RDRecordFacilityProxyMonitor(new IRDProxyAccessor() {
            @Override
            public String getName() {
                return proxy.getName();
            }

            @Override
            public boolean isConnected() {
                return proxy.isConnected();
            }

            @Override
            public Set<String> getAllRecordNames() {
                return proxy.getAllRecordNames();
            }
        });
    }

    /** Extracted proxy interface for easier testing. */
    interface IRDProxyAccessor {
        String getName();
        boolean isConnected();
        Set<String> getAllRecordNames();
    }
}
