/*
 * Keeps a list of worker threads. At construction it fills the list up to the larger of the
 * initial and minimum counts. It hands callers an idle worker, or a new one while the list is
 * below the maximum. On each tick of a timer task scheduled on the shared GlobalSystem timer, it
 * trims idle workers down to the minimum. Every access to the list goes through methods
 * synchronized on this manager. A worker counts as available while its task is null, so
 * availability is read straight from each WorkerThread.
 */
package com.zalrizo.util.thread.pool;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;

import java.util.ArrayList;

/**
 * Threads manager class.
 */
public class ThreadManager {

    /**
     * Passed to every worker created here, so each worker reports task completion to it.
     */
    protected ITaskListener taskListender_;

    protected Configurator  config_;

    private int initThreads;

    private int maxThreads;

    private int minThreads;

    /**
     * Counted in timer ticks, not a time unit: each tick can add one to an idle worker's counter
     * through checkIdleTime.
     */
    private long maxIdleTime;

    private boolean daemonThreads;

    private ThreadGroup threadGroup;

    static final String DEFAULT_NAME = "ThreadPool";

    static final int DEFAULT_INIT_THREADS = 2;

    static final int DEFAULT_MIN_THREADS = 0;

    static final int DEFAULT_MAX_THREADS = 5;

    static final long DEFAULT_MAXIDLE_TIME = 3600;

    static final boolean DEFAULT_DAEMON_THREADS = true;

    /**
     * Guarded by this manager's monitor; each entry is a WorkerThread that was started by its own
     * constructor.
     */
    protected ArrayList threads_ = new ArrayList();

    protected TimerTask timerTask_;

    public ThreadManager(ITaskListener tl) {
        this(tl, DEFAULT_NAME, DEFAULT_INIT_THREADS, DEFAULT_MIN_THREADS, DEFAULT_MAX_THREADS, DEFAULT_MAXIDLE_TIME,
                DEFAULT_DAEMON_THREADS);
    }

    public ThreadManager(ITaskListener taskListender, String name, int initThreads, int minThreads, int maxThreads, long maxIdleTime,
            boolean daemonThreads) {
        taskListender_ = taskListender;
        threadGroup = new ThreadGroup(name);
        setInitThreads(initThreads);
        setMinThreads(minThreads);
        setMaxThreads(maxThreads);
        setMaxIdleTime(maxIdleTime);
        setDaemonThreads(daemonThreads);

        timerTask_ = new TimerTask() {

            @Override
            protected void onTimerEvent() {
                ThreadManager.this.timerAction();
            }
        };

        // The list is filled before the timer is scheduled, so the first tick already sees the
        // initial workers.
        initialize();
        GlobalSystem.getTimer().scheduleAtFixedRate(timerTask_, 1000, 1000);
    }

    void initialize() {
        threads_.clear();

        // minThread or initThread
        int initThreadCount = Math.max(initThreads, minThreads);

        // With the defaults of 2 initial and 0 minimum threads this creates 2 workers; initial 1
        // with minimum 3 creates 3.
        for (int i = 0; i < initThreadCount; i++) {
            threads_.add(createWorkerThread());
        }
    }

    public void setInitThreads(int initThreads) {
        this.initThreads = initThreads;
    }

    public int getInitThreads() {
        return initThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxIdleTime(long maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    /**
     * Gets an available WorkerThread, or null if there is none.
     */
    protected synchronized WorkerThread getAvailableThread() {
        for (int i = 0; i < threads_.size(); i++) {
            WorkerThread wt = (WorkerThread) threads_.get(i);
            if (!wt.isRunning()) {
                return wt;
            }
        }
        return null;
    }

    /**
     * Gets the count of running WorkerThread.
     */
    public synchronized int getRunningThreadsCount() {
        int count = 0;
        for (int i = 0; i < threads_.size(); i++) {
            WorkerThread wt = (WorkerThread) threads_.get(i);
            if (wt.isRunning() && wt.task_ != null) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getThreadsCount() {
        return threads_.size();
    }

    public boolean hasAvailableThreads() {
        return getAvailableThread() != null;
    }

    /**
     * Returns an idle worker or, if there is none and the list is below maxThreads, a new one,
     * with the task already set but the worker not yet woken. It returns null when all workers are
     * busy and the maximum is reached, for example 5 busy workers with maxThreads 5.
     */
    protected synchronized WorkerThread unlockThread(ITask task) {
        WorkerThread wt = getAvailableThread();
        if (wt == null) {
            if (threads_.size() < maxThreads) {
                wt = createWorkerThread();
                wt.setTask(task);
                threads_.add(wt);
            }
        } else {
            wt.setTask(task);
        }
        return wt;
    }

    protected synchronized void lockThread(WorkerThread wt) {
    }

    synchronized void timerAction() {
        // Walks from the end so removing index i leaves lower indices valid, and stops once only
        // minThreads remain; with minimum 1 and three workers all past the idle limit, indices 2
        // and 1 are removed and index 0 is kept.
        for (int i = threads_.size() - 1; i >= 0 && minThreads < threads_.size(); i--) {
            WorkerThread wt = (WorkerThread) threads_.get(i);
            if (wt.checkIdleTime(maxIdleTime)) {
                disposeWorkerThread(wt);
                threads_.remove(i);
            }
        }
    }

    /**
     * Clears each thread's running flag and wakes it, so threads waiting for a task end.
     */
    public synchronized void shutDown() {
        for (int i = 0; i < threads_.size(); i++) {
            WorkerThread wt = (WorkerThread) threads_.get(i);
            wt.stopRunning();
        }
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public void setDaemonThreads(boolean daemonThreads) {
        this.daemonThreads = daemonThreads;
    }

    public boolean isDaemonThreads() {
        return daemonThreads;
    }

    protected void disposeWorkerThread(WorkerThread workerThread) {
        workerThread.stopRunning();
    }

    protected WorkerThread createWorkerThread() {
        return new WorkerThread(threadGroup, taskListender_, daemonThreads);
    }
}
