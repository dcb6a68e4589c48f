package com.zalrizo.protocol.fast.value;

/**
 * Representation of a Value which should support any Double value with simple methods to set it.
 */
public interface IDecimalValue extends IDoubleValue, IScaledNumber {
}
