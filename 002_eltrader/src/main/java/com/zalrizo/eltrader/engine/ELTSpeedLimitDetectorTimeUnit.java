/*
 * Time units for speed-limit intervals, each with a short label and its length in nanoseconds.
 */
package com.zalrizo.eltrader.engine;

public enum ELTSpeedLimitDetectorTimeUnit
{
    second("sec", 1000000000L),
    minute("min", 60000000000L);

    final String abbreviation_;
    /**
     * Multiplied by the interval count, so 2 minutes gives 120000000000 ns.
     */
    final long nanosInTheUnit_;

    ELTSpeedLimitDetectorTimeUnit(String abbreviation, long nanosInTheUnit)
    {
        abbreviation_ = abbreviation;
        nanosInTheUnit_ = nanosInTheUnit;
    }
}
