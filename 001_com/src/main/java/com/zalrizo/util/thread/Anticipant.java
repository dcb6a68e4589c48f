/*
 * Acts as a countdown latch: the constructor sets how many releases are expected, each
 * releaseAnticipant call subtracts one, and waiters block on this object's monitor until the count
 * reaches zero, then return SUCCESS, or TIMEOUT or INTERRUPT.
 */
package com.zalrizo.util.thread;

public class Anticipant implements IBlockable
{
    private int count;

    public Anticipant(int nAnticipantCount)
    {
        this.count = nAnticipantCount;
    }

    public int waitForSingleObject()
    {
        return waitForSingleObject(INFINITE);
    }

    public synchronized int waitForSingleObject(long timeout)
    {
        long startTime = System.currentTimeMillis();
        long currentTime = 0;
        try
        {
            // The count is tested again after every wakeup, so a spurious or early notify cannot
            // end the wait; a count built as zero returns SUCCESS at once.
            while (this.count != 0)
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

        }
        catch (InterruptedException e)
        {
            return INTERRUPT;
        }
        return SUCCESS;
    }

    public synchronized int releaseAnticipant()
    {
        this.count--;
        if (this.count == 0)
        {
            this.notifyAll();
        }
        return SUCCESS;
    }
}
