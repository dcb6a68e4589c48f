package com.zalrizo.util.expr.bool.arguments;

import com.zalrizo.util.expr.IField;

/**
 * Builds fields as {@link DefaultFieldFromMetaData}; the tag of a field is kept only when tags
 * are used. Literal arguments and the comparator come from the subclasses.
 */
public abstract class DefaultArgumentsBuilder implements IArgumentsBuilder {

	private boolean useTags = false;

	public boolean isUseTags() {
		return useTags;
	}

	public void setUseTags(boolean useTags) {
		this.useTags = useTags;
	}

	public IField constructField(String fieldName, int fieldTag) {
		// With tags off every field gets tag -1, so fields are found by name only even when the
		// metadata knows the tag.
		return new DefaultFieldFromMetaData(fieldName, Integer.valueOf(useTags ? fieldTag : -1));
	}

	public IField constructArbitraryField(String fieldName) {
		return new DefaultFieldFromMetaData(fieldName);
	}
}
