/*
 * Four sub-second precision levels, NONE to NANOSECONDS, each holding a fixed int read through
 * getPrecision: 0, 3, 6 or 9.
 */
package com.zalrizo.util.value.datetime;

public enum SubSecondPrecision {
    NONE(0),

    MILLISECONDS(3),

    MICROSECONDS(6),

    NANOSECONDS(9);

    private final int precision;

    public int getPrecision() {
        return precision;
    }

    private SubSecondPrecision(int precision) {
        this.precision = precision;
    }
}
