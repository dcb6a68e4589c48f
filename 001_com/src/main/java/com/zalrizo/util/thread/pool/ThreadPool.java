/*
 * Runs tasks on pooled workers through a single event queue. runTask posts a task, and
 * dispatchEvent, the dispatcher callback this pool gives the queue, asks the thread manager for a
 * worker and wakes it. When no worker can be had, the task goes back to the head of the queue and
 * the queue is paused. A worker's completion callback resumes the queue once a worker is free
 * again. pauseLock_ makes the pause-and-recheck in delayDispatching and the check-and-resume in
 * taskFinished happen one at a time.
 */
package com.zalrizo.util.thread.pool;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.IEventDispatcher;

/**
 * A simple implementation of a thread pool.
 */
public class ThreadPool implements IEventDispatcher {

    protected EventQueue    eventQueue_;   // tasks queue

    protected ThreadManager threadManager_; // available threads

    private final Object    pauseLock_ = new Object(); // guards pausing and resuming of the queue

    public final static String CONFIG_NAME            = "name";

    public final static String CONFIG_INIT_THREADS    = "initial_threads";

    public final static String CONFIG_MIN_THREADS     = "minimal_threads";

    public final static String CONFIG_MAX_THREADS     = "maximal_threads";

    public final static String CONFIG_MAXIDLE_TIME    = "max_idle_time";

    public final static String CONFIG_DAEMON_THREADS  = "daemon_threads";

    public ThreadPool(Configurator config) {
        // A missing minimal_threads key falls back to 1 here, not to the manager's default of 0;
        // the other keys fall back to the manager's defaults.
        this(config.getPropertyStringValue(CONFIG_NAME, ThreadManager.DEFAULT_NAME), config.getPropertyIntValue(CONFIG_INIT_THREADS,
                ThreadManager.DEFAULT_INIT_THREADS), config.getPropertyIntValue(CONFIG_MIN_THREADS, 1), config.getPropertyIntValue(
                        CONFIG_MAX_THREADS, ThreadManager.DEFAULT_MAX_THREADS), config.getPropertyLongValue(CONFIG_MAXIDLE_TIME,
                                ThreadManager.DEFAULT_MAXIDLE_TIME), config.getPropertyBooleanValue(CONFIG_DAEMON_THREADS,
                                        ThreadManager.DEFAULT_DAEMON_THREADS));
    }

    public ThreadPool(String name, int initThreads, int minThreads, int maxThreads, long maxIdleTime) {
        this(name, initThreads, minThreads, maxThreads, maxIdleTime, ThreadManager.DEFAULT_DAEMON_THREADS);
    }

    public ThreadPool(String name, int initThreads, int minThreads, int maxThreads, long maxIdleTime, boolean daemonThreads) {
        // The manager, and with it the initial workers, is created before the queue starts
        // dispatching, so a dispatched task always finds threadManager_ set.
        threadManager_ = createThreadManager(new ITaskListener() {
            @Override
            public void taskFinished(WorkerThread wt) {
                ThreadPool.this.taskFinished(wt);
            }
        }, name, initThreads, minThreads, maxThreads, maxIdleTime, daemonThreads);

        eventQueue_ = createEventQueue();
        eventQueue_.startDispatching();
    }

    public void setInitThreads(int initThreads) {
        getThreadManager().setInitThreads(initThreads);
    }

    public int getInitThreads() {
        return getThreadManager().getInitThreads();
    }

    public void setMinThreads(int minThreads) {
        getThreadManager().setMinThreads(minThreads);
    }

    public int getMinThreads() {
        return getThreadManager().getMinThreads();
    }

    public void setMaxThreads(int maxThreads) {
        getThreadManager().setMaxThreads(maxThreads);
    }

    public int getMaxThreads() {
        return getThreadManager().getMaxThreads();
    }

    public void setMaxIdleTime(long maxIdleTime) {
        getThreadManager().setMaxIdleTime(maxIdleTime);
    }

    public long getMaxIdleTime() {
        return getThreadManager().getMaxIdleTime();
    }

    /**
     * Task entry point.
     */
    public void runTask(ITask task) {
        // Returns at once; the task runs later on a worker after the queue dispatches it.
        eventQueue_.postEvent(task);
    }

    /**
     * Tasks dispatch method.
     */
    @Override
    public void dispatchEvent(Object event) {

        // Events that are not ITask are dropped without action.
        if (event instanceof ITask) {
            ITask task = (ITask) event;
            WorkerThread wt = threadManager_.unlockThread(task);
            if (wt == null) {
                // All workers are busy at the maximum count, so the task is retried later instead
                // of being lost.
                delayDispatching(event);
            } else {
                runTask(wt, task);
            }
        }
    }

    /**
     * taskFinished call back.
     */
    protected void taskFinished(WorkerThread wt) {
        // Runs on the worker thread after its task was cleared, so hasAvailableThreads already
        // counts this worker.
        synchronized (pauseLock_) {
            threadManager_.lockThread(wt);

            // has an available thread to continue
            if (eventQueue_.isPaused() && threadManager_.hasAvailableThreads()) {
                eventQueue_.resumeDispatching();
            }
        }
    }

    public void shutDown() {
        threadManager_.shutDown();
    }

    public ThreadManager getThreadManager() {
        return threadManager_;
    }

    public void setDaemonThreads(boolean daemon) {
        threadManager_.setDaemonThreads(daemon);
    }

    public boolean isDaemonThreads() {
        return threadManager_.isDaemonThreads();
    }

    public int getThreadsCount() {
        return threadManager_.getThreadsCount();
    }

    public int getRunningThreadsCount() {
        return threadManager_.getRunningThreadsCount();
    }

    protected void runTask(WorkerThread wt, ITask task) {
        // unlockThread already assigned the task, so this only resets the worker's idle count and
        // wakes it from its wait.
        wt.runTask();
    }

    protected void delayDispatching(Object event) {
        synchronized (pauseLock_) {
            // Putting the task back at the head keeps it ahead of tasks posted later, so it is the
            // next one retried.
            eventQueue_.postEventAtHead(event);
            eventQueue_.pauseDispatching();
            // a worker may have finished before the pause took effect
            if (threadManager_.hasAvailableThreads()) {
                eventQueue_.resumeDispatching();
            }
        }
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are initialized.
     */
    protected EventQueue createEventQueue() {
        return new EventQueue(this, "Tasks Queue");
    }

    protected ThreadManager createThreadManager(ITaskListener taskListender, String name, int initThreads, int minThreads, int maxThreads,
            long maxIdleTime, boolean daemonThreads) {
        return new ThreadManager(taskListender, name, initThreads, minThreads, maxThreads, maxIdleTime, daemonThreads);
    }
}
