/*
 * Accumulates single-thread statistics over long measurements such as elapsed times: count, total,
 * minimum and maximum, plus an optional description captured when a value becomes a new extreme.
 * Fields are read and written without any locking. reportState renders the values as indented
 * text, and reset restores the starting sentinels. The constructor calls reset, so a new record
 * starts in that state.
 */
package com.zalrizo.util.execstats.singlethread;

import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.execstats.ExecStatsTimeUnit;

public abstract class STExecStatsRecord<T extends STExecStatsRecord<?>> extends STBaseStatsRecord<T>{
	/**
	 * Constructors here and in both subclasses are package-private, so code outside the package
	 * creates records only through these factories.
	 */
	public static STExecStatsRecordMillis createMillisRecord(String checkPointName) {
		return new STExecStatsRecordMillis(checkPointName);
	}
	
	public static STExecStatsRecordNanos createNanosRecord(String checkPointName) {
		return new STExecStatsRecordNanos(checkPointName);
	}
	
	/**
	 * After reset, min is Long.MAX_VALUE and max is Long.MIN_VALUE, so the first measurement
	 * becomes both.
	 */
	private long min;
	private long max;
	private long count;
	private long total;
	private String minDescription;
	private String maxDescription;

	STExecStatsRecord(String checkPointName, ExecStatsTimeUnit timeUnit) {
		super(checkPointName, timeUnit);
		reset();
	}
	
	public final long getCount() {
        return count;
    }

    public final long getTotal() {
        return total;
    }

    public final long getMax() {
        return max;
    }

    public final String getMaxDescription() {
		return maxDescription;
	}

	public final long getMin() {
        return min;
    }

	public final String getMinDescription() {
		return minDescription;
	}

	/**
	 * total is widened to double before division, so the fraction is kept, e.g. 7/2 gives 3.5.
	 */
	public final double getAvg() {
        // With no measurements this returns 0 instead of dividing by a zero count.
        return count == 0 ? 0 : (double) total / count;
    }

    public final double getTotalTime() {
        return (double) total;
    }

    /**
     * Strict comparisons keep the earlier of two equal extremes; this overload does not touch the
     * descriptions.
     */
    public final void processMeasurement(long value) {
		if (value < min) {
			min = value;
		}
		if (value > max) {
			max = value;
		}
		total += value;
		count++;
	}

	/**
	 * The description's toString is captured only when the value sets a new extreme, so the stored
	 * text shows the object as it was at that moment. A null description clears the stored text.
	 */
	public final void processMeasurement(long value, Object description) {
		if (value < min) {
			min = value;
			minDescription = description == null ? null : description.toString();
		}
		if (value > max) {
			max = value;
			maxDescription = description == null ? null : description.toString();
		}
		total += value;
		count++;
	}

	/**
	 * Chooses one of three layouts by count. None prints "no statistic.". Exactly one prints only
	 * count and total, because min, max and avg would all equal that value. More prints the full
	 * breakdown, with min and max only when reportMinMax is true.
	 */
	public final String reportState(
			String indent,
			boolean reportMinMax) {

		StringBuffer result = new StringBuffer();
		result.append(indent).append(getCheckPointName()).append(':');
		
		if (getCount() == 0) {
			result.append(" no statistic.").append(GlobalDefs.EOL);
		} else if (getCount() == 1) {
			result.append(GlobalDefs.EOL);
			result.append(indent).append(SUB_ELEMENTS_INDENT).append("count: ");
			result.append(getCount()).append(GlobalDefs.EOL);
			result.append(indent).append(SUB_ELEMENTS_INDENT).append("total: ");
			result.append(getTimeUnit().toString(getTotal()));
			result.append(GlobalDefs.EOL);
			// With a single measurement, any stored min description belongs to that measurement.
			if (minDescription != null) {
				result.append(indent);
				result.append(SUB_ELEMENTS_INDENT).append(SUB_ELEMENTS_INDENT).append("description: ").append(getMinDescription()).append(GlobalDefs.EOL);
			}
		} else {
			result.append(GlobalDefs.EOL);
			if (reportMinMax) {
				result.append(indent).append(SUB_ELEMENTS_INDENT).append("min: ");
				result.append(getTimeUnit().toString(getMin()));
				result.append(GlobalDefs.EOL);
				if (getMinDescription() != null) {
					result.append(indent);
					result.append(SUB_ELEMENTS_INDENT).append(SUB_ELEMENTS_INDENT).append("description: ").append(getMinDescription()).append(GlobalDefs.EOL);
				}
					
				result.append(indent).append(SUB_ELEMENTS_INDENT).append("max: ");
				result.append(getTimeUnit().toString(getMax()));
				result.append(GlobalDefs.EOL);
				if (getMaxDescription() != null) {
					result.append(indent);
					result.append(SUB_ELEMENTS_INDENT).append(SUB_ELEMENTS_INDENT).append("description: ").append(getMaxDescription()).append(GlobalDefs.EOL);
				}
			}
			result.append(indent).append(SUB_ELEMENTS_INDENT).append("avg: ");
			result.append(getTimeUnit().toString(getAvg()));
			result.append(GlobalDefs.EOL);
			result.append(indent).append(SUB_ELEMENTS_INDENT).append("total: ");
			result.append(getTimeUnit().toString(getTotal()));
			result.append(GlobalDefs.EOL);
			result.append(indent).append(SUB_ELEMENTS_INDENT).append("count: ");
			result.append(getCount()).append(GlobalDefs.EOL);
		}
		return result.toString();
	}

	@Override
	public String toString() {
		return reportState("", true);
	}

	public final void reset() {
		min = Long.MAX_VALUE;
		max = Long.MIN_VALUE;
		count = 0;
		total = 0;
		minDescription = null;
		maxDescription = null;
	}
}
