package com.zalrizo.appadmin;

import java.util.Map;

/**
 * The process level information provider interface, this
 * interface should be implemented by user.
 * 
 */
public interface IProcessInfoProvider
{

    /**
     * Update operator monitor map with monitor data for this process.
     * 
     * @param envelope the monitor envelope which contains
     * operator info data.
     */
    public void updateProcessInfo(Map<String, Object> envelope);

    /**
     * Return the handle which will be used uniquely identify a operator
     * component monitor.
     */
    public Object getIdentifier();

}
