package com.zalrizo.protocol.fast.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 *  Passes every byte written to it on to another stream and keeps a copy
 *  of it, which toString shows as a bit string.
 */

@Deprecated
public class RecordingOutputStream extends OutputStream
{
  /** This is the other OutputStream. */
  private OutputStream out;

  /** This is the buffer that holds the stored bytes. */
  private byte[] buffer;

  /** This is the number of bytes written to the buffer. */
  private int count;

  public RecordingOutputStream(OutputStream out)
  {
    this.buffer = new byte[1024];
    this.count = 0;
    this.out = out;
  }

  public void write(int value) throws IOException
  {
    // Each write also keeps a copy in the buffer, which grows when it is full.
    if (count == buffer.length)
      buffer = Arrays.copyOf(buffer, buffer.length * 2);
    buffer[count++] = (byte) value;
    out.write(value);
  }

  public String toString()
  {
    return ByteUtil
        .convertByteArrayToBitString(this.buffer, 0, this.count);
  }

  /**
   * Only resets the recorded count; bytes already passed to the other stream are unaffected.
   */
  public void clear()
  {
    this.count = 0;
  }
}
