/*
 * Holds a connector's settings as XML config data and, when a reconnect start time is configured,
 * a daily reconnect window in a given time zone. The getters and setters for attempt count, wait
 * between attempts and waiting for the window read and write attributes of the config data
 * directly. The window is one TimeInterval whose start and end Date objects parseInterval rewrites
 * in place. Both are first set on the current day from the configured HH:mm:ss strings, then one
 * of them may be pushed a day ahead so they describe the current or next window.
 * getReconnectionInterval reparses only once both times have passed, so a caller polling it with
 * the current time sees the window roll forward day by day.
 */
package com.zalrizo.protocol;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class ConnectorSpec
implements IConnectorSpec
{
	static final long serialVersionUID = 1L;
	
	public static final String ATTR_MAX_CONNECT_ATTEMPTS = "maxConnectAttempts";
	public static final String ATTR_TIMEOUT_BETWEEN_ATTEMPTS = "timeoutBetweenAttempts";
	public static final String ATTR_RECONNECT_START = "reconnectStart";
	public static final String ATTR_RECONNECT_END = "reconnectEnd";
	public static final String ATTR_RECONNECT_TIMEZONE = "reconnectTimezone";
	public static final String ATTR_WAIT_FOR_RECONNECT_INTERVAL = "waitForReconnectInterval";
	
	/**
	 * Also used by the connector for its debug output, so both print times in the same layout.
	 */
	public static final String DEBUG_TIME_FORMAT = "HH:mm:ss.SSS z MM-dd-yyyy";
	public static final String TIME_ONLY_FORMAT = "HH:mm:ss";

	/**
	 * Null when no reconnect start is configured; otherwise the same instance is returned by every
	 * call to getReconnectionInterval, and its dates change under whoever holds it whenever the
	 * window is reparsed.
	 */
	protected final TimeInterval reconnectionInterval_;
	protected final DateFormat debugFormater_;
	/**
	 * Parses the configured times with the HH:mm:ss pattern in the window's time zone;
	 * parseInterval also borrows this formatter's calendar to build the start and end dates, so
	 * the formatter carries state from one call to the next.
	 */
	protected final DateFormat timeFormatter_;
	
	/**
	 * Every getter reads through to this data, so a setter's change is seen by the next get; the
	 * start and end attributes are read again on each reparse.
	 */
	protected XMLData configData_;
	protected IConnectionSpec defaultConnectionSpec_;
	
	
	
	/**
	 * Creates the spec from the given config data; a reconnect interval is
	 * set up only if a reconnect start time is configured.
	 */
	public ConnectorSpec( XMLData configData )
	{
		if ( null != configData )
		{
			this.configData_ = configData;

			String startTime = this.configData_.getAttributeStringValue( 
					ConnectorSpec.ATTR_RECONNECT_START, null );
			
			// A missing or empty start leaves the window and both formatters null, so
			// getReconnectionInterval returns null, which the connector treats as always inside
			// the window.
			if ( null == startTime || 0 >= startTime.length() )
			{
				this.reconnectionInterval_ = null;
				this.debugFormater_ = null;
				this.timeFormatter_ = null;
			}

			// Fall back to the local time zone if none is configured
			else
			{
	            String timeZone = this.configData_.getAttributeStringValue( 
	            		ConnectorSpec.ATTR_RECONNECT_TIMEZONE, null );

	            TimeZone tz = null;
	            if ( null != timeZone && 0 < timeZone.length() )
	            {
	            	tz = UtilityFunctions.getTimeZoneWithException( timeZone, false );
	            }
	            else
	            {
	            	tz = GlobalSystem.getLocalTimeZone();
	            }
	            
				// The strings kept in the interval are the ones read now; later reparses read the
				// start and end attributes from the config data again.
				this.reconnectionInterval_ = new TimeInterval( tz, startTime,
						this.configData_.getAttributeStringValue( ConnectorSpec.ATTR_RECONNECT_END ) );

				this.debugFormater_ = new SimpleDateFormat( ConnectorSpec.DEBUG_TIME_FORMAT );
	            this.debugFormater_.setTimeZone( tz );

	            // Uses the same time zone as the interval, so a configured time such as 09:00:00
	            // means nine o'clock in that zone, not in the local one.
	            this.timeFormatter_ = new SimpleDateFormat( 
						this.reconnectionInterval_.getTimeFormat() );
	            this.timeFormatter_.setTimeZone( tz );

	            // Populate the start and end times
	            this.parseInterval( new Date() );
			}
		}
		// No config data given, start with a default one
		else
		{
			// The default document has no attributes, so the getters below fall back to their
			// defaults: 0 attempts, 0 timeout and no waiting for the window.
			this.configData_ = XMLData.valueOf( 
					"<?xml version=\"1.0\"?>\n" +
			        "<Connector/>" );
			
			this.reconnectionInterval_ = null;
			this.debugFormater_ = null;
			this.timeFormatter_ = null;
		}
	}
	
	
	
	public String getImplementation()
	{
		return this.configData_.getAttributeStringValue( "implementation" );
	}
	
	public int getMaxConnectAttempts()
	{
		// Defaults to 0, which the connector treats as one attempt whose failure is rethrown at
		// once; a negative value there means no limit.
		return this.configData_.getAttributeIntValue( 
			ConnectorSpec.ATTR_MAX_CONNECT_ATTEMPTS, 0 );
	}

	public void setMaxConnectAttempts( int attempts )
	{
		this.configData_.setAttributeValue( ConnectorSpec.ATTR_MAX_CONNECT_ATTEMPTS,
				attempts );
	}
	
	public int getTimeoutBetweenAttempts()
	{
		// Milliseconds the connector waits between failed attempts; the default 0 makes it retry
		// immediately.
		return this.configData_.getAttributeIntValue( 
				ConnectorSpec.ATTR_TIMEOUT_BETWEEN_ATTEMPTS, 0 );
	}

	public void setTimeoutBetweenAttempts( int timeout )
	{
		this.configData_.setAttributeValue( ConnectorSpec.ATTR_TIMEOUT_BETWEEN_ATTEMPTS,
				timeout );
	}


	public boolean isWaitingForReconnectInterval()
	{
		// With the default false, a connect failure outside the window is rethrown instead of
		// waiting for the window to open.
		return this.configData_.getAttributeBooleanValue( 
				ConnectorSpec.ATTR_WAIT_FOR_RECONNECT_INTERVAL, false );
	}
	
	public void setIsWaitingForReconnectInterval( boolean isWaitingForReconnectInterval )
	{
		this.configData_.setAttributeValue( ConnectorSpec.ATTR_WAIT_FOR_RECONNECT_INTERVAL, 
			isWaitingForReconnectInterval );
	}
	
	/**
	 * @param date assumed to not be null
	 */

	public synchronized ITimeInterval getReconnectionInterval(
		Date date )
    {
		// Reparses only when the date is at or past both the end and the start. Example with
		// window 09:00 to 17:00: at 18:00 the end has passed but start already points at tomorrow
		// 09:00, so nothing changes; at tomorrow 09:00 both have passed and parseInterval rebuilds
		// the window as tomorrow 09:00 to 17:00.
		if ( null != this.reconnectionInterval_ )
		{
			if ( 0 <= date.compareTo( this.reconnectionInterval_.getEnd() ) )
			{
				if ( 0 <= date.compareTo( this.reconnectionInterval_.getStart() ) )
				{
					this.parseInterval( date );
				}
			}
		}
        return this.reconnectionInterval_;
    }

	protected void parseInterval( Date date )
    {		
		// DateFormat.getCalendar returns the formatter's own calendar, which the parse below fills
		// with the parsed time, so its hour, minute and second fields can be read right after
		// parsing.
		Calendar calendar = this.timeFormatter_.getCalendar();
		
		String startString = this.configData_.getAttributeStringValue( 
				ConnectorSpec.ATTR_RECONNECT_START );
		try
		{
			this.timeFormatter_.parse( startString );
			int startHour = calendar.get( Calendar.HOUR_OF_DAY );
			int startMinute = calendar.get( Calendar.MINUTE );
			int startSecond = calendar.get( Calendar.SECOND );

			// Moves the calendar to the given date and lays the configured time of day over it
			// with milliseconds cleared, so the start lands on the date's day in the window's time
			// zone.
			calendar.setTimeInMillis( date.getTime() );
			calendar.set( Calendar.HOUR_OF_DAY, startHour );
			calendar.set( Calendar.MINUTE, startMinute );
			calendar.set( Calendar.SECOND, startSecond );
			calendar.set( Calendar.MILLISECOND, 0 );

			this.reconnectionInterval_.getStart().setTime( calendar.getTimeInMillis() );
        }
        catch( ParseException error )
        {
			GlobalSystem.getLogFacility().error().write( error );
			throw new IllegalArgumentException( 
					"Unable to parse reconnect start time: [" + startString + "]" );
        }

        String endString = this.configData_.getAttributeStringValue( 
        		ConnectorSpec.ATTR_RECONNECT_END );
		try
		{
			this.timeFormatter_.parse( endString );
            
			int endHour = calendar.get( Calendar.HOUR_OF_DAY );
			int endMinute = calendar.get( Calendar.MINUTE );
			int endSecond = calendar.get( Calendar.SECOND );

			calendar.setTimeInMillis( date.getTime() );
			calendar.set( Calendar.HOUR_OF_DAY, endHour );
			calendar.set( Calendar.MINUTE, endMinute );
			calendar.set( Calendar.SECOND, endSecond );
			calendar.set( Calendar.MILLISECOND, 0 );

			// End is set on the same day as start, so end lies before start here whenever the
			// window wraps past midnight.
			this.reconnectionInterval_.getEnd().setTime( calendar.getTimeInMillis() );
        }
        catch( ParseException error )
        {
			GlobalSystem.getLogFacility().error().write( error );
			throw new IllegalArgumentException( 
					"Unable to parse reconnect end time: [" + endString + "]" );
		}

		// Equal times are rejected both at construction and on any later reparse.
		if ( this.reconnectionInterval_.getEnd().equals( 
			this.reconnectionInterval_.getStart() ) )
		{
			throw new IllegalStateException( 
					"Reconnect start and end times cannot be the same" );
		}

		// The current date is at or past the interval end
		else if ( 0 <= date.compareTo( this.reconnectionInterval_.getEnd() ) )
		{
			// case #1.  Normal case, start is less than end
			if ( this.reconnectionInterval_.getStart().before( 
				this.reconnectionInterval_.getEnd() ) )
			{
				// Example: window 09:00 to 17:00 at 18:00 gives start 09:00 and end 17:00 today,
				// both past, so start moves to tomorrow 09:00 and the interval now reads as
				// previous end, next start.
				calendar.setTimeInMillis( this.reconnectionInterval_.getStart().getTime() );
				calendar.add( Calendar.DAY_OF_MONTH, 1 );
				this.reconnectionInterval_.getStart().setTime( calendar.getTimeInMillis() );
			}

			// case #2.  Edge case, start is greater than end, and our date is past our
			// start time.  This will apply to time from our most recent starting time until
			// we hit the end time when it loops on the next day. 
			else if ( 0 <= date.compareTo( this.reconnectionInterval_.getStart() ) )
			{
				// Example: window 22:00 to 06:00 at 23:00 gives start 22:00 and end 06:00 today;
				// the date is past both, so end moves to tomorrow 06:00 and the date lies inside.
				// At 10:00 the date is before the start, so nothing moves and the window is still
				// ahead.
				calendar.setTimeInMillis( this.reconnectionInterval_.getEnd().getTime() );
				calendar.add( Calendar.DAY_OF_MONTH, 1 );
				this.reconnectionInterval_.getEnd().setTime( calendar.getTimeInMillis() );
			}
		}
		
		// Only logs the outcome, in four cases: inside the window, before the end of a window that
		// began yesterday (end before start with the date before both), a window still ahead
		// today, or past the end with the next start ahead.
		if ( date.before( this.reconnectionInterval_.getEnd() ) )
		{
			if ( !date.before( this.reconnectionInterval_.getStart() ) )
			{
				GlobalSystem.getLogFacility().debug().write(
					"Reconnect interval previous start=" +
					this.debugFormater_.format( this.reconnectionInterval_.getStart() ) +
					", next end=" +
					this.debugFormater_.format( this.reconnectionInterval_.getEnd() ) );
			}
			else if ( this.reconnectionInterval_.getEnd().before( 
				this.reconnectionInterval_.getStart() ) )
			{
				GlobalSystem.getLogFacility().debug().write(
					"Reconnect interval next end=" +
					this.debugFormater_.format( this.reconnectionInterval_.getEnd() ) +
					", next start=" +
					this.debugFormater_.format( this.reconnectionInterval_.getStart() ) );
			}
			
			else
			{
				GlobalSystem.getLogFacility().debug().write(
					"Reconnect interval start=" +
					this.debugFormater_.format( this.reconnectionInterval_.getStart() ) +
					", end=" +
					this.debugFormater_.format( this.reconnectionInterval_.getEnd() ) );
			}
		}

		else
		{
			GlobalSystem.getLogFacility().debug().write(
				"Reconnect interval previous end=" +
				this.debugFormater_.format( this.reconnectionInterval_.getEnd() ) +
				", next start=" +
				this.debugFormater_.format( this.reconnectionInterval_.getStart() ) );
		}
    }	
	



	/**
	 * Start and end are created at the epoch and only get real values from parseInterval, which
	 * writes into these Date objects through getStart and getEnd rather than replacing them.
	 */
	protected static class TimeInterval
	implements ITimeInterval
	{
		protected final DateFormat stringFormater_ = new SimpleDateFormat( 
				ConnectorSpec.DEBUG_TIME_FORMAT );
		protected final String startString_;
		protected final String endString_;
		protected final TimeZone timeZone_;
		protected final Date start_;
		protected final Date end_;
		
		
		
		public TimeInterval( TimeZone timeZone, String startString, String endString )
		{
			this.stringFormater_.setTimeZone( timeZone );
			this.timeZone_ = timeZone;
			this.start_ = new Date( 0 );
			this.end_ = new Date ( 0 );
			this.startString_ = startString;
			this.endString_ = endString;
		}



		public TimeZone getTimeZone()
		{
			return this.timeZone_;
		}

		public Date getStart()
		{
			return this.start_;
		}

		public Date getEnd()
		{
			return this.end_;
		}

		public String getStartString()
		{
			return this.startString_;
		}

		public String getEndString()
		{
			return this.endString_;
		}

		public String getTimeFormat()
		{
			return ConnectorSpec.TIME_ONLY_FORMAT;
		}

		public String toString()
		{
			StringBuilder buffer = new StringBuilder();
			Date date = new Date();

			// Classifies the window against the current time as parseInterval's debug output does,
			// checked in this order: end passed, start passed, end before start, neither passed.
			if ( !date.before( this.getEnd() ) )
			{
				buffer.append( "previous end=" ).append( this.stringFormater_.format( 
					this.getEnd() ) );

				buffer.append( ", next start=" ).append( this.stringFormater_.format( 
						this.getStart() ) );
			}

			else if ( !date.before( this.getStart() ) )
			{
				buffer.append( "previous start=" ).append( this.stringFormater_.format( 
					this.getStart() ) );

				buffer.append( ", next end=" ).append( this.stringFormater_.format( 
						this.getEnd() ) );
			}
			
			else if ( this.getEnd().before( this.getStart() ) )
			{
				buffer.append( "next end=" ).append( this.stringFormater_.format( 
					this.getEnd() ) );

				buffer.append( ", next start=" ).append( this.stringFormater_.format( 
						this.getStart() ) );
			}
			
			else
			{
				buffer.append( "start=" ).append( this.stringFormater_.format( 
					this.getStart() ) );

				buffer.append( ", end=" ).append( this.stringFormater_.format( 
						this.getEnd() ) );
			}
	        return buffer.toString();
		}//end method

	}//end inner class




    
    public ConnectorSpec clone() 
    {
        try 
        {
            // super.clone copies field values, so the clone shares this spec's TimeInterval,
            // formatters and default connection spec with the original; only the config data is
            // replaced by its own clone.
            ConnectorSpec spec = (ConnectorSpec)super.clone();
            // The clone gets its own copy of the config data
            spec.configData_ = this.configData_.clone();
            return spec;
        } 
        catch ( CloneNotSupportedException exception ) 
        {
            GlobalSystem.getLogFacility().error().write( exception );
            // Returns null rather than throwing when cloning is not supported; the error is logged
            // first.
            return null;
        }
    }

	public abstract IConnectionSpec createConnectionSpec();

	public XMLData getConfigData()
	{
		return this.configData_;
	}

	public void setDefaultConnectionSpec( IConnectionSpec defaultConnectionSpec )
	{
		this.defaultConnectionSpec_ = defaultConnectionSpec;
	}
}
