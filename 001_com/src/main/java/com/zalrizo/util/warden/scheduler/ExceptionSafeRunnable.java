/*
 * Runnable wrapper that catches every Throwable from the wrapped action and hands it to an
 * UncaughtExceptionHandler. Anything the handler itself throws is swallowed. The schedulers wrap
 * their actions with it, so a failing task does not escape onto the scheduling thread.
 */
package com.zalrizo.util.warden.scheduler;

public class ExceptionSafeRunnable implements Runnable {
    private final Thread.UncaughtExceptionHandler handler;
    private final Runnable runnable;

    public static ExceptionSafeRunnable wrap(final Runnable action) {
        return wrap(defaultExceptionHandler(), action);
    }

    /**
     * Already-wrapped actions come back unchanged, so wrapping twice keeps the first handler and
     * adds no extra layer.
     */
    public static ExceptionSafeRunnable wrap(final Thread.UncaughtExceptionHandler eh, final Runnable action) {
        return (action instanceof ExceptionSafeRunnable) ? (ExceptionSafeRunnable)action : new ExceptionSafeRunnable(eh, action);
    }

    public ExceptionSafeRunnable(final Thread.UncaughtExceptionHandler handler, final Runnable runnable) {
        this.handler = handler;
        this.runnable = runnable;
    }

    public void run() {
        runSafely(this.handler, this.runnable);
    }

    public static void runSafely(final Runnable action) {
        runSafely(defaultExceptionHandler(), action);
    }

    /**
     * The handler is read from the calling thread when the wrapper is made or runSafely is called,
     * not from the thread that later runs the action.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler() {
        return Thread.currentThread().getUncaughtExceptionHandler();
    }

    public static void runSafely(final Thread.UncaughtExceptionHandler handler, final Runnable action) {
        try {
            action.run();
        } catch(final Throwable t) {
            try {
                handler.uncaughtException(Thread.currentThread(), t);
            } catch(final Throwable ignored) {
            }
        }
    }
}
