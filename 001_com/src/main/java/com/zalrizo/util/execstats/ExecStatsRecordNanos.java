/*
 * Records elapsed nanoseconds using System.nanoTime stamps. processDiff measures from a given
 * start stamp, and nanosAutoRecord returns a Closeable that records the time from its creation to
 * its close.
 */
package com.zalrizo.util.execstats;

import java.io.Closeable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class ExecStatsRecordNanos extends ExecStatsRecord<ExecStatsRecordNanos>{

	ExecStatsRecordNanos( String checkPointName ) {
		super( checkPointName, ExecStatsTimeUnit.NANOS );
	}

	ExecStatsRecordNanos( String checkPointName, Object stateLock ) {
		super( checkPointName, ExecStatsTimeUnit.NANOS, stateLock );
	}	

	@Override
	public final long makeTimeStamp(){
		return System.nanoTime();
	}

	public final void processDiff( long startTime ) {
		processMeasurement( makeTimeStamp() - startTime );
	}
	
	
	@Nonnull
	public static Closeable nanosAutoRecord(@CheckForNull ExecStatsRecordNanos execStatsRecord){
		
		// A null record yields a Closeable that does nothing, so try-with-resources callers need
		// no null check.
		if(execStatsRecord == null){
			return new Closeable() {
				@Override
				public void close(){
					
				}
			}; 
		}
		long startNanos = execStatsRecord.makeTimeStamp();
		return () -> {
			execStatsRecord.processDiff( startNanos );
		};
	}
}
