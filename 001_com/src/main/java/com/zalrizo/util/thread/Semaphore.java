/*
 * Counts taken slots rather than free ones: a wait blocks while count equals maximum and then
 * increments count. releaseSemaphore subtracts the given number and wakes that many waiters.
 */
package com.zalrizo.util.thread;

public class Semaphore implements IBlockable
{
    public static final int INVALID_INCREMENT=-1;
    private int count;
    private int maximum;

    public Semaphore(int nInitial, int nMax)
    {
        this.count = nInitial;
        this.maximum = nMax;
    }

    public int waitForSingleObject()
    {
        return waitForSingleObject(INFINITE);
    }

    public synchronized int waitForSingleObject(long timeout)
    {
        long currentTime = 0;
        long startTime = System.currentTimeMillis();
        // The limit is tested again after each wakeup, since a woken thread may find the slot
        // taken again.
        while (this.count == this.maximum)
        {
            try
            {
                if (INFINITE == timeout)
                {
                    this.wait();
                }
                else
                {
                    if (currentTime >= timeout)
                    {
                        return TIMEOUT;
                    }
                    this.wait(timeout - currentTime);
                    currentTime = System.currentTimeMillis() - startTime;
                    if (currentTime >= timeout)
                    {
                        return TIMEOUT;
                    }
                }
            }
            catch (InterruptedException e)
            {
                return INTERRUPT;
            }
        }
        this.count++;
        return SUCCESS;
    }

    public synchronized int releaseSemaphore(int nReleaseCount)
    {
        // The release is refused without change if it would drop count below zero. With count 3,
        // releasing 2 leaves 1 and notifies two waiting threads, while releasing 4 returns
        // INVALID_INCREMENT.
        if(count-nReleaseCount>=0)
        {
            count-=nReleaseCount;
            for (int i=0; i<nReleaseCount; i++)
            {
                this.notify();
            }
            return (SUCCESS);
        }
        return INVALID_INCREMENT;
    }
}
