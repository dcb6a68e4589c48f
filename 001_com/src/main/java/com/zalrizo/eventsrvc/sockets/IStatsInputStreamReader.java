/*
 * Contract for a reader that delegates reads to a stream and may time each event's stages, which
 * are signalled by the onStart and onFinish callbacks in order.
 */
package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.util.CopyBufferedInputStream;

import java.io.IOException;

public interface IStatsInputStreamReader {

	void reset();

	void initialize(String name);

	String reportState(String indent, boolean checkAccuracy);
	
	int read() throws IOException;
	
	int read(byte[] b, int off, int len) throws IOException;

	boolean onStartReadingEvent(CopyBufferedInputStream inputStream);

	void onFinishReadingHeader();

	void onFinishReadingBody();
	
	void onFinishedRoutingEvent();
}
