/*
 * Chooses a format helper from the field's value type. Numeric types get
 * RPTNumberFormatPatternHelper, calendar types get RPTDateTimeFormatPatternHelper, and other types
 * get none. Without a pattern, a helper is built only when the default flag for that type is true;
 * a pattern on any other type throws.
 */
package com.zalrizo.report.util.importexport.formathelpers;

import com.zalrizo.util.IFieldMetaData;

public class RPTImportExportFormatPatternHelperUtils 
{
	public static IRPTImportExportFormatPatternHelper createFormatPatternHelper(IFieldMetaData fieldMeta, String formatPattern)
	{
		// Allows a default pattern for numeric fields only.
		return RPTImportExportFormatPatternHelperUtils.createFormatPatternHelper(fieldMeta, formatPattern, true, false);
	}

	public static IRPTImportExportFormatPatternHelper createFormatPatternHelper(
			IFieldMetaData fieldMeta, 
			String formatPattern, 
			boolean allowDefaultFormatPatternForNumeric, 
			boolean allowDefaultFormatPatternForDateTime)
	{
		RPTAbstractFormatPatternHelper formatPatternHelper=null;
		
		// A blank pattern counts as absent, so a date field with pattern " " gives null through
		// the one-pattern overload.
		if(formatPattern!=null)
		{
			formatPattern=formatPattern.trim();
			if(formatPattern.length()==0)
			{
				formatPattern=null;
			}
		}
        int value_type=fieldMeta.getType();
        if(com.zalrizo.util.value.Value.isTypeNumeric(value_type))
        {
        	if((formatPattern!=null)||allowDefaultFormatPatternForNumeric)
        	{
        		formatPatternHelper=new RPTNumberFormatPatternHelper(formatPattern);
        	}
        }
        else
        if(com.zalrizo.util.value.Value.isCalendarRepresentation(value_type))
        {
        	if((formatPattern!=null)||allowDefaultFormatPatternForDateTime)
        	{
        		formatPatternHelper=new RPTDateTimeFormatPatternHelper(formatPattern);
        	}
        }
        else
		if(formatPattern!=null)
		{
			throw new RPTImportExportFormatPatternHelperNotSupportedForFieldException();
		}
        return formatPatternHelper;
	}
}
