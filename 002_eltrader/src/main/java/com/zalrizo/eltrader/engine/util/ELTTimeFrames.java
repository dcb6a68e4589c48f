package com.zalrizo.eltrader.engine.util;

import com.zalrizo.util.GlobalSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a collection of time frames.
 *
 */
public class ELTTimeFrames {
    
    public static final long NO_TIME = Long.MAX_VALUE;
    
    public static final long SECONDS_PER_DAY = 24 * 60 * 60;
    public static final long MILLISECONDS_PER_SEC = 1000;
    
    private static final String TIME_FORMAT = "HH:mm:ss z";
    private static final String TIME_FORMAT_WITH_ZONE = "HH:mm:ss z";

    private static final String BAD_PARAMETERS_MESSAGE = "Bad time frame parameters!";

    private static final String FRAME_SEPARATOR_PATTERN = ", *";
    private static final String RANGE_SEPARATOR_PATTERN = " *- *";
    private static final String FRAME_SEPARATOR = ", ";
    private static final String RANGE_SEPARATOR = " - ";

    /**
     * Represents a single time frame.
     */
    private static class TimeFrame {
        
        /**
         * SimpleDateFormat is not thread-safe, so every use of this shared instance is
         * synchronized on it.
         */
        private static SimpleDateFormat FORMATTER = new SimpleDateFormat(TIME_FORMAT);
        
        static {
            FORMATTER.setTimeZone(GlobalSystem.getLocalTimeZone());
        }
        

        private int startSeconds;
        private int endSeconds;

        /**
         * Constructor.
         * 
         * @param start
         *            the beginning of the time range, in milliseconds since 1970.
         * @param end
         *            the end of the time range, in milliseconds since 1970.
         */
        public TimeFrame(long start, long end) {
            // Only the second of the day is kept and the date is dropped, so a frame repeats every
            // day.
            this.startSeconds = toSecondOfDay(start);
            this.endSeconds = toSecondOfDay(end);
        }

        @Override
        public String toString() {
            synchronized (FORMATTER) {
                return  FORMATTER.format(toAbsoluteMillis(startSeconds)) + RANGE_SEPARATOR                        
                    + FORMATTER.format(toAbsoluteMillis(endSeconds));
            }
        }

        /**
         * Checks whether provided time is within the frame
         * 
         * @param time
         *            the time to check, in milliseconds since 1970.
         * @return true if the time is within range, false otherwise.
         */
        public boolean isTimeWithinTimeFrame(long time) {
            // When start is after end, the frame wraps past midnight, e.g. 22:00:00 - 02:00:00
            // matches 23:30 and 01:00. The frame's bounds match in both branches.
            long testSeconds = toSecondOfDay(time);

            if (startSeconds <= endSeconds) {                
                return startSeconds <= testSeconds && testSeconds <= endSeconds;
            }
            
            return startSeconds <= testSeconds || testSeconds <= endSeconds;
        }
        
        /**
         * Returns today's start of the frame, or tomorrow's if that moment is not after currTime.
         * The current day comes from the system clock, not from currTime.
         */
        public long getClosestFutureTime(long currTime) {
            long startTime = toAbsoluteMillis(startSeconds);
            
            if (startTime <= currTime) {
                startTime += SECONDS_PER_DAY * MILLISECONDS_PER_SEC;
            }
            
            return startTime;            
        }

        private static int toSecondOfDay(long millis) {
            // Seconds of the day are counted in UTC. For example, 90061000 ms gives 90061 s, and
            // 90061 % 86400 = 3661, which is 01:01:01. Negative millis wrap into the previous day.
            return (int)Math.floorMod(Math.floorDiv(millis, MILLISECONDS_PER_SEC), SECONDS_PER_DAY);
        }

        private static long toAbsoluteMillis(int second) {
            final long currTime = System.currentTimeMillis();
            // Moves the current instant to the given second of today. For example, if now is 3600
            // s into the day and second is 7200, this adds 3600000 ms.
            return currTime + MILLISECONDS_PER_SEC * (second - toSecondOfDay(currTime));
        }

    }

    /**
     * When the list is empty, every time counts as being within the frames.
     */
    private List<TimeFrame> timeFrames = new ArrayList<TimeFrame>();

    /**
     * Constructor for creating empty collection of time frames.
     */
    public ELTTimeFrames() {
        timeFrames.clear();
    }

    /**
     * Constructor.
     * 
     * @param frames
     *            the string that contains time frames. Each frame specified in the form
     *            HH:mm:ss z - HH:mm:ss z, and they are separated by comma: HH:mm:ss z - HH:mm:ss z[,
     *            HH:mm:ss z - HH:mm:ss z]*
     */
    public ELTTimeFrames(final String frames) {
        try {
            // Any malformed frame logs an error and discards every frame, which leaves the
            // collection open at all times. A null string also ends up here.
            for (String f : frames.split(FRAME_SEPARATOR_PATTERN)) {
                String[] range = f.split(RANGE_SEPARATOR_PATTERN);
                // Each frame must have exactly one range separator.
                if (range.length != 2) {
                    throw new Exception(BAD_PARAMETERS_MESSAGE);
                }
                long start = parseTime(range[0]);
                long end = parseTime(range[1]);
                timeFrames.add(new TimeFrame(start, end));
            }
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write("Exception during time frame parsing, format " + TIME_FORMAT + ": " + e);
            timeFrames.clear();
        }
    }

    /**
     * Checks whether provided time is within any of the frames.
     * 
     * @param time
     *            the time to check, in milliseconds since 1970.
     * @return true if the time is within any of the ranges, false otherwise.
     */
    public boolean isTimeWithinFrames(long time) {
        /* if no frames specified consider them open for all the time */
        if (timeFrames.isEmpty()) {
            return true;
        }
        /* time matches if it is within any of provided frames */
        for (TimeFrame tf : timeFrames) {
            if (tf.isTimeWithinTimeFrame(time)) {
                return true;
            }
        }
        return false;
    }
    
    public long getClosestTime(long currTime) {
        // When there are no frames, Long.MAX_VALUE is returned, which equals NO_TIME.
        long closestTime = Long.MAX_VALUE;
        
        for (TimeFrame tf : timeFrames) {
            long tfTime = tf.getClosestFutureTime(currTime);
            if (closestTime == Long.MAX_VALUE || tfTime < closestTime) {
                closestTime = tfTime;  
            }
        }
        
        return closestTime;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        for (TimeFrame tf : timeFrames) {
            if (builder.length() != 0) {
                builder.append(FRAME_SEPARATOR);
            }
            builder.append(tf.toString());
        }
        
        return builder.toString();
    }

    private static long parseTime(String timeStr) throws Exception {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. Only
        // the time and zone are parsed, so the date falls on the epoch day.
        return new SimpleDateFormat(TIME_FORMAT_WITH_ZONE).parse(timeStr).getTime();
    }

}
