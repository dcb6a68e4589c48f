package com.zalrizo.report.record;

/**
 * <code>IRPTRecordUpdateTrackerManager</code> is an interface that is intended to manage
 * record update tracking information.
 *
 */
public interface IRPTRecordUpdateTrackerManager {
	
	/**
	 * Instructs underlying mechanism of data field updates tracking to forget about previous updates and start collecting
	 * and tracking new data field updates from scratch.
	 */
	public void resetRecordUpdateTracker();
}
