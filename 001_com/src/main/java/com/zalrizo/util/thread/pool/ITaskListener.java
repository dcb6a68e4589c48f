package com.zalrizo.util.thread.pool;

/**
 * Task completion listener interface.
 */
public interface ITaskListener {

    /**
     * Invoked by WorkerThread on task completion.
     */
    public void taskFinished(WorkerThread thread);

}
