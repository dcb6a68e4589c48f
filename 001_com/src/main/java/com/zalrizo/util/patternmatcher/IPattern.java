package com.zalrizo.util.patternmatcher;

/**
 * A pattern is a set of items mapped by keys.
 * This interface make possible to make efficient implementations.
 * Default implementation class is com.zalrizo.util.patternmatcher.DefaultPattern 
 * 
 */
public interface IPattern<K,I> {
	/**
	 * Retrieves pattern item by key.
	 * @param key key of the item
	 * @return patter item specified by the key
	 */
	public I getPatternItem(K key);
}
