/*
 * Records measurements in milliseconds, taking its time stamps from System.currentTimeMillis, so
 * the difference of two makeTimeStamp results is the elapsed milliseconds.
 */
package com.zalrizo.util.execstats;

public final class ExecStatsRecordMillis extends ExecStatsRecord<ExecStatsRecordMillis>{

	ExecStatsRecordMillis( String checkPointName ) {
		super( checkPointName, ExecStatsTimeUnit.MILLIS );
	}

	ExecStatsRecordMillis( String checkPointName, Object stateLock ) {
		super( checkPointName, ExecStatsTimeUnit.MILLIS, stateLock );
	}
	
	@Override
	public final long makeTimeStamp(){
		return System.currentTimeMillis();
	}
}
