/*
 * Defines three fixed units, milliseconds, nanoseconds and items, each turning a long or double
 * measurement into readable report text. Millisecond values are split into hours, minutes, seconds
 * and milliseconds and passed through a MessageFormat whose choice patterns drop the zero parts.
 * Nanosecond values are converted to milliseconds, formatted that way, and then followed by the
 * raw nanosecond figure. The formatters are kept per thread because MessageFormat is not
 * thread-safe.
 */
package com.zalrizo.util.execstats;

import com.zalrizo.util.DecimalFormat;
import com.zalrizo.util.enums.NamedEnum;

import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Locale;

public abstract class ExecStatsTimeUnit extends NamedEnum{
	private final static long millisPerSecond = 1000L;
	private final static long nanosPerSecond = 1000000000L;

	private final static ThreadLocal<DecimalFormat> decimalFormat = new ThreadLocal<DecimalFormat>(){
		@Override
		protected DecimalFormat initialValue(){
			DecimalFormat format = new DecimalFormat( "0.###", DecimalFormatSymbols.getInstance( Locale.US ) );
			// FLOOR truncates rather than rounds, so with the 0.### pattern 1.23456 prints as
			// 1.234.
			format.setRoundingMode( RoundingMode.FLOOR );
			return format;
		}
	};

	private final static ThreadLocal<MessageFormat> messageFormat = new ThreadLocal<MessageFormat>(){
		@Override
		protected MessageFormat initialValue(){
			// Each choice part prints nothing for 0 and prints the value with its unit when above
			// 0, so the parts {0, 2, 5, 30} give "2 min 5 sec 30 ms".
			String pattern = "{0,choice,0#|0<{0,number,0} hour }" + "{1,choice,0#|0<{1,number,0} min }" + "{2,choice,0#|0<{2,number,0} sec }" + "{3,number,0.##} ms";
			return new MessageFormat( pattern );
		}
	};

	public final static ExecStatsTimeUnit MILLIS = new ExecStatsTimeUnit( "milliseconds", "ms", millisPerSecond ) {
		private final static long millisPerMinute = 60L * millisPerSecond;
		private final static long millisPerHour = 60L * millisPerMinute;

		public final String toString( long timeValue ){
			StringBuffer buffer = new StringBuffer();
			buffer.append( messageFormat.get().format( splitMillis( timeValue ) ) );
			// The raw millisecond total is appended only from one second up, e.g. 125030 gives "2
			// min 5 sec 30 ms [125030 ms]".
			if( timeValue >= millisPerSecond ){
				buffer.append( " [" ).append( timeValue ).append( " " ).append( getTimeUnitAbbreviation() ).append( "]" );
			}
			return buffer.toString();
		}

		public final String toString( double timeValue ){
			StringBuffer buffer = new StringBuffer();

			buffer.append( messageFormat.get().format( splitMillis( timeValue ) ) );
			if( timeValue >= millisPerSecond ){
				buffer.append( " [" ).append( formatDecimal( timeValue ) ).append( " " ).append( getTimeUnitAbbreviation() ).append( "]" );
			}
			return buffer.toString();
		}

		private Object[] splitMillis( long timeValue ){
			long hours = timeValue / millisPerHour;
			long minutes = ( timeValue % millisPerHour ) / millisPerMinute;
			long seconds = ( ( timeValue % millisPerHour ) % millisPerMinute ) / millisPerSecond;
			long milliseconds = timeValue % millisPerSecond;
			return new Object[] { hours, minutes, seconds, milliseconds };
		}

		private Object[] splitMillis( double timeValue ){
			long longValue = (long) timeValue;
			long hours = longValue / millisPerHour;
			long minutes = ( longValue % millisPerHour ) / millisPerMinute;
			long seconds = ( ( longValue % millisPerHour ) % millisPerMinute ) / millisPerSecond;
			// Keeps the fraction of the sub-second part: 1234.56 gives 1234.56 - 1000 = 234.56 ms.
			double milliseconds = timeValue - ( longValue / millisPerSecond ) * millisPerSecond;
			return new Object[] { hours, minutes, seconds, milliseconds };
		}
	};

	public final static ExecStatsTimeUnit NANOS = new ExecStatsTimeUnit( "nanoseconds", "ns", nanosPerSecond ) {
		private final static double nanosPerMilli = 1_000_000.;

		public final String toString( long timeValue ){
			StringBuffer buffer = new StringBuffer();
			// Converts to milliseconds as a double so that sub-millisecond parts survive, e.g.
			// 1500000 ns shows as "1.5 ms (1500000 ns)".
			buffer.append( MILLIS.toString( (double) timeValue / nanosPerMilli ) );
			buffer.append( " (" ).append( formatDecimal( timeValue ) ).append( " " ).append( getTimeUnitAbbreviation() ).append( ")" );
			return buffer.toString();
		}

		public final String toString( double timeValue ){
			StringBuffer buffer = new StringBuffer();
			buffer.append( MILLIS.toString( timeValue / nanosPerMilli ) );
			buffer.append( " (" ).append( formatDecimal( timeValue ) ).append( " " ).append( getTimeUnitAbbreviation() ).append( ")" );
			return buffer.toString();
		}
	};

	public final static ExecStatsTimeUnit ITEMS = new ExecStatsTimeUnit( "items", "items", 1L ) {
		public final String toString( long timeValue ){
			final StringBuffer buffer = new StringBuffer();
			buffer.append( timeValue ).append( " " ).append( getTimeUnitAbbreviation() );
			return buffer.toString();
		}

		public final String toString( double timeValue ){
			// Any fraction, such as an average of 2.5 items, is dropped by the cast and shows as
			// "2 items".
			return toString( (long) timeValue );
		}
	};

	private final String abbreviation;
	private final long unitsPerSecond;

	/**
	 * The private constructor limits the units to the three anonymous subclasses declared here.
	 */
	private ExecStatsTimeUnit( final String name, final String abbreviation, final long unitsPerSecond ) {
		super( name );
		this.abbreviation = abbreviation;
		this.unitsPerSecond = unitsPerSecond;
	}

	public final String getTimeUnitAbbreviation(){
		return abbreviation;
	}

	/**
	 * Gives how many of this unit make up one second: 1000 for milliseconds, 1000000000 for
	 * nanoseconds and 1 for items.
	 */
	public final long getTimeUnitsInSecond(){
		return unitsPerSecond;
	}

	public abstract String toString( long timeValue );

	public abstract String toString( double timeValue );

	private static String formatDecimal( double value ){
		return decimalFormat.get().format( value );
	}
}
