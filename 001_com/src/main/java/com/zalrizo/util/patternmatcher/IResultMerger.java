package com.zalrizo.util.patternmatcher;

/**
 * Interface for merging query results.
 * 
 */
public interface IResultMerger<V> extends Cloneable {
	/**
	 * Merge a single result. This method is called when the result has a single 
	 * key value which matches the search key specified in the query.
	 * 
	 *  @param value - result to merge. 
	 */
	public void merge(V value);
	/**
	 * Merge a result. This method is called when the result is a wild card matching any query.
	 * 
	 *  @param resultMerger to merge. 
	 */
	public void merge(IResultMerger<V> resultMerger);
	
	/**
	 * Covariant clone so callers need no cast.
	 */
	public IResultMerger<V> clone();
}
