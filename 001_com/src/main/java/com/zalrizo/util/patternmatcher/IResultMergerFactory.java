package com.zalrizo.util.patternmatcher;

/**
 * Factory used to create result merger objects.
 * 
 */
public interface IResultMergerFactory<V> {
	/**
	 * Each call should give a fresh merger; a merger is per leaf.
	 */
	public IResultMerger<V> createResultMerger();
}
