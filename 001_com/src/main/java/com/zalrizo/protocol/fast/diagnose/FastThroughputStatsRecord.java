/*
 * Formats throughput statistics as a multi-line text report, adding per-count averages and totals
 * to the base throughput record. The base class passes its gathered totals, minimums and maximums
 * into reportState, which writes one labelled line per figure under an indented header.
 * countUnits_ names what one execution counts, such as a message, and labels the per-count lines.
 * convertTime picks nanosecond, millisecond or second units for the average time per count.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.execstats.ExecStatsTimeUnit;
import com.zalrizo.util.execstats.ThroughputStatsRecord;

/**
 * T is the concrete subclass type, passed on to the base record's self-typed parameter.
 */
public abstract class FastThroughputStatsRecord<T extends FastThroughputStatsRecord<?>> extends ThroughputStatsRecord<T> {
    /**
     * Label for one counted execution, used in the "/unit" suffixes and in the "total" count line.
     */
    protected final String countUnits_;

    /**
     * Forwards name, time unit, data units and base to the base record and keeps countUnits for
     * the report.
     */
    protected FastThroughputStatsRecord(String name, ExecStatsTimeUnit unit, String dataUnits, Base base, String countUnits) {
        super(name, unit, dataUnits, base);

        countUnits_ = countUnits;
    }

    /**
     * Same as the other constructor, but also forwards a recorder object to the base record.
     */
    protected FastThroughputStatsRecord(String name, ExecStatsTimeUnit unit, String dataUnits, Base base, String countUnits, Object recorder) {
        super(name, unit, dataUnits, base, recorder);

        countUnits_ = countUnits;
    }

    @Override
    protected final String reportState(String name, String indent, Base base,
            boolean withMinMax, ExecStatsTimeUnit unit, String dataUnits,
            double totalData, long totalTime, long counterExecutions,
            double minThroughput, double minData, long minTime,
            double maxThroughput, double maxData, long maxTime) {
        StringBuilder sb = new StringBuilder();

        sb.append(indent).append(name).append(':');
        // Zero total data counts as no statistics: a one-line "no statistic." entry replaces all
        // figures, even if times or counts were recorded.
        if (totalData == 0.0) {
            sb.append(" no statistic.").append(GlobalDefs.EOL);
        } else {
            sb.append(GlobalDefs.EOL);
            // Minimum and maximum throughput, time and data appear only when withMinMax is set;
            // the average and total lines are always written.
            if (withMinMax) {
                sb.append(indent).append("    ").append("min: ");
                sb.append(throughputToString(minThroughput, unit, base, dataUnits)).append(GlobalDefs.EOL);
                sb.append(indent).append("    ").append("min time: ");
                sb.append(unit.toString(minTime)).append(GlobalDefs.EOL);
                sb.append(indent).append("    ").append("min data: ");
                sb.append(round(minData)).append(" ").append(dataUnits).append(GlobalDefs.EOL);
                sb.append(indent).append("    ").append("max: ");
                sb.append(throughputToString(maxThroughput, unit, base, dataUnits)).append(GlobalDefs.EOL);
                sb.append(indent).append("    ").append("max time: ");
                sb.append(unit.toString(maxTime)).append(GlobalDefs.EOL);
                sb.append(indent).append("    ").append("max data: ");
                sb.append(round(maxData)).append(" ").append(dataUnits).append(GlobalDefs.EOL);
            }
            sb.append(indent).append("    ").append("avg: ");
            // Average throughput is total data over total time, both as doubles; for example 2048
            // bytes over 4 time units gives 512 per unit before throughputToString formats it.
            sb.append(throughputToString(totalData / totalTime, unit, base, dataUnits)).append(GlobalDefs.EOL);
            sb.append(indent).append("    ").append("avg: ");
            // Average time per execution, for example 3,000,000 ns over 2 runs gives 1,500,000 ns,
            // which convertTime shows as 1.5 msec (after round); a zero count makes the double
            // division yield infinity or NaN.
            sb.append(convertTime((double)totalTime/(double)counterExecutions)).append("/").append(countUnits_).append(GlobalDefs.EOL);
            sb.append(indent).append("    ").append("avg: ");
            // Average data per execution, for example 2048 bytes over 4 runs gives 512 "b/" plus
            // countUnits_.
            sb.append(round(totalData / (double)counterExecutions)).append(" ").append(dataUnits).append('/').append(countUnits_).append(GlobalDefs.EOL);
            sb.append(indent).append("    ").append("total time: ");
            sb.append(unit.toString(totalTime)).append(GlobalDefs.EOL);
            sb.append(indent).append("    ").append("total data: ");
            // Total data is appended as the raw double, without round.
            sb.append(totalData).append(" ").append(dataUnits).append(GlobalDefs.EOL);
            sb.append(indent).append("    ").append("total ").append(countUnits_).append(": ");
            sb.append(counterExecutions).append(GlobalDefs.EOL);
        }

        return sb.toString();
    }

    /**
     * Input is read as nanoseconds: below one million it stays in nsec, so 500,000 gives "500000
     * nsec" with no microsecond step; below one billion it is divided by a million, so 2,500,000
     * gives 2.5 msec; otherwise it is divided by a billion, so 3,000,000,000 gives 3 sec.
     */
    String convertTime(double nanos) {
        if(nanos/(1000.0*1000.0) < 1.0) {
            return round(nanos) + " nsec";
        } else if (nanos/(1000.0*1000.0*1000.0) < 1.0) {
            return round(nanos/(1000.0*1000.0)) + " msec";
        } else {
            return round(nanos/(1000.0*1000.0*1000.0)) + " sec";
        }
    }
}
