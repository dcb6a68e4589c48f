/*
 * Typed reads of ints, longs, UTF strings and other primitives from a recovery stream, plus a
 * close that declares no checked exception.
 */
package com.zalrizo.util.data.failoverdb;

import java.io.IOException;

public interface ISQLDBRecoveryInputStream {
    int readInt() throws IOException;

    public long readLong() throws IOException;

    public String readUTF() throws IOException;

    public byte readByte() throws IOException;

    public boolean readBoolean() throws IOException;

    public short readShort() throws IOException;

    public float readFloat() throws IOException;

    public double readDouble() throws IOException;

    public void closeStream();
}
