/*
 * Times each event write when measuring is on and feeds the elapsed time and byte count into a
 * single throughput record. A caller takes the timestamp from onStartWritingEvent and passes it
 * back to onFinishedWritingEvent. A zero timestamp means measuring was off when the write started,
 * so that write is not recorded even if measuring is switched on before it finishes.
 */
package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.execstats.ThroughputStatsRecord;
import com.zalrizo.util.execstats.ThroughputStatsRecordNanos;

/**
 * Tracks the write throughput of an event sender while measuring is enabled.
 */
public class DefaultOutputStatsTracker implements IOutputStatsTracker {
			
	protected ThroughputStatsRecordNanos socketWriteThroughput_;
	protected volatile boolean isMeasuring_;
	protected String name_;
		
	public DefaultOutputStatsTracker() {
		// default ctor
	}
	
	/**
	 * Only the first call takes effect; later calls keep the record and name and leave the
	 * measuring flag unchanged.
	 */
	public synchronized void initialize(String name, boolean isMeasuring) {
		if (null == socketWriteThroughput_) {
			name_ = name + " sender";
			socketWriteThroughput_ = ThroughputStatsRecord.createBinaryNanosRecord(name_, "b", this);
			setIsMeasuring(isMeasuring);
		}
	}

	public final long onStartWritingEvent(final ESEventBase writtenEvent) {
		return isMeasuring_ ? socketWriteThroughput_.makeTimeStamp() : 0L;
	}
	
	public final void onFinishedWritingEvent(int bytesWritten, int bytesBefore, long startWritingTimestamp) {
		if (0L < startWritingTimestamp) {
			socketWriteThroughput_.processMeasurement(socketWriteThroughput_.makeTimeStamp() - startWritingTimestamp, bytesWritten + bytesBefore);
		}
	}

	public synchronized void setIsMeasuring(boolean isMeasuring) {
		isMeasuring_ = isMeasuring;
	}

	public synchronized void resetStats() {
		socketWriteThroughput_.reset();
	}

	public synchronized String reportState(String indent, boolean checkAccuracy) {
		return isMeasuring_ ? (socketWriteThroughput_.reportState(indent, checkAccuracy)) 
						    : indent + name_ + " not measuring stats\n"; 
	}
}
