/*
 * Builds a PlainReusableWarden from the given arguments, passing the timeout on as the warden's
 * delay.
 */
package com.zalrizo.util.warden.reusable;

import com.zalrizo.util.warden.scheduler.IScheduler;

public class PlainReusableWardenFactory implements IReusableWardenFactory {

    public PlainReusableWarden newInstance(final IScheduler scheduler, final long timeout, final Thread.UncaughtExceptionHandler eh, final Runnable action) {
        return new PlainReusableWarden(scheduler, timeout, eh, action);
    }
}
