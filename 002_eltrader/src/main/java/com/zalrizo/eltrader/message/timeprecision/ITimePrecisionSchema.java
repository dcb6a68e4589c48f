package com.zalrizo.eltrader.message.timeprecision;

import com.zalrizo.eltrader.message.ELTMessage;

/**
 * Chooses the field time precisions for a particular message.
 */
public interface ITimePrecisionSchema {
	
	/**
	 * Returns the time precisions of the fields of the given message.
	 */
	public IFieldsTimePrecisionSchema getFieldsTimePrecisionSchema(ELTMessage forMessage);
}
