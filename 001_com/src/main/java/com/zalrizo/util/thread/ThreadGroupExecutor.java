/*
 * Runs a set of Runnable targets at once, each on its own thread in a new ThreadGroup, and blocks
 * the caller until all have finished. Targets are added before execute. execute starts all
 * threads, waits on a start Rendezvous until every worker is ready, then waits on a finish
 * Rendezvous. Each worker holds back its target until all workers have entered the start
 * Rendezvous, so no target begins before every thread is running. The STARTED state rejects new
 * targets and a second start during a run.
 */
package com.zalrizo.util.thread;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.State;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.mutabletypes.MutableInteger;

public class ThreadGroupExecutor
{
    /**
     * Boolean.getBoolean is true only when the system property named after this class plus
     * .VERBOSE equals "true", ignoring case.
     */
    public static boolean VERBOSE = Boolean.getBoolean( ThreadGroupExecutor.class.getName() + ".VERBOSE" );

    private static int instanceCount = 0;

    public static final String DEFAULT_NAME = "Thread group executor - ";

    private String name = null;

    private Runnable[] targets = new Runnable[ 0 ];
    
    private State state = new State();

    private Rendezvous startBarrier = new Rendezvous(), finishBarrier = new Rendezvous();

    public ThreadGroupExecutor()
    {
        // The static counter numbers unnamed executors, so the first one gets the name "Thread
        // group executor - 1".
        this( DEFAULT_NAME + ( ++instanceCount ) );
    }

    public ThreadGroupExecutor( String name )
    {
        state.leaveState( STATE_STARTED );
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return new StringBuffer().append( "Thread group executor [" ).append( getName() ).append( ']' ).toString();
    }

    public synchronized ThreadGroupExecutor addTarget( Runnable target )
    {
        if ( null != target )
        {
            if ( state.isStateActive( STATE_STARTED ) )
                throw new IllegalStateException( "Add targets allowed only before calling 'start' method." );

            // The targets array is replaced by a copy one element longer; null targets are ignored
            // without error, and this is returned for chaining.
            targets = UtilityFunctions.uniteArrays( targets, new Runnable[] { target } );

            if ( VERBOSE )
                GlobalSystem.getLogFacility().debug().write( this, "Added target: '" + target );
        }

        return this;
    }

    public synchronized ThreadGroupExecutor execute()
    {
        return 
            startAllTargets().
            waitForAllTargets();
    }

    protected ThreadGroupExecutor startAllTargets()
    {
        if ( state.isStateActive( STATE_STARTED ) )
            throw new IllegalStateException( "Alredy started." );

        // Counts are set before any thread starts, so each worker's entry counts down from the
        // full number; with no targets both counts are zero and every wait returns at once.
        startBarrier.setParticipantsNumber( targets.length );
        finishBarrier.setParticipantsNumber( targets.length );

        ThreadGroup group = new ThreadGroup( name );

        for ( int i = 0, len = targets.length; i < len; i++ )
        {
            Runnable target = targets[ i ];
            // When a target is itself a Thread, only its name, daemon flag and priority are
            // copied; its run is called on the new thread, and the target Thread is never started.
            Thread targetThread = target instanceof Thread ? (Thread)target : null;
            Thread thread;
            if ( targetThread != null )
            {
                thread = new Thread( group, new Worker( target ), targetThread.getName() );
                thread.setDaemon( targetThread.isDaemon() );
                thread.setPriority( targetThread.getPriority() );
            }
            else
                thread = new Thread( group, new Worker( target ) );
            thread.start();
        }

        startBarrier.waitForAllParticipants();

        if ( VERBOSE )
            GlobalSystem.getLogFacility().debug().write( this, "All workers started. Waiting untill all of them finish ..." );

        state.enterState( STATE_STARTED );

        return this;
    }

    protected ThreadGroupExecutor waitForAllTargets()
    {
        if ( !state.isStateActive( STATE_STARTED ) )
            throw new IllegalStateException( "Should be started." );

        finishBarrier.waitForAllParticipants();

        if ( VERBOSE )
            GlobalSystem.getLogFacility().debug().write( this, "All workers finished." );

        // Leaving the state after the finish wait lets the same executor take targets and run
        // again, with the barriers reset by the next start.
        state.leaveState( STATE_STARTED );

        return this;
    }

    private static final int STATE_STARTED = 1;
    
    private class Worker implements Runnable
    {

        public Worker( Runnable target )
        {
            this.target_ = target;
        }

        public void run()
        {
            if ( VERBOSE )
                GlobalSystem.getLogFacility().debug().write( "Started. Waiting for other targets to start ..." );

            startBarrier.enterRendezvous();
            startBarrier.waitForAllParticipants();

            if ( VERBOSE )
                GlobalSystem.getLogFacility().debug().write( "Start performing task." );

            // Catching every Throwable ensures the worker still enters the finish Rendezvous; a
            // failing target would otherwise leave execute waiting forever.
            try 
            {
                target_.run();
            }
            catch ( Throwable t )
            {
                GlobalSystem.getLogFacility().warning().write( 0, t );
            }

            if ( VERBOSE )
                GlobalSystem.getLogFacility().debug().write( "Stop performing task." );

            finishBarrier.enterRendezvous();
        }

        public Runnable target_;
    }

    private static class Rendezvous
    {

        public Rendezvous()
        {
            pending = new MutableInteger();
        }

        public void setParticipantsNumber( int number )
        {
            pending.setValue( number );
        }

        public Rendezvous enterRendezvous()
        {
            synchronized ( pending )
            {
                int waitNumber = pending.getValue();
                // Entries beyond the set number are ignored, and waiters are woken only when the
                // count reaches zero.
                if ( 0 < waitNumber )
                {
                    waitNumber--;
                    pending.setValue( waitNumber );
                    if ( 0 == waitNumber )
                        pending.notifyAll();
                }
            }
            return this;
        }

        public Rendezvous waitForAllParticipants()
        {
            synchronized ( pending )
            {
                // An interrupt is swallowed and the loop keeps waiting until the count is zero.
                while ( 0 < pending.getValue() )
                    try
                    {
                        pending.wait();
                    }
                    catch ( InterruptedException _ex )
                    {
                    }
            }
            return this;
        }

        private MutableInteger pending;
    }

}
