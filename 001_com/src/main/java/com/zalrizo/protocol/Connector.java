package com.zalrizo.protocol;

import com.zalrizo.protocol.sockets.TCPConnectorSpec;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Connector
implements IConnector
{
	/**
	 * One Date per thread, reused and reset to the current time before each lookup, so the
	 * repeated interval checks while reconnecting allocate nothing new.
	 */
	protected static final ThreadLocal<Date> DateHolder_ = new ThreadLocal<Date>()
	{
		protected Date initialValue() { return new Date( 0 ); }
	};
	
	protected final IConnectionHandler handler_;
	protected final AtomicBoolean isConnecting_;
	protected final DateFormat debugFormater_;
	protected volatile boolean isClosed_;
	protected final Object timeoutLock_;

	
	
	public Connector( IConnectorSpec spec, IConnectionHandler handler )
	{
		if ( null == spec )
		{
			throw new IllegalArgumentException( "Spec cannot be null" );
		}
		else if ( !( spec instanceof TCPConnectorSpec ) )
		{
			throw new IllegalArgumentException( "Spec of type " + spec.getClass().getName() + 
					" is not acceptable.  Spec must be of type " + TCPConnectorSpec.class.getName() );
		}
		
		// Debug output uses the time zone of the reconnect interval, if any
		this.debugFormater_ = new SimpleDateFormat( ConnectorSpec.DEBUG_TIME_FORMAT );
		// Uses the spec passed in, not getSpec(), because the subclass may not have set its spec
		// yet while this constructor runs.
		Date date = DateHolder_.get();
		date.setTime( System.currentTimeMillis() );
        ITimeInterval interval = spec.getReconnectionInterval( date );
        this.debugFormater_.setTimeZone( null != interval ? interval.getTimeZone() : 
        	GlobalSystem.getLocalTimeZone() ); 
        
		this.isConnecting_ = new AtomicBoolean();
		this.timeoutLock_ = new Object();
		

		this.handler_ = handler;
	}
	
	protected abstract IConnectorSpec getSpec();
	protected abstract IConnection createConnection()
	throws IOException;

	public void connect( IConnectionHolder holder, IConnectorListener listener )
	throws Exception
	{
		IConnectorSpec spec = getSpec();
		IConnection connection = this.connect( holder, listener, spec.getMaxConnectAttempts(),
				spec.getTimeoutBetweenAttempts() );
		
		if ( null != connection )
		{
			connection.open();
			this.handler_.onConnection( connection );
		}
	}

	public boolean isConnecting()
	{
		return this.isConnecting_.get();
	}

	/**
	 *  @param holder receives the connection once it has been established
	 *  @param listener notified when reconnecting starts or pauses, may be null
	 *  @param maxAttempts the max number of connection attempts, negative for no limit
	 *  @param timeoutBetweenAttempts wait between attempts, 0 to retry immediately
	 */

	protected IConnection connect( IConnectionHolder holder, IConnectorListener listener, int maxAttempts, 
			int timeoutBetweenAttempts )
	throws Exception
	{
		if ( this.isClosed_ )
		{
			throw new IllegalStateException( "Connector is closed." );
		}
		else if ( this.isConnecting_.getAndSet( true ) )
		{
			throw new IllegalAccessException( 
					"Connector is already in the process of connecting." );
		}

		try
		{
			Date date = DateHolder_.get();
			boolean sentReconnectingStarted = false;
			int i = 0;
			// The body runs at least once even when maxAttempts is 0, and a negative maxAttempts
			// means no limit. With maxAttempts 3, attempts i=1..3 run and the third failure is
			// rethrown. A close() ends the loop before the next attempt.
			while ( !this.isClosed_ && ( 0 == i || i < maxAttempts || 0 > maxAttempts ) ) 
			{
				i++;
				try
				{
					IConnection connection = this.createConnection();
					if ( null != connection )
					{
						// The holder is set only for a non-null connection, but null is still
						// returned and the caller skips open().
						holder.set( connection );
					}
					return connection;
				}

				catch ( IOException ioException )
				{
					// No retries configured, fail immediately
					if ( 0 == maxAttempts )
					{
						throw ioException;
					}

					GlobalSystem.getLogFacility().warning().write( 
							"Attempt " + i + " failed, error: " + ioException.toString() );

					// last attempt failed...
					if ( i == maxAttempts )
					{
						throw ioException;
					}

					// Refreshing the interval may move it on to the next day
					ITimeInterval interval = this.getReconnectionInterval( date );
					// A null interval counts as within, so without a reconnect window the loop
					// just retries with the timeout between attempts.
					if ( this.isWithinReconnectionInterval( interval, date ) )
					{
						// Let the listener know a reconnection interval is going on
						if ( null != listener && !sentReconnectingStarted )
						{
							// Set before calling the listener, so a listener that throws is still
							// not called again on each retry.
							sentReconnectingStarted = true;
							try
							{
								listener.onReconnectingStarted( interval );
							}
							catch ( Throwable exception )
							{
								GlobalSystem.getLogFacility().error().write( exception );
							}
						}							
						
						// Only wait if there are more attempts to make
						if ( 0 < timeoutBetweenAttempts && 
								( i < maxAttempts || 0 > maxAttempts ) )
						{
							this.waitForTimeout( timeoutBetweenAttempts );
						}
					}

					else
					{
						// End before start means the stored interval is between windows: the end
						// is the previous one and the start is the next.
						if ( interval.getEnd().before( interval.getStart() ) )
						{
							GlobalSystem.getLogFacility().debug().write(
									"Current time is outside of reconnect interval, previous end=" +
									this.debugFormater_.format( interval.getEnd() ) + ", next start=" +
									this.debugFormater_.format( interval.getStart() ) );
						}
						else
						{
							GlobalSystem.getLogFacility().debug().write(
									"Current time is outside of reconnect interval start=" +
									this.debugFormater_.format( interval.getStart() ) + ", end=" +
									this.debugFormater_.format( interval.getEnd() ) );
						}

						// Outside the interval and not configured to wait for the next one
						if ( !this.getSpec().isWaitingForReconnectInterval() )
						{
							throw ioException;
						}

						// Notify the listener that reconnecting is paused until the interval starts
						if ( null != listener )
						{
							// Cleared so that onReconnectingStarted fires again when the window
							// reopens.
							sentReconnectingStarted = false;
							try
							{
								listener.onReconnectingPaused( interval );
							}
							catch ( Throwable exception )
							{
								GlobalSystem.getLogFacility().error().write( exception );
							}
						}
						
						// Wait until the current time falls within the interval again; the wait
						// may be interrupted, so the interval is refreshed on each pass

						do
						{
							try
							{
								// The date was set to the current time by the last
								// getReconnectionInterval call, so this is the time left until the
								// window opens.
								long next = interval.getStart().getTime() - date.getTime();
								GlobalSystem.getLogFacility().debug().write(
										"Will wait " + next + " msec for next connect attempt at " +
										this.debugFormater_.format( interval.getStart() ) );
										
								// Waits on this monitor, so a notify on the connector (as close()
								// sends) wakes it early; the loop then checks the interval again.
								synchronized ( this )
								{
									if ( !this.isClosed_ )
									{
										this.wait( next );
									}
								}
							}

							catch ( InterruptedException exception )
							{
								GlobalSystem.getLogFacility().warning().write( exception );
							}
							
							if ( this.isClosed_ )
							{
								throw ioException;
							}
							
							interval = this.getReconnectionInterval( date );
						}
						while ( !this.isWithinReconnectionInterval( interval, date ) );
						
						// Within the interval again, so reset the counter and start again
						i = 0;

						GlobalSystem.getLogFacility().debug().write( "Resuming connect attempts" );

						// Notify the listener again now that attempts are resuming
						
						if ( null != listener && !sentReconnectingStarted )
						{
							sentReconnectingStarted = true;
							try
							{
								listener.onReconnectingStarted( interval );
							}
							catch ( Throwable exception )
							{
								GlobalSystem.getLogFacility().error().write( exception );
							}
						}							
						
					}    
				}
			}
			
			// Reached only if the loop ends without returning or throwing, that is after close().
			throw new IOException( "All " + maxAttempts + " attempts to connect has failed, info:" +
					this.getSpec().getConfigData() );
		}

		finally
		{
			this.isConnecting_.set( false );
		}
	}
	
	/**
	 * Changes the caller's date in place, so after this call date holds the time the interval was
	 * checked against.
	 */
	protected ITimeInterval getReconnectionInterval( Date date )
	{
		// Update the date to the current time before looking up the interval
		date.setTime( System.currentTimeMillis() );
		
		return this.getSpec().getReconnectionInterval( date );
	}
	
	protected boolean isWithinReconnectionInterval( ITimeInterval interval, Date date )
	{
		if ( null == interval )
		{
			return true;
		}
		
		else
		{
			// Start before end: the interval lies within one day
			if ( interval.getStart().before( interval.getEnd() ) )
			{
				// Same-day window: start is inclusive and end is exclusive.
				return ( date.before( interval.getStart() ) ? false :
					date.before( interval.getEnd() ) );
			}
	
			// End before start: the interval wraps past midnight
			else
			{
				// Wrapping window: true before the end or at or after the start.
				return ( date.before( interval.getEnd() ) || !date.before( interval.getStart() ) );
			}
		}
	}

	protected void waitForTimeout( long timeOut )
	{
		synchronized ( this.timeoutLock_ )
		{
			try
			{
				long start = System.currentTimeMillis();
				long current = 0;
				// Keep waiting until the full timeout has elapsed or the connector is closed
				do
				{
					// Waits only for the time left, so spurious wakeups do not cut the wait short.
					// For example, with a timeout of 1000 and a wakeup at 400 ms, it waits 600
					// more. An interrupt ends the wait early and is ignored.
					if ( !this.isClosed_ )
					{
						this.timeoutLock_.wait( 0 < timeOut ? timeOut - current : timeOut );
					}
					current = System.currentTimeMillis() - start;
				}
				while ( current < timeOut && !this.isClosed_ );
			}
			
			catch ( InterruptedException exception )
			{
			}
		}
	}

	public boolean isOpen()
	{
		return !this.isClosed_;
	}

	public void close()
	{
		this.isClosed_ = true;
		// Wakes a connect that waits between attempts or for the reconnect interval
		synchronized ( this.timeoutLock_ )
		{
			this.timeoutLock_.notifyAll();
		}
		synchronized ( this )
		{
			this.notifyAll();
		}
	}
}
