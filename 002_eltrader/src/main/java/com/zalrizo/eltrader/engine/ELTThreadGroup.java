package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;

/**
 * <code>ELTThreadGroup</code> defines the engine thread group instance which is used
 * to group all engine threads together and to handle unhandled exceptions in those threads.
 *
 */
public final class ELTThreadGroup extends ThreadGroup
{

    /** Singleton engine thread group instance. */
    private static final ELTThreadGroup INSTANCE = new ELTThreadGroup();

    /**
     * Constructs <code>ELTThreadGroup</code> instance.
     */
    private ELTThreadGroup()
    {
        // Every thread made by createThread joins this single group, so uncaughtException below
        // applies to all of them.
        super("FIX Engine");
    }

    /**
     * Returns engine thread group instance.
     *
     * @return engine thread group instance.
     */
    public static final ELTThreadGroup getInstance()
    {
        return INSTANCE;
    }

    /**
     * Creates new engine thread.
     *
     * @param  runnable  runnable object that will be executed in created thread.
     * @param  name      name of the thread.
     * @return engine thread.
     */
    public static final Thread createThread(Runnable runnable, String name)
    {
        return new Thread(ELTThreadGroup.getInstance(), runnable, name);
    }

    /**
     * Creates new engine daemon thread.
     *
     * @param  runnable  runnable object that will be executed in created thread.
     * @param  name      name of the thread.
     * @return engine daemon thread.
     */
    public static final Thread createThreadAsDaemon(Runnable runnable, String name)
    {
        Thread daemon = createThread(runnable, name);
        // This must happen before the thread is started, or setDaemon throws
        // IllegalThreadStateException.
        daemon.setDaemon(true);
        return daemon;
    }

    /**
     * Handles unhandled exception in engine thread by logging it to engine shared log.
     *
     * @param t  thread in which exception happened.
     * @param e  exception.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // ThreadDeath is not logged, matching the default ThreadGroup behaviour.
        if (!(e instanceof ThreadDeath))
            ELTSystem.getLogFacility().error().write(new Object[]{"Exception in thread \"", t.getName(),
                                                                  "\" ", e});
    }
}
