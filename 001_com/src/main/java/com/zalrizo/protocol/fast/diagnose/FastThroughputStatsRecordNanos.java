/*
 * Fixes the throughput record to nanosecond time, "b" data units and binary base, so callers
 * supply only a name and count label. makeTimeStamp returns System.nanoTime, which matches the
 * nanosecond unit the record reports in.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.util.execstats.ExecStatsTimeUnit;
import com.zalrizo.util.execstats.ThroughputStatsRecord;

public final class FastThroughputStatsRecordNanos extends FastThroughputStatsRecord<FastThroughputStatsRecordNanos> {
    public FastThroughputStatsRecordNanos(String name, String countUnits) {
        super(name, ExecStatsTimeUnit.NANOS, "b", ThroughputStatsRecord.Base.BINARY, countUnits);
    }

    public FastThroughputStatsRecordNanos(String name, String countUnits, Object recorder) {
        super(name, ExecStatsTimeUnit.NANOS, "b", ThroughputStatsRecord.Base.BINARY, countUnits, recorder);
    }

    public final long makeTimeStamp() {
        return System.nanoTime();
    }
}
