/*
 * Formats numbers for "N" format specs, turning Value objects into doubles before the inherited
 * decimal format is applied.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.DecimalFormat;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

import java.text.DecimalFormatSymbols;

public class DecimalFormatter extends DecimalFormat implements IFormatter {
	private static final long serialVersionUID = 296188917847228083L;

	public static final String NUMBER_FORMAT_TYPE = "N";

	private static final IFormatterCreator formatterCreator = new IFormatterCreator.OfType(NUMBER_FORMAT_TYPE) {
		@Override
		protected IFormatter create(String subPattern) {
			DecimalFormatter format = new DecimalFormatter();
			DecimalFormatSymbols dfs = format.getDecimalFormatSymbols();
			// NaN is printed as an empty string instead of the symbol's default.
			dfs.setNaN("");
			format.setDecimalFormatSymbols(dfs);
			// A null or empty subpattern keeps the default pattern.
			if ((subPattern != null) && !subPattern.isEmpty())
				format.applyPattern(subPattern);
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
			// Other objects are passed through unchanged, and fieldMetaData is not used.
			source = new Double(((Value)obj).doubleValue());
		}
		return format(source);	
	}

}
