package com.zalrizo.util.thread;

/**
 * An event threads wait on until another thread sets it. A manual-reset event stays set until
 * resetEvent is called; an auto-reset event lets one waiting thread through and then resets itself.
 */
public class MutexEvent
{
    private final boolean manualReset;
    private boolean signaled;

    public MutexEvent(boolean manualReset, boolean initialState)
    {
        this.manualReset = manualReset;
        this.signaled = initialState;
    }

    public synchronized void setEvent()
    {
        signaled = true;
        // A manual event stays set, so every waiter may pass. An auto event lets only one through,
        // so waking one is enough.
        if (manualReset)
            notifyAll();
        else
            notify();
    }

    public synchronized void resetEvent()
    {
        signaled = false;
    }

    /**
     * Waits until the event is set. An interrupt ends the wait early and leaves the thread's
     * interrupt flag set.
     */
    public synchronized void waitForSingleObject()
    {
        try
        {
            // The loop guards against spurious wakeups and against another waiter taking an
            // auto-reset signal first.
            while (!signaled)
                wait();
            if (!manualReset)
                signaled = false;
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored, and the method returns without the event having been
            // set.
            Thread.currentThread().interrupt();
        }
    }
}
