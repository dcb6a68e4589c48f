package com.zalrizo.util.facet;

/**
 * class that implements this interface should not export public interface other than this interface,
 * we need this interface as a marker to show that this object is an information key
 */
public interface IFacetKey<V> {

}
