/*
 * Number counterpart of the date/time helper, built on com.zalrizo.util.DecimalFormat.
 */
package com.zalrizo.report.util.importexport.formathelpers;

/**
 *  @see RPTAbstractFormatPatternHelper
 */
public class RPTNumberFormatPatternHelper extends RPTAbstractFormatPatternHelper
	implements IRPTImportExportFormatPatternHelper
{
	final java.text.NumberFormat format_;

	public RPTNumberFormatPatternHelper(String formatPattern)
	{
		super(formatPattern);
		// A null pattern selects the no-argument DecimalFormat constructor.
		format_=(formatPattern==null)
				? new com.zalrizo.util.DecimalFormat()
				: new com.zalrizo.util.DecimalFormat(formatPattern);
	}
	
	public String normalize(String value)
	{
		resetParsePosition();
		java.lang.Number number=format_.parse(value,auxiliaryParsePosition_);
		// Returns the Number's string form when the whole value parsed; partial parses return the
		// input as given.
		return (parsedOK(value))?String.valueOf(number):value;
	}
	
	public String format(double value)
	{
		return format_.format(value);
	}
}
