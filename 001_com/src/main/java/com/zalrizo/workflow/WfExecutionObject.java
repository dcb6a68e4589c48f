package com.zalrizo.workflow;

import com.zalrizo.util.NoSuchPropertyException;
import com.zalrizo.util.TimerTask;

/**
 * Abstract execution object that can be an Activity or a process.
 * This is a very thin class, holding an ID for an execution object,
 * and its properties Properties instance.  Used via the WfActivity
 * or WfProcess classes - you never instantiate this class directly.
 * 
 */
public abstract class WfExecutionObject implements com.zalrizo.util.IEventListener, com.zalrizo.util.thread.pool.ITask {
    /**
    * Constructor.
    *   @param properties An instance of Properties holding all the config
    *   				  values for this execution object.
    *   @param id A unique (not verified) string ID for this execution
    *   		object.
    */
    public WfExecutionObject(com.zalrizo.util.Configurator properties, String id) {
    	// A null configuration becomes an empty one so property lookups never see null.
    	properties_ = properties != null ? properties : new com.zalrizo.util.Configurator();

    	this.id_ = id;
    	this.iterationCount_ = 0;
    }

    public final String getId() { return id_; }

    public final WfResult getResult() { return result_; }

    public final com.zalrizo.util.Configurator getProperties() { return properties_; }

    public final int getIterationCount() { return iterationCount_; }

    public final Thread getExecutingThread() { return executingThread_; }

    public final void setResult(WfResult result) { result_ = result; }

    public abstract void terminate();

    public synchronized void initialize() {
    	// Counts iterations so a thread finishing an earlier iteration can detect it is stale.
    	++iterationCount_;
    	result_ = null;
    	executingThread_ = null;

    	// Timer settings are read only the first time, or after a subclass cleared timerTask_.
    	if (timerTask_ == null) {
    		try {
    			if (properties_.containsKey("TimeOut")) {
    				// Timeout is in timer units, used as both delay and period; "TimeOut" 10000
    				// fires every 10000.
    				timeOut_ = properties_.getPropertyIntValue("TimeOut");
    				timerTask_ = new com.zalrizo.util.TimerTask() {
    					protected void onTimerEvent() {
    						WfExecutionObject.this.onEvent(new Object());
    					}
    				};
    			}
    		} catch (NoSuchPropertyException e) {
    			timerTask_ = null;
    			timeOut_ = 0;
    		}

    		// Timeout result code defaults to 1.
    		resultCodeOnTimeOut_ = properties_.getPropertyIntValue("ResultOnTimeOut", 1);
    	}

    	if ( properties_.containsKey("onTimeoutHandler") ) {
    		String tHandler = properties_.getPropertyStringValue("onTimeoutHandler");
    		try {
    			Class handlerClass = Class.forName(tHandler);
    			// The handler class needs a public no-arg constructor; any failure leaves no
    			// handler.
    			timeoutHandler_ = (IWfExecutionObjectTimeoutHandler) handlerClass.newInstance();
    		} catch (Exception e) {
    			timeoutHandler_ = null;
    		}
    	}
    }
    
    protected IWfExecutionObjectTimeoutHandler getTimeoutHandler() {
    	return timeoutHandler_;
    }


    protected long timeOut_ = 0;
    protected String id_;
    protected com.zalrizo.util.Configurator properties_;
    protected WfResult result_;
    protected int resultCodeOnTimeOut_;
    protected Thread executingThread_;
    protected int iterationCount_;
    protected TimerTask timerTask_;
    protected IWfExecutionObjectTimeoutHandler timeoutHandler_;
}
