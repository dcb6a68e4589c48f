/*
 * Stores the source connection in a message by appending a divider, the connection Id and an
 * optional date suffix to fields 11 and 41. It recovers or strips that data by searching for the
 * dividers from the end of each value. For cancels, the unsuffixed field 41 value is also appended
 * to field 11 after a second divider, and that tail is how reports are matched and their original
 * id recovered. initialize reads both dividers and, when a cutoff time is given, builds a
 * per-thread date suffix factory. The same settings must be in force when storing and when reading
 * back.
 */
package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ELTDefaultEngineRoutingInfoPersister implements IELTEngineRoutingInfoPersister
{
	private static final String CONNECTION_ID_DIVIDER_ATTRIBUTE = "connectionIdDivider";
	private static final String CLORDID_DIVIDER_ATTRIBUTE = "clOrdIdDivider";	
	private static final String DATE_SUFFIX_CUTOFF_ATTRIBUTE = "dateSuffixCutoffTime";
	private static final String DATE_SUFFIX_FORMAT_ATTRIBUTE = "dateSuffixFormat";
	private static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";
	private static final String DEFAULT_CONNECTION_ID_DIVIDER = "#";
	private static final String DEFAULT_CLORDID_DIVIDER = "&";
	
	private String connectionIdDivider = DEFAULT_CONNECTION_ID_DIVIDER;	
	private String clOrdIdDivider = DEFAULT_CLORDID_DIVIDER;
	private String dateFormat = DEFAULT_DATE_FORMAT;
	
	/**
	 * Null when no usable cutoff time is configured, which turns off both the date suffix and its
	 * trimming on extraction. Each thread gets its own factory, because the factory reuses mutable
	 * Date, Calendar and SimpleDateFormat objects.
	 */
	private ThreadLocal<DateSuffixFactory> dateSuffixFactory;
	
	@Override
	public void initialize( XMLData config ) throws BadConfigInfoException
	{
		if ( config != null )
		{
			this.connectionIdDivider = config.getAttributeStringValue( CONNECTION_ID_DIVIDER_ATTRIBUTE, DEFAULT_CONNECTION_ID_DIVIDER );
			
			// An empty divider is rejected because lastIndexOf would then match at the end of
			// every value.
			if ( this.connectionIdDivider.length() == 0 )
			{
				throw new BadConfigInfoException( "'" + CONNECTION_ID_DIVIDER_ATTRIBUTE + "' cannot be empty." );
			}
			
			this.clOrdIdDivider = config.getAttributeStringValue( CLORDID_DIVIDER_ATTRIBUTE, DEFAULT_CLORDID_DIVIDER );
			
			if ( this.clOrdIdDivider.length() == 0 )
			{
				throw new BadConfigInfoException( "'" + CLORDID_DIVIDER_ATTRIBUTE + "' cannot be empty." );
			}
			
			final String dateSuffixCutoffTime = config.getAttributeStringValue( DATE_SUFFIX_CUTOFF_ATTRIBUTE, null );
			
			// Without a cutoff time, the date format attribute is never read.
			if ( dateSuffixCutoffTime != null && dateSuffixCutoffTime.length() > 0 )
			{
				try
				{
					this.dateFormat = config.getAttributeStringValue( DATE_SUFFIX_FORMAT_ATTRIBUTE, DEFAULT_DATE_FORMAT );
					
					// Config values are passed to the ThreadLocal subclass through 'final' local variables.
					final long cutoffTime = StringConvertUtilityFunctions.stringToTime( dateSuffixCutoffTime, Calendar.getInstance() ).getTimeInMillis();
					final TimeZone timeZone = UtilityFunctions.getTimeZone( StringConvertUtilityFunctions.getTimeZoneId( dateSuffixCutoffTime ) );
					
					this.dateSuffixFactory = new ThreadLocal<DateSuffixFactory>()
					{
						@Override
						protected DateSuffixFactory initialValue()
						{
							return new DateSuffixFactory( cutoffTime, timeZone, dateFormat );
						}
					};
				}
				catch ( Exception ex )
				{
					// A cutoff that cannot be parsed is only logged; the factory stays null, so
					// messages are stored without a date suffix.
					ELTSystem.getLogFacility().error().write( ex );
				}
			}
		}
	}
	
	@Override
	public void	storeConnectionNameInMessage( ELTMessage msg, ELTConnectionName src, ELTConnectionName dst )
	{
		final String srcId = ELTEngineUtil.getConnectionId( src );
		final boolean isCancel = msg.getFieldValue( 16573 ).booleanValue();
		// Read before the appends below, so the value later placed in field 11 is the OrigClOrdID
		// without the connection Id.
		final String origClOrdId = msg.getFieldValue( 41 ).stringValue();
		final String dateSuffix = this.dateSuffixFactory != null? this.dateSuffixFactory.get().getSuffix() : null;
		
		appendConnectionId( msg, 11, srcId, dateSuffix );
		appendConnectionId( msg, 41, srcId, dateSuffix );
		
		// With the default dividers and no date suffix, ClOrdID "A1", OrigClOrdID "A0" and source
		// Id "7" give "A1#7" and "A0#7"; for a cancel, field 11 becomes "A1#7&A0".
		if ( isCancel )
		{
			final String clOrdId = msg.getFieldValue( 11 ).stringValue();
			// Storing origClOrdID in ClOrdID
			msg.setFieldValue( 11, clOrdId + this.clOrdIdDivider + origClOrdId );
		}
	}
	
	@Override
	public ELTConnectionName getStoredConnectionNameFromMessage( ELTMessage msg )
	{
		String connId = extractConnectionId( msg, 11 );
		
		if ( connId == null )
		{
			connId = extractConnectionId( msg, 41 );
		}
		
		return connId != null ? ELTEngineUtil.getConnectionName( connId ) : null;
	}
	
	@Override
	public void removeStoredInfoFromMessage( ELTMessage msg )
	{
		stripConnectionId( msg, 11 );
		stripConnectionId( msg, 41 );
	}
	
	@Override
	public boolean isReportForInjectedCancelRequest( ELTAppMessage reportMsg )
	{
		// True whenever the report's ClOrdID contains the ClOrdID divider after its first
		// character.
		return getStoredOrigClOrdIdForInjectedCancelReport( reportMsg ) != null;
	}
	
	@Override
	public String getStoredOrigClOrdIdForInjectedCancelReport( ELTAppMessage reportMsg )
	{
		final String clOrdId = reportMsg.clOrdID();
		final int idx = clOrdId.lastIndexOf( this.clOrdIdDivider );
		
		// For "A1#7&A0" this returns "A0"; a divider that is absent or at index 0 gives null.
		return idx > 0 ? clOrdId.substring( idx + this.clOrdIdDivider.length() ) : null;
	}
	
	//
	// Private helper methods.
	//
	private void appendConnectionId( ELTMessage msg, int fieldTag, String connId, String dateSuffix )
	{
		Value field = msg.getFieldValueIfSet( fieldTag );
		
		if ( field != null && !field.isNull() )
		{
			msg.setFieldValue( fieldTag, field.stringValue() + this.connectionIdDivider + connId +
										 ( dateSuffix != null && dateSuffix.length() > 0? dateSuffix : "" ) );
		}
	}
	
	private String extractConnectionId( ELTMessage msg, int fieldTag )
	{
		String connId = null;
		Value field = msg.getFieldValueIfSet( fieldTag );
		
		if ( field != null && !field.isNull() )
		{
			final String s = field.stringValue(); 
			
			// First process part of the string after divider. It will always be in the end.
			int divIdx = s.lastIndexOf( this.clOrdIdDivider );
			final String rawOrigClOrdId;
			String idPart = null;
			
			// A divider at position 0 is not treated as one, so the whole value is then searched
			// for the connection Id.
			if ( divIdx > 0 )
			{
				rawOrigClOrdId = s.substring( divIdx + this.clOrdIdDivider.length() );
				idPart = s.substring( 0, divIdx );
			}
			else
			{
				rawOrigClOrdId = null;
				idPart = s;
			}		
		
			// Trying for ClOrdID
			divIdx = idPart.lastIndexOf( this.connectionIdDivider );
			
			// For "A1#7&A0", idPart is "A1#7" and the Id is "7"; the OrigClOrdID tail is tried
			// only when idPart has no connection divider.
			if ( divIdx >= 0 )
			{
				connId = idPart.substring( divIdx + this.connectionIdDivider.length() );
			}
			else
			{
				if ( rawOrigClOrdId != null && rawOrigClOrdId.length() > 0 )
				{
					// Trying for OrigClOrdID
					divIdx = rawOrigClOrdId.lastIndexOf( this.connectionIdDivider );
					
					if ( divIdx >= 0 )
					{
						connId = rawOrigClOrdId.substring( divIdx + this.connectionIdDivider.length() );
					}
				}
			}
			
			// If dateSuffixCutoffTime is specified, remove additional length occupied by date string.
			if ( this.dateSuffixFactory != null && connId != null && connId.length() > this.dateFormat.length() )
			{
				// Drops the date by the pattern's length, so with the default pattern the last
				// eight characters go and "7" remains. This relies on the formatted date being as
				// long as its pattern.
				connId = connId.substring( 0, connId.length() - this.dateFormat.length() );
			}
		}
		
		return connId;
	}
	
	private void stripConnectionId( ELTMessage msg, int fieldTag )
	{
		Value field = msg.getFieldValueIfSet( fieldTag );
		
		if ( field != null && !field.isNull() )
		{
			String s = field.stringValue();
			
			final int idx = s.lastIndexOf( this.clOrdIdDivider );
			
			// The cancel tail is cut first, so "A1#7&A0" becomes "A1#7" and then "A1", and field
			// 41 "A0#7" becomes "A0". A date suffix is removed with the Id because it follows the
			// connection divider.
			if ( idx > 0 )
			{
				s = s.substring( 0, idx );
				
				msg.setFieldValue( fieldTag, s );
			}
			
			final int idx2 = s.lastIndexOf( this.connectionIdDivider );
			
			if ( idx2 > 0 )
			{
				msg.setFieldValue( fieldTag, s.substring( 0, idx2 ) );
			}
		}
	}
	
	private static final class DateSuffixFactory
	{
		private Date suffixDate;
		private Date currentDate;
		private Calendar calendar;
		private DateFormat dateFormat;
		private long cutoffTime;
		private TimeZone timeZone;
		
 		private DateSuffixFactory( final long cutoffTime, final TimeZone timeZone, final String dateFormat )
		{
			this.timeZone = timeZone;
			// These Date objects are overwritten on every call, so an instance must stay on one
			// thread.
			this.suffixDate = new Date();
			this.currentDate = new Date();
			this.cutoffTime = cutoffTime;
			this.calendar = Calendar.getInstance( timeZone );
			this.dateFormat = new SimpleDateFormat( dateFormat );
			// The formatter and calendar both use the configured zone, so the suffix follows that
			// zone's day rather than the JVM default.
			this.dateFormat.setTimeZone( timeZone ); 			
		}
		
		public String getSuffix( )
		{
			// The suffix is derived afresh from the current time on each call and passed with the
			// cutoff to getDateBasedOnTradingDayStartTime.
			currentDate.setTime( System.currentTimeMillis() );
			return ELTUtilityFunctions.getDateBasedOnTradingDayStartTime( currentDate, cutoffTime, timeZone, suffixDate, calendar, dateFormat );
		}
	}
}
