package com.zalrizo.protocol.fast.util;

/**
 * Byte helpers for the FAST codecs and their traces.
 */
public final class ByteUtil
{
  private ByteUtil()
  {
  }

  /**
   * Appends the eight bits of the low byte of b, most significant first.
   */
  public static StringBuilder appendAsBitString(StringBuilder sb, int b)
  {
    // The mask runs from 0x80 down to 0 in eight steps, so higher bits are ignored; the byte -1
    // prints as 11111111.
    for (int mask = 0x80; 0 != mask; mask >>= 1)
    {
      sb.append(0 != (b & mask) ? '1' : '0');
    }
    return sb;
  }

  /**
   * Appends the bytes as bit strings separated by spaces.
   */
  public static StringBuilder convertByteArrayToBitString(StringBuilder sb, byte[] bytes, int offset, int length)
  {
    for (int i = 0; i < length; i++)
    {
      if (0 < i)
      {
        sb.append(' ');
      }
      appendAsBitString(sb, bytes[offset + i]);
    }
    return sb;
  }

  public static String convertByteArrayToBitString(byte[] bytes, int offset, int length)
  {
    // Nine characters per byte: eight bits plus a separating space.
    return convertByteArrayToBitString(new StringBuilder(length * 9), bytes, offset, length).toString();
  }

  /**
   * True when every byte of the range is zero.
   */
  public static boolean isEmpty(byte[] bytes, int offset, int length)
  {
    // A zero length counts as empty.
    for (int i = offset, end = offset + length; i < end; i++)
    {
      if (0 != bytes[i])
      {
        return false;
      }
    }
    return true;
  }
}
