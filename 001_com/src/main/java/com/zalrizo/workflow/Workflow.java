package com.zalrizo.workflow;

import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.thread.pool.ThreadPool;

/**
 * Constants for Workflow package
 */
public final class Workflow
{
	/** to refer to this cfg file in workflow definition table*/
	public static final String WF_CFG_CONFIG_FILE = "cfgfile";
	
	/** workflow method return value to indicate successful completion of a thread */
	public static final int WF_RESULT_COMPLETED	  = 0;	
	/** workflow method return value to indicate termination of a thread (process) */
	public static final int WF_RESULT_TERMINATE_THREAD 	 = 1;	
	/** workflow method return value to indicate termination of a calling thread */
	public static final int WF_RESULT_TERMINATE_PROCESS  = 2;	
	
	/** package-qualified name of a class implementing a workflow activity */
	public static final String WF_PROPERTY_CLASS	  = "Class";
	/** name of a method implementing a workflow activity functionality */
	public static final String WF_PROPERTY_METHOD	  = "Method";
	/** this property defines timeout in seconds for the activity */
	public static final String WF_PROPERTY_TIMEOUT	  = "TimeOut";
	/** this property defines result returned by workflow method 
	 *  if it was terminated on timeout 
	 */
	public static final String WF_PROPERTY_RESULT_ON_TIMEOUT = "ResultOnTimeOut";
	
	/** method to be called on activity timeout; must have 
	 * the same set of parameters as activity method
	 */
	public static final String WF_ON_TIMEOUT_HANDLER = "onTimeoutHandler";
	
	/** name of default cfg file with defines one activity named "Default" */
	public static final String WF_DFLT_CONFIG_FILE = "TestWf.cfg";
	
	/** default timeout (seconds) after which a thread 
	 *  running an activity will be terminated
	 */
	public static final int WF_DFLT_PROPERTY_TIMEOUT = 0;
	/** default value that will be reported in case 
	 *  if an activity thread was terminated on timeout
	 */
	public static final int WF_DFLT_PROPERTY_RESULT_ON_TIMEOUT = WF_RESULT_TERMINATE_THREAD;
	
	/**
	 * this string delimits any activity name in a pair activity_property
	 */
	public static final String WF_PROPERTIES_OWNER_DELIMITER = "_";
	/**
	 * this string delimits activity dependency list
	 */
	public static final String WF_ACTIVITY_DEPENDENCY_LIST_DELIMITER = ",";
	
	/**
	 * Null until setThreadPool is called; getThreadPool then falls back to the global pool, so
	 * this field never has to be filled for activities to run.
	 */
	private static ThreadPool threadPool = null;
	
	/** only fields selected by this meta data will be operated with by this WF */
	private static FieldsMetaData defaultFieldsMetaData = null;
	/**
	 * Process-wide setting: one value is shared by every workflow in this JVM, and the last call
	 * wins.
	 */
	public static final void setDefaultFieldsMetaData (FieldsMetaData fields)
	{defaultFieldsMetaData = fields;}
	/**
	 * Returns null until setDefaultFieldsMetaData has been called, so callers must handle null.
	 */
	public static final FieldsMetaData getDefaultFieldsMetaData ()
	{return defaultFieldsMetaData;}
	
	/**
	 * retrieves the thread pool used to run activities;
	 * falls back to the global thread pool if none was set
	 * @return thread pool
	 */
	public static final com.zalrizo.util.thread.pool.ThreadPool getThreadPool ()
	{
		// The fallback is looked up on every call rather than cached, so a global pool replaced
		// later is still picked up while no pool is set here.
		return threadPool != null? threadPool : GlobalSystem.getThreadPool();
	}

	/**
	 * this method is used to set the thread pool used to run activities
	 */
	public static final void setThreadPool (com.zalrizo.util.thread.pool.ThreadPool threadPool)
	{
        // Passing null clears the override and restores the fallback to the global thread pool.
        Workflow.threadPool = threadPool;
	}
}
