/*
 * Implements an event-style signal for subclasses: waitForSingleObject blocks until signaled_ is
 * set, and subclasses call signal and reset. In auto mode a successful wait consumes the signal,
 * so one waiter gets through per signal. In manual mode the signal stays set and lets every waiter
 * pass until reset is called.
 */
package com.zalrizo.util.thread;

public abstract class BaseMutex
{
    protected boolean signaled_;
    protected boolean auto_;

    public BaseMutex(boolean manualReset,boolean initiallySignaled)
    {
        signaled_=initiallySignaled;
        auto_=!manualReset;
    }

    public synchronized int waitForSingleObject(long timeout)
    {
        if (signaled_)
        {
            if (auto_)
            {
                reset();
            }
            return IBlockable.SUCCESS;
        }
        else
        {
            try
            {
                long currentTime=0;//ms elapsed since start
                long startTime=System.currentTimeMillis();//remember start time to calculate actual timeout
                do
                {
                    if (IBlockable.INFINITE==timeout)
                    {
                        this.wait();
                    }
                    else
                    {
                        if (currentTime>=timeout)
                        {
                            return IBlockable.TIMEOUT;
                        }
                        this.wait(timeout-currentTime);
                        // Elapsed time is measured from the start, so each wait uses only what is
                        // left: with timeout 100 and a wakeup after 30 ms, the next wait is 70 ms.
                        currentTime=System.currentTimeMillis()-startTime;
                        if (currentTime>=timeout)
                        {
                            return IBlockable.TIMEOUT;
                        }
                    }
                }
                while (!signaled_);//to prevent spurious wakeups

                // The signal is cleared inside the same synchronized call, so in auto mode no
                // later waiter can also pass on it.
                if (auto_)
                {
                    reset();
                }
                return IBlockable.SUCCESS;
            }
            catch(InterruptedException e)
            {
                return IBlockable.INTERRUPT;
            }
        }
    }

    protected synchronized void signal()
    {
        signaled_=true;
        if (auto_)
        {
            this.notify();//only 1, signaled_ is reset automatically
        }
        else
        {
            this.notifyAll();//all waiting threads
        }
    }

    protected synchronized void reset()
    {
        signaled_=false;
    }
}
