/*
 * Records measurements as nanoseconds of CPU time used by the current thread when the JVM supports
 * it, and falls back to System.nanoTime otherwise. The static initializer picks one provider for
 * the whole class, turning thread CPU time measuring on if it is off. makeTimeStamp reads from
 * that provider. When CPU time is in use, both stamps of a diff must be taken on the same thread,
 * because each reading belongs to the calling thread.
 */
package com.zalrizo.util.execstats;

import com.zalrizo.util.GlobalSystem;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ExecStatsThreadCpuTime extends ExecStatsRecord<ExecStatsThreadCpuTime>{

	public ExecStatsThreadCpuTime( String checkPointName ) {
		super( checkPointName, ExecStatsTimeUnit.NANOS );
	}

	public ExecStatsThreadCpuTime( String checkPointName, Object stateLock ) {
		super( checkPointName, ExecStatsTimeUnit.NANOS, stateLock );
	}
	@Override
	public final long makeTimeStamp(){
		// The added 1 cancels out in a diff of two stamps, e.g. (501 + 1) - (200 + 1) = 301.
		return timeStampProvider.getTimeStamp() + 1;
	}

	public final void processDiff( long startTime ) {
		processMeasurement( makeTimeStamp() - startTime );
	}
	
	private interface TimeStampProvider{
		long getTimeStamp();
	}
	
	private static final class NanoTimeProvider implements TimeStampProvider{
		@Override
		public final long getTimeStamp(){
			return System.nanoTime();
		}
	}

	private static final class CpuTimeTimeProvider implements TimeStampProvider{
		@Override
		public final long getTimeStamp(){
			return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
		}
	}

	private final static TimeStampProvider timeStampProvider;

	static{
		boolean threadCpuTimeIsSupported = false;
		try{
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			if( bean != null && bean.isThreadCpuTimeSupported() ){
				if( !bean.isThreadCpuTimeEnabled() ){
					bean.setThreadCpuTimeEnabled( true );
				}
				// Reads the flag back instead of assuming the set call worked, so the nano time
				// fallback is chosen whenever enabling did not take effect.
				threadCpuTimeIsSupported = bean.isThreadCpuTimeEnabled();
				GlobalSystem.getLogFacility().debug().write( "ThreadMXBean for thread CPU time measuring is" + ( threadCpuTimeIsSupported ? "" : " not" ) + " available." );
			}else{
				GlobalSystem.getLogFacility().error().write( "ThreadMXBean for thread CPU time measuring is not supported, will use nano time instead." );
			}
		}catch( Error err ){
			GlobalSystem.getLogFacility().error().write( "Could not use the ThreadMXBean for thread CPU time measuring, will use nano time instead", err );
		}catch( UnsupportedOperationException e ){
			GlobalSystem.getLogFacility().error().write( "Could not use the ThreadMXBean for thread CPU time measuring, will use nano time instead", e );
		}catch( SecurityException e ){
			GlobalSystem.getLogFacility().error().write( "Could not use the ThreadMXBean for thread CPU time measuring, will use nano time instead", e );
		}
		timeStampProvider = threadCpuTimeIsSupported ? new CpuTimeTimeProvider() : new NanoTimeProvider();
	}
}
