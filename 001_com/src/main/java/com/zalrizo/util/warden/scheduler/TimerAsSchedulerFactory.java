/*
 * Factory that creates a new Timer-backed scheduler on each call, with a settable base thread name
 * and daemon flag.
 */
package com.zalrizo.util.warden.scheduler;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicLong;

public class TimerAsSchedulerFactory implements ISchedulerFactory {
    private final AtomicLong counter = new AtomicLong();
    private String name = "TimerAsScheduler";
    /**
     * False by default, so an unclosed timer's thread keeps the JVM running.
     */
    private boolean daemon = false;

    public String getName() {
        return this.name;
    }

    public TimerAsSchedulerFactory withName(final String name) {
        if (name == null) throw new NullPointerException();
        this.name = name;
        return this;
    }

    public boolean isDaemon() {
        return this.daemon;
    }

    public TimerAsSchedulerFactory withDaemon(final boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public TimerAsScheduler newInstance() {
        // The thread name is the base name plus a per-factory counter in base 36. The first timer
        // is TimerAsScheduler1, and the tenth is TimerAsSchedulera.
        return new TimerAsScheduler(new Timer(this.name + Long.toString(this.counter.incrementAndGet(), 36), this.daemon));
    }
}
