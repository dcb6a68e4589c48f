package com.zalrizo.util.execstats;

/**
 * Statistics of measured durations at a check point: count, total, extremes and average of the
 * measurements, in the time unit of the record.
 */
public interface IExecStatsRecord {

	long getCount();

	long getTotal();

	long getMax();

	String getMaxDescription();

	long getMin();

	String getMinDescription();

	double getAvg();

	double getTotalTime();

	void processMeasurement(long diff);

	void processMeasurement(long diff, Object description);

	String reportState(String indent, boolean showMinMax);

	void reset();

	/**
	 * Current time in the unit of the record, to measure a duration as the difference of two
	 * time stamps. Records that count items have no clock.
	 */
	default long makeTimeStamp() {
		// Only records that measure time override this; on a counting record the call fails with
		// an exception naming its class.
		throw new UnsupportedOperationException(getClass().getName() + " measures no time");
	}
}
