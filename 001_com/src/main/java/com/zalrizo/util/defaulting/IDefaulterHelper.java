/*
 * A data provider that also lets the defaulting logic write a field value by key.
 */
package com.zalrizo.util.defaulting;

public interface IDefaulterHelper<K, V> extends IDefaulterDataProvider<K, V> {

    void setValue(K key, V value);

}
