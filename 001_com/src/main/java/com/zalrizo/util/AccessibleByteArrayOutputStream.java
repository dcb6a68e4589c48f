package com.zalrizo.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class implements an output stream in which the data is written into a
 * byte array. The buffer automatically grows as data is written to it. The
 * data can be retrieved using <code>toByteArray()</code> and
 * <code>toString()</code>. The underlying buffer is directly accessible via
 * <code>getBuffer()</code> and its capacity can be set via
 * <code>setCapacity()</code>.
 * <P>
 * Closing a <tt>AccessibleByteArrayOutputStream</tt> has no effect. The methods in
 * this class can be called after the stream has been closed without generating
 * an <tt>IOException</tt>.
 */
public class AccessibleByteArrayOutputStream extends OutputStream implements Appendable {
    /**
     * The buffer where data is stored.
     */
    protected byte buf[];

    /** The number of valid bytes in the buffer. */
    protected int count;

    /**
     * Creates a new byte array output stream. The buffer capacity is initially
     * 32 bytes, though its size increases if necessary.
     */
    public AccessibleByteArrayOutputStream() {
        // Thirty-two bytes is only a starting point; grow() doubles from there as writes need more
        // room.
        this(32);
    }

    /**
     * Creates a new byte array output stream, with a buffer capacity of the
     * specified size, in bytes.
     *
     * @param size
     *            the initial size.
     * @exception IllegalArgumentException
     *                if size is negative.
     */
    public AccessibleByteArrayOutputStream(int size) {
        // Zero is accepted and gives an empty buffer; grow() then takes the requested size because
        // doubling zero stays zero.
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        buf = new byte[size];
    }

    /**
     * Returns the live array, not a copy, so later writes or growth may replace it; only the first
     * getLength() bytes hold data.
     */
    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCapacity() {
        return buf.length;
    }

    public final int getLength() {
        return size();
    }

    /**
     * Only ever enlarges the buffer and returns false when the request is not larger, so count
     * stays valid.
     */
    public boolean setCapacity(int newCapacity) {
        if (newCapacity > buf.length) {
            buf = Arrays.copyOf(buf, newCapacity);
            return true;
        }
        return false;
    }

    /**
     * Comparing the difference rather than the values keeps this correct once count plus a length
     * wraps past Integer.MAX_VALUE.
     */
    private void ensureCapacity(int minCapacity) {
        // overflow-conscious code
        if (minCapacity - buf.length > 0)
            grow(minCapacity);
    }

    /**
     * Increases the capacity to ensure that it can hold at least the number of
     * elements specified by the minimum capacity argument.
     *
     * @param minCapacity
     *            the desired minimum capacity
     */
    private void grow(int minCapacity) {
        // overflow-conscious code
        int newCapacity = buf.length << 1; // grow by 100% of itself
        // When doubling falls short, for example a capacity of 32 with 100 bytes needed, the
        // buffer grows to exactly 100 instead of 64.
        if (newCapacity - minCapacity < 0)
            newCapacity = minCapacity;
        // A negative capacity here means the doubling overflowed; a negative minCapacity means the
        // requested size itself overflowed and cannot be met.
        if (newCapacity < 0) {
            if (minCapacity < 0) // overflow
                throw new OutOfMemoryError();
            newCapacity = Integer.MAX_VALUE;
        }

        buf = Arrays.copyOf(buf, newCapacity);
    }

    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param b
     *            the byte to be written.
     */
    @Override
    public void write(int b) {
        // Capacity is checked before the store so the index count is always inside the array.
        ensureCapacity(count + 1);
        buf[count] = (byte) b;
        count += 1;
    }

    /**
     * Does no capacity check, so callers must call ensureCapacity for the full run first, as
     * append does.
     */
    private void appendByte(byte b) {
        buf[count++] = b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array starting at
     * offset <code>off</code> to this byte array output stream.
     *
     * @param b
     *            the data.
     * @param off
     *            the start offset in the data.
     * @param len
     *            the number of bytes to write.
     */
    @Override
    public void write(byte b[], int off, int len) {
        // The last test is written as a difference so that a sum of off and len above
        // Integer.MAX_VALUE still reports out of bounds.
        if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) - b.length > 0)) {
            throw new IndexOutOfBoundsException();
        }

        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Writes the complete contents of this byte array output stream to the
     * specified output stream argument, as if by calling the output stream's
     * write method using <code>out.write(buf, 0, count)</code>.
     *
     * @param out
     *            the output stream to which to write the data.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    /**
     * Resets the <code>count</code> field of this byte array output stream to
     * zero, so that all currently accumulated output in the output stream is
     * discarded. The output stream can be used again, reusing the already
     * allocated buffer space.
     */
    public void reset() {
        // The buffer is kept at its current capacity and the old bytes stay in it until
        // overwritten.
        count = 0;
    }

    /**
     * Creates a newly allocated byte array. Its size is the current size of
     * this output stream and the valid contents of the buffer have been copied
     * into it.
     *
     * @return the current contents of this output stream, as a byte array.
     */
    public byte toByteArray()[] {
        return Arrays.copyOf(buf, count);
    }

    /**
     * Returns the current size of the buffer.
     *
     * @return the value of the <code>count</code> field, which is the number of
     *         valid bytes in this output stream.
     */
    public int size() {
        return count;
    }

    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the platform's default character encoding.
     *
     * @return String translated from the buffer's contents.
     */
    @Override
    public String toString() {
        // Decodes only the first count bytes; bytes beyond that from before a reset are ignored.
        return new String(buf, 0, count);
    }

    /**
     * Converts the buffer's contents into a string by decoding the bytes using
     * the specified charset. The length of the new <tt>String</tt> is a
     * function of the charset, and hence may not be equal to the length of the
     * byte array.
     *
     * @param charsetName
     *            the name of a supported charset
     * @return String decoded from the buffer's contents.
     * @exception UnsupportedEncodingException
     *                if the named charset is not supported
     */
    public String toString(String charsetName) throws UnsupportedEncodingException {
        return new String(buf, 0, count, charsetName);
    }

    /**
     * Creates a newly allocated string. Its size is the current size of the
     * output stream and the valid contents of the buffer have been copied into
     * it. Each character <i>c</i> in the resulting string is constructed from
     * the corresponding element <i>b</i> in the byte array such that:
     *
     * <pre>
     * c == (char)(((hibyte &amp; 0xff) &lt;&lt; 8) | (b &amp; 0xff))
     * </pre>
     *
     * @deprecated This method does not properly convert bytes into characters.
     *             Use <code>toString(String enc)</code>, which takes an
     *             encoding-name argument, or <code>toString()</code>, which
     *             uses the platform's default character encoding.
     * @param hibyte
     *            the high byte of each resulting Unicode character.
     * @return the current contents of the output stream, as a string.
     */
    @Deprecated
    public String toString(int hibyte) {
        // Passes hibyte as the high half of every char, so this is the deprecated String
        // constructor and not an offset.
        return new String(buf, hibyte, 0, count);
    }

    /**
     * Closing a <tt>AccessibleByteArrayOutputStream</tt> has no effect. The
     * methods in this class can be called after the stream has been closed
     * without generating an <tt>IOException</tt>.
     */
    @Override
    public void close() throws IOException {
    }

    //
    //  ---------------------------------------------------------------------------
    //  Appendable interface implementation
    //  ---------------------------------------------------------------------------
    //
    @Override
    public Appendable append(CharSequence csq) throws IOException {
        // A null csq throws here when its length is read.
        return append(csq, 0, csq.length());
    }

    /**
     * Each char is cut to its low 8 bits, so any character above 0xFF loses its high byte; end
     * below start leaves the content unchanged.
     */
    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        // Reserves room for the whole range once so the unchecked appendByte calls in the loop
        // stay inside the buffer.
        ensureCapacity(count + end - start);
        for (int i = start; i < end; i++) {
            appendByte((byte) csq.charAt(i));
        }
        return this;
    }

    @Override
    public Appendable append(char c) throws IOException {
        // Goes through write(int), which also cuts the char to one byte and checks capacity.
        write((byte) c);
        return this;
    }

}
