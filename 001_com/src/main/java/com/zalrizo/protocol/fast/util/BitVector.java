package com.zalrizo.protocol.fast.util;

import com.zalrizo.util.AccessibleByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bytes of a FAST bit vector such as the presence map. Each byte carries seven bits, the
 * first bit in 0x40 of the first byte; the high bit 0x80 is the stop bit that marks the last byte
 * on the wire. Bits beyond the bytes held read as clear.
 */
public class BitVector extends AccessibleByteArrayOutputStream
{
  private static final int BITS_PER_BYTE = 7;
  private static final int STOP_BIT = 0x80;
  private static final int VALUE_BITS = 0x7F;

  public BitVector()
  {
    super();
  }

  /**
   * @param size the number of bits to make room for
   */
  public BitVector(int size)
  {
    // Rounds up to whole bytes of seven bits: 8 bits need (8 + 6) / 7 = 2 bytes, and 0 bits need
    // none.
    super((size + BITS_PER_BYTE - 1) / BITS_PER_BYTE);
  }

  /**
   * @return the number of bytes held
   */
  public final int length()
  {
    return count;
  }

  /**
   * Clears all bits, making room for the given number of bits.
   */
  public final void reset(int size)
  {
    reset();
    setCapacity((size + BITS_PER_BYTE - 1) / BITS_PER_BYTE);
  }

  /**
   * Sets the bit at the index, extending the vector with clear bytes as needed.
   */
  public final void set(int index)
  {
    final int byteIndex = index / BITS_PER_BYTE;
    while (count <= byteIndex)
    {
      write(0);
    }
    // Index 9 falls in byte 9 / 7 = 1 at mask 0x40 >> (9 % 7) = 0x10.
    buf[byteIndex] |= (byte) (0x40 >> (index % BITS_PER_BYTE));
  }

  public final boolean isSet(int index)
  {
    final int byteIndex = index / BITS_PER_BYTE;
    return byteIndex < count && 0 != (buf[byteIndex] & (0x40 >> (index % BITS_PER_BYTE)));
  }

  /**
   * Writes the vector without its trailing clear bytes, at least one byte, with the stop bit on
   * the last one.
   *
   * @return the number of bytes written
   */
  public final int writeToOut(OutputStream out) throws IOException
  {
    int n = count;
    // Trailing bytes with no value bits are dropped, but the test 1 < n always keeps the first
    // byte; n is 0 only when nothing is held.
    while (1 < n && 0 == (buf[n - 1] & VALUE_BITS))
    {
      n--;
    }
    if (0 == n)
    {
      out.write(STOP_BIT);
      return 1;
    }
    for (int i = 0; i < n - 1; i++)
    {
      // The stop bit is masked off every byte but the last, so it cannot end the vector early on
      // the wire.
      out.write(buf[i] & VALUE_BITS);
    }
    out.write((buf[n - 1] & VALUE_BITS) | STOP_BIT);
    return n;
  }

  public static final byte setStopBit(byte b)
  {
    return (byte) (b | STOP_BIT);
  }

  public static final void setStopBit(byte[] bytes)
  {
    setStopBit(bytes, bytes.length - 1);
  }

  public static final void setStopBit(byte[] bytes, int index)
  {
    bytes[index] |= (byte) STOP_BIT;
  }

  public String toString()
  {
    return ByteUtil.convertByteArrayToBitString(buf, 0, count);
  }
}
