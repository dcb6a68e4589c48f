/*
 * Base for single-thread records: it holds the checkpoint name and the time unit, both final and
 * set once in the constructor, which subclasses use when building their reports.
 */
package com.zalrizo.util.execstats.singlethread;

import com.zalrizo.util.execstats.ExecStatsTimeUnit;

public abstract class STBaseStatsRecord<T extends STBaseStatsRecord<?>> {
    /**
     * Indent step that subclass reports add per nesting level.
     */
    public static final String SUB_ELEMENTS_INDENT = "    ";
    
    private final ExecStatsTimeUnit timeUnit;
    private final String checkPointName;

    protected STBaseStatsRecord(String checkPointName, ExecStatsTimeUnit timeUnit) {
        this(checkPointName, timeUnit, null);
    }
    
    protected STBaseStatsRecord(String checkPointName, ExecStatsTimeUnit timeUnit, Object creatorTag) {
        this.checkPointName = checkPointName;
        this.timeUnit = timeUnit;
    }

    public final String getCheckPointName() {
        return checkPointName;
    }
    
    public final ExecStatsTimeUnit getTimeUnit() {
        return timeUnit;
    }
}
