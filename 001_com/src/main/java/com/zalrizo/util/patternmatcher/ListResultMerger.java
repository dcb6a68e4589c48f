/*
 * Merger that collects every value in the order merged, keeping duplicates and nulls.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Result merger which will return all values in a List.
 * 
 */
public class ListResultMerger<V> implements IResultMerger<V> {

	public static final class Factory<V> implements IResultMergerFactory<V> {
		
		public ListResultMerger<V> createResultMerger() {
			return new ListResultMerger<V>();
		}
	}
	
    private List<V> results = new ArrayList<V>(1);
	
	private ListResultMerger() {
	}

    /* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IResultMerger#merge(java.lang.Object)
	 */
	public void merge(V result) {
		results.add(result);
	}
    /* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IResultMerger#merge(com.zalrizo.util.patternmatcher.IResultMerger)
	 */
	public void merge(IResultMerger<V> otherMerger) {
		ListResultMerger<V> o = (ListResultMerger<V>)otherMerger;
		// Appends the other's values after this one's; the other must be a ListResultMerger or the
		// cast throws.
		results.addAll(o.results);
	}
	
	public IResultMerger<V> clone() {
		try {
			ListResultMerger<V> o = (ListResultMerger<V>) super.clone();
			// Gives the copy its own list so later merges into either one do not show in the
			// other; the values themselves are shared.
			o.results = new ArrayList<V>(o.results);
			return o;
		} catch (CloneNotSupportedException e) {
            GlobalSystem.getLogFacility().error().write(e);
			return null; // shouldn't happen
		}
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this merger's results.
	 */
	public List<V> getResults() {
	   return results;
	}
	
	public String toString() {
		return results.toString();
	}
}
