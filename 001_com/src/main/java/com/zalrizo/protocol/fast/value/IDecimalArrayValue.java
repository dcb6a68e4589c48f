/*
 * Array field of decimals, read or set as doubles or decimal holders.
 */
package com.zalrizo.protocol.fast.value;

public interface IDecimalArrayValue extends IArrayValue {

    double[] toDoubleArray();

    void set(double[] array);

    IDecimalValue[] toArray();

    void set(IDecimalValue[] array);

}
