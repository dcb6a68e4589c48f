package com.zalrizo.util.action;

/**
 * Callbacks for reporting steps passed and for polling for interruption.
 */
public interface IActionProgressHandler
{
	int getActionStepCount();
	void notifyActionStepPassed( Object userData);
	boolean isInterrupted();
}
