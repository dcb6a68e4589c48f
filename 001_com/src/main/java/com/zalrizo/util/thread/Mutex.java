/*
 * Builds a recursive, thread-owned mutex on the auto-reset signal of BaseMutex. The first waiter
 * takes the signal and becomes owner, and repeated waits by the owner only raise the recursion
 * count. releaseMutex returns NOTOWNED to any other thread and signals the next waiter once the
 * owner's count drops to zero. Both methods lock this object, the same monitor BaseMutex waits on,
 * so a blocked waiter gives up that monitor and the owner can still release.
 */
package com.zalrizo.util.thread;

public class Mutex extends BaseMutex implements IBlockable
{
    private int       recursionCount;//recursion count for owning thread
    private Thread  owner;//thread now owning resource

    /**
     * Passing manualReset false selects auto reset, and the mutex starts signaled only when no
     * thread owns it.
     */
    public Mutex(boolean initiallyOwned)
    {
        //mutex is auto for recursion functionality
        super(false,!initiallyOwned);
        if (initiallyOwned)
        {
            recursionCount = 1;
            owner = Thread.currentThread();
        }
        else
        {
            recursionCount = 0;
            owner = null;
        }
    }

    public int waitForSingleObject()
    {
        return waitForSingleObject(INFINITE);
    }

    /**
     *
     * @param millisec
     * @return  SUCCESS,TIMEOUT,INTERRUPT
     */
    public synchronized int waitForSingleObject(long millisec)
    {
        if (0 == recursionCount)
        {
            recursionCount = 1;
            owner = Thread.currentThread();
            return super.waitForSingleObject(millisec);
        }
        else if (owner == Thread.currentThread())//thread own resource already
        {
            recursionCount++;//increase recursion depth
            return SUCCESS;
        }
        else//thread don't own resource yet
        {
            int ret = super.waitForSingleObject(millisec);
            if (SUCCESS == ret)
            {
                recursionCount = 1;
                owner = Thread.currentThread();
            }
            return ret;
        }
    }


    public synchronized int releaseMutex()
    {
        if ((null==owner)||(owner != Thread.currentThread()))
        {
            return NOTOWNED;
        }

        recursionCount--;
        if (0 == recursionCount)
        {
            owner = null;
            super.signal();
            return SUCCESS;
        }
        return SUCCESS;
    }
}
