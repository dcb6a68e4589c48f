/*
 * Merger that keeps the latest value passed to merge(V); when merging another merger, the one
 * created later by the same factory wins.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.GlobalSystem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Result merger to implement the "last only" pattern.
 * 
 */
public class LastOnlyResultMerger<V> implements IResultMerger<V> {

	public static final class Factory<V> implements IResultMergerFactory<V> {
		private AtomicInteger counter = new AtomicInteger();

		public LastOnlyResultMerger<V> createResultMerger() {
			return new LastOnlyResultMerger<V>(counter.getAndIncrement());
		}
	}

	private V value;
	/**
	 * Creation number from the factory; merge(IResultMerger) replaces it with the winner's.
	 */
	private int order;

	private LastOnlyResultMerger(int order) {
		this.order = order;
	}

    /* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IResultMerger#merge(java.lang.Object)
	 */
	public void merge(V value) {
		this.value = value;
	}
    /* (non-Javadoc)
	 * @see com.zalrizo.util.patternmatcher.IResultMerger#merge(com.zalrizo.util.patternmatcher.IResultMerger)
	 */
	public void merge(IResultMerger<V> resultMerger) {
		LastOnlyResultMerger<V> o = (LastOnlyResultMerger<V>)resultMerger;
		// Takes the other's value, even null, only when it was created later. Example: this has
		// order 2, the other order 5 with value b; the result is b with order 5, while an equal
		// order keeps this value.
		if (o.order > order) {
			value = o.value;
			order = o.order;
		}
	}
	
	/**
	 * A shallow copy that keeps the same order and value.
	 */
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
