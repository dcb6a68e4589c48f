package com.zalrizo.util;

import java.io.IOException;

/**
 * Interface to allow compression of arbitrary byte arrays. There is NO
 * addressable latitude in the functions of the interface. I.e, for the given
 * byte array,
 *
 *  unzip(zip(it)).equals(it)
 *
 * must always hold.
 */
public interface ICompressor
{
  /**
   * Compress 'it'.
   */
  byte [] zip(byte [] it) throws IOException;

  /**
   * Exact opposite of zip();
   */
  byte [] unzip(byte [] it) throws IOException;
}
