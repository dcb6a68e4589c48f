/*
 * Converts Date values to text with StringConvertUtilityFunctions and back, falling back to the
 * current time when text is empty or fails to parse.
 */
package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.StringConvertUtilityFunctions;

import java.util.Calendar;
import java.util.Date;

class TimeTypeConverter extends AbstractSimpleTypeConverter{
	/**
	 * Built once at class load, so every non-Date value is written as that same fixed moment, in
	 * Date.toString format rather than the dateTimeToString format.
	 */
	private static final String defaultValue = (new Date()).toString();
	public String getIdentifier()
	{
		return "time";
	}
	public String convertToString(Object value)
	{
		if (value != null && value instanceof Date)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			return StringConvertUtilityFunctions.dateTimeToString(cal,true);
		}else
		{
			return defaultValue;
		}
	}
	public Object convertFromString(String data)
	{
		try
		{
			Date res = new Date();
			try
			{
				if(data != null && data.length() > 0)
				{
					res = StringConvertUtilityFunctions.stringToDateTime(data).getTime();
				}		
			}catch(Exception e)
			{
				//nothing to do
			}
			return res;
		}catch(Exception e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		return null;
	}
	public Class getTypeClass()
	{
		return Date.class;
	}
}
