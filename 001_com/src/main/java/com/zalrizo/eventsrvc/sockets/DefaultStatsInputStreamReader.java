/*
 * Wraps an input stream to measure socket read throughput and, for each event, the time spent on
 * header, body and routing. The caller invokes onStartReadingEvent, onFinishReadingHeader,
 * onFinishReadingBody and onFinishedRoutingEvent in that order, and each stage stamps startTime_
 * for the next. Bulk reads add their duration to timeSpentReading_. The header and body
 * measurements subtract that sum, so they hold processing time rather than time spent waiting on
 * the socket.
 */
package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.util.CopyBufferedInputStream;
import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;
import com.zalrizo.util.execstats.ThroughputStatsRecord;
import com.zalrizo.util.execstats.ThroughputStatsRecordNanos;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reader that delegates to an {@link java.io.InputStream} and measures
 * read throughput as well as the time spent on an event's header, body
 * and routing.
 */
public class DefaultStatsInputStreamReader implements IStatsInputStreamReader {

	protected InputStream in_;
	
	protected ThroughputStatsRecordNanos socketReadThroughput_;
	protected ExecStatsRecord<?>[] allRecords_;
	protected ExecStatsRecordNanos header_;
	protected ExecStatsRecordNanos body_;
	protected ExecStatsRecordNanos routing_;
	
	/**
	 * Read time accumulated since the current stage started; it is zeroed at the start of each
	 * event and after the header.
	 */
	protected long timeSpentReading_ = 0L;
	/**
	 * Start of the current stage. Zero means nothing was buffered when the event started, so the
	 * next bulk read first waits for one byte and only then starts timing.
	 */
	protected long startTime_ = 0L;
	
	protected String name_;
	
	/** 
	 * @param in  		the InputStream to which this reader will delegate. 
	 */
	protected DefaultStatsInputStreamReader(InputStream in)  {
		
		in_ = in;		
	}
	
	/**
	 *  {@inheritDoc}
	 */
	public synchronized void initialize(String name)  {
		
		if (null != socketReadThroughput_) return;
		
		name_ = name;
		
		socketReadThroughput_ = ThroughputStatsRecord.createBinaryNanosRecord(name_, "b", this);
		allRecords_ = new ExecStatsRecord<?>[] {
				header_ = ExecStatsRecord.createNanosRecord(name_ + " header", this),
				body_ = ExecStatsRecord.createNanosRecord(name_ + " body", this),
				routing_ = ExecStatsRecord.createNanosRecord(name_ + " routing", this)
		};
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final boolean onStartReadingEvent(CopyBufferedInputStream inputStream) {
		timeSpentReading_ = 0L;
		startTime_ = 0 < inputStream.availableBufferedByStream() ? header_.makeTimeStamp() : 0L;
		
		return true;
	}
		
	/**
	 * {@inheritDoc}
	 */
	public final void onFinishReadingHeader() {
		
		final long now = header_.makeTimeStamp();
		
		// Example: a start of 1000, a now of 1500 and 300 spent in reads records 200 for the
		// header.
		header_.processMeasurement(now - startTime_ - timeSpentReading_);
		
		timeSpentReading_ = 0L;
		startTime_ = body_.makeTimeStamp();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void onFinishReadingBody() {
		
		final long now = body_.makeTimeStamp();
		
		body_.processMeasurement(now - startTime_ - timeSpentReading_);
		
		startTime_ = routing_.makeTimeStamp();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onFinishedRoutingEvent() {
		
		routing_.processMeasurement(routing_.makeTimeStamp() - startTime_);
	}

	/**
	 * {@inheritDoc}
	 */
	public String reportState(String indent, boolean checkAccuracy) {
		
		StringBuilder sb = new StringBuilder();
		
		synchronized(this) {		
			sb.append(socketReadThroughput_.reportState(indent, checkAccuracy));
			
			for (ExecStatsRecord<?> record : allRecords_) {
				// Stage records with no measurements yet are left out of the report; the
				// throughput record is always included.
				if (0 != record.getCount()) {
					sb.append(record.reportState(indent, checkAccuracy));
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized void reset() {
		if (null == socketReadThroughput_) return;
		
		socketReadThroughput_.reset();
		for (ExecStatsRecord<?> record : allRecords_) {
			record.reset();
		}
	}
	
	@Override
	public final int read() throws IOException {
		
		return in_.read();
	}
	
	@Override
	public final int read(byte b[], int off, int len) throws IOException { 
		
		int readCount;
		
		// Branch taken when the event started with nothing buffered. The single-byte read blocks
		// until data arrives, so the wait before the first byte counts toward neither throughput
		// nor stage time.
		if (0L == startTime_) {
			// argument checks as in java.io.InputStream.read(byte[], int, int)
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
             
            int c = in_.read();
            if (c == -1) {
                // End of stream throws EOFException here instead of returning -1.
                throw new EOFException();
            }
            b[off++] = (byte)c;

            readCount = 1;
            startTime_ = socketReadThroughput_.makeTimeStamp();
            
            // The first byte is already stored, so only the remaining len-1 bytes are requested.
            // With a len of 1, no measurement is taken and 1 is returned.
            if (0 < --len) {
            	int bytesRead = in_.read(b, off, len);
            	final long now = socketReadThroughput_.makeTimeStamp();
            	
                if (bytesRead < 0) {
                	throw new EOFException();
                }
                
                readCount += bytesRead;			// readCount already accounts for the byte read just above
                final long dt = now - startTime_;
                timeSpentReading_ += dt;
	            // Throughput counts only the bytes of this second read, not the first byte, whose
	            // arrival started the clock.
	            socketReadThroughput_.processMeasurement(dt, bytesRead);
            }
            
		} else {
        	long startTime = socketReadThroughput_.makeTimeStamp();
        	
        	readCount = in_.read(b, off, len);
        	
        	final long now = socketReadThroughput_.makeTimeStamp();
        	
            if (readCount < 0) {
            	throw new EOFException();
            }
            
            final long dt = now - startTime;
            timeSpentReading_ += dt;
            socketReadThroughput_.processMeasurement(dt, readCount);
		}
             
        return readCount;
    }
}
