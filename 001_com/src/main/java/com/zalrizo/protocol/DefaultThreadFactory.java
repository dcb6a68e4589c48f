/*
 * Builds daemon, maximum-priority threads for pools. Each constructor call takes the next pool
 * number from a counter shared by all factories, and each newThread call takes that factory's next
 * thread number, so the first factory built, if unnamed, names its first thread "Pool-1 thread-1".
 */
package com.zalrizo.protocol;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultThreadFactory implements ThreadFactory
{
	protected final static AtomicInteger PoolNumber_ = new AtomicInteger(1);
    protected final AtomicInteger threadNumber_ = new AtomicInteger(1);
    protected final ThreadGroup group_;
    protected final String namePrefix_;

    public DefaultThreadFactory()
    {
    	this("Pool");
    }
    
    public DefaultThreadFactory(final String groupName)
    {
        SecurityManager s = System.getSecurityManager();
        // Threads join the security manager's group when one is installed, else the constructing
        // thread's group.
        group_ = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix_ = generateNamePrefix(groupName);
    }
    
    protected String generateNamePrefix(final String groupName)
    {
    	return groupName + "-" + PoolNumber_.getAndIncrement() + " thread-";
    }

    public Thread newThread(final Runnable r)
    {
        // A stack size of 0 lets the JVM pick its default.
        return initializeThread(new Thread(group_, r, buildThreadName(), 0));
    } 
    
    protected String buildThreadName()
    {
    	return namePrefix_ + threadNumber_.getAndIncrement();
    }
    
    /**
     * Make this a daemon thread and give it highest priority.
     * @param thread
     * @return  The passed thread after initializations.
     */
    protected Thread initializeThread(final Thread thread)
    {
		if (!thread.isDaemon())
		{
		    thread.setDaemon(true);
		}
		if (thread.getPriority() != Thread.MAX_PRIORITY)
		{
		    thread.setPriority(Thread.MAX_PRIORITY);
		}
		
		return thread;
    }
}
