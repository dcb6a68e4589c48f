package com.zalrizo.util.facet;

/**
 * Storage of facet values addressed by <code>IFacetKey</code>. This interface abstracts the storage part away from
 * the user of this class.
 * 
 */
public interface IFacetStorage {
	/**
	 * Returns null for a key whose value was never set.
	 */
	public <V> V getInfo(IFacetKey<V> key);

	public <V> void setInfo(IFacetKey<V> key, V value);
}
