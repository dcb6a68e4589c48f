package com.zalrizo.recorddata.diagnostics;

import com.zalrizo.recorddata.RDRecordFacility;

import java.util.Set;

/**
 * This class is intended to monitor RDRecordFacility updates. It provides capabilities to start and stop
 * logging of the updates as well as to (potentially) query the statistics.
 */
public class RDRecordFacilityMonitor extends RDUpdatesMonitor {
    private final String description;
    private IRDFacilityAccessor accessor;

    public RDRecordFacilityMonitor(IRDFacilityAccessor accessor) {
        this.accessor = accessor;
        // The name is captured once at construction, so later renames of the facility are not
        // shown.
        this.description = "RDFMonitor(" + this.accessor.getName() + ")";
    }

    @Override
    protected String getName() {
        return description;
    }

    @Override
    protected String getStatus() {
        // A null status makes the report omit the status prefix entirely.
        return null;
    }

    @Override
    protected Set<String> getNames() {
        return accessor.getAllRecordNames();
    }

    @Override
    protected int getAndResetAdditionalCount() {
        // A facility has no separate update count, so the report never shows the parenthesised
        // rate.
        return 0;
    }

    public static RDRecordFacilityMonitor createMonitor(final RDRecordFacility facility) {
        return new RDRecordFacilityMonitor(new IRDFacilityAccessor() {
            @Override
            public String getName() {
                return facility.getName();
            }

            @Override
            public Set<String> getAllRecordNames() {
                return facility.getAllRecordNames();
            }
        });
    }

    /** Extracted facility accessor for easier testing. */
    interface IRDFacilityAccessor {
        String getName();
        Set<String> getAllRecordNames();
    }
}
