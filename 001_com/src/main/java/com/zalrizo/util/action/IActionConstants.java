/*
 * Shared action constants; the queued and started step values are both -1, while completed is 0.
 */
package com.zalrizo.util.action;

public interface IActionConstants
{
	long UNDEFINED_ACTION_ID = -1;
	String ACTION_STATUS_QUEUED = "Queued";
	String ACTION_STATUS_STARTED = "Started";
	String ACTION_STATUS_COMPLETED = "Completed";
	
	int CURRENT_STEP_QUEUED = -1;
	int CURRENT_STEP_STARTED = -1;
	int CURRENT_STEP_COMPLETED = 0;
}
