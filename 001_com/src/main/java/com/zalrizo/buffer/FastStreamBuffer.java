/*
 * Provides paired object-stream adapters. Output appends primitives and objects into a growable
 * byte array, and Input reads them back from an InputStream, using ByteUtils for multi-byte
 * values. An object is framed as a four-byte length written with writeInt, followed by its Java
 * serialization bytes. Input.readObject reads that length, fills a reusable in-memory stream with
 * exactly that many bytes, and deserializes from it. Each Output keeps a count of valid bytes that
 * getBuffer, size and toByteArray expose, and reset rewinds it to empty while keeping the
 * capacity. The ObjectInput and ObjectOutput methods that are not supported throw
 * IllegalStateException.
 */
package com.zalrizo.buffer;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.GlobalSystem;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * 流缓存
 */
public class FastStreamBuffer {

    /**
     * Reads every primitive directly from source; fastBuffer is used only by readObject and holds
     * the bytes of one object at a time.
     */
    public static class Input implements ObjectInput {

        private final InputStream source;

        private final FastByteArrayInputStream fastBuffer;

        public Input(InputStream source) {
            this.source = source;
            this.fastBuffer = new FastByteArrayInputStream();
        }

        public final int readInt() throws IOException {
            return ByteUtils.getInt(source);
        }

        public boolean readBoolean() throws IOException {
            // Any nonzero byte counts as true, matching Output.writeBoolean, which writes 1 or 0.
            int b = source.read();
            return b != 0;
        }

        public byte readByte() throws IOException {
            return (byte) source.read();
        }

        public char readChar() throws IOException {
            // A char is read as the two-byte short that Output.writeChar writes, then
            // reinterpreted as unsigned.
            return (char) readShort();
        }

        public double readDouble() throws IOException {
            // Reads the eight bytes written by writeDouble and rebuilds the double from its raw
            // bit pattern.
            return Double.longBitsToDouble(readLong());
        }

        public float readFloat() throws IOException {
            return Float.intBitsToFloat(readInt());
        }

        public void readFully(byte[] b, int off, int len) throws IOException {

            // source.read may return fewer bytes than asked, so this loops until len bytes are in
            // place; a -1 before then raises EOFException instead of leaving the array partly
            // filled.
            int total = 0;
            while (total < len) {
                int read = source.read(b, off + total, len - total);
                if (read == -1)
                    throw new EOFException();
                total += read;
            }
        }

        public void readFully(byte[] b) throws IOException {
            readFully(b, 0, b.length);
        }

        public String readLine() throws IOException {
            throw new IllegalStateException();
        }

        public long readLong() throws IOException {
            return ByteUtils.getLong(source);
        }

        public short readShort() throws IOException {
            return ByteUtils.getShort(source);
        }

        public int readUnsignedByte() throws IOException {
            throw new IllegalStateException();
        }

        public int readUnsignedShort() throws IOException {
            throw new IllegalStateException();
        }

        public String readUTF() throws IOException {
            throw new IllegalStateException();
        }

        public int skipBytes(int n) throws IOException {
            throw new IllegalStateException();
        }

        @Override
        public int available() throws IOException {
            throw new IllegalStateException();
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public int read() throws IOException {
            return source.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return source.read(b, off, len);
        }

        /**
         * Synchronized because every call reuses the single fastBuffer, so two concurrent calls
         * would overwrite each other's bytes.
         */
        @Override
        public synchronized Object readObject() throws ClassNotFoundException, IOException {
            Object o = null;
            // Reads the length prefix that Output.writeObject writes before the serialized bytes;
            // for a 37-byte payload it is 37, and exactly 37 bytes are then pulled from source, so
            // the next read starts right after this object.
            int sz = readInt();
            readFully(fastBuffer.assign(sz), 0, sz);
            try {
                // A new ObjectInputStream per object matches Output, which writes a fresh stream
                // header for each object; an IOException while decoding is logged and null is
                // returned, with the payload already consumed from source.
                o = new ObjectInputStream(fastBuffer).readObject();
            } catch (IOException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
            return o;
        }

        @Override
        public long skip(long n) throws IOException {
            throw new IllegalStateException();
        }

        /**
         * ByteArrayInputStream whose array is reused across objects, so readObject does not
         * allocate a new buffer for each one.
         */
        private static class FastByteArrayInputStream extends ByteArrayInputStream {

            public FastByteArrayInputStream() {
                super(new byte[100]);
            }

            public byte[] assign(int sz) {
                // Grows only when the payload does not fit, to (sz + 1) * 2; for example, sz 150
                // over the initial 100 gives 302. Smaller payloads reuse the array, and old bytes
                // past sz are ignored because count is set to sz.
                if (sz > buf.length)
                    buf = new byte[(sz + 1) * 2];
                count = sz;
                pos = 0;
                return buf;
            }

            @Override
            public int read() {
                if (pos >= count)
                    return -1;

                return buf[pos++] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) {

                if (pos >= count)
                    return -1;

                // Clamps the request to what is left; for example, count 10, pos 8 and len 5
                // copies 2 bytes.
                if (pos + len > count)
                    len = count - pos;

                if (len <= 0)
                    return 0;

                System.arraycopy(buf, pos, b, off, len);
                pos += len;
                return len;
            }
        }
    }

    /**
     * buffer holds count valid bytes; each checked write method ensures room, copies its data at
     * count and then advances count.
     */
    public static class Output implements ObjectOutput {

        private byte[] buffer;

        private int count;

        /**
         * Scratch array for String.getChars in writeBytes and writeChars, grown to (len + 2) * 2
         * when a longer string arrives.
         */
        private char[] charBuffer = new char[100];

        /**
         * Scratch stream that holds one serialized object before it is copied into buffer after
         * its length.
         */
        private final AccessibleByteArrayOutputStream byteStream;

        public Output(int bufferSize) {
            buffer = new byte[bufferSize];
            byteStream = new AccessibleByteArrayOutputStream(200);
        }

        @Override
        public void close() throws IOException {
        }

        /**
         * Synchronized because byteStream is shared. reset drops the previous object, and the size
         * must be known before writeInt, so the object is fully serialized before anything reaches
         * buffer; an IOException is logged instead of thrown.
         */
        @Override
        public synchronized void writeObject(Object o) throws IOException {
            try {

                byteStream.reset();
                ObjectOutputStream os = new ObjectOutputStream(byteStream);

                os.writeObject(o);

                os.flush();
                os.close();

                writeInt(byteStream.size());
                write(byteStream.getBuffer(), 0, byteStream.size());
            } catch (IOException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        public final void write(byte[] b, int off, int len) throws IOException {

            int newcount = count + len;
            // Growth rule shared by every checked write: when newcount passes the capacity, the
            // array becomes (newcount + 1) * 2 and the first count bytes are copied over. For
            // example, capacity 4, count 3 and a 4-byte write give newcount 7 and a 16-byte array.
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            System.arraycopy(b, off, buffer, count, len);
            count = newcount;
        }

        public final void write(int b) throws IOException {
            writeByte(b);
        }

        public final void writeBoolean(boolean v) throws IOException {

            int newcount = count + 1;
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            buffer[count] = (byte) (v ? 1 : 0);
            count = newcount;
        }

        public final void writeByte(int v) throws IOException {

            int newcount = count + 1;
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            buffer[count] = (byte) v;
            count = newcount;
        }

        /**
         * Writes without a capacity check, so callers must grow buffer first, as writeBytes does
         * for the whole string.
         */
        public final void writeByteNoCheck(int v) throws IOException {
            buffer[count++] = (byte) v;
        }

        public final void writeBytes(String s) throws IOException {

            // Each char keeps only its low eight bits, giving one byte per char; capacity for all
            // len bytes is ensured once, so the loop can use the unchecked write.
            int len = s.length(), newcount = count + len;

            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            if (charBuffer.length < len)
                charBuffer = new char[(len + 2) * 2];

            s.getChars(0, len, charBuffer, 0);
            for (int i = 0; i < len; i++)
                writeByteNoCheck(charBuffer[i]);
        }

        public final void writeChar(int v) throws IOException {
            writeShort(v);
        }

        public final void writeChars(String s) throws IOException {

            // each char is written as two bytes
            int len = s.length(), newcount = count + len * 2;

            // Capacity is reserved for len * 2 bytes up front, which is what lets
            // writeShortNoCheck run inside the loop.
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            if (charBuffer.length < len)
                charBuffer = new char[(len + 2) * 2];

            s.getChars(0, len, charBuffer, 0);
            for (int i = 0; i < len; i++)
                writeShortNoCheck(charBuffer[i]);
        }

        public final void writeDouble(double v) throws IOException {
            // Raw bits keep the exact NaN payload, whereas writeFloat's floatToIntBits maps every
            // NaN to one canonical pattern.
            writeLong(Double.doubleToRawLongBits(v));
        }

        public final void writeFloat(float v) throws IOException {
            writeInt(Float.floatToIntBits(v));
        }

        public final void writeShort(int v) throws IOException {

            int newcount = count + 2;
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            ByteUtils.shortToBytes((short) v, buffer, count);
            count = newcount;
        }

        /**
         * Unchecked two-byte write, called only by writeChars after it has reserved capacity.
         */
        public final void writeShortNoCheck(int v) throws IOException {
            ByteUtils.shortToBytes((short) v, buffer, count);
            count += 2;
        }

        public final void writeUTF(String str) throws IOException {
            throw new IllegalStateException();
        }

        public final void write(byte[] data) {

            int newcount = count + data.length;
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            System.arraycopy(data, 0, buffer, count, data.length);
            count = newcount;
        }

        public final void writeInt(int v) {

            int newcount = count + 4;
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            ByteUtils.intToBytes(v, buffer, count);
            count = newcount;
        }

        public final void writeLong(long v) {

            int newcount = count + 8;
            if (newcount > buffer.length) {

                byte[] newbuf = new byte[(newcount + 1) * 2];

                System.arraycopy(buffer, 0, newbuf, 0, count);
                buffer = newbuf;
            }

            ByteUtils.longToBytes(v, buffer, count);
            count = newcount;
        }

        @Override
        public final void flush() {
        }

        /**
         * Only rewinds count; the array and its capacity stay, so bytes in an array taken earlier
         * from getBuffer can be overwritten by later writes.
         */
        public final void reset() {
            count = 0;
        }

        /**
         * Returns the internal array itself, which may be longer than size(); only the first
         * size() bytes are valid, and a later growth replaces the array.
         */
        public final byte[] getBuffer() {
            return buffer;
        }

        public final int size() {
            return count;
        }

        public final byte[] toByteArray() {
            // Copies exactly count bytes, so the result does not change with later writes.
            byte[] copy = new byte[count];
            System.arraycopy(buffer, 0, copy, 0, count);
            return copy;
        }
    }

}
