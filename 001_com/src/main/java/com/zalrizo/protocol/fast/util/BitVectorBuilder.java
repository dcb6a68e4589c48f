package com.zalrizo.protocol.fast.util;

import com.zalrizo.util.AccessibleByteArrayOutputStream;

/**
 * Builds the presence map of a message while its fields are encoded, and holds the stream that
 * the encoded presence map is written to.
 */
public final class BitVectorBuilder
{
  private BitVector vector;
  private final AccessibleByteArrayOutputStream conversionStream = new AccessibleByteArrayOutputStream();

  /**
   * @param size the number of bits (fields) to make room for
   */
  public BitVectorBuilder(int size)
  {
    reset(size);
  }

  public void set(int index)
  {
    vector.set(index);
  }

  public BitVector getBitVector()
  {
    return vector;
  }

  public AccessibleByteArrayOutputStream getConversionStream()
  {
    return conversionStream;
  }

  /**
   * Clears all bits and the conversion stream, making room for the given number of bits.
   */
  public void reset(int size)
  {
    // The first call creates the vector; later calls clear and reuse it.
    if (null == vector)
    {
      vector = new BitVector(size);
    }
    else
    {
      vector.reset(size);
    }
    // The conversion stream is cleared too, so no bytes from the previous message remain in it.
    conversionStream.reset();
  }
}
