/*
 * Contract for a byte array field value, set whole or appended through OutputStream-style write
 * calls, with length, capacity and reset control.
 */
package com.zalrizo.protocol.fast.value;

import java.io.IOException;

public interface IByteVectorValue extends IPrimitiveValue {

    byte[] getBytes();

    void set(byte[] bytes);

    void set(byte[] bytes, int length);

    int getBytesLength();

    int getCapacity();

    boolean setCapacity(int capacity);

    void reset();

    void write(int b) throws IOException;

    void write(byte[] b) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;

}
