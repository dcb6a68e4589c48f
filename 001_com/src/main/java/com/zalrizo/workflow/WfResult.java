package com.zalrizo.workflow;

/**
 * WfResult class, represents results produced by an activity or a workflow.
 * 
 */
public class WfResult {
    /**
    * Constructor
    *   @param resultCode A result code.
    *   @param source An instance of WfExecutionObject that produced this result.
    *   @param itemProduced The item produced by the source activity.
    */
    public WfResult(int resultCode, Object source, Object itemProduced) {
    	// Results from this constructor are never flagged as timed out.
    	this(resultCode, source, itemProduced, false);
    }

	/**
	 * Constructor WfResult
	 */
    public WfResult(int resultCode, Object source, Object itemProduced, boolean timedOut) {
		this.resultCode = resultCode;
		this.source = source;
		this.itemProduced = itemProduced;
		// Timed-out results are not chained: the process skips recordCompletion for them and
		// relies on the timeout task.
		this.timedOut = timedOut;
    }

    public final Object getSource() { return source; }

    public final Object getItemProduced() { return itemProduced; }

    public final int getResultCode() { return resultCode; }

    public final boolean isTimedOut() { return timedOut; }

    public final void setItemProduced(Object o) { this.itemProduced = o; }

    /**
     * In the process, code 1 stops downstream activities and code 2 terminates the whole process.
     */
    public final void setResultCode(int code) { this.resultCode = code; }

    private int resultCode;
    private Object source;
    private Object itemProduced;
    private boolean timedOut;
}
