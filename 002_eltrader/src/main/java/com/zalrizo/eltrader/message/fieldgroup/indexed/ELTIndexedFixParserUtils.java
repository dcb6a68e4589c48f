package com.zalrizo.eltrader.message.fieldgroup.indexed;

import static com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.FIX_PROTOCOL_START;
import static com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.asciiBytesToDecimalInt;
import static com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.asciiBytesToDouble;
import static com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions.asciiBytesToString;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.ELTIllegalFieldDataException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.mutabletypes.MutableInteger;
import com.zalrizo.util.value.Value;

import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;

/**
 * Every reader here returns the history position where its token starts. After a token ending in
 * '=' or SOH, the delimiter is at historyLength-1, so the token's last byte is at historyLength-2.
 */
public final class ELTIndexedFixParserUtils
{

  /**
   * Parses header, trailer, body. It handles case of parsing data from string, in contrast to 
   * {@link #parse(IELTIndexedFixParserInputStream, ELTIndexedProtocolVersion, IELTIndexedFieldGroupFactory, Calendar, MutableInteger, int, GarbageHandler, boolean)}
   * which parses data only from stream. 
   */
  public static void parse( final String              i_input, 
                              final ELTIndexedFieldGroup  i_group) throws IOException, ELTIndexedFixParserException
  {
    try
    {
      // Input without the checksum tag 10 ends in EOFException, and the fields parsed before it
      // stay in the group.
      parseFields(new ELTIndexedFixParserInputStreamFromString(i_input), 
                  i_group, 
                  i_group.metadata_.protocolVersion_, 
                  Calendar.getInstance());
    }
    catch( EOFException ex )
    {
      //there can't happen more data if we parse from string
    }
  }

  /**
   * Parses header, trailer, body. It handles case of parsing data from stream, in contrast to 
   * {@link #parse(String, ELTIndexedFieldGroup)} which parses data only from String. 
   * @throws IOException If an I/O error occurs reading the data from the input stream
   *         or the read data are not correct.
   * @throws ELTIndexedFixParserException if the read data are not a valid message.
   */
  public static ELTMessage parse( final IELTIndexedFixParserInputStream        i_input,
                                  final ELTIndexedProtocolVersion              i_protocolVersion, 
                                  final IELTIndexedFieldGroupFactory           i_fieldGroupFactory,
                                  final Calendar                               i_calendar,
                                  final MutableInteger                         io_skippedGarbage,
                                  final int                                    i_maxGarbageSize,
                                  final GarbageHandler                         i_garbageHandler, 
                                  final boolean                                i_measureParseTime) throws IOException, ELTIndexedFixParserException
  {
    ELTIndexedProtocolVersion protocolVersion = i_protocolVersion;
    // skipGarbage returns only after "8=" and the protocol start have been consumed.
    io_skippedGarbage.setValue( skipGarbage(i_input, i_maxGarbageSize, i_garbageHandler) );
    
    final int fixVersionPosition = readTillSoh( i_input );
    final int fixVersionLength = i_input.getHistoryLength();
    // The version is the protocol start already consumed by skipGarbage plus the rest up to the
    // SOH, so "8=" is not part of it.
    String fixVersion = asciiBytesToString( i_input.getHistoryBuffer(), 
                                            fixVersionPosition - FIX_PROTOCOL_START.length, 
                                            fixVersionLength-2 // -1 to ignore SOH character
        );
    // The wire version is looked up only when no version is supplied. A supplied version is used
    // even if the wire says otherwise.
    if( null == protocolVersion )
    {
      protocolVersion = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion( fixVersion );
      if( null == protocolVersion )
        throw new ELTIndexedFixParserException( "Unsupported protocol version: '" + fixVersion + "'." );
    }
    
    // The header order is fixed as 8, then 9, then 35, and any other order fails before a message
    // object exists.
    int fieldTag = parseTag( i_input, readTagTillEquals( i_input ) );

    if( 9 != fieldTag )
      throw new ELTIndexedFixParserException( "Body length field (tag '9') has follow " +
                                              "the BeginString field (tag '8). Received: '" + fieldTag + "'." );
    final int bodyLengthPosition = readTillSoh( i_input);
    final int bodyLengthLength = i_input.getHistoryLength();
    // The declared body length is only stored in field 9 and is not compared with the bytes that
    // follow.
    final int bodyLength = asciiBytesToDecimalInt( i_input.getHistoryBuffer(), bodyLengthPosition, bodyLengthLength - 2 );
    
    fieldTag = parseTag( i_input, readTagTillEquals( i_input  ) );
    if( 35 != fieldTag )
      throw new ELTIndexedFixParserException( "MessageType field (tag '35') has follow " +
                                              "the bodyLength field (tag '9). Received: '" + fieldTag + "'." );
    final int messageTypePosition = readTillSoh( i_input );
    final int messageTypeLength = i_input.getHistoryLength();
    final String messageType =  asciiBytesToString( i_input.getHistoryBuffer(), messageTypePosition, messageTypeLength - 2 );

    final ELTIndexedMessageMetaData messageTypeMetaData = 
       protocolVersion.getMessageMetadata( messageType );
    if( null == messageTypeMetaData )
      throw new ELTIndexedFixParserException( "Unknown message type: '" + messageType + "' for protocol " +
                                              "version '" + protocolVersion.getVersionName() + "'." );

    // From here on, failures carry this partly filled message.
    final ELTMessage message = i_fieldGroupFactory.createMessage( messageTypeMetaData );
    
    if( i_measureParseTime )
      message.setStartParsingTimestamp( System.nanoTime() );
    
    message.setWireProtocolVersion( fixVersion );
    try
    {
      final ELTIndexedFieldGroup mainGroup = (ELTIndexedFieldGroup)message.getFields().getInternalContent();
      
      // The header fields are stored here because parseFields starts reading after tag 35.
      mainGroup.createFieldByTag( 8 ).setValue( fixVersion );
      mainGroup.createFieldByTag( 35 ).setValue( messageType );
      mainGroup.createFieldByTag( 9 ).setValue( bodyLength );
      parseFields(i_input, mainGroup, protocolVersion, i_calendar);

      return message;
    }
    catch( final RuntimeException ex )
    { throw new ELTIndexedFixParserException( ex, message );
    }
    catch( final ELTIndexedFixParserException ex )
    {
      // A message attached by an inner failure is kept. EOFException and other IOExceptions pass
      // through with no message attached.
      if ( ex.getReadMessage() == null )
        ex.setReadMessage( message );
      throw ex;
    }
  }

  /** Skips garbage until the begin string prefix "8=" followed by the FIX protocol start has been read.
   *  Bytes that are not part of such a begin string are counted as garbage; the garbage is passed
   *  to the garbage handler, if any.
   *  
   * @return number of skipped garbage bytes
   * @throws ELTIndexedFixParserException if more than the allowed amount of garbage was read
   */
  private static int skipGarbage(final IELTIndexedFixParserInputStream i_input, 
                                 final int                             i_maxGarbageSize, 
                                 final GarbageHandler                  i_garbageHandler) throws IOException, ELTIndexedFixParserException
  {
    // Garbage starts at the history position on entry, so the handler can be given one contiguous
    // slice.
    final int startDumpPosition = i_input.getHistoryLength();
    int garbageCount = 0;
    try
    {
      int pending = -1;
      mainLoop : while( true )
      { 
        // A byte held in pending is examined before anything new is read.
        final int byteFromWire = -1 != pending ? pending : i_input.read();
        pending = -1;
        if( -1 ==  byteFromWire )
          throw new EOFException( "There is no more data to complete message construction." );
        
        if( '8' == (byte)byteFromWire )
        {
          final int another = i_input.read();
          if( -1 == another )
            throw new EOFException( "There is no more data to complete message construction." );
          //'8' followed by '=' may start the begin string
          if( '=' == (byte)another )
          {
            for( int i = 0, size = FIX_PROTOCOL_START.length; i < size; ++i )
            {
              final int nextByte = i_input.read();
              if( -1 == nextByte )
                throw new EOFException( "There is no more data to complete message construction." );
              // On a mismatch at index i, the garbage is the '8', the '=', i matched bytes and the
              // mismatching byte. For example, a mismatch at i=2 adds 5. The mismatching byte is
              // not examined again.
              if( (byte)nextByte != FIX_PROTOCOL_START[ i ] )
              {
                garbageCount += (3+i); //we previously red '=', '8' and the current character 
                continue mainLoop;
              }
            }
            // Only a complete match returns, and the begin string bytes are not counted as
            // garbage.
            return garbageCount;
          }
          if( '8' == (byte)another )
          {
            ++garbageCount; // only the first '8' is garbage, the second one is examined again
            pending = another;
          }
          else
            garbageCount += 2; // we previously read '8' and the byte after it
        }
        else
          ++garbageCount;
        
        // With a limit of 0, the first garbage byte fails.
        if( garbageCount > i_maxGarbageSize )
        {
          throw new ELTIndexedFixParserException( "To much garbage was read from wire. Last read " +
                                          "garbage: " + asciiBytesToString( i_input.getHistoryBuffer(), 
                                                                            startDumpPosition, 
                                                                            i_input.getHistoryLength() - 1 ) );
        }
      }
    }
    finally
    {
      // This runs on success and on failure, including EOF and too much garbage, so the handler
      // sees every counted byte even while an exception propagates.
      if( garbageCount > 0 && i_garbageHandler != null )
        i_garbageHandler.handleGarbage( i_input.getHistoryBuffer(), startDumpPosition, garbageCount );
    }
    
  }

  /** 
   * @param i_input input character stream.
   * @param i_group field group that will contain the parsed fields.
   * @param i_calendar is used if field is calendar representation. This calendar is used 
   *        in order to avoid creating every time new calendar.
   */
  private static void parseFields(final IELTIndexedFixParserInputStream        i_input,
                                  final ELTIndexedFieldGroup                   i_group,
                                  final ELTIndexedProtocolVersion              i_protocolVersion,
                                  final Calendar                               i_calendar ) throws IOException, ELTIndexedFixParserException
  {
    int valueStartPosition;

    final ELTIndexedMessageMetaData metadata = (ELTIndexedMessageMetaData)i_group.metadata_;
    
// Reads tag after tag until the checksum tag 10 is stored. End of input before that throws
// EOFException.
main_loop:
    for(int tag = parseTag( i_input, readTagTillEquals( i_input  )); ; tag = parseTag( i_input, readTagTillEquals( i_input  )))
    {
      // A length tag consumes its own field and the following data field, because the data may
      // contain SOH bytes.
      if( i_protocolVersion.isItDataLengthFieldByTag( tag ) )
      {
        parseRawDataField( i_input, i_group, tag, i_calendar );
        continue main_loop;
      }
      else
      {
        if( i_protocolVersion.isItDataFieldByTag( tag ) )
          throw new ELTIndexedFixParserException( "Raw data field '" + tag + "' has to be preceded with " + 
              "its length field " + i_protocolVersion.getDataLengthTag( tag ) + "." );

        // parseSubgroup returns a tag it has already read up to '=', so that tag is handled here
        // instead of a new one being read.
        if( metadata.isItSubgroupTag( tag ) )
        {
          do
          {
            tag = parseSubgroup( i_input, i_group, i_protocolVersion, i_calendar, tag );
          }
          while( metadata.isItSubgroupTag( tag ) );
          
          // Applies the same data-field checks to the tag that ended the group.
          if( i_protocolVersion.isItDataLengthFieldByTag( tag ) )
          {
            parseRawDataField( i_input, i_group, tag, i_calendar );
            continue main_loop;
          }
          else
            if( i_protocolVersion.isItDataFieldByTag( tag ) )
              throw new ELTIndexedFixParserException( "Raw data field '" + tag + "' has to be preceded with " + 
                  "its length field " + i_protocolVersion.getDataLengthTag( tag ) + "." );
          
          // A tag 10 right after a group falls through to the checksum branch below.
          if( tag != 10 )
          {
            valueStartPosition = readTillSoh( i_input );
            fillValue( i_group.createFieldByTag( tag ), 
                       i_input, 
                       valueStartPosition, 
                       i_calendar );
            continue main_loop;
          }
        }
      }
      if( tag != 10 )
      {
        valueStartPosition = readTillSoh( i_input );

        final ELTFieldVersionSpecificMetaData fieldMetaData =
            i_protocolVersion.getFieldMetadataByTag( tag );
        final int representationTag =
            fieldMetaData != null ? fieldMetaData.getRepresentationTag() : 0;
        
        // When bit 0 of the representation mode is set, the same value bytes are stored under the
        // representation tag and under the original tag. Nothing is read between the two calls, so
        // valueStartPosition stays valid for both.
        if( representationTag > 0 && (fieldMetaData.getRepresentationTagMode() & 1) != 0 )
        {
          fillValue( i_group.createFieldByTag( representationTag ), i_input, valueStartPosition, i_calendar  );
          try
          {
            // A failure here loses only the original tag, and the representation field is kept.
            fillValue( i_group.createFieldByTag( tag ), i_input, valueStartPosition, i_calendar  );
          }
          catch( Throwable thr )
          {
            ELTSystem.getLogFacility().warning().write( "Incorrect value for field with tag " + tag + " was skipped: " + 
                                                        thr.getMessage() );
          }
        }
        else
        {
          fillValue( i_group.createFieldByTag( tag ), i_input, valueStartPosition, i_calendar  );
        }
      }
      else
      {
        // The checksum value is stored here but not verified.
        valueStartPosition = readTillSoh( i_input );
        fillValue( i_group.createFieldByTag( tag ), 
                   i_input, 
                   valueStartPosition, 
                   i_calendar );
        break main_loop;
      }
    }
  }

  /**
   * Consumes the input stream till equal is reached. It does not throw EOFException if an end of stream ("EOF") has been reached,
   * it returns -1 instead.
   * @param i_input input stream to read from 
   * @return history position of the first tag character, 
   *         return -1 if EOF occurred.
   * @throws IOException if an I/O error occurs.
   * @throws ELTIndexedFixParserException if the field tag is not a number. 
   */
  public static int readTagTillEqualsNoEOFException(final IELTIndexedFixParserInputStream  i_input) throws IOException, ELTIndexedFixParserException
  {
    // Marks the history position of the tag's first byte, which is returned on success.
    final int length = i_input.getHistoryLength();
    int nextByte;
    boolean minusRead = false;
    while( true )
    {
      nextByte = i_input.read();
      // Bytes of a tag cut off by EOF are dropped.
      if( -1 == nextByte )
        return -1;
      if( '=' == (byte)nextByte )
        break;
      // a single minus sign is accepted in the tag
      if( '-' == (byte)nextByte )
        if( minusRead )
          throw new ELTIndexedFixParserException( "The field tag has to be number. Received: " + 
              asciiBytesToString( i_input.getHistoryBuffer(), length, i_input.getHistoryLength() - 1 ) );
        else
        {
          // The minus may appear anywhere in the tag, but a second one is rejected.
          minusRead = true;
          continue;
        }
      if( (byte)nextByte < '0' || (byte)nextByte > '9' )
        throw new ELTIndexedFixParserException( "The field tag has to be number. Received: " + 
            asciiBytesToString( i_input.getHistoryBuffer(), length, i_input.getHistoryLength() - 1 ) );
    }
    return length;
  }


  /**
   * Consumes the input stream till equal is reached.
   * @param i_input input stream to read from 
   * @return history position of the first tag character.
   * @throws IOException if an I/O error occurs or EOF occurred.
   * @throws ELTIndexedFixParserException if the field tag is not a number. 
   */
  public static int readTagTillEquals(final IELTIndexedFixParserInputStream  i_input) throws IOException, ELTIndexedFixParserException
  {
    final int result = readTagTillEqualsNoEOFException( i_input );
    if( result == -1 )
      throw new EOFException( "There is no more data to complete message construction." );
    return result;
  }

  /**
   * Like readTagTillEqualsNoEOFException, except that an SOH inside the tag moves the start past
   * it, so bytes before the SOH are dropped. A minus read before that SOH still counts toward the
   * single-minus limit.
   */
  static int readNonMetaDataTagTillEqualsNoEOFException(final IELTIndexedFixParserInputStream  i_input) throws IOException, ELTIndexedFixParserException
  {
    int length = i_input.getHistoryLength();
    int nextByte;
    boolean minusRead = false;
    while( true )
    {
      nextByte = i_input.read();
      if( -1 == nextByte )
        return -1;
      if( '=' == (byte)nextByte )
        break;
      if( '-' == (byte)nextByte )
        if( minusRead )
          throw new ELTIndexedFixParserException( "The field tag has to be number. Received: " + 
              asciiBytesToString( i_input.getHistoryBuffer(), length, i_input.getHistoryLength() - 1 ) );
        else
        {
          minusRead = true;
          continue;
        }
      if( (byte)nextByte < '0' || (byte)nextByte > '9' )
        if( 1 == (byte)nextByte )
          length = i_input.getHistoryLength();
        else
          throw new ELTIndexedFixParserException( "The field tag has to be number. Received: " + 
              asciiBytesToString( i_input.getHistoryBuffer(), length, i_input.getHistoryLength() - 1 ) );
    }
    return length;
  }

  /**
   * Parses tag to number, tag is read till equals, but equal was already consumed from stream. 
   * @param i_input data to parse
   * @param i_startPosition position of first character of data that have to be parsed
   * @return parsed tag
   * @throws ELTIndexedFixParserException if the tag is not a number
   */
  @SuppressWarnings( "REC_CATCH_EXCEPTION" )
  public static int parseTag(final IELTIndexedFixParserInputStream  i_input, int i_startPosition ) throws ELTIndexedFixParserException
  {
    try
    {
      // historyLength-2 leaves out the '=' that was already consumed.
      return asciiBytesToDecimalInt( i_input.getHistoryBuffer(), 
                                     i_startPosition, 
                                     i_input.getHistoryLength() - 2 );
    }
    catch( NumberFormatException exception )
    {
      throw new ELTIndexedFixParserException( "The field tag has to be number. Received: " + asciiBytesToString( i_input.getHistoryBuffer(), 
          i_startPosition, 
          i_input.getHistoryLength() - 2 ) );
    }
  }
 
  /**
   * Consumes SOH character at the end.
   * @param i_input input character stream.
   * @return history position of the first value character, or -1 if end of stream was reached.
   * @throws IOException If an I/O error occurs reading the data from the input stream.
   */
  public static int readTillSohNoEOFException(final IELTIndexedFixParserInputStream i_input) throws IOException
  {
    // The value bytes run from this position to historyLength-2, and an immediate SOH leaves no
    // value bytes.
    final int historyLength = i_input.getHistoryLength();
    int nextByte;
    do
    {
      nextByte = i_input.read();
      if( -1 == nextByte )
        return -1;
    }while( 1 != (byte)nextByte );
    return historyLength;
  }
  
  /**
   * Consumes SOH character at the end. 
   * @param i_input input character stream.
   * @return history position of the first value character.
   * @throws IOException If an I/O error occurs reading the data from the input stream or end of stream was reached.
   */
  public static int readTillSoh(final IELTIndexedFixParserInputStream i_input) throws IOException, ELTIndexedFixParserException 
  {
    final int result = readTillSohNoEOFException( i_input );
    if( result == -1 )
      throw new EOFException( "There is no more data to complete message construction." );
    return result;
  }

  /**
   * Reads exactly i_dataLength bytes without inspecting them, so raw data may contain SOH, then
   * requires an SOH right after. Returns -1 on EOF. A length of 0 or less reads only the
   * delimiter.
   */
  public static int readRawDataValueNoEOFException(final IELTIndexedFixParserInputStream i_input,
                                                   final int                             i_dataFieldTag,
                                                   final int                             i_dataLength) 
throws IOException, ELTIndexedFixParserException
  {
    final int historyLength = i_input.getHistoryLength();
    for( int i = i_dataLength; i > 0; --i )
    {
      int read = i_input.read();
      if( -1 == read ) 
        return -1;
    }
    final int lastRead = i_input.read();
    if ( -1 == lastRead )
      return lastRead;
    
    // The error text shows the raw data and the byte that should have been SOH.
    if ( 1 != (byte)lastRead )
      throw new ELTIndexedFixParserException( "FIX delimiter has follow the raw data " +
                                      "field '" + i_dataFieldTag + "'=" + 
                                      asciiBytesToString( i_input.getHistoryBuffer(), 
                                                          historyLength, 
                                                          i_input.getHistoryLength() - 1 ) );
    return historyLength;
  }
  /**
   * Consumes end of raw data, it is delimiter and returns position of the first data character 
   * @param i_input input character stream, 
   * @param i_dataFieldTag data field tag, parameter uses in error messages,
   * @param i_dataLength number of raw data characters.
   * @return position of the first data character
   * @throws IOException If an I/O error occurs reading the data from the input stream.
   */
 
  public static int readRawDataValue(final IELTIndexedFixParserInputStream i_input,
                                     final int                             i_dataFieldTag,
                                     final int                             i_dataLength) throws IOException, ELTIndexedFixParserException
{
  final int result = readRawDataValueNoEOFException( i_input, i_dataFieldTag, i_dataLength );
  if ( -1 == result ) throw new EOFException( "There is no more data to complete message construction." );
  return result;
}

  private static void parseRawDataField( final IELTIndexedFixParserInputStream  i_input,
                                         final ELTIndexedFieldGroup             i_group,
                                         final int                              i_dataLengthTag,
                                         final Calendar                         i_calendar
                                       ) throws IOException, ELTIndexedFixParserException
  {
    // The data field tag must immediately follow its length field, and the parsed length decides
    // how many bytes are read as data.
    final ELTField dataLengthField = i_group.createFieldByTag( i_dataLengthTag );
    int dataFieldValueStarts;
    try
    {
      dataFieldValueStarts = readTillSoh( i_input );
      fillValue( dataLengthField, i_input, dataFieldValueStarts, i_calendar );
    }
    catch( NumberFormatException exception )
    {
      throw new ELTIndexedFixParserException( "Raw data length has to be number.", exception );
    }
    
    // The data tag comes from the group's own protocol version, not from the version passed to the
    // caller.
    final int dataFieldTag = i_group.metadata_.protocolVersion_.getDataTag( i_dataLengthTag );
    final int parsedDataFieldTag = parseTag( i_input, readTagTillEquals( i_input ) );
    if( parsedDataFieldTag != dataFieldTag )
      throw new ELTIndexedFixParserException( "Raw data length field '" + i_dataLengthTag + "' has to be followed " + 
        "by its data field ('" + dataFieldTag + "'). But '" + parsedDataFieldTag + "' was received." );

    // For example, with a length of 3 the bytes a, SOH, b become the value, and the byte after
    // them must be SOH.
    dataFieldValueStarts = readRawDataValue( i_input, parsedDataFieldTag, dataLengthField.integerValue());
    fillValue( i_group.createFieldByTag( dataFieldTag ), i_input, dataFieldValueStarts, i_calendar );
  }

  /**
   * Parses a repeating group whose size field tag was already read.
   * @return tag of the first field following the group
   */
  private static int parseSubgroup( final IELTIndexedFixParserInputStream  i_input,
                                    final ELTIndexedFieldGroup             i_group,
                                    final ELTIndexedProtocolVersion        i_protocolVersion,
                                    final Calendar                         i_calendar,
                                    final int                              i_subgroupSizeTag ) throws IOException, ELTIndexedFixParserException
{
  // The count is sliced from the history, so its start position is taken before the value is read.
  final int historyLength = i_input.getHistoryLength();
  readTillSoh( i_input );
  // The count fixes how many instances are created and filled, so it must match the instances on
  // the wire.
  final int size = asciiBytesToDecimalInt( i_input.getHistoryBuffer(), 
                                           historyLength, 
                                           i_input.getHistoryLength() - 2 );

  final ELTIndexedFieldGroupMetaData subgroupMetaData = 
    i_group.metadata_.getSubgroupMetadataByTag( i_subgroupSizeTag );

  final ELTIndexedFieldGroup[] subgroups = 
    i_group.addSubgroupList( i_subgroupSizeTag, size );
  
  // With a count of 0 no instance is parsed, and this tag is returned as the one after the group.
  int subgroupTag = parseTag( i_input, readTagTillEquals( i_input ) );
  
  for( ELTIndexedFieldGroup subgroup : subgroups )
  {
    // Each instance must begin with the group's first field tag. A tag outside the group that
    // arrives before all instances are read fails here.
    if( subgroupTag != subgroupMetaData.getFirstFieldTagInTheGroup() )
      throw new ELTIndexedFixParserException( "Subgroup '" + i_subgroupSizeTag + "' has always " +                                               
                                              "to be started with tag '" + 
                                              subgroupMetaData.getFirstFieldTagInTheGroup() +
                                              "'. Received: '" + 
                                              subgroupTag + 
                                              "'.");
    // An instance ends at a tag outside the group or at a repeat of the first tag, which starts
    // the next instance.
    loop: while(subgroupMetaData.doesItContainFieldByTag( subgroupTag ))
    {
      if( i_protocolVersion.isItDataLengthFieldByTag( subgroupTag ) )
      {
        parseRawDataField( i_input, subgroup, subgroupTag, i_calendar );
        subgroupTag = parseTag( i_input, readTagTillEquals( i_input ) );
      }
      else
      {
        if( i_protocolVersion.isItDataFieldByTag( subgroupTag ) )
          throw new ELTIndexedFixParserException( "Raw data field '" + subgroupTag + "' has to be preceded with " + 
              "its length field " + i_protocolVersion.getDataLengthTag( subgroupTag ) + "." );

        if( subgroupMetaData.isItSubgroupTag( subgroupTag ) )
        {
          // A nested group returns the tag after it already read, so no further tag is read here.
          subgroupTag = parseSubgroup( i_input, subgroup, i_protocolVersion, i_calendar, subgroupTag );
        }
        else
        {
          fillValue( subgroup.createFieldByTag( subgroupTag ), 
                     i_input, 
                     readTillSoh( i_input ), 
                     i_calendar );
          subgroupTag = parseTag( i_input, readTagTillEquals( i_input ) );
        }
      }
      if( subgroupTag == subgroupMetaData.getFirstFieldTagInTheGroup() )
        break loop;
    }      
  }

  // The returned tag has been consumed up to its '=', so the caller must handle it without reading
  // another.
  return subgroupTag;
}

  
  /**
   * The value runs from i_valueStartPosition to the byte before the SOH. Numeric types are parsed
   * as double and the rest as string with the calendar.
   */
  public static void fillValue(final ELTField i_field, 
                               final IELTIndexedFixParserInputStream i_input, 
                               final int i_valueStartPosition, final Calendar i_calendar)
  {
    try
    {
      if( ELTField.isTypeNumeric(i_field.type()) )
        i_field.setValue( asciiBytesToDouble( i_input.getHistoryBuffer(), 
                                              i_valueStartPosition, 
                                              i_input.getHistoryLength() - 2 ) );
      else
        i_field.setValue( asciiBytesToString( i_input.getHistoryBuffer(),
                                              i_valueStartPosition, 
                                              i_input.getHistoryLength() - 2 ),
                          i_calendar,
                          true );
    }
    catch( IllegalArgumentException ex )
    {
      // A bad NumInGroup value aborts parsing with an unchecked exception, since fillValue
      // declares none. Other bad values are logged and skipped, and calendar fields are also
      // cleared.
      if( i_field.type() == Value.typeNumInGroup )
      {
        String value = asciiBytesToString( i_input.getHistoryBuffer(), 
                                      i_valueStartPosition, 
                                      i_input.getHistoryLength() - 2 );
        throw new ELTIllegalFieldDataException( i_field.tag(), 
                                                value,  
                                                ex );
      }
      if( Value.isCalendarRepresentation( i_field.type() ) )
        i_field.clear();
      ELTSystem.getLogFacility().warning().write("Incorrect value for field with tag " + i_field.tag() +
                                " was skipped: " + ex.getMessage());
    }
  }
  
  /**
   * Receives the history buffer with the garbage at i_startDumpPosition for i_garbageLength bytes.
   */
  public interface GarbageHandler
  {
    void handleGarbage( byte[] i_garbage, int i_startDumpPosition, int i_garbageLength );
  }
}
