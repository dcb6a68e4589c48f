package com.zalrizo.protocol;

import java.util.Date;
import java.util.TimeZone;

/**
 * A simple interface that separates the paring of a time and a time zone from what is normally boiled down
 * to one object, a {@link java.util.Calendar} object.  
 */
public interface ITimeInterval 
{
	/**
	 * @return  The time zone, i.e., GMT, EST, etc, in which the time numeric timestamps are interpreted 
	 * 			in. It only needs to be set if it is different than the machines localized time zone. 
	 */
	public TimeZone getTimeZone();
	
	/**
	 * @return  The beginning of this interval. Can be a local time of 0 to be relative to a specific 
	 * 			time zone's start of the day.
	 */
	public Date getStart();
	
	/**
	 * @return  The end of this interval. Can be a local time of 86399999 to be relative to 
	 * 			a specific time zone's expiration of the day ie one thousandth of a second to the next day.
	 */
	public Date getEnd();
	
	/**
	 * @return  The beginning of this interval as a string representation using the correct time zone.
	 */
	public String getStartString();
	
	/**
	 * @return  The ending of this interval as a string representation using the correct time zone.
	 */
	public String getEndString();
	
	/**
	 * @return The format for which getStartString returns. 
	 */
	public String getTimeFormat();
}
