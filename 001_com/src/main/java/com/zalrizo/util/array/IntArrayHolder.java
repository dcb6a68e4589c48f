/*
 * Wraps an int array so that equals and hashCode follow its contents, letting it serve as a
 * HashMap key; valueOf reuses one shared holder for every empty array.
 */
package com.zalrizo.util.array;

import com.zalrizo.util.EmptyArrays;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * 对数组的重写equals方法和hashCode方法。主要的目的是为了把这个数组作为HashMap的key值。
 */
public class IntArrayHolder {

    private static final IntArrayHolder EMPTY_HOLDER = new IntArrayHolder(EmptyArrays.INT_ARRAY);

    public static IntArrayHolder valueOf(@Nonnull int[] array) {
        return array.length == 0 ? EMPTY_HOLDER : new IntArrayHolder(array);
    }

    private final int[] values;

    public IntArrayHolder(int[] values) {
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
        if (!(obj instanceof IntArrayHolder)) {
            return false;
        }
        IntArrayHolder holder = (IntArrayHolder) obj;
        // Compares contents, so holders over two distinct arrays {1,2} and {1,2} are equal, which
        // matches the Arrays.hashCode used above.
        return Arrays.equals(values, holder.values);
    }

    public int[] get() {
        return values;
    }
}
