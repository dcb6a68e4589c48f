/*
 * Lifecycle contract for a monitoring agent: initialize, query, uninitialize.
 */
package com.zalrizo.appadmin;

public interface ISystemMonitoringAgent
{
	public void initialize();

    public boolean isInitialized();

    public void uninitialize();
}
