package com.zalrizo.util;

import java.util.concurrent.TimeUnit;

/**
 * Reads time spans written as a number and a unit, such as "500ms", "10s", "2m", "10h" or "1d".
 * Units: ns, us, ms, s (sec), m (min), h, d. The number may have a fraction ("1.5s").
 */
public final class TimeUnitUtil
{
    private TimeUnitUtil()
    {
    }

    /**
     * The span converted to the target unit; a number without a unit is taken in the target unit.
     */
    public static long valueOf(String value, TimeUnit targetUnit)
    {
        return valueWithDefaultUnit(value, targetUnit, targetUnit);
    }

    /**
     * Same as valueOf: a number without a unit is taken in the target unit.
     */
    public static long valueWithDefaultUnit(String value, TimeUnit targetUnit)
    {
        return valueWithDefaultUnit(value, targetUnit, targetUnit);
    }

    /**
     * The span converted to the target unit; a number without a unit is taken in defaultUnit.
     * For example ("3", MILLISECONDS, SECONDS) gives 3000; "infinity" gives Long.MAX_VALUE (no span).
     */
    public static long valueWithDefaultUnit(String value, TimeUnit targetUnit, TimeUnit defaultUnit)
    {
        String text = value.trim();
        if (text.equalsIgnoreCase("infinity"))
            return Long.MAX_VALUE;
        int end = text.length();
        // The unit is the trailing run of letters, so a space before it is allowed: "10 s" is ten
        // seconds.
        while (end > 0 && Character.isLetter(text.charAt(end - 1)))
            end--;
        String number = text.substring(0, end).trim();
        // Units ignore case, so "MS" is milliseconds.
        String unitName = text.substring(end).toLowerCase();
        TimeUnit unit = unitName.length() == 0 ? defaultUnit : parseUnit(unitName, value);
        if (number.length() == 0)
            throw new IllegalArgumentException("No number in time value '" + value + "'");
        // Whole numbers go through TimeUnit.convert, which caps at Long.MAX_VALUE or
        // Long.MIN_VALUE instead of overflowing; "2m" in MILLISECONDS gives 120000.
        if (number.indexOf('.') < 0)
            return targetUnit.convert(Long.parseLong(number), unit);
        // A fraction is resolved in nanoseconds first, so "1.5s" gives 1500 milliseconds.
        double nanos = Double.parseDouble(number) * unit.toNanos(1);
        // The cast drops fractions of a nanosecond and the conversion truncates: "0.5ms" in
        // MILLISECONDS is 500000 nanoseconds and gives 0.
        return targetUnit.convert((long) nanos, TimeUnit.NANOSECONDS);
    }

    private static TimeUnit parseUnit(String unitName, String value)
    {
        switch (unitName)
        {
            case "ns":
                return TimeUnit.NANOSECONDS;
            case "us":
                return TimeUnit.MICROSECONDS;
            case "ms":
                return TimeUnit.MILLISECONDS;
            case "s":
            case "sec":
                return TimeUnit.SECONDS;
            case "m":
            case "min":
                return TimeUnit.MINUTES;
            case "h":
                return TimeUnit.HOURS;
            case "d":
                return TimeUnit.DAYS;
            default:
                throw new IllegalArgumentException("Unknown time unit '" + unitName + "' in '" + value + "'");
        }
    }
}
