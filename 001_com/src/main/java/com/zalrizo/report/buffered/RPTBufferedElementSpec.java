package com.zalrizo.report.buffered;

import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;

/**
 * Specification for {@link RPTBufferedElement}.
 */
public class RPTBufferedElementSpec extends RPTAbstractElementSpec {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults mean flush every 500 ms or after 50 buffered events, whichever comes first.
     */
    public static final int DEFAULT_TIMEOUT = 500;
    public static final int DEFAULT_EVENT_COUNT = 50;

    /**
     * Buffer capacity defines the threshold of buffer to be actually flushed.
     */
    private int timeout; // timeout in milliseconds

    /**
     * 1 means no buffering, Integer.MAX_VALUE means unlimited buffering with no timer, and a
     * negative value disables the count limit.
     */
    private int eventCount; // number of events

    private String[] significantFieldNames;

    /**
     * Creates buffered element specification with default values.
     */
    public RPTBufferedElementSpec() {
        this(DEFAULT_TIMEOUT, DEFAULT_EVENT_COUNT);
    }

    /**
     * Creates buffered element specification with specified buffering parameters.
     *
     * @param timeout    Timeout in milliseconds
     * @param eventCount Buffered event count
     */
    public RPTBufferedElementSpec(final int timeout, final int eventCount) {
        this(timeout, eventCount, null);
    }

    /**
     * Creates buffered element specification with specified buffering parameters.
     *
     * @param timeout    Timeout in milliseconds
     * @param eventCount Buffered event count
     * @param significantFieldNames Array of significant field names
     */
    public RPTBufferedElementSpec(final int timeout, final int eventCount, final String[] significantFieldNames) {
        this.timeout = timeout;
        this.eventCount = eventCount;
        this.significantFieldNames = significantFieldNames;
    }

    @Override
    public void checkStructure() throws RPTElementStructureException {
        // Contains buffer thresholds values only
    }

    public int getTimeout() {
        return timeout;
    }

    public int getEventCount() {
        return eventCount;
    }

    public String[] getSignificantFieldNames() {
        return significantFieldNames;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[eventCount_ = " + eventCount + "; timeout_ = " + timeout + ']';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RPTBufferedElementSpec)) {
            return false;
        }

        final RPTBufferedElementSpec spec = (RPTBufferedElementSpec)o;
        // Significant field names are not compared, so specs differing only in those names are
        // equal and share a hash code.
        return (eventCount == spec.eventCount && timeout == spec.timeout);
    }

    @Override
    public int hashCode() {
        // XOR of the two limits is consistent with equals, which compares only these fields, e.g.
        // (500, 50) hashes to 500 ^ 50 = 454.
        return eventCount ^ timeout;
    }
}
