package com.zalrizo.util.execstats;

import com.zalrizo.util.GlobalDefs;

/**
 * Used to record the results of a series of measurements of the same thing. This class keeps track of the total, max, min and average of the results recorded via a series of calls to
 * {@link #processMeasurement(long)}. It also keeps track of the count of the number of times {@link #processMeasurement(long)} was called just so without the results passed in being part of the
 * calculations of the total, max, min and average values you cam determine the number of times a procedure was called.
 */
public abstract class ExecStatsRecord<T extends ExecStatsRecord<?>> extends BaseStatsRecord<T> implements IExecStatsRecord{

	/**
	 * Create an {@link ExecStatsRecord} object where each measurement represents a time interval in milliseconds.
	 * <p>
	 * 
	 * @return the new {@link ExecStatsRecord} object.
	 */
	public static ExecStatsRecordMillis createMillisRecord( String checkPointName ) {
		return new ExecStatsRecordMillis( checkPointName );
	}
	/**
	 * Create an {@link ExecStatsRecord} object where each measurement represents a time interval in milliseconds.
	 * <p>
	 * 
	 * @return the new {@link ExecStatsRecord} object.
	 */
	public static ExecStatsRecordMillis createMillisRecord( String checkPointName, Object stateLock ) {
		return new ExecStatsRecordMillis( checkPointName, stateLock );
	}

	/**
	 * Create an {@link ExecStatsRecord} object where each measurement represents a time interval in nanoseconds.
	 * <p>
	 * 
	 * @return the new {@link ExecStatsRecord} object.
	 */
	public static ExecStatsRecordNanos createNanosRecord( String checkPointName ) {
		return new ExecStatsRecordNanos( checkPointName );
	}
	/**
	 * Create an {@link ExecStatsRecord} object where each measurement represents a time interval in nanoseconds.
	 * <p>
	 * 
	 * @return the new {@link ExecStatsRecord} object.
	 */
	public static ExecStatsRecordNanos createNanosRecord( String checkPointName, Object stateLock ) {
		return new ExecStatsRecordNanos( checkPointName, stateLock );
	}

	
	/**
	 * total and count are plain longs with no overflow check, so a very large sum wraps around.
	 */
	private long total;
	private long count;
	/**
	 * The max and min sentinels set in reset() stay visible while count is 0.
	 */
	private long max;
	private long min;

	// Descriptions/notes for the min and max measurements.
	private String minDescription;
	private String maxDescription;

	/**
	 * Constructor for {@link ExecStatsRecord} objects.
	 * <p>
	 * 
	 * @param checkPointName
	 *            The name for the check point represented by this {@link ExecStatsRecord} object.
	 */
	ExecStatsRecord( String checkPointName, ExecStatsTimeUnit statisticsTimerUnits ) {
		super( checkPointName, statisticsTimerUnits );
		reset();
	}
	
	ExecStatsRecord( String checkPointName, ExecStatsTimeUnit statisticsTimerUnits, Object stateLock ) {
		super( checkPointName, statisticsTimerUnits, stateLock );
		reset();
	}

	/**
	 * Get the number of calls made to {@link #processMeasurement(long)}.
	 * <p>
	 * 
	 * @return the number of calls made to {@link #processMeasurement(long)}.
	 */
	@Override
	public final long getCount(){
		synchronized( getStateLock() ){
			return count;
		}
	}

	@Override
	public final long getTotal(){
		synchronized( getStateLock() ){
			return total;
		}
	}

	@Override
	public final long getMax(){
		synchronized( getStateLock() ){
			return max;
		}
	}

	@Override
	public final String getMaxDescription(){
		synchronized( getStateLock() ){
			return maxDescription;
		}
	}

	@Override
	public final long getMin(){
		synchronized( getStateLock() ){
			return min;
		}
	}

	@Override
	public final String getMinDescription(){
		synchronized( getStateLock() ){
			return minDescription;
		}
	}

	@Override
	public final double getAvg(){
		synchronized( getStateLock() ){
			// The total is widened before dividing, so the fraction is kept: total 7, count 2
			// gives 3.5.
			return count == 0 ? 0 : (double) total / count;
		}
	}

	/**
	 * Get the total time passed into this object as calls to {@link #processMeasurement(long)}. If several separate measurements are taken, each diff is summed into a total to provide an over
	 * all measurement. This is different than the "count" which is a count of the number of times this record was updated with a measurement. The "total" is the sum of all the measurements
	 * taken and may be used to provide an average of all the measurements taken.
	 * <p>
	 * 
	 * @return the total time.
	 */
	@Override
	public final double getTotalTime(){
		synchronized( getStateLock() ){
			return total;
		}
	}

	/**
	 * Update the values of this {@link ExecStatsRecord<T>} object with the passed in <code>diff</code> difference measurement. This method is called to update the min, max,
	 * total and count statistics based on the passed in measurement.
	 * <p>
	 * This method is called to record timing statistics where <code>endTime</code> and <code>startTime</code> are used to get the value of the diff using a call like:
	 * 
	 * <pre>
	 * startTime = System.nanoTime();
	 * ...
	 * endTime = System.nanoTime();
	 * statisticsRecord.processMeasurement( endTime - startTime );
	 * </pre>
	 * <p>
	 * 
	 * @param diff
	 *            The a measurement value to be included in the min, max, total and count <code>statistics</code>,
	 */

	@Override
	public final void processMeasurement( final long diff ){
		synchronized( getStateLock() ){
			// These are separate ifs, not else-if, because the first measurement after reset must
			// set both min and max.
			if( diff < min ){
				min = diff;
			}
			if( diff > max ){
				max = diff;
			}
			total += diff;
			count += 1;
		}
	}

	/**
	 * Update the values of this {@link ExecStatsRecord<T>} object with the passed in <code>diff</code> difference measurement. This method is called to update the min, max,
	 * total and count statistics based on the passed in measurement.
	 * <p>
	 * This method is called to record timing statistics where <code>endTime</code> and <code>startTime</code> are used to get the value of the diff using a call like:
	 * 
	 * <pre>
	 * startTime = System.nanoTime();
	 * ...
	 * endTime = System.nanoTime();
	 * statisticsRecord.processMeasurement( endTime - startTime );
	 * </pre>
	 * <p>
	 * 
	 * @param diff
	 *            The a measurement value to be included in the min, max, total and count <code>statistics</code>,
	 * @param description
	 *            A description related to the measurement (e.g. description about what work was being recorded by this measurement).
	 */
	@Override
	public final void processMeasurement( final long diff, final Object description ){
		synchronized( getStateLock() ){
			// A description is kept only when the value sets a new extreme. Ties keep the earlier
			// description.
			if( diff < min ){
				min = diff;
				minDescription = description == null ? null : description.toString();
			}
			if( diff > max ){
				max = diff;
				maxDescription = description == null ? null : description.toString();
			}
			total += diff;
			count += 1;
		}
	}

	/**
	 * Return a printout of the state values of this {@link ExecStatsRecord<T>} object in a {@link String} <code>report</code>. The <code>report</code> contains the
	 * <code>checkPointName</code> on the first line, followed by new lines with the min, max, avg, total and count.
	 * <p>
	 * 
	 * @param indent
	 *            The whitespace to use to indent the timer data detail within the timer report.
	 * @param showMinMax
	 *            If <code>true</code>, the min and max records are printed on separate lines.
	 * @return a printout of the state values of this {@link ExecStatsRecord<T>} object in a {@link String} <code>report</code>.
	 */
	@Override
	public final String reportState( String indent, boolean showMinMax ) {
		long min;
		long max;
		long count;
		double avg;
		long total;
		String minDescription;
		String maxDescription;
		// Copy the state under the lock and format it outside of the lock.
		synchronized( getStateLock() ){
			min = this.min;
			max = this.max;
			count = this.count;
			// getAvg re-enters the same monitor; that is fine because Java locks are reentrant.
			avg = getAvg();
			total = this.total;
			minDescription = this.minDescription;
			maxDescription = this.maxDescription;
		}
		return formatReport( getCheckPointName(), indent, showMinMax, getTimeUnit(), min, max, avg, total, count, minDescription, maxDescription );
	}

	private static String formatReport( String title, String indent, boolean showMinMax, ExecStatsTimeUnit timeUnit, long min, long max, double avg, long total, long count, String minMsg,
			String maxMsg ) {
		StringBuffer checkPointReport = new StringBuffer();

		checkPointReport.append( indent ).append( title ).append( ':' );
		// With count 0, min and max still hold sentinels, so they are never printed.
		if( count == 0 ){
			checkPointReport.append( " no statistic." ).append( GlobalDefs.EOL );
		}else if( count == 1 ){
			checkPointReport.append( GlobalDefs.EOL );
			checkPointReport.append( indent ).append( "    " ).append( "count: " ).append( count ).append( GlobalDefs.EOL );
			checkPointReport.append( indent ).append( "    " ).append( "total: " ).append( timeUnit.toString( total ) ).append( GlobalDefs.EOL );
			if( minMsg != null ){
				checkPointReport.append( indent ).append( "    " ).append( "    " ).append( "description: " ).append( minMsg ).append( GlobalDefs.EOL );
			}
		}else{
			checkPointReport.append( GlobalDefs.EOL );
			if( showMinMax ){
				checkPointReport.append( indent ).append( "    " ).append( "min: " ).append( timeUnit.toString( min ) ).append( GlobalDefs.EOL );
				if( minMsg != null ){
					checkPointReport.append( indent ).append( "    " ).append( "    " ).append( "description: " ).append( minMsg ).append( GlobalDefs.EOL );
				}
				checkPointReport.append( indent ).append( "    " ).append( "max: " ).append( timeUnit.toString( max ) ).append( GlobalDefs.EOL );
				if( maxMsg != null ){
					checkPointReport.append( indent ).append( "    " ).append( "    " ).append( "description: " ).append( maxMsg ).append( GlobalDefs.EOL );
				}
			}
			checkPointReport.append( indent ).append( "    " ).append( "avg: " ).append( timeUnit.toString( avg ) ).append( GlobalDefs.EOL );
			checkPointReport.append( indent ).append( "    " ).append( "total: " ).append( timeUnit.toString( total ) ).append( GlobalDefs.EOL );
			checkPointReport.append( indent ).append( "    " ).append( "count: " ).append( count ).append( GlobalDefs.EOL );
		}
		return checkPointReport.toString();
	}

	@Override
	public String toString() {
		return reportState( "", true );
	}

	@Override
	public final void reset(){
		synchronized( getStateLock() ){
			// These sentinels mean any first measurement replaces both min and max.
			min = Long.MAX_VALUE;
			max = Long.MIN_VALUE;
			total = count = 0;
			minDescription = maxDescription = null;
		}
	}

	@Override
	public final Object clone(){
		try{
			// Copying the fields under this record's lock gives a consistent snapshot. The clone
			// shares stateLock with the source, because that field is final and copied by
			// super.clone().
			ExecStatsRecord<?> clone = (ExecStatsRecord<?>) ExecStatsRecord.class.cast( super.clone() );
			synchronized( getStateLock() ){
				clone.min = this.min;
				clone.max = this.max;
				clone.total = this.total;
				clone.count = this.count;
				clone.minDescription = this.minDescription;
				clone.maxDescription = this.maxDescription;
			}
			return clone;
		}catch( CloneNotSupportedException e ){
			throw new RuntimeException( e );
		}
	}
}
