/*
 * A list entry whose properties are read by string key as Comparable values, and which exposes an
 * identifier.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.IValueProvider;

public interface IListEntity extends IValueProvider<String, Comparable> {

    Object getIdentifier();

}
