/*
 * Reference-counting factory. The first newInstance creates one underlying scheduler, and every
 * handle given out uses it. Closing a handle lowers the count. When the last open handle closes,
 * the underlying scheduler is closed and dropped, so the next newInstance creates a fresh one.
 */
package com.zalrizo.util.warden.scheduler;

public class SharingSchedulerFactory implements ISchedulerFactory {
    private final ISchedulerFactory factory;
    private IScheduler scheduler;
    private int refCount;

    public SharingSchedulerFactory(final ISchedulerFactory factory) {
        if (factory == null) throw new NullPointerException("factory");
        this.factory = factory;
        this.scheduler = null;
        this.refCount = 0;
    }

    public IScheduler newInstance() {
        synchronized(this) {
            // Post-increment compares the count before adding, so only the call that takes it from
            // zero to one creates the scheduler.
            if (this.refCount ++ == 0) this.scheduler = this.factory.newInstance();
        }
        return this.new Scheduler();
    }

    void onClose() {
        IScheduler toClose = null;
        synchronized(this) {
            if ( -- this.refCount == 0) {
                toClose = this.scheduler;
                this.scheduler = null;
            }
        }
        // The close happens outside the lock, so a slow close does not block other callers of the
        // factory.
        if (toClose != null) toClose.close();
    }

    class Scheduler implements IScheduler {
        private boolean closed = false;

        public void close() {
            synchronized(this) {
                // Each handle lowers the count at most once, however often close is called.
                if (this.closed) return;
                this.closed = true;
            }
            SharingSchedulerFactory.this.onClose();
        }

        public ITask schedule(final Runnable action, final long deadline) {
            // Uses whichever underlying scheduler is current at call time.
            return SharingSchedulerFactory.this.scheduler.schedule(action, deadline);
        }

        public long time() {
            return SharingSchedulerFactory.this.scheduler.time();
        }
    }
}
