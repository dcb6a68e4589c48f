/*
 * Base for the number and date/time helpers. It holds the format pattern and one reusable
 * ParsePosition. Subclasses reset the position before each parse and then test the outcome with
 * parsedOK.
 */
package com.zalrizo.report.util.importexport.formathelpers;

public abstract class RPTAbstractFormatPatternHelper implements IRPTImportExportFormatPatternHelper
{
	protected final java.text.ParsePosition auxiliaryParsePosition_=new java.text.ParsePosition(0);
	protected final String formatPattern_;
	
	protected RPTAbstractFormatPatternHelper(String formatPattern)
	{
		formatPattern_=formatPattern;
	}
	
	protected void resetParsePosition()
	{
		auxiliaryParsePosition_.setIndex(0);
		auxiliaryParsePosition_.setErrorIndex(-1); 
	}
	
	protected boolean parsedOK(String value)
	{
		// A parse counts only if no error index was set and the whole value was consumed; a parse
		// that stops at index 2 of the five-character "12abc" fails.
		return ((auxiliaryParsePosition_.getErrorIndex()==-1)&&(auxiliaryParsePosition_.getIndex()==value.length())); 
	}
	
	public String toString()
	{
		java.lang.StringBuilder sb=new java.lang.StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append('[');
		sb.append("format pattern = ");
		sb.append(formatPattern_);
		sb.append(']');
		return sb.toString();
	}
}
