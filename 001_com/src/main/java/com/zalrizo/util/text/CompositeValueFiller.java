/*
 * Chains compound value fillers, asking each one in order and stopping at the first that reports
 * it filled the value.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.List;

public class CompositeValueFiller implements ICompoundValueFiller {
	private final List<ICompoundValueFiller> fillers_;
	
	CompositeValueFiller(List<ICompoundValueFiller> fillers) {
		// The caller's list is used as given, so later changes to it change this composite.
		fillers_ = fillers;
	}

	@Override
	public boolean fillValue(Object element, Value value) {
		// Earlier fillers win, and an empty list yields false.
		for(ICompoundValueFiller filler : fillers_) {
			if(filler.fillValue(element, value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean fillValueWithCompoundKey(Key key, Value value) {
		for(ICompoundValueFiller filler : fillers_) {
			if(filler.fillValueWithCompoundKey(key, value)) {
				return true;
			}
		}
		return false;
	}
	
	public static ICompoundValueFiller compose(IValueFiller... fillers) {
		List<ICompoundValueFiller> compoundFillers = new ArrayList<>(fillers.length);
		for(IValueFiller filler : fillers) {
			// Plain fillers are wrapped so that a compound key falls back to its identifier, while
			// compound fillers are used as they are.
			compoundFillers.add(FillerToCompoundFillerAdapter.wrapWisely(filler));
		}
		return new CompositeValueFiller(compoundFillers);
	}
}
