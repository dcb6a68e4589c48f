package com.zalrizo.protocol.fast.util;

/**
 * Reads the bits of a bit vector one after the other, as the decoder walks the fields of a
 * template through the presence map.
 */
public final class BitVectorReader
{
  private final BitVector vector;
  private int index;

  public BitVectorReader(BitVector vector)
  {
    this.vector = vector;
  }

  public BitVector getBitVector()
  {
    return vector;
  }

  /**
   * Returns the next bit and moves past it.
   */
  public boolean read()
  {
    // Past the held bytes, read returns false, since those bits read as clear.
    return vector.isSet(index++);
  }

  /**
   * True when a bit not yet read is set.
   */
  public boolean hasMoreBitsSet()
  {
    // Each byte holds seven bits, so a two-byte vector has bits 0 to 13 to scan.
    for (int i = index, n = vector.length() * 7; i < n; i++)
    {
      if (vector.isSet(i))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts reading again at the first bit.
   */
  public void reset()
  {
    index = 0;
  }

  public String toString()
  {
    return vector + " (read " + index + ")";
  }
}
