/*
 * Lets a plain IValueFiller serve as a compound filler by resolving a compound key through its
 * identifier alone.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;

public class FillerToCompoundFillerAdapter implements ICompoundValueFiller {
	private final IValueFiller filler_;
	
	public FillerToCompoundFillerAdapter(IValueFiller filler) {
		// Fails at construction instead of on the first fill.
		if(filler == null) {
			throw new NullPointerException("filler");
		}
		filler_ = filler;
	}

	@Override
	public boolean fillValueWithCompoundKey(Key key, Value value) {
		return fillValue(key.getIdentifier(), value);
	}

	@Override
	public boolean fillValue(Object obj, Value value) {
		return filler_.fillValue(obj, value);
	}

	public static ICompoundValueFiller wrapWisely(IValueFiller filler) {
		// Fillers that are already compound are returned as they are, so they are never wrapped
		// twice.
		return (filler instanceof ICompoundValueFiller)
			? (ICompoundValueFiller)filler
			: new FillerToCompoundFillerAdapter(filler);
	}
}
