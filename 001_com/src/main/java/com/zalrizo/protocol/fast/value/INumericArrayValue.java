/*
 * Array field of longs, read and replaced as a whole array.
 */
package com.zalrizo.protocol.fast.value;

public interface INumericArrayValue extends IArrayValue {

    long[] toArray();

    void set(long[] values);

}
