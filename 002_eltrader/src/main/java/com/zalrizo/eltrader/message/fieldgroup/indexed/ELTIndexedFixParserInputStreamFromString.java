/*
 * Serves a fixed byte array as a parser input stream. The history is the array itself, and its
 * valid length is how far reading has reached. The String constructor converts the text to ASCII
 * bytes through setData, which also rewinds to the start.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.EmptyArrays;

import java.io.IOException;

import javax.annotation.Nonnull;

public
final
class
  ELTIndexedFixParserInputStreamFromString implements IELTIndexedFixParserInputStream
{
  public
  ELTIndexedFixParserInputStreamFromString( @Nonnull final String i_text )
  { setData( com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.asciiStringToBytes( i_text ) );
  }
  
  ELTIndexedFixParserInputStreamFromString(){}
  
  void setData( @Nonnull byte i_data[] )
  { data = i_data;
    resetHistory();
  }
  
  @Override
  public void resetHistory()
  {
    readPosition = 0;
  }
  
  @Override
  public int read() throws IOException
  {
    if( readPosition < data.length )
      return data[ readPosition++ ] & 0xff;
    return -1;
  }
  
  @Override
  public   byte[]   getHistoryBuffer()
  {
    return data;
  }
  
  @Override
  public   int      getHistoryLength()
  {
    return readPosition;
  }
  
  private @Nonnull byte data[] = EmptyArrays.BYTE_ARRAY;
  private          int readPosition = 0;
}
