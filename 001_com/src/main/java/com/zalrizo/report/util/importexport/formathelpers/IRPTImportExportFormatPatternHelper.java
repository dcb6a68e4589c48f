package com.zalrizo.report.util.importexport.formathelpers;

/**
 *  This interface is useful for normalizing (for import) and formatting (for export)
 *  a numeric or date/time field value.
 *
 */
public interface IRPTImportExportFormatPatternHelper
{
	/**
	 *  The implementation could check if the <code>value</code> contains a numeric or date/time
	 *  value conforming to the format pattern given e.g. in the constructor (if necessary).
	 *  If the <code>value</code>
	 *  does not conform to date/time/numeric format it shall be returned as is. Otherwise
	 *  usually the implementation should use JAVA specific date/time (1970-01-01 based) milliseconds format.
	 *  Note that the payload of the <code>value</code> is semantically a name of a date or a characteristic
	 *  of a timestamp or a numeric value formatted using the format pattern given in the constructor. 
	 *  Of course nothing forces any implementation to check for date/time format violations. The
	 *  <code>value</code> could be returned as is, too.
	 */
	public String normalize(String value);
	
	/**
	 * Formats a value for export; the date/time helper treats it as epoch milliseconds, the number
	 * helper formats it as a plain number.
	 */
	public String format(double value);
}
