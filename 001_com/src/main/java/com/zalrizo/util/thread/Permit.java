/*
 * Provides a reentrant, thread-held permit: acquire blocks until no thread holds it and records
 * the caller as holder, and release clears the holder and wakes one waiter. While the permit is
 * held, a daemon LockKeeper thread keeps the monitor of the Permit object itself locked. Other
 * code that synchronizes on the Permit instance therefore blocks until release. All holder and
 * keeper changes happen under the private monitor object.
 */
package com.zalrizo.util.thread;

import com.zalrizo.util.GlobalSystem;

public final class Permit
{
    public Permit()
    {
        setName("");
    }
    
    public Permit( String name )
    {
        setName( name );
    }
    
    public void setName(String name)
    {
        // The identity hash in hex keeps names distinct, and the keeper thread is renamed to
        // match.
        this.name = "Permit [0x"+Integer.toHexString(System.identityHashCode(this))+"] "+name;
        if (null != keeper)
        {
            keeper.setName(this.name);
        }
    }

    public void acquire()
    {
        GlobalSystem.getLogFacility().debug().write( "Attempting to aquire permit "+toString() );
        
        synchronized ( monitor )
        {
            Thread current = Thread.currentThread();
            // A thread that already holds the permit passes straight through; there is no count,
            // so one release frees it however many times it was acquired.
            if ( current != holder )
            {
                try
                {
                    while ( holder != null )
                    {
                        monitor.wait();
                    }
                    keeper = new LockKeeper();
                    // lock returns only after the keeper thread owns the Permit monitor, so holder
                    // is set only once that lock is in place.
                    keeper.lock();
                    holder = current;
                }
                catch ( InterruptedException ex )
                {
                    // Cleans up a keeper started by this call when the interrupt came before
                    // holder was set, then rethrows unchecked.
                    if ( holder == null && keeper != null )
                    {
                        keeper.unlock();
                        keeper = null;
                    }
                    throw new RuntimeException( ex );
                }
            }
            GlobalSystem.getLogFacility().debug().write( "Aquired permit "+toString() );
        }
    }

    public boolean release()
    {
        GlobalSystem.getLogFacility().debug().write( "Attempting to release permit "+toString() );
        synchronized ( monitor )
        {
            if ( holder == null )
            {
                GlobalSystem.getLogFacility().debug().write( "Not taken: permit "+toString() );
                return false;
            }
            keeper.unlock();
            holder = null;
            keeper = null;
            monitor.notify();
            GlobalSystem.getLogFacility().debug().write( "Released permit "+toString() );
            return true;
        }
    }
    
    public String toString()
    {
        return name;   
    }

    private String name;
    private final Object monitor = new Object();
	private Thread holder = null;
	private LockKeeper keeper;
    
    class LockKeeper extends Thread
    {
        LockKeeper()
        {
            super( Permit.this.toString() );
            this.setDaemon( true );
        }

        public synchronized void lock() throws InterruptedException
        {
            this.start();
            while ( !locked_ )
            {
                wait();
            }
        }

        public synchronized void unlock()
        {
            released_ = true;
            locked_ = false;
            notify();
        }

        boolean locked_ = false;
        boolean released_ = false;

        public void run()
        {
            synchronized ( Permit.this )
            {
                synchronized ( this )
                {
                    // If unlock already ran before this thread started, released_ makes locked_
                    // false and run returns at once, dropping the Permit monitor.
                    locked_ = !released_;
                    notify();
                    try
                    {
                        while ( locked_ )
                        {
                            wait();
                        }
                    }
                    catch ( InterruptedException ex )
                    {
                        GlobalSystem.getLogFacility().error().write( ex );
                    }
                }
            }
        }
    }
    
}
