package com.zalrizo.util.thread;

public interface IBlockable
{
    /**
     * Return codes shared by the blocking primitives; NOTOWNED comes only from a mutex release.
     */
    public final static int SUCCESS=0;
    public final static int TIMEOUT=1;
    public final static int NOTOWNED=2;//for mutex
    public final static int INTERRUPT = 3;
    /**
     * Passed as timeout to wait with no limit.
     */
    public final static int INFINITE = -1;

    /**
     *
     * @return  SUCCESS, INTERRUPT
     */
    public int waitForSingleObject();

    /**
     *
     * @param millisec    - in millisecond
     * @return  SUCCESS, TIMEOUT, INTERRUPT
     */
    public int waitForSingleObject(long millisec);
}
