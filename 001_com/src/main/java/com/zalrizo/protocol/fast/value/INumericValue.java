/*
 * Integer numeric field contract with int and long access, plus computing and applying deltas.
 */
package com.zalrizo.protocol.fast.value;

public interface INumericValue extends IPrimitiveValue {

    int toInt();

    void set(int value);

    long toLong();

    void set(long value);

    void calculateDelta(INumericValue target);

    void applyDeltaToValue(INumericValue delta);

}
