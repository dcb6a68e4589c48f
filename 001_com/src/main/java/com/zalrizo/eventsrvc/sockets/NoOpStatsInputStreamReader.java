package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.util.CopyBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A reader that delegates to an {@link java.io.InputStream} without
 * measuring anything.
 */
public class NoOpStatsInputStreamReader implements IStatsInputStreamReader {

	protected InputStream in_;
	
	protected String name_;
	
	/** 
	 * @param in  		the InputStream to which this reader will delegate. 
	 */
	protected NoOpStatsInputStreamReader(InputStream in)  {
		in_ = in;		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void initialize(String name)  {
		name_ = name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void reset() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final String reportState(String indent, boolean checkAccuracy) {
		return indent + name_ + " not measuring stats\n"; 
	}
	
	@Override
	public final int read() throws IOException {
		return in_.read();
	}

	@Override
	public final int read(byte b[], int off, int len) throws IOException { 
		// Reads go straight through with no timing and no EOF conversion; the end of the stream
		// returns -1.
		return in_.read(b, off, len);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean onStartReadingEvent(CopyBufferedInputStream inputStream) {
		// false tells the caller no timing is taking place for this event.
		return false;
	}

	
	@Override
	public final void onFinishReadingHeader() {
	}

	@Override
	public final void onFinishReadingBody() {
	}	

	@Override
	public final void onFinishedRoutingEvent() {
	}
}
