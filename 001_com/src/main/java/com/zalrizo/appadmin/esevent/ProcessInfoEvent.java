/*
 * Event carrying a snapshot of the running JVM: thread count, total and free heap, and the time of
 * the sample, each stored as an event property. calculateProcessInfo takes the snapshot and must
 * be called before the getters or toString, which only read those properties back.
 */
package com.zalrizo.appadmin.esevent;

import com.zalrizo.util.UtilityFunctions;

/**
 *	A process info event which provides the overview of the operations of the JVM. 
 */
public class ProcessInfoEvent extends ComponentOperatorEvent {

	private static final String threadCountProperty = "threadCount";
	private static final String memorySizeProperty = "memorySize";
	private static final String freeMemoryProperty = "freeMemory";
	private static final String originTimeProperty = "originTime";
	
	// The type offset for this event.
	private static int nextEventType = 10;
	
	/**
	 * Empty constructor for external read the object from.
	 */
	public ProcessInfoEvent() {
		// Both constructors pass 10 as the type offset, and the base class adds its own 2, so
		// every process info event has type 12.
		super(ProcessInfoEvent.nextEventType);
	}

	public ProcessInfoEvent(String componentType, String componentName, int numericId, long startTime) {
		super(componentType, componentName, numericId, startTime, ProcessInfoEvent.nextEventType);
	}


	public void calculateProcessInfo() {
		long memorySize =  Runtime.getRuntime().totalMemory();
		long freeMemory =  Runtime.getRuntime().freeMemory();
		int threadCount =  UtilityFunctions.getProcessThreadCount();
		// Milliseconds since the epoch, which does not depend on the local time zone;
		// getOriginUTCTime returns this value.
		long originTime = System.currentTimeMillis();
		// All four values are written on each call, so calling it again replaces the previous
		// snapshot.
		this.getProperties().setPropertyValue(ProcessInfoEvent.threadCountProperty,threadCount);
		this.getProperties().setPropertyValue(ProcessInfoEvent.freeMemoryProperty,freeMemory);
		this.getProperties().setPropertyValue(ProcessInfoEvent.memorySizeProperty,memorySize);
		this.getProperties().setPropertyValue(ProcessInfoEvent.originTimeProperty,originTime);
	}
	
	public final int getThreadCount() {
		return this.getProperties().getPropertyIntValue(ProcessInfoEvent.threadCountProperty);
	}
	
	public final long getFreeMemory() {
		return this.getProperties().getPropertyLongValue(ProcessInfoEvent.freeMemoryProperty);
	}
	
	public final long getMemorySize() {
		return this.getProperties().getPropertyLongValue(ProcessInfoEvent.memorySizeProperty);
	}
	
	public final long getOriginUTCTime() {
		return this.getProperties().getPropertyLongValue(ProcessInfoEvent.originTimeProperty);
	}
	
	public String toString() {
		return "Component " + this.getHandle() + " has threadCount = " + this.getThreadCount() + ", memorySize = " + this.getMemorySize() + ", freeMemory = " + this.getFreeMemory() + ", origin UTC time = " + this.getOriginUTCTime(); 
	}

}
