/*
 * Throughput record whose times are in milliseconds. Both constructors fix
 * ExecStatsTimeUnit.MILLIS and are package-private, so code elsewhere obtains instances through
 * the ThroughputStatsRecord factories.
 */
package com.zalrizo.util.execstats;

public class ThroughputStatsRecordMillis extends ThroughputStatsRecord<ThroughputStatsRecordMillis>{
	ThroughputStatsRecordMillis(
            String checkPointName,
            String dataUnitAbbreviation, 
            Base base) {
        super(checkPointName, ExecStatsTimeUnit.MILLIS, dataUnitAbbreviation, base);
    }
    ThroughputStatsRecordMillis(
            String checkPointName, 
            String dataUnitAbbreviation, 
            Base base,
            Object creatorTag) {
        super(checkPointName, ExecStatsTimeUnit.MILLIS, dataUnitAbbreviation, base, creatorTag);
    }

    /**
     * Wall-clock milliseconds; the difference of two stamps is in this record's time unit.
     */
    public final long makeTimeStamp() {
        return System.currentTimeMillis();
    }
}
