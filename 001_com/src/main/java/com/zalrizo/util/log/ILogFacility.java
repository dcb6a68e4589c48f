package com.zalrizo.util.log;

/**
 * A named set of four loggers, one per severity.
 */
public interface ILogFacility {
    public String getName();

    public ILogger debug();

    public ILogger info();

    public ILogger warning();

    public ILogger error();

    /**
     * Starts publishing log lines to the topic connection of the process, where the loggers
     * support it.
     */
    public void initializePublishers();

    /**
     * Called when the system starts to shut down, before uninitialize.
     */
    public void startGlobalUninitialize();

    /**
     * Queued output should be written out here, before the loggers stop queuing.
     */
    public void uninitialize();

    public void flush();
}
