package com.zalrizo.util.value;

import com.zalrizo.util.time.ITimeService;

import java.util.Calendar;

import javax.annotation.Nonnull;

/**
 * Effectively adds "friend" access to certain package.private Value methods for
 * use in other packages.
 */
public class PackageFriend {
    /**
     * Calls the Value.getNanosSinceEpoch method.
     * 
     * @param theValue
     *        the value from which to retrieve the nanos value.
     */
    public static long Value_getNanosSinceEpoch(@Nonnull Value theValue) {
        return theValue.getNanosSinceEpoch();
    }

    /**
     * Calls the Value.setNanosSinceEpoch method.
     * 
     * @param theValue
     *        the value to which to set the nanos value.
     * @param nanos
     *        the nanos value to set.
     */
    public static void Value_setNanosSinceEpoch(@Nonnull Value theValue,
            long nanos) {
        theValue.setNanosSinceEpoch(nanos);
    }

    /**
     * Arguments are forwarded in the same order to Value.convertNanosToString.
     */
    public static String Value_convertNanosToString(long nanos, int type,
            Calendar aCalendar, int timezoneId, boolean quickFormat) {
        return Value.convertNanosToString(nanos, type, aCalendar, timezoneId,
                quickFormat);
    }

    public static void Value_populateTimestamp(@Nonnull Value theValue,
            @Nonnull ITimeService aTimeService) {
        theValue.populateTimestamp(aTimeService);
    }
}
