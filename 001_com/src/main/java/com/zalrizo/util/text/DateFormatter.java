/*
 * Formats dates for "D" format specs, accepting Value objects by their long value as well as
 * anything the inherited date format handles.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.TimeZoneDateFormat;
import com.zalrizo.util.value.Value;

import java.util.Date;

public class DateFormatter extends TimeZoneDateFormat implements IFormatter {
	private static final long serialVersionUID = -4790597320262050942L;

	public static final String DATE_FORMAT_TYPE = "D";

	private static final IFormatterCreator formatterCreator = new IFormatterCreator.OfType(DATE_FORMAT_TYPE) {
		@Override
		protected IFormatter create(String subPattern) {
			DateFormatter format = new DateFormatter();
			// A null or empty subpattern keeps the default pattern; otherwise
			// setFormatWithException applies the subpattern.
			if ((subPattern != null) && !subPattern.isEmpty())
				format.setFormatWithException(subPattern);
			return format;
		}
	};

	public static IFormatterCreator getCreator() {
		return formatterCreator;
	}
	
	@Override
	public String format(Object obj, IFieldMetaData fieldMetaData) {
		Object source = obj;
		if(obj instanceof Value) {
			// Special long values map to fixed strings first, and only a null result treats the
			// long as milliseconds for a Date.
			final String date = Value.SpecialDateValues.dateToString(((Value)obj).longValue());
			if(date != null) {
				return date;
			}
			source = new Date(((Value)obj).longValue());
		}
		// Non-Value objects go straight to the inherited format, and fieldMetaData is not used.
		return format(source);
	}

}
