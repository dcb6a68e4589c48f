/*
 * Collects throughput measurements, each an amount of data units handled over a time span, and
 * keeps running totals plus the lowest and highest rate seen, together with the units and time
 * that produced each. All mutable state is read and written under the lock from getStateLock().
 * reportState copies that state in one locked step and then formats it outside the lock. Rates are
 * printed per second, with the nested Base scaling them into K, M or G. Static factories pick the
 * millisecond or nanosecond subclass and a decimal or binary base.
 */
package com.zalrizo.util.execstats;

import com.zalrizo.util.DecimalFormat;
import com.zalrizo.util.GlobalDefs;

import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class ThroughputStatsRecord<T extends ThroughputStatsRecord<?>> extends BaseStatsRecord<T>{
	/**
	 * Scaling base for readable output: each step multiplies the previous one by kiloUnit, so
	 * BINARY gives 1024, 1048576 and 1073741824, and DECIMAL gives 1000, 1000000 and 1000000000,
	 * all within int range.
	 */
	public enum Base {
        BINARY(1024),
        DECIMAL(1000),
        ;
        private final int kiloUnit; 
        private final int megaUnit; 
        private final int gigaUnit; 
        
        private Base(int kiloUnit) {
            this.kiloUnit = kiloUnit;
            this.megaUnit = kiloUnit * this.kiloUnit;
            this.gigaUnit = this.megaUnit * this.kiloUnit;
        }
        
        final int kilo() {
            return kiloUnit;
        }
        
        final int mega() {
            return megaUnit;
        }
        
        final int giga() {
            return gigaUnit;
        }
        
        /**
         * Picks the largest prefix whose scaled value is at least 1, testing G, then M, then K.
         * For example, 1500 under DECIMAL scales to 0.0000015 and then 0.0015, both below 1, and
         * then to 1.5, so K is chosen. Below one kilo the value is returned unscaled with a
         * trailing space, so a unit abbreviation that the caller appends is still separated from
         * the number.
         */
        String convert(double units) {
            double value = units / gigaUnit;
            if (value >= 1) {
                return round(value) + " " + "G";
            }
            
            value = units / megaUnit;
            if (value >= 1) {
                return round(value) + " " + "M";
            }
            
            value = units / kiloUnit;
            if (value >= 1) {
                return round(value) + " " + "K";
            }
            
            return round(units) + " ";
        }
    }
	
	/**
	 * Each thread gets its own formatter instance, built with US symbols, pattern 0.### and FLOOR
	 * rounding, so round() never shares one instance across threads.
	 */
	private static final ThreadLocal<DecimalFormat> formatter = new ThreadLocal<DecimalFormat>() {
	    @Override
	    protected DecimalFormat initialValue() {
	        DecimalFormat fmt = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));
	        fmt.setRoundingMode(RoundingMode.FLOOR);
	        return fmt;
	    }
	};
	
    /**
     * Appended after every number and rate in the report; base and this abbreviation are fixed at
     * construction.
     */
    private final String dataUnitAbbreviation;
    private final Base base;
    
    /**
     * Running sums over every accepted measurement, including those with zero time.
     */
    private double totalUnits;
    private long totalTime;
    /**
     * reset seeds the minimum with Double.MAX_VALUE so the first measured rate replaces it. The
     * maximum is seeded with Double.MIN_VALUE, the smallest positive double, so any positive rate
     * replaces it. Each extreme also stores the units and time that produced it.
     */
    private double minThroughput;
    private double minThroughputUnits;
    private long minThroughputTime;
    private double maxThroughput;
    private double maxThroughputUnits;
    private long maxThroughputTime;
    /**
     * Number of accepted measurements; calls with NaN units are not counted.
     */
    private long count;
    
    /**
     * DECIMAL scales the report by 1000, and the Millis subclass records times in milliseconds.
     * Overloads taking creatorTag pass it on to the superclass constructor.
     */
    public static ThroughputStatsRecordMillis createDecimalMillisRecord(String checkPointName, String dataUnitAbbreviation) {
        return new ThroughputStatsRecordMillis(checkPointName, dataUnitAbbreviation, Base.DECIMAL);
    }

    public static ThroughputStatsRecordMillis createDecimalMillisRecord(String checkPointName, String dataUnitAbbreviation, Object creatorTag) {
        return new ThroughputStatsRecordMillis(checkPointName, dataUnitAbbreviation, Base.DECIMAL, creatorTag);
    }
    
    public static ThroughputStatsRecordNanos createDecimalNanosRecord(String checkPointName, String dataUnitAbbreviation) {
        return new ThroughputStatsRecordNanos(checkPointName, dataUnitAbbreviation, Base.DECIMAL);
    }

    public static ThroughputStatsRecordNanos createDecimalNanosRecord(String checkPointName, String dataUnitAbbreviation, Object creatorTag) {
        return new ThroughputStatsRecordNanos(checkPointName, dataUnitAbbreviation, Base.DECIMAL, creatorTag);
    }

    public static ThroughputStatsRecordMillis createBinaryMillisRecord(String checkPointName, String dataUnitAbbreviation) {
        return new ThroughputStatsRecordMillis(checkPointName, dataUnitAbbreviation, Base.BINARY);
    }

    public static ThroughputStatsRecordMillis createBinaryMillisRecord(String checkPointName, String dataUnitAbbreviation, Object creatorTag) {
        return new ThroughputStatsRecordMillis(checkPointName, dataUnitAbbreviation, Base.BINARY, creatorTag);
    }

    public static ThroughputStatsRecordNanos createBinaryNanosRecord(String checkPointName, String dataUnitAbbreviation) {
        return new ThroughputStatsRecordNanos(checkPointName, dataUnitAbbreviation, Base.BINARY);
    }

    public static ThroughputStatsRecordNanos createBinaryNanosRecord(String checkPointName, String dataUnitAbbreviation, Object creatorTag) {
        return new ThroughputStatsRecordNanos(checkPointName, dataUnitAbbreviation, Base.BINARY, creatorTag);
    }

    /**
     * Calls reset so the min and max sentinels are in place before any measurement. reset is
     * final, so no subclass override can run during construction.
     */
    protected ThroughputStatsRecord(String checkPointName, ExecStatsTimeUnit timeUnit, String dataUnitAbbreviation, Base base) {
        super(checkPointName, timeUnit);
        this.dataUnitAbbreviation = dataUnitAbbreviation;
        this.base = base;
        reset();
    }

    protected ThroughputStatsRecord(String checkPointName, ExecStatsTimeUnit timeUnit, String dataUnitAbbreviation, Base base, Object creatorTag) {
        super(checkPointName, timeUnit, creatorTag);
        this.dataUnitAbbreviation = dataUnitAbbreviation;
        this.base = base;
        reset();
    }

    public final String getDataUnitAbbreviation() {
        return dataUnitAbbreviation;
    }
    
    /**
     * Each getter reads under the state lock, so it sees values written by processMeasurement on
     * another thread.
     */
    public final double getMaxThroughput() {
        synchronized(getStateLock()) {
            return maxThroughput;
        }
    }
    
    public final double getMaxThroughputUnits() {
        synchronized(getStateLock()) {
            return maxThroughputUnits;
        }
    }
    
    public final long getMaxThroughputTime() {
        synchronized(getStateLock()) {
            return maxThroughputTime;
        }
    }

    public final double getMinThroughput() {
        synchronized(getStateLock()) {
            return minThroughput;
        }
    }
    
    public final double getMinThroughputUnits() {
        synchronized(getStateLock()) {
            return minThroughputUnits;
        }
    }
    
    public final long getMinThroughputTime() {
        synchronized(getStateLock()) {
            return minThroughputTime;
        }
    }
    
    /**
     * The long total is widened to double on return.
     */
    public final double getTotalTime() {
        synchronized(getStateLock()) {
            return totalTime;
        }
    }
    
    public final double getTotalUnits() {
        synchronized(getStateLock()) {
            return totalUnits;
        }
    }
    
    /**
     * Average rate in units per time unit. With no time recorded, the division is done in double
     * arithmetic and yields NaN when units are also 0, or an infinity otherwise.
     */
    public final double getAvgThroughput() {
        synchronized(getStateLock()) {
            return totalUnits / totalTime;
        }
    }
    
    /**
     * Clears the totals and count and reseeds the sentinels in one locked block, so readers never
     * see a half-reset state.
     */
    public final void reset() {
        synchronized(getStateLock()) {
            totalUnits = 0;
            totalTime = 0;
            count = 0;
            minThroughput = Double.MAX_VALUE;
            minThroughputUnits = Double.MAX_VALUE;
            minThroughputTime = Long.MAX_VALUE;
            maxThroughput = Double.MIN_VALUE;
            maxThroughputUnits = Double.MIN_VALUE;
            maxThroughputTime = Long.MIN_VALUE;
        }
    }

    /**
     * NaN units are dropped before any state changes. The rate depends only on the arguments, so
     * it is computed outside the lock; for example, time 200 with units 1000 gives 5 units per
     * time unit. A zero time still adds its units and increments count, but its rate is set to 0
     * instead of dividing, and it is kept out of min and max.
     */
    public final void processMeasurement(long time, double units) {
        if (Double.isNaN(units)) {
            return;
        }
        
        double throughput = time == 0 ? 0 : units / time;
        
        synchronized(getStateLock()) {
            if (time != 0) {
                if (throughput < minThroughput) {
                    minThroughput = throughput;
                    minThroughputUnits = units;
                    minThroughputTime = time;
                }
                // A separate if rather than else-if, so one measurement can set both the minimum
                // and the maximum.
                if (throughput > maxThroughput) {
                    maxThroughput = throughput;
                    maxThroughputUnits = units;
                    maxThroughputTime = time;
                }
            }
            totalTime += time;
            totalUnits += units;
            count++;
        }
    }

    /**
     * Copies every mutable field under this record's lock, so the clone holds one consistent
     * snapshot. A CloneNotSupportedException from the superclass is rethrown as a
     * RuntimeException.
     */
    @Override
    public final Object clone() {
        try {
            ThroughputStatsRecord<T> clone = ThroughputStatsRecord.class.cast(super.clone());
            synchronized(getStateLock()) {
                clone.totalUnits = totalUnits;
                clone.totalTime = totalTime;
                clone.count = count;
                clone.minThroughput = minThroughput;
                clone.minThroughputUnits = minThroughputUnits;
                clone.minThroughputTime = minThroughputTime;
                clone.maxThroughput = maxThroughput;
                clone.maxThroughputUnits = maxThroughputUnits;
                clone.maxThroughputTime = maxThroughputTime;
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies all state into locals inside a single locked block and formats outside it. The report
     * is therefore consistent, and the lock is not held while the string is built.
     */
    public final String reportState(String indent, boolean reportMinMax) {
        double _totalUnits;
        long _totalTime;
        long _count;
        double _minThroughput;
        double _minThroughputUnits;
        long _minThroughputTime;
        double _maxThroughput;
        double _maxThroughputUnits;
        long _maxThroughputTime;
        
        synchronized(getStateLock()) {
            _totalUnits = totalUnits;
            _totalTime = totalTime;
            _count = count;
            _minThroughput = minThroughput;
            _minThroughputUnits = minThroughputUnits;
            _minThroughputTime = minThroughputTime;
            _maxThroughput = maxThroughput;
            _maxThroughputUnits = maxThroughputUnits;
            _maxThroughputTime = maxThroughputTime;
        }
        
        return reportState(
                getCheckPointName(), indent, base, reportMinMax, getTimeUnit(), 
                dataUnitAbbreviation, 
                _totalUnits, 
                _totalTime, 
                _count, 
                _minThroughput, 
                _minThroughputUnits, 
                _minThroughputTime,
                _maxThroughput,
                _maxThroughputUnits,
                _maxThroughputTime
                );
    }
    
    /**
     * Formats from explicit arguments instead of fields, so it renders whatever snapshot it is
     * given. Each detail line is prefixed by indent plus four spaces. The min and max lines, with
     * their time and data, appear only when reportMinMax is true.
     */
    protected String reportState(
            String checkpointName, String indent, Base base,
            boolean reportMinMax, ExecStatsTimeUnit timeUnit, String dataUnitAbbreviation,
            double totalUnits,
            long totalTime,
            long count,
            double minThroughput,
            double minThroughputUnits,
            long minThroughputTime,
            double maxThroughput,
            double maxThroughputUnits,
            long maxThroughputTime
            ) {

        StringBuilder result = new StringBuilder();
        result.append(indent).append(checkpointName).append(':');
        
        // The whole report collapses to "no statistic." whenever totalUnits is 0, even if count is
        // above zero.
        if (totalUnits == 0) {
            result.append(" no statistic.").append(GlobalDefs.EOL);
        } else {
            result.append(GlobalDefs.EOL);
            if (reportMinMax) {
                result.append(indent).append("    ").append("min: ");
                result.append(throughputToString(minThroughput, timeUnit, base, dataUnitAbbreviation));
                result.append(GlobalDefs.EOL);
                result.append(indent).append("    ").append("min time: ");
                result.append(timeUnit.toString(minThroughputTime));
                result.append(GlobalDefs.EOL);
                result.append(indent).append("    ").append("min data: ");
                result.append(round(minThroughputUnits)).append(" ").append(dataUnitAbbreviation);
                result.append(GlobalDefs.EOL);

                result.append(indent).append("    ").append("max: ");
                result.append(throughputToString(maxThroughput, timeUnit, base, dataUnitAbbreviation));
                result.append(GlobalDefs.EOL);
                result.append(indent).append("    ").append("max time: ");
                result.append(timeUnit.toString(maxThroughputTime));
                result.append(GlobalDefs.EOL);
                result.append(indent).append("    ").append("max data: ");
                result.append(round(maxThroughputUnits)).append(" ").append(dataUnitAbbreviation);
                result.append(GlobalDefs.EOL);
            }

            result.append(indent).append("    ").append("avg: ");
            // This average is total units divided by total time, so it is formatted as a rate.
            result.append(throughputToString(totalUnits / totalTime, timeUnit, base, dataUnitAbbreviation));
            result.append(GlobalDefs.EOL);
            result.append(indent).append("    ").append("total time: ");
            result.append(timeUnit.toString(totalTime));
            result.append(GlobalDefs.EOL);
            result.append(indent).append("    ").append("total data: ");
            result.append(totalUnits).append(" ").append(dataUnitAbbreviation);
            result.append(GlobalDefs.EOL);
            result.append(indent).append("    ").append("count: ");
            result.append(count);
            result.append(GlobalDefs.EOL);
        }
        return result.toString();
    }

    /**
     * Multiplies the per-time-unit rate by getTimeUnitsInSecond to get a per-second rate, scales
     * it with base, and then appends the unscaled per-unit rate in parentheses. For instance, if
     * that factor is 1000 and the rate is 5, the per-second value 5000 under DECIMAL is shown with
     * the K prefix.
     */
    protected static String throughputToString(double throughput, ExecStatsTimeUnit timeUnit, Base base, String unitAbbreviation) {
        double computedValue = throughput * timeUnit.getTimeUnitsInSecond();
        StringBuffer result = new StringBuffer();
        result.append(base.convert(computedValue)).append(unitAbbreviation);
        result.append("/sec (").append(round(throughput)).append(" ").append(unitAbbreviation);
        result.append("/").append(timeUnit.getTimeUnitAbbreviation()).append(")");
        return result.toString();
    }

    /**
     * Full report with no indent and with min/max included.
     */
    @Override
    public String toString() {
        return reportState("", true);
    }

    /**
     * Formats with the calling thread's own formatter.
     */
    protected static String round(double value) {
    	return formatter.get().format(value);
    }
}
