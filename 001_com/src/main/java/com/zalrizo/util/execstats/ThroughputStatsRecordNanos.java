/*
 * Throughput record whose times are in nanoseconds. Both constructors fix ExecStatsTimeUnit.NANOS
 * and are package-private, so code elsewhere obtains instances through the ThroughputStatsRecord
 * factories.
 */
package com.zalrizo.util.execstats;

public class ThroughputStatsRecordNanos extends ThroughputStatsRecord<ThroughputStatsRecordNanos>{
	ThroughputStatsRecordNanos(
            String checkPointName, 
            String dataUnitAbbreviation, 
            Base base) {
        super(checkPointName, ExecStatsTimeUnit.NANOS, dataUnitAbbreviation, base);
    }
    ThroughputStatsRecordNanos(
            String checkPointName, 
            String dataUnitAbbreviation, 
            Base base,
            Object creatorTag) {
        super(checkPointName, ExecStatsTimeUnit.NANOS, dataUnitAbbreviation, base, creatorTag);
    }

    /**
     * System.nanoTime values only make sense as differences, which come out in this record's unit.
     */
    public final long makeTimeStamp() {
        return System.nanoTime();
    }
}
