/*
 * Merger that keeps the first value it receives; when merging another merger, the one created
 * earlier by the same factory wins.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.GlobalSystem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Result merger to implement the "first only" pattern.
 * 
 */
public class FirstOnlyResultMerger<V> implements IResultMerger<V> {

	public static final class Factory<V> implements IResultMergerFactory<V> {
		private AtomicInteger counter = new AtomicInteger();
		
		public FirstOnlyResultMerger<V> createResultMerger() {
			// Numbers mergers in creation order; the AtomicInteger gives concurrent callers
			// distinct numbers.
			return new FirstOnlyResultMerger<V>(counter.getAndIncrement());
		}
	}
		
	private V value;
	private boolean hasValue = false;
	private int order;
	
	private FirstOnlyResultMerger(int order) {
		this.order = order;
	}

    /* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IResultMerger#merge(java.lang.Object)
	 */
	public void merge(V value) {
		// A null first value still counts, so later values are ignored.
		if (!hasValue) {
			hasValue = true;
			this.value = value;
		}
	}
    /* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IResultMerger#merge(com.zalrizo.util.patternmatcher.IResultMerger)
	 */
	public void merge(IResultMerger<V> resultMerger) {
		// Another merger type throws ClassCastException here.
		FirstOnlyResultMerger<V> o = (FirstOnlyResultMerger<V>)resultMerger;
		// Takes the other's value and order when this one is empty or the other is older. Example:
		// this has order 3 and value a, the other has order 1 and value b; the result is b with
		// order 1.
		if (!hasValue || o.order < order) {
			hasValue = true;
			value = o.value;
			order = o.order;
		}
	}
	
	public IResultMerger<V> clone() {
		try {
			return (IResultMerger<V>) super.clone();
		} catch (CloneNotSupportedException e) {
            GlobalSystem.getLogFacility().error().write(e);
			return null; // shouldn't happen
		}
	}
	
	public V getValue() {
		return value;
	}
	
}
