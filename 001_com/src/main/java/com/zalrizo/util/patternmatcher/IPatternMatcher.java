package com.zalrizo.util.patternmatcher;

/**
 * The pattern matcher holds results ((V)alues) retrieval of which are defined
 * by patterns. Patterns share the same item (I)tems and key (K)eys set.
 * 
 * Users add to such pattern matcher entries.
 * And retrieve entries mathing the given pattern.
 * 
 * Pattern matcher may be free to use to any entries conditions which are possible
 * to describe in a pattern:
 * 1. structural patterns like: all underline paths, the book page length greater then average, etc.
 * 2. simple parameter-matching patterns where you specify the matrix of attributes which define retrieved entry. 
 * 
 * Before use the pattern matcher can be initialized with the available set of keys.
 *
 */
public interface IPatternMatcher<K,I,V> {
	/**
	 * Adds an entry with the given pattern.
	 * 
	 * @param pattern describing value conditions 
	 * @param value value to which entry is mapped
	 */
	public void addResult(IPattern<K,I> pattern, V value);
	/**
	 * Retrieves all entries which match the given pattern.  
	 * @param pattern describes result conditions
	 * @return the results which match the pattern
	 */
	public IResultMerger<V> getResult(IPattern<K,I> pattern);
}
