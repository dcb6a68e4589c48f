package com.zalrizo.eltrader.engine.schedule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A daily time-of-day window; either bound is null when its string was empty, "none" or
 * unparseable, and then no time is ever inside it.
 */
public class ELTConnectionInterval {

    public static final String DAY_BOUNDARY_TIME_FORMAT = "HH:mm:ss.SSS";
    public static final String START_OF_DAY_TIME_STR = "00:00:00.000";
    public static final String END_OF_DAY_TIME_STR = "23:59:59.999";

    private static SimpleDateFormat sharedTimeFormat = new SimpleDateFormat(DAY_BOUNDARY_TIME_FORMAT);	
    
    private Date startTime;
    private Date endTime;

    public ELTConnectionInterval(String marketOpenStr, String marketCloseStr, DateFormat timeFormatter) {
        startTime = ELTConnectionScheduleUtils.convertStringToTimeIfValid(marketOpenStr, timeFormatter);
        endTime = ELTConnectionScheduleUtils.convertStringToTimeIfValid(marketCloseStr, timeFormatter);
    }

    public ELTConnectionInterval(Date marketOpenTime, Date marketCloseTime) {
        this.startTime = marketOpenTime;
        this.endTime = marketCloseTime;
    }

    /**
     * Checks if a time is within the interval, taking into account the specified time zone and start/end thresholds for the
     * interval.  The interval is specified without right/left margin. Defining the margin in time units, allows the time to be recognized within the 
     * interval, if it is not lower indented and upper indented on the interval start and end.
     * E.g. If we have the following interval for 
     *  1pm-2pm marketOpen 1pm, marketClose 2pm
     *  and set the rigth margin=startThreshold=5min, left margin/endThreshold=10min 
     *  Then the adjusted interval for time retrieval of 5min after marketOpen and 10min before market close will be : 1:05pm-1:50pm
     * 
     * @param timeToCheck      The time of day to check.
     * @param timeZone         Time zone this schedule is in.
     * @param startThreshold       The right margin of the interval with value in milliseconds
     * @param endThreshold       The left margin of the interval with value in milliseconds
     * @return True if schedule is active at the specified time, false otherwise.
     */
    public boolean isTimeInInterval(Date timeToCheck, TimeZone timeZone, int startThreshold, int endThreshold) {

        return isTimeInIntervalWithThresholds(timeToCheck, this, timeZone, startThreshold, endThreshold);
    }

    /**
     * Both ends are exclusive, so a time equal to the start or end is outside.
     */
    private static boolean isTimeInIntervalWithThresholds(Date timeToCheck, ELTConnectionInterval interval, TimeZone timeZone, int startThreshold, int endThreshold) {

        if (startThreshold < 0 || endThreshold < 0) {
            throw new IllegalArgumentException("negative threshold");
        }

        if (interval.startTime != null && interval.endTime != null) {
            Date adjustedstartTime = interval.startTime;
            Date adjustedendTime = interval.endTime;       

            if (startThreshold > 0 || endThreshold > 0) {
                // Only meaningful when start is before end; the wrapping case is measured
                // separately below.
                long timeDifference = interval.endTime.getTime() - interval.startTime.getTime();
                if (interval.startTime.before(interval.endTime)) {
                    if (startThreshold + endThreshold >= timeDifference) {
                        // Margins overlap in the subinterval and no adjustment can be done, time is not in interval
                        return false;
                    }
                } else if (startThreshold + endThreshold >= (86400000L - interval.startTime.getTime() + interval.endTime.getTime())) {
                    // Margins overlap in the subinterval and no adjustment can be done, time is not in interval
                    return false;
                }
                // The adjusted bounds are folded back to a time of day, so a margin that pushes a
                // bound past midnight wraps it, e.g. 23:58 + 5 min becomes 00:03.
                Calendar cal = Calendar.getInstance(timeZone);

                if (startThreshold > 0) {
                    cal.setTimeInMillis(interval.startTime.getTime() + startThreshold);
                    adjustedstartTime = ELTConnectionScheduleUtils.fullDateToTimeOnlyFormat(cal);
                }

                if (endThreshold > 0) {
                    cal.setTimeInMillis(interval.endTime.getTime() - endThreshold);
                    adjustedendTime = ELTConnectionScheduleUtils.fullDateToTimeOnlyFormat(cal);
                }
            }
            // recheck whether adjusted time after accounting the margins has start time after endtime, then again we need to calculate the interval differently
            // since the new adjusted time crosses the day boundaries
            boolean ret = false;
            // An adjusted start not before the adjusted end means the window wraps midnight, so it
            // is tested as two pieces: from midnight to the end, and from the start to the end of
            // day.
            if (adjustedstartTime.before(adjustedendTime)) {
                ret = timeToCheck.after(adjustedstartTime) && timeToCheck.before(adjustedendTime);
            } else {
                Date startOfDay, endOfDay;
                // The shared formatter is static and its time zone is changed per call, so setting
                // the zone and parsing must happen under one lock.
                synchronized (sharedTimeFormat) {
                    sharedTimeFormat.setTimeZone(timeZone);
                    startOfDay = ELTConnectionScheduleUtils.convertStringToTimeIfValid(START_OF_DAY_TIME_STR, sharedTimeFormat);
                    endOfDay = ELTConnectionScheduleUtils.convertStringToTimeIfValid(END_OF_DAY_TIME_STR, sharedTimeFormat);
                }
                ret = (timeToCheck.after(startOfDay) && timeToCheck.before(adjustedendTime)) || (timeToCheck.after(adjustedstartTime) && timeToCheck.before(endOfDay));
            }
            return ret;
        }
        return false;
    }
}
