package com.zalrizo.eltrader.message.timeprecision;

import com.zalrizo.util.value.datetime.SubSecondPrecision;

/**
 * Time precision per field of one message.
 */
public interface IFieldsTimePrecisionSchema {
	
	/**
	 * Returns time precision for the field with the specified tag.
	 * 
	 * @param tag field tag
	 * @return time precision
	 */
	public SubSecondPrecision getTimePrecisionByTag(int tag);
}
