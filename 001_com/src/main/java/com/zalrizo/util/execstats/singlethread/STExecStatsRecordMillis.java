/*
 * Single-thread record fixed to milliseconds; makeTimeStamp reads System.currentTimeMillis, so
 * stamp differences match the unit.
 */
package com.zalrizo.util.execstats.singlethread;

import com.zalrizo.util.execstats.ExecStatsTimeUnit;

public final class STExecStatsRecordMillis extends STExecStatsRecord<STExecStatsRecordMillis> {
	STExecStatsRecordMillis(String checkPointName) {
		super(checkPointName, ExecStatsTimeUnit.MILLIS);
	}

	public final long makeTimeStamp() {
		return System.currentTimeMillis();
	}
}
