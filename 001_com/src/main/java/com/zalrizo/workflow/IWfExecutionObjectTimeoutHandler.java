package com.zalrizo.workflow;

/**
 * Handler called with the result of an execution object that timed out.
 *
 */
public interface IWfExecutionObjectTimeoutHandler {
	
	/**
	 * Called from a pool thread after the timed-out result is set, before the process moves on.
	 */
	void onTimeout(WfResult result);

}
