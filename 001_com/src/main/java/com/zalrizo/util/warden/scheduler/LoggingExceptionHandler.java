/*
 * Handler that writes any uncaught throwable to the global error log, whatever thread raised it.
 */
package com.zalrizo.util.warden.scheduler;

import com.zalrizo.util.GlobalSystem;

public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
    public void uncaughtException(final Thread thread, final Throwable ex) {
        GlobalSystem.getLogFacility().error().write(ex);
    }
}
