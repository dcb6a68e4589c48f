/*
 * Array field of strings, read and replaced as a whole String array.
 */
package com.zalrizo.protocol.fast.value;

public interface IStringArrayValue extends IArrayValue {

    String[] toArray();

    void set(final String[] values);

}
