/*
 * Compresses byte arrays with GZIP, writing the original length as an int ahead of the data inside
 * the compressed stream and checking it on unzip. One output and one input stream are kept between
 * calls and reset for each, so calls on an instance share them and one must finish before the next
 * starts. A buffer grown past its limit is dropped after the call, so one large payload does not
 * keep its memory.
 */
package com.zalrizo.util;

import com.zalrizo.bytes.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class reuses internal ByteArray Input & OutputStreams to avoid over-allocation of internal buffers inside
 * those classes.  Rules of the avoiding thumb with those classes is internal buffers would grow to accommodate the largest
 * amount of data passed into the class by the caller but would never shrink after each {@link #reset} call. This simple
 * heuristic approximates reuse of internal buffers, and in cases of multiple threads would still cause a slightly decreased
 * allocation rate, mainly in cases where input size is similar among-em.
 */
public class GZipCompressor implements ICompressor {

  /**
   * Sizes above which the kept output or input buffer is discarded after a call instead of reused.
   */
  private static final int outputBufferLimit = 256 * 1024;
  private static final int inputBufferLimit = 128 * 1024;

  private ReusableByteArrayOutputStream outputBuffer;
  private ReusableByteArrayInputStream inputBuffer;
  /**
   * Chunk size for copying decompressed bytes in unzip.
   */
  private final byte[] copyBuffer = new byte[2 * 1024];

  private ByteArrayOutputStream borrowOutputStream() {
    return borrowSizedOutputStream(1024);
  }

  /**
   * On later calls, reset empties the kept stream before ensure may swap its array, so no earlier
   * bytes reach the new result.
   */
  private ByteArrayOutputStream borrowSizedOutputStream(int ensuredSize) {
    if (outputBuffer == null) {
      outputBuffer = new ReusableByteArrayOutputStream(ensuredSize);
    } else {
      outputBuffer.reset();
      outputBuffer.ensure(ensuredSize);
    }
    return outputBuffer;
  }

  /**
   * The kept stream reads straight from the caller's array and keeps referring to it after the
   * call, unless trimming drops it for exceeding inputBufferLimit.
   */
  private ByteArrayInputStream borrowInputStream(byte[] initialContent) {
    if (inputBuffer == null) {
      inputBuffer = new ReusableByteArrayInputStream(initialContent);
    } else {
      inputBuffer.reset(initialContent);
    }
    return inputBuffer;
  }

  private void trimOutputBuffer() {
    if (outputBuffer != null && outputBuffer.getBufferSize() > outputBufferLimit) {
      outputBuffer = null;
    }
  }

  private void trimInputBuffer() {
    if (inputBuffer != null && inputBuffer.getBufferSize() > inputBufferLimit) {
      inputBuffer = null;
    }
  }

  // use with care!!!
  @Override
  public byte[] zip(byte[] source) throws IOException {
    // Null and empty arrays come back as given, with no length header.
    if (source == null || source.length == 0)
      return source;
    ByteArrayOutputStream os = borrowOutputStream();
    GZIPOutputStream go = new GZIPOutputStream(os);
    // The length sits inside the compressed data ahead of the payload, so unzip can size its
    // buffer and verify the result.
    ByteUtils.putInt(go, source.length);
    go.write(source);
    go.close();
    // toByteArray copies, so the returned array does not share memory with the reused buffer.
    byte[] result = os.toByteArray();
    trimOutputBuffer();
    return result;
  }

  @Override
  public byte[] unzip(byte[] source) throws IOException {
    if (source == null || source.length == 0)
      return source;
    GZIPInputStream gi = new GZIPInputStream(borrowInputStream(source));
    int inLen = ByteUtils.getInt(gi);
    if (inLen < 0)
      throw new IllegalArgumentException("Incorrect read lengths: expected "+inLen);
    // The starting capacity is capped at outputBufferLimit, so a large declared length does not
    // force a large allocation before any data is read. The stream still grows if more arrives.
    ByteArrayOutputStream os = borrowSizedOutputStream(Math.min(inLen, outputBufferLimit));
    int read;
    long total = 0;
    while (-1 != (read = gi.read(copyBuffer, 0, copyBuffer.length))) {
      total += read;
      // Fails as soon as more bytes arrive than the header declared, before they are written.
      if (total > inLen) {
        trimInputBuffer();
        trimOutputBuffer();
        throw new IllegalArgumentException("Incorrect read lengths: expected "+inLen+", was more than "+inLen);
      }
      os.write(copyBuffer, 0, read);
    }
    trimInputBuffer();
    byte[] result = os.toByteArray();
    // A stream shorter than declared is caught after copying: a header of 10 with 8 data bytes
    // fails with "was 8".
    if (result.length != inLen)
      throw new IllegalArgumentException("Incorrect read lengths: expected "+inLen+", was "+result.length);
    trimOutputBuffer();
    return result;
  }

  static class ReusableByteArrayInputStream extends ByteArrayInputStream {

    public ReusableByteArrayInputStream(byte[] buf) {
      super(buf);
    }

    /**
     * Points the stream at a new array and rewinds position, end and mark, so the whole array is
     * readable without copying it.
     */
    public ReusableByteArrayInputStream reset(byte[] newContent) {
      buf = newContent;
      pos = 0;
      count = buf.length;
      mark = 0;
      return this;
    }

    public int getBufferSize() {
      return buf.length;
    }
  }

  static class ReusableByteArrayOutputStream extends ByteArrayOutputStream {

    public ReusableByteArrayOutputStream(int size) {
      super(size);
    }

    /**
     * Swaps in a larger array only when needed and drops the old contents, so it is called right
     * after reset. It is synchronized like ByteArrayOutputStream's own methods.
     */
    public synchronized void ensure(int ensuredSize) {
      if (buf.length < ensuredSize) {
        buf = new byte[ensuredSize];
      }
    }

    public int getBufferSize() {
      return buf.length;
    }
  }

  /**
   * Round-trips five random arrays, of 5 KiB and 5 MiB, through the compressor returned by
   * ThreadSafeCompressor.getInstance() and prints whether each comes back equal.
   */
  public static void main(String[] args) throws IOException {
    byte[] source = randomBytes(5 * 1024 * 1024);
    byte[] smallSource1 = randomBytes(5 * 1024);
    byte[] largeSource = randomBytes(5 * 1024 * 1024);
    byte[] smallSource2 = randomBytes(5 * 1024);
    byte[] overSource = randomBytes(5 * 1024 * 1024);
    ICompressor c = ThreadSafeCompressor.getInstance();
    System.out.println("!!! AD_TEMP " + Arrays.equals(source, c.unzip(c.zip(source))));
    System.out.println("!!! AD_TEMP " + Arrays.equals(smallSource1, c.unzip(c.zip(smallSource1))));
    System.out.println("!!! AD_TEMP " + Arrays.equals(largeSource, c.unzip(c.zip(largeSource))));
    System.out.println("!!! AD_TEMP " + Arrays.equals(smallSource2, c.unzip(c.zip(smallSource2))));
    System.out.println("!!! AD_TEMP " + Arrays.equals(overSource, c.unzip(c.zip(overSource))));
  }

  private static byte[] randomBytes(int size) {
    byte[] buf = new byte[size];
    new Random().nextBytes(buf);
    return buf;
  }
}
