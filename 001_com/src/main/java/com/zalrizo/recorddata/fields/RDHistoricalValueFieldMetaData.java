/*
 * Settings for a field that tracks another field over time: the source field name, a time span and
 * an update interval in seconds, and whether to report a difference. Setters parse text and
 * replace invalid or non-positive numbers with defaults. A 0 still present when a getter reads the
 * value means it was never set, so the getter stores the default and logs it. The update interval
 * is kept no larger than the time span.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.util.GlobalSystem;

public class RDHistoricalValueFieldMetaData extends RDFieldMetaData
{
	protected static final int DEFAULT_TIME_SPAN = 60;
	protected static final int DEFAULT_UPDATE_INTERVAL = 10;
	
	protected String storedFieldName_;
	protected int timeSpan_;
	protected int updateInterval_;
	protected boolean showDifference_ = true;
	
	public RDHistoricalValueFieldMetaData()
	{
		// 0 means "not set" to both getters.
		timeSpan_ = 0;
		updateInterval_ = 0;
	}

	public void setFieldToKeep(String fieldName)
	{
		storedFieldName_ = fieldName;
	}

	public void setTimeSpan(String timeSpan)
	{
		timeSpan_ = parseIntAttribute(timeSpan, DEFAULT_TIME_SPAN, "timeSpan");
		limitUpdateIntervalToTimeSpan();
	}

	public void setUpdateInterval(String updateInterval)
	{
		updateInterval_ = parseIntAttribute(updateInterval, DEFAULT_UPDATE_INTERVAL, "updateInterval");
		limitUpdateIntervalToTimeSpan();
	}

	public String getFieldToKeep()
	{
		return storedFieldName_;
	}

	public int getTimeSpan()
	{
		// The default is written back, so the error is logged only on the first read.
		if (timeSpan_ == 0)
		{
			timeSpan_ = DEFAULT_TIME_SPAN;
			GlobalSystem.getLogFacility().error().write(
					"Time span was not set, using default value of " + timeSpan_);
		}
		return timeSpan_;
	}

	public int getUpdateInterval()
	{
		if (updateInterval_ == 0)
		{
			updateInterval_ = DEFAULT_UPDATE_INTERVAL;
			GlobalSystem.getLogFacility().error().write(
					"Update interval was not set, using default value of " + updateInterval_);
		}
		// The clamp uses timeSpan_ as it stands, and an unset span (0) clamps nothing.
		// RDHistoricalValueField reads getTimeSpan first, so the default span is in place by then.
		limitUpdateIntervalToTimeSpan();
		return updateInterval_;
	}
	
	public boolean getShowDifference()
	{
		return showDifference_;
	}

	public void setShowDifference(String showDifference)
	{
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		showDifference_ = Boolean.valueOf(showDifference);
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Timed metadata for '");
		sb.append(storedFieldName_);
		sb.append("' field: ");
		sb.append("time span = ").append(timeSpan_);
		sb.append(" seconds, ");
		sb.append("update interval is ").append(updateInterval_);
		sb.append(" seconds.");
		return sb.toString();
	}
	
	private int parseIntAttribute(String value, int defaultValue, String attrName)
	{
		int result = defaultValue;
		try
		{
			result = Integer.parseInt(value);
		}
		catch (Throwable t)
		{
			GlobalSystem.getLogFacility().error().write(
					attrName + " attribute is not valid, using default value of " + defaultValue + ". Exception was " + t);
		}
		// Zero and negative results are replaced too, so "0" and "-5" both give the default.
		if (result <= 0)
		{
			result = defaultValue;
			GlobalSystem.getLogFacility().error().write(
					attrName + " attribute is not positive, using default value of " + defaultValue);
		}
		return result;
	}
	
	private void limitUpdateIntervalToTimeSpan()
	{
		// Example: a span of 30 and an interval of 45 give an interval of 30. While either value
		// is still 0, nothing changes.
		if (timeSpan_ > 0 && updateInterval_ > 0 && updateInterval_ > timeSpan_ )
		{
			updateInterval_ = timeSpan_;
			GlobalSystem.getLogFacility().error().write(
					"Update interval cannot be more that time span. Setting interval to " + updateInterval_ + " seconds.");
		}
	}
}
