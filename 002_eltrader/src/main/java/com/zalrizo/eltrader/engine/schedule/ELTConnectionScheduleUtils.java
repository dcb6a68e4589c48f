package com.zalrizo.eltrader.engine.schedule;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.util.UtilityFunctions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class ELTConnectionScheduleUtils {

    /**
     * Read once from the disconnectThreshold system property; defaults to 0 when it is unset.
     */
    public static int disconnectThreshold = Integer.getInteger("disconnectThreshold", 0);
    
    public static final String TIME_ONLY_FORMAT = "HH:mm:ss";
    public static final String NON_INTERVAL = "none";

    /**
     * One formatter per zone ID, created on demand and then reused; every access goes through the
     * map's lock.
     */
    private static final Map<String, DateFormat> timeFormatCache = new HashMap<String, DateFormat>(1);


    /**
     * Checks if system time is within one of the connection intervals for connection with connection name
     * @return True if time is within one of the connection intervals, false otherwise.
     */
    public static boolean isCurrentTimeWithinOneOfConnectionIntervalsForConnection(ELTConnectionName connectionName) {
        return isCurrentTimeWithinOneOfConnectionIntervalsForConnection(connectionName, 0);
    }

    /**
     * Checks if system time is within one of the connection intervals for connection with connection name
     * The threshold adjusts the intervals - it is added to each interval start and subtracted from each interval end
     * @return True if time is within one of the connection intervals, false otherwise.
     */
    public static boolean isCurrentTimeWithinOneOfConnectionIntervalsForConnection(ELTConnectionName connectionName, int threshold) {
        if (!isConnectionNameConfigured(connectionName)) {
            return false;
        }
        // Current wall-clock time in the connection's zone, reduced to a time of day so it
        // compares with the parsed interval bounds.
        return isTimeWithinOneOfConnectionIntervalsForConnection(fullDateToTimeOnlyFormat(Calendar.getInstance(UtilityFunctions.getTimeZone(ELTEngineUtil.getConnectionConfig(connectionName).getTimeZoneID()))), connectionName, threshold);
    }
    
    /**
     * Threshold is used as both start and end margin; stops at the first interval that matches.
     * With no intervals, returns false.
     */
    public static boolean isTimeWithinOneOfConnectionIntervalsForConnection(Date timeToCheck, ELTConnectionName connectionName, int threshold) {
        boolean result = false;
        IELTConnectionConfig connectionConfig = ELTEngineUtil.getConnectionConfig(connectionName);
        TimeZone queueTimeZone = UtilityFunctions.getTimeZone(connectionConfig.getTimeZoneID());
        for (Iterator connectionIntervalsIterator = connectionConfig.getConnectionIntervalsIterator(); connectionIntervalsIterator.hasNext() && !result;) {
            result = ((ELTConnectionInterval) connectionIntervalsIterator.next()).isTimeInInterval(timeToCheck, queueTimeZone, threshold, threshold);
        }
        return result;
    }    
        
    /**
     * Checks if the given time is within one of the connection intervals for connection with connection name
     * @return True if time is within one of the connection intervals, false otherwise.
     */    
    public static boolean isTimeWithinOneOfConnectionIntervalsForConnection(Date timeToCheck, ELTConnectionName connectionName) {
        return isTimeWithinOneOfConnectionIntervalsForConnection(timeToCheck, connectionName, 0); 
    }
    
    public static boolean areConnectionIntervalsDefinedForConnection(ELTConnectionName connectionName) {
        // Assumes the connection has a config; an unknown name gives no config to call on.
        return ELTEngineUtil.getConnectionConfig(connectionName).getConnectionIntervalsIterator().hasNext();
    }    

    /**
     * Does not throw on parse errors; the error is logged and null is returned.
     * If given string represent a time then method return its Date { @link java.util.Date } implementation.
     * Otherwise if given string is not a time or "none" or empty it returns null.
     *
     * @param timeString Non "none" String to be transformed into Date.
     * @return The Date equals to the time it represent
     */
    public static Date convertStringToTimeIfValid(String timeString, DateFormat formatter) {
        Date time = null;
        if (timeString == null || timeString.length() == 0 || timeString.equalsIgnoreCase(NON_INTERVAL)) {
            return null;
        } else {
            try {
                time = formatter.parse(timeString);
            }
            catch (ParseException e) {
                // A parse failure is logged and null is returned, so callers treat bad input the
                // same as "none".
                ELTSystem.getLogFacility().error().write(0, e);
            }
        }
        return time;
    }

    public static boolean isConnectionNameConfigured(ELTConnectionName connectionName) {
        return ELTEngineUtil.getConnectionConfig(connectionName) != null;
    }
    
    /**
     * Keeps only hour, minute, second and millisecond in the calendar's zone, with date fields
     * cleared, so every time of day lands on the same base date and times compare by clock only.
     */
    public static Date fullDateToTimeOnlyFormat(Calendar cal) {
		Calendar newCal = Calendar.getInstance(cal.getTimeZone());
		newCal.clear();
		newCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		newCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		newCal.set(Calendar.SECOND, cal.get(Calendar.SECOND));
		newCal.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));

		return newCal.getTime();
	}

    public static DateFormat getTimeFormatterForZone(String zoneID) {

        DateFormat result = null;
        
        // The map is not thread-safe, so the check and insert are done together under its lock.
        synchronized(timeFormatCache) {
            
            result = timeFormatCache.get(zoneID);
        
            if (result == null) {
                // The cached formatter is shared between callers, so callers that parse or format
                // with it need their own synchronization.
                result = new SimpleDateFormat(TIME_ONLY_FORMAT);
                result.setTimeZone(UtilityFunctions.getTimeZone(zoneID));
                
                timeFormatCache.put(zoneID, result);
            }
        }
        
        return result;
    }
    
    /**
     * Private constructor blocks the direct object creation since all methods are static.
     */
    private ELTConnectionScheduleUtils() {
    }
}
