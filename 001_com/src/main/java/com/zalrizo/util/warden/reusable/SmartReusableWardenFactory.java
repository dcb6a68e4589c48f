/*
 * Builds a SmartReusableWarden from the given scheduler, timeout, exception handler and action,
 * and returns the concrete type.
 */
package com.zalrizo.util.warden.reusable;

import com.zalrizo.util.warden.scheduler.IScheduler;

public class SmartReusableWardenFactory implements IReusableWardenFactory {

    public SmartReusableWarden newInstance(final IScheduler scheduler, final long timeout, final Thread.UncaughtExceptionHandler eh, final Runnable action) {
        return new SmartReusableWarden(scheduler, timeout, eh, action);
    }
}
