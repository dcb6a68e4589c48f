package com.zalrizo.bytes;

import java.nio.ByteBuffer;

/**
 * Writes itself into the given buffer
 */
public interface ISerializableToByteBuffer {

  /**
   * The caller supplies sendBuffer, and implementations write into it.
   */
  void serialize(ByteBuffer sendBuffer);

}
