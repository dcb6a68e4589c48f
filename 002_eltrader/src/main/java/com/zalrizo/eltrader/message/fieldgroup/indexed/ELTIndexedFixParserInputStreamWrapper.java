package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.util.AccessibleByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records every byte read since the last reset, so history positions are offsets from that reset,
 * not from the start of the stream.
 */
final
class ELTIndexedFixParserInputStreamWrapper implements IELTIndexedFixParserInputStream
{

  void setInputStream( InputStream i_source )
  {
    source_ = i_source;
    resetHistory();
  }
  
  public AccessibleByteArrayOutputStream getHistory()
  {
    return history_;
  }

  @Override
  public void resetHistory()
  { history_.reset();
  }

  @Override
  public int read() throws IOException
  {
    int nextChar = source_.read();
    // End of stream is not recorded, so the history length equals the number of bytes consumed.
    if( nextChar >= 0 )
      history_.write( nextChar );
    return nextChar;
  }
  
  @Override
  public   byte[]   getHistoryBuffer()
  {
    return history_.getBuffer();
  }
  
  @Override
  public   int      getHistoryLength()  
  { 
    return history_.getLength();
  }
  
  /** Input stream to parse.
   */
  protected InputStream source_;
  
  /** As long as the parsing, dumps read data to buffer, 
   *  in order to display context in case of error and enable handling garbage.
   */
  protected final AccessibleByteArrayOutputStream history_ = new AccessibleByteArrayOutputStream(1024);

}
