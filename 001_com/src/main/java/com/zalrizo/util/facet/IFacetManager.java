package com.zalrizo.util.facet;

/**
 * Use <code>IFacetManager</code> to create information key regardless of the type of <code>IFacetStorage</code> to be
 * used.
 * 
 */
public interface IFacetManager {
	/**
	 * This method must be called before any a <code>IFacetStorage</code> is created.
	 * 
	 * @param belongTo the parent object of the facet
	 * @param valueType the class of the internal value type of the facet
	 * @return an <code>IFacetKey</code> instance created by this object
	 */
	public <V> IFacetKey<V> createKey(Object belongTo, Class<V> valueType);

	/**
	 * The storage array is sized from the number of keys created so far, so every key must exist
	 * before this call.
	 */
	public IFacetStorage createStorage();
}
