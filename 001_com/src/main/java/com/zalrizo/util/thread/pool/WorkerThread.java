/*
 * Runs tasks one after another on its own thread. It starts itself at construction and waits on
 * its own monitor until a task is set and it is notified. It then runs the task, clears it and
 * reports to its listener, repeating until stopRunning ends the loop. A null task means idle.
 */
package com.zalrizo.util.thread.pool;

import com.zalrizo.util.GlobalSystem;

/**
 * Worker threads.
 */
public class WorkerThread extends Thread {

    protected ITask         task_;

    protected ITaskListener taskListener_;

    protected volatile boolean running_;

    protected long          idleTime_;

    private static int        threadSequence    = 1;

    private static synchronized int nextThreadNumber() {
        return threadSequence++;
    }

    public WorkerThread(ThreadGroup g, ITaskListener taskListener, boolean daemon) {
        super(g, (Runnable) null);
        // Names look like ThreadPool.thread-1, numbered from a counter shared by every worker.
        setName(g.getName() + ".thread-" + nextThreadNumber());
        taskListener_ = taskListener;
        running_ = true;
        idleTime_ = 0;
        setDaemon(daemon);
        start();
    }

    public void runTask(ITask task) {
        task_ = task;
        runTask();
    }

    public synchronized void runTask() {
        idleTime_ = 0;
        notify();
    }

    public synchronized void setTask(ITask task) {
        task_ = task;
    }

    public synchronized ITask getTask() {
        return task_;
    }

    @Override
    public void run() {
        while (running_) {
            if (getTask() != null) {
                try {
                    task_.run();
                } catch (Exception ex) {
                    GlobalSystem.getLogFacility().debug().write(ex);
                }
                // The task is cleared before the listener is told, so the thread already counts as
                // available during the callback.
                setTask(null);
                taskListener_.taskFinished(this);
            }
            synchronized (this) {
                // The loop re-checks after each wake-up, so only a set task or a stop request lets
                // the thread leave.
                while (task_ == null && running_) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isRunning() {
        return task_ != null;
    }

    public synchronized void stopRunning() {
        running_ = false;
        notify();
    }

    /**
     * Adds one per call while idle and is reset by runTask; starting from zero with maxIdleTime 3,
     * the third idle call returns true.
     */
    public boolean checkIdleTime(long maxIdleTime) {
        if (!isRunning()) {
            idleTime_++;
            return idleTime_ >= maxIdleTime;
        }
        return false;
    }
}
