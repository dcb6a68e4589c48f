package com.zalrizo.util;

/**
 * Work run when the system shuts down.
 */
public interface IUninitializer
{
    /**
     * Called at system shutdown to undo what setup put in place.
     */
    public void uninitialize();
}
