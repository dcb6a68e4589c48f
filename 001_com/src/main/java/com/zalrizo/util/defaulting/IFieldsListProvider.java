package com.zalrizo.util.defaulting;

import java.util.Map;

/**
 * Provider of fields list.
 * <p>
 * Implementations of this interface may be used with <i>set all fields to values</i> rule - it will inject definitions
 * of all fields into rule subrule allowing later complete model fields coverage.
 * <p>
 *
 * @see IDefaulter defaulter
 */
public interface IFieldsListProvider {

    /**
     * Gets fields and their values.
     *
     * @param dataProvider the data provider for this defaulter execution
     *
     * @return map that stores all valid values for each field
     *
     */
    Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider);

}
