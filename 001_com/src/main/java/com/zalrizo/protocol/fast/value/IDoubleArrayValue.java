/*
 * Array field of doubles, exchanged as primitive doubles or double holders.
 */
package com.zalrizo.protocol.fast.value;

public interface IDoubleArrayValue extends IArrayValue {

    double[] toDoubleArray();

    void set(double[] values);

    IDoubleValue[] toArray();

    void set(IDoubleValue[] values);

}
