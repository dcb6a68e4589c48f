/*
 * Resolves a key, through its toString, to the long held in the static field of that name on
 * Value.SpecialDateValues, reads that field by reflection, and returns it boxed.
 */
package com.zalrizo.util.value;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueProvider;
import com.zalrizo.util.map.ObjectToLongHashMap;

/**
 * Dynamically translate a fixed (using Java reflection) name to a special date
 * value.
 * <p>
 * Special date values are defined as static fields of Value.SpecialDateValues.
 * </p>
 */
public class SpecialDateValueProvider implements IFieldValueProvider {

    public SpecialDateValueProvider() {
        super();
    }

    @Override
    public Object getValue(final Object targetFieldId,
            final IDefaulterDataProvider dataProvider, final Object key) {
        long value;
        if (valueCache == null) {
            valueCache = new ObjectToLongHashMap<String>();
        }
        // The key must be non-null, since its toString is the lookup name.
        value = valueCache.get(key.toString());
        // Long.MIN_VALUE from the cache counts as a miss; if the reflective read then fails, the
        // error is logged and Long.MIN_VALUE itself is returned.
        if (value == Long.MIN_VALUE) {
            try {
                value = ReflectionUtils.getField(Value.SpecialDateValues.class,
                        key.toString()).getLong(null);
            } catch (NoSuchFieldException e) {
							GlobalSystem.getLogFacility().error().write(e);
            } catch (IllegalAccessException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return Long.valueOf(value);
    }

    private ObjectToLongHashMap<String> valueCache;
}
