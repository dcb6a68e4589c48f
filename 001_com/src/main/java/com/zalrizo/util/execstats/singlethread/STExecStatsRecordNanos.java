/*
 * Single-thread record fixed to nanoseconds; makeTimeStamp reads System.nanoTime, so stamp
 * differences match the unit.
 */
package com.zalrizo.util.execstats.singlethread;

import com.zalrizo.util.execstats.ExecStatsTimeUnit;

public final class STExecStatsRecordNanos extends STExecStatsRecord<STExecStatsRecordNanos> {
	STExecStatsRecordNanos(String checkPointName) {
		super(checkPointName, ExecStatsTimeUnit.NANOS);
	}

	public final long makeTimeStamp() {
		return System.nanoTime();
	}
}
