/*
 * Turns date/time text that matches the pattern into epoch milliseconds, and formats numbers back
 * to text through TimeZoneDateFormat.
 */
package com.zalrizo.report.util.importexport.formathelpers;

/**
 *  @see RPTAbstractFormatPatternHelper
 */
public class RPTDateTimeFormatPatternHelper extends RPTAbstractFormatPatternHelper
	implements IRPTImportExportFormatPatternHelper
{
	final com.zalrizo.util.TimeZoneDateFormat format_=new com.zalrizo.util.TimeZoneDateFormat();

    public RPTDateTimeFormatPatternHelper(String formatPattern)
    {
    	super(formatPattern);
		format_.setFormat(formatPattern);
    }
    
	public String normalize(String value)
	{
		resetParsePosition();
		java.util.Date date=format_.parse(value,auxiliaryParsePosition_);
		// Returns the Date's milliseconds since 1970-01-01 UTC only when the whole value parsed;
		// otherwise it returns the input unchanged.
		return (parsedOK(value))?String.valueOf(date.getTime()):value;
	}
	
	public String format(double value)
	{
		return format_.format(Double.valueOf(value));
	}
}
