/*
 * Keeps one process-wide registry of targeting event sources on top of the report registry. The
 * constructor stores the new manager as the static instance, so building a second manager throws
 * IllegalStateException, and lookups cast whatever is registered under a name to
 * IRPTTargetingEventSource.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.RPTReportManager;
import com.zalrizo.report.RPTReportRegistrationException;

/**
 * Registry of targeting sources.
 */
public class RPTTargetingEventSourceManager extends RPTReportManager
{
    private static RPTTargetingEventSourceManager instance;

    /**
     * Synchronized so that two managers built at the same moment cannot both pass the check and
     * overwrite each other.
     */
    protected static synchronized void initialize(RPTTargetingEventSourceManager manager)
    {
        if (isInitialized())
            throw new IllegalStateException("Already initialized");
        instance = manager;
    }

    public static boolean isInitialized()
    {
        return getInstance() != null;
    }

    public static RPTTargetingEventSourceManager getInstance()
    {
        return instance;
    }

    public RPTTargetingEventSourceManager(String name)
    {
        super(name);
        initialize(this);
    }

    public void registerTargetingSource(IRPTTargetingEventSource eventSource) throws RPTReportRegistrationException
    {
        super.registerReport(eventSource);
    }
  
    public void unregisterTargetingSource(String sourceName)
    {
    	super.unregisterReport(sourceName);
    }
  
    public IRPTTargetingEventSource getTargetingSource(String sourceName)
    {
    	return (IRPTTargetingEventSource)getReport(sourceName);
    }
}
