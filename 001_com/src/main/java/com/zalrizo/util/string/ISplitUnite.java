package com.zalrizo.util.string;

import java.util.Collection;

/**
 * Represents the contract to split or unite a string.
 */
public interface ISplitUnite
{
	/**
	 * Splits the compound string into a list of strings.
	 * 
	 * @param compound is a compound string.
	 * @param collection is the collection where the split string are stored.
	 */
	void split(String compound, Collection<String> collection);

	/**
	 * Unites a list of strings into a single string that can be parsed later.
	 * 
	 * @param iterable is the strings to unite.
	 * @param builder is the builder where the united string is appended.
	 */
	void unite(Iterable<String> iterable, StringBuilder builder);
}
