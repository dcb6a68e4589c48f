package com.zalrizo.util.thread;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Detects overlapping use of one object by two threads, reporting instead of blocking.
 */
public class ConcurrentUsageChecker
{
    private final Object checkedObject;
    private final AtomicReference<Thread> owningThread;

    public ConcurrentUsageChecker( Object checkedObject )
    {
        this.checkedObject = checkedObject;
        owningThread = new AtomicReference<Thread>( null );
    }

    /**
     * Should be called before any usage of the checked object.
     * @return not <code>null</code> string describing the error situation, or
     * <code>null</code> if execution is correct.
     */
    public String enter()
    {
        Thread newThread = Thread.currentThread();
        // Atomic swap records the current thread even on conflict, so the later thread becomes the
        // recorded owner.
        Thread oldThread = owningThread.getAndSet( newThread );
        // Re-entry from the same thread is not reported; a single exit still clears ownership.
        if ( oldThread != null && oldThread != newThread )
        {
            final String msg = createErrorMessage( checkedObject, newThread, oldThread );
            printErrorMessage( msg );
            return msg;
        }
        else
        {
            return null;
        }
    }

    /**
     * Subclasses override this to route the report elsewhere; the default prints a stack trace of
     * the caller.
     */
    protected void printErrorMessage( final String msg )
    {
        new Exception( msg ).printStackTrace();
    }

    /**
     * Should be called after successful return from <code>enter()</code> and
     * after finishing job with the checked object.
     */
    public void exit()
    {
        owningThread.set( null );
    }

    /**
     * @return thread from which <code>enter()</code> was called last time, or
     * <code>null</code> if no call to <code>enter()</code> was performed or
     * if <code>exit()</code> is called after latest call to <code>enter()</code>. 
     */
    public Thread getCallerThread()
    {
        return owningThread.get();
    }

    static String createErrorMessage( Object checkedObject, Thread newThread, Thread oldThread )
    {
        return new StringBuilder( 500 )
                .append( "Object " ).append( describeObject( checkedObject ) )
                .append( " has been accessed from different threads. Current thread: " )
                .append( describeThread( newThread ) )
                .append( "; other thread :" ).append( describeThread( oldThread ) )
                .append( '.' )
                .toString();
    }

    /**
     * toString of the checked object is called here, so it runs under this class-wide lock.
     */
    private static synchronized String describeObject( Object checkedObject )
    {
        return new StringBuilder( 500 )
                .append( checkedObject.getClass().getName() ).append( "@" )
                .append( Integer.toHexString( System.identityHashCode(checkedObject) ) )
                .append( " ('" ).append( checkedObject.toString() ).append("')" )
                .toString();
    }

    private static String describeThread( Thread newThread )
    {
        return new StringBuilder( 500 )
                .append( "'" ).append( newThread.getName() ).append( "'" )
                .append( " [id=0x" ).append( Long.toHexString( newThread.getId() ) ).append( "]" )
                .toString();
    }
}
