package com.zalrizo.util.defaulting;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueProvider;

/**
 * This interface represents an entity that provides data for {@link IDefaulter} - e.g. object instances.
 *
 * @param <K> Type of keys associated with field values
 *
 * @param <V> Type of field values
 *
 */
public interface IDefaulterDataProvider<K, V> extends IValueProvider<K, V> {

    /**
     *
     * @return Meta Data for fields.
     */
    IFieldsMetaData getFieldsMetaData();

}
