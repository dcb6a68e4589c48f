/*
 * Wraps a boolean array so that equals and hashCode follow its contents, letting it serve as a
 * HashMap key; valueOf reuses one shared holder for every empty array.
 */
package com.zalrizo.util.array;

import com.zalrizo.util.EmptyArrays;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * 对数组的重写equals方法和hashCode方法。主要的目的是为了把这个数组作为HashMap的key值。
 */
public class BooleanArrayHolder {

    private static final BooleanArrayHolder EMPTY_HOLDER = new BooleanArrayHolder(EmptyArrays.BOOLEAN_ARRAY);

    public static BooleanArrayHolder valueOf(@Nonnull boolean[] array) {
        return array.length == 0 ? EMPTY_HOLDER : new BooleanArrayHolder(array);
    }

    /**
     * Holds the caller's array itself, so changing its contents while it is a map key changes
     * hashCode and can lose the entry.
     */
    private final boolean[] values;

    public BooleanArrayHolder(boolean[] values) {
        this.values = values;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BooleanArrayHolder)) {
            return false;
        }
        BooleanArrayHolder holder = (BooleanArrayHolder) obj;
        return Arrays.equals(values, holder.values);
    }

    public boolean[] get() {
        return values;
    }
}
