/*
 * Builds a reusable warden from a scheduler, a timeout, an exception handler and the action to run
 * on expiry.
 */
package com.zalrizo.util.warden.reusable;

import com.zalrizo.util.warden.scheduler.IScheduler;

public interface IReusableWardenFactory {
    IReusableWarden newInstance(IScheduler scheduler, long timeout, Thread.UncaughtExceptionHandler eh, Runnable action);
}
