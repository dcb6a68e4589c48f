package com.zalrizo.protocol.fast.diagnose;

/**
 * Trace level control of a FAST context.
 */
public interface IFastContextTrace {

    /**
     * Sets the trace level for the context.
     * 
     * @param traceLevel trace level.
     */
    void setTraceLevel(FastTraceLevel traceLevel);

    /**
     * Returns the trace level for the context.
     *  
     * @return trace level.
     */
    FastTraceLevel getTraceLevel();

}
