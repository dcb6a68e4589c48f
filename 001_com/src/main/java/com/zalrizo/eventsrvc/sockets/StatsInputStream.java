/*
 * Filter stream that routes every read and stage callback to one of two readers over the same
 * underlying stream, either a measuring one or a no-op one, chosen by setIsMeasuring. Reads that
 * throw InterruptedIOException are retried until they return or throw another IOException.
 */
package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.util.CopyBufferedInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An {@link java.io.InputStream} that delegates reading to either a measuring
 * or a non-measuring reader, depending on whether stats are being measured.
 */
public class StatsInputStream extends FilterInputStream {

	/**
	 * Field initializers run after super(in), so both readers wrap the stream already stored in
	 * in.
	 */
	protected IStatsInputStreamReader measurementReader_ = new DefaultStatsInputStreamReader(in);
	protected IStatsInputStreamReader noOpReader_ = new NoOpStatsInputStreamReader(in);
	/**
	 * Volatile so that reading threads see a switch made by setIsMeasuring without taking the
	 * lock; it starts as the no-op reader.
	 */
	protected volatile IStatsInputStreamReader reader_ = noOpReader_;
	
	protected String name_;
	
	/** 
	 * @param in  		the InputStream to which this filter will delegate. 
	 */
	public StatsInputStream(InputStream in) {
		super(in);
	}
	
	public synchronized void initialize(String name, boolean isMeasuring)  {
		
		// Only the first call names both readers and sets the measuring flag.
		if (null == name_) {
			name_ = name + " receiver";
			measurementReader_.initialize(name_);
			noOpReader_.initialize(name_);
			
			setIsMeasuring(isMeasuring);			
		}
	}
	
	/**
	 * Resets the measuring reader's records even while the no-op reader is active.
	 */
	public synchronized void resetStats() {
		measurementReader_.reset();
	}
	
	public synchronized String reportState(String indent, boolean checkAccuracy) {
		return reader_.reportState(indent, checkAccuracy); 
	}
	
	public synchronized void setIsMeasuring(boolean isMeasuring) {
		reader_ = isMeasuring ? measurementReader_ : noOpReader_;
	}
	
	public final boolean onStartReadingEvent(CopyBufferedInputStream inputStream) {
		return reader_.onStartReadingEvent(inputStream);
	}
	
	public final int read() throws IOException {
		
		while(true) {
			try {
				return reader_.read();
			} catch (InterruptedIOException e) {
				// retry the read
			}
	
		}
	}

   
	public final int read(byte b[], int off, int len) throws IOException { 
		
		while (true) {
			try {
				return reader_.read(b, off, len);
			} catch (InterruptedIOException e) {
				// retry the read
			}
		}
    }

	public final void onFinishReadingHeader() {
		reader_.onFinishReadingHeader();
	}		

	public final void onFinishReadingBody() {
		reader_.onFinishReadingBody();
	}	

	public final void onFinishedRoutingEvent() {
		reader_.onFinishedRoutingEvent();
	}	
}
