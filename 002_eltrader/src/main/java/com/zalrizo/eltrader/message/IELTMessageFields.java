/*
 * Tag-based field access: iterate tags, check presence, read and write string or numeric values,
 * and fetch a raw value that may be null.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.IIntIterator;

import javax.annotation.CheckForNull;

public interface IELTMessageFields {
	
	IIntIterator getTagsIterator();

	boolean isFieldSet(int tag);

	String getStringFieldValue(int tag);

	void setStringFieldValue(int tag, String value);
	
	double getNumericFieldValue(int tag);

	void setNumericFieldValue(int tag, double value);
	
	@CheckForNull
	ELTValue getFieldValueIfSet(int tagIn);

}
