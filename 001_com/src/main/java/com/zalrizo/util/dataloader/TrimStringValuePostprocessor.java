/*
 * Trims leading and trailing whitespace from the string values of the named fields, and returns
 * null, null-valued, unnamed or non-string values unchanged.
 */
package com.zalrizo.util.dataloader;

import com.zalrizo.util.value.Value;

import java.util.HashSet;
import java.util.Set;

public class TrimStringValuePostprocessor implements IValuePostprocessor
{
	private Set<String> trimmedNames = new HashSet<String>();

	public TrimStringValuePostprocessor(String[] names) {
		for(String name : names) {
			trimmedNames.add(name);
		}
	}

	@Override
	public Value postprocess(String fieldName, String fieldValue, Value value) {
		if(value == null || value.isNull())
			return value;
		if(!trimmedNames.contains(fieldName))
			return value;
		if(!Value.isTypeRepresentedAsString(value.type()))
			return value;
		// Changes and returns the same Value object that was passed in.
		value.setValue(value.stringValue().trim());
		return value;
	}
	
}
