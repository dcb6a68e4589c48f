/*
 * Validates and builds the trailer values of a FIX-style message held in a byte array. The
 * checksum is the sum of the covered bytes modulo 256, written as three ASCII digits by
 * writeCrcDigits. checkFIXCRC recomputes that sum into a caller-supplied scratch array and
 * compares it with the stored digits. Body length is checked by finding the '9=' field after the
 * begin string and comparing its parsed value with the span from that field's SOH to the checksum
 * field.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.ByteUtilityFunctions;

public final class ELTIndexedFixUtilities
{

  /**
   * The sum stops WHOLE_CRC_FIELD_LENGTH bytes before end, so the checksum field is left out of
   * its own sum; tempCRC needs at least three bytes and is overwritten.
   */
  public static final boolean checkFIXCRC(byte[] storedMessage, int start, int end, byte[] tempCRC)
  {
    calculateCRC( storedMessage, start, end - WHOLE_CRC_FIELD_LENGTH, tempCRC );
    return ByteUtilityFunctions.isRegionMatches( storedMessage, 
                                                 end - CHECKSUM_VALUE_LENGTH, 
                                                 end - 1, //1 Because last symbol is SOH 
                                                 tempCRC, 
                                                 0,
                                                 CHECKSUM_VALUE_LENGTH - 1 );
  }

  public static final boolean checkFIXBodyLength(byte[] storedMessage, int start, int end )
  {
    return calculateBodyLength( storedMessage, start, end ) == getBodyLength( storedMessage, start, end );
  }
  
  public static final void calculateCRCfromWholeMessage( final byte[] i_data, 
                                                         final int    o_beginString, 
                                                         final int    i_lastCharacterBeforeChecksum,
                                                         final byte[] o_crcResult )
  {
    calculateCRC(i_data, o_beginString, i_lastCharacterBeforeChecksum-WHOLE_CRC_FIELD_LENGTH, o_crcResult);
  }

  /**
   * Adds lastCharacterBeforeChecksum minus startPositionOfCRC bytes and excludes the byte at
   * lastCharacterBeforeChecksum. If that count is zero or negative, nothing is added and the
   * digits come out as 000.
   */
  public static final void calculateCRC( byte[] data, 
                                         int startPositionOfCRC, 
                                         int lastCharacterBeforeChecksum, 
                                         byte[] crcResult )
  {
    final int lastCharacterBeforeChecksumMinusStart = lastCharacterBeforeChecksum - startPositionOfCRC;
    
    int result = 0;
    for( int i = lastCharacterBeforeChecksumMinusStart; i > 0; --i )
      result += ( 0xFF & data[ startPositionOfCRC++ ] );
    
    result %= 256;
    writeCrcDigits( result, crcResult );
    
  }

  /**
   * Both ranges are inclusive at their ends because each loop runs count+1 times: data is summed
   * from startPositionOfCRC through lengthOfFirstPartToCount, and header from start through end,
   * so start 4 and end 6 add three header bytes.
   */
  public static final int calculateCRC( byte[] data, 
                                        int startPositionOfCRC, 
                                        int lengthOfFirstPartToCount, 
                                        byte[] header, 
                                        int start, 
                                        int end, 
                                        byte[] crcResult )
  {
    final int lengthMinusStartOfFirstPartToCount = lengthOfFirstPartToCount - startPositionOfCRC;
    int result = 0;
    for( int i = lengthMinusStartOfFirstPartToCount; i >= 0; --i )
      result += ( 0xFF & data[ startPositionOfCRC++ ] );

    final int endMinusStartOfHeader = end - start;
    for( int i = endMinusStartOfHeader; i >= 0; --i )
      result += ( 0xFF & header[ start++ ] );

    result %= 256;

    writeCrcDigits( result, crcResult );
    return result;
  }
  
  /**
   * 
   * @param crcResult 3 bytes crc result
   */
  private static final byte[] writeCrcDigits(int result, byte[] crcResult)
  {
    //Must divide like this in order to keep leading zeros in the CRC field
    if ( result < 10 )
    {
      // Leading zeros are padded by branch, so 7 gives 007, 42 gives 042 and 233 gives 233.
      // Callers reduce the sum modulo 256 first, so the last branch covers every remaining value.
      crcResult[ 0 ] = '0';
      crcResult[ 1 ] = '0';
      crcResult[ 2 ] = (byte)('0' + result);
    }
    else if( result < 100 )
    {
      final int lastDigit = result % 10;
      crcResult[ 0 ] = '0';
      crcResult[ 1 ] = (byte)('0' + result / 10);
      crcResult[ 2 ] = (byte)('0' + lastDigit );
    }
    else if( result < 1000 )
    {
      final int lastDigit = result % 100;
      crcResult[ 0 ] = (byte)('0' + result / 100);
      crcResult[ 1 ] = (byte)('0' + lastDigit / 10);
      crcResult[ 2 ] = (byte)('0' + lastDigit % 10);
    }
    return crcResult;
  }

  public static final int calculateBodyLength(byte[] data, int startPosition, int length )
  {
    int bodyLengthPosition = ByteUtilityFunctions.indexOf( data, BODY_LENGTH_PREFIX, startPosition + BODY_LENGTH_OFFSET, length ) + BODY_LENGTH_PREFIX_LENGTH;
    final int bodyLengthEnd = ByteUtilityFunctions.indexOf( data, (byte)1, bodyLengthPosition, length ); // scan for \001
    // The body starts right after the SOH that ends the '9=' value. With that SOH at 14 the body
    // starts at 15, and a length of 60 gives 60 - 6 - 15 = 39.
    final int endOfHeader = bodyLengthEnd + 1; 
    return length - WHOLE_CRC_FIELD_LENGTH - endOfHeader;
  }

  public static final int getBodyLength( byte[] data, int startPosition, int length )
  {
    int bodyLengthPosition =
      ByteUtilityFunctions.indexOf( data, BODY_LENGTH_PREFIX, startPosition + BODY_LENGTH_OFFSET, length ) + BODY_LENGTH_PREFIX_LENGTH;
    // The value runs from just after '9=' to the byte before the next SOH and is read as a decimal
    // number.
    return ELTAsciiUtilityFunctions.asciiBytesToDecimalInt( data, bodyLengthPosition, ByteUtilityFunctions.indexOf( data, (byte)1, bodyLengthPosition, length ) - 1 );
  }
   
  private static final byte[] BODY_LENGTH_PREFIX = { (byte)'9', (byte)'=' };
  private static final int BODY_LENGTH_PREFIX_LENGTH = BODY_LENGTH_PREFIX.length;
  private static final int BODY_LENGTH_OFFSET = 2; // skip '8=' of the begin string
  private static final int CHECKSUM_VALUE_LENGTH = 3;
  static final int WHOLE_CRC_FIELD_LENGTH = 6; 
  
  private ELTIndexedFixUtilities(){}

}
