package com.zalrizo.util.securitymaster;

import java.util.TimeZone;

/**
 * Implementations answer with a tri-state so callers can tell "no data for this country" apart
 * from a workday.
 */
public interface ICountryHolidaysProvider {

	/**
	 * Checks holiday for the country name at milliseconds considered in the timezone.
	 * 
	 * @param countryName
	 * @param milliseconds
	 * @param tz TimeZone
	 * @return true if holiday, false if workday, null if info is not present 
	 */
	Boolean isCountryHoliday(String countryName, long milliseconds, TimeZone tz) throws Exception;
}
