/*
 * Contract for timing event writes: onStartWritingEvent returns a timestamp that the caller hands
 * back to onFinishedWritingEvent along with the bytes written.
 */
package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.eventsrvc.event.ESEventBase;

public interface IOutputStatsTracker {

	void initialize(String name, boolean isMeasuring);

	long onStartWritingEvent(ESEventBase writtenEvent);
	
	void onFinishedWritingEvent(int bytesWritten, int bytesBefore, long startWritingTimestamp);

	void resetStats();

	String reportState(String indent, boolean checkAccuracy);

	void setIsMeasuring(boolean isMeasuring);

}
