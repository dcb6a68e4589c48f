package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTValidationMode;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.IELTFieldGroupContent;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedMessageMetaData;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.eltrader.message.timeprecision.IFieldsTimePrecisionSchema;
import com.zalrizo.eltrader.message.timeprecision.ITimePrecisionSchema;
import com.zalrizo.eltrader.message.timeprecision.TimePrecisionSchemaRegistry;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.diagnostics.MemoryMonitor;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringWriter;
import java.io.Writer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/******************************************************
 * Class ELTMessage
 * 
 * Base class for all in-traders messages
 * 
 ******************************************************/
public abstract class ELTMessage implements IELTMessage, IExternalizable, IValueProvider<Object, Object>, Cloneable
{
   private static final long serialVersionUID = 4376893869918297535L;

   // message meta-data ID
   private int messageMetaDataId;
   
   // the message representation
   private ELTMessageRep rep;
   
   // timestamp taken when the message is processed in OOP for posting to the connection's IOP handler
   private long             outOfProcessExitTimestamp;
   
   // a timestamp taken when protocol manager sendMessage() is entered.
   private long             sendMessageEntryTimestamp;
   
   // timestamp taken when put() was called to enqueue message to the sending queue
   private long             sendingQueuePutTimestamp;
   
   // timestamp taken when parsing from input buffer started for this message
   private long             startParsingTimestamp;
   
   /**
    * Every timestamp starts at 0 and the representation starts unset, so a subclass or factory
    * must call setRep before any field accessor runs; until then every method that delegates to
    * rep throws NullPointerException.
    */
   public ELTMessage()
   {
      // register with the memory monitor when extended memory debugging is on
      if ( MemoryMonitor.EXTENDED_MEMORY_DEBUGGING && GlobalSystem.getDiagnosticsCenter() != null )
      {
         // Only registered when extended memory debugging is on and a diagnostics center exists,
         // so a plain build pays no tracking cost for each message created.
         GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject( this );
      }
      outOfProcessExitTimestamp = 0L;
      sendMessageEntryTimestamp = 0L;
      sendingQueuePutTimestamp = 0L;
      startParsingTimestamp = 0L;
      rep = null;
   }
   
   /******************************************************
    * Sets out of process exit time stamp
    * 
    * @param time - new time stamp to set
    ******************************************************/
   public void setOutOfProcessExitTimestamp ( long time )
   {
      outOfProcessExitTimestamp = time;
   }
   
   /******************************************************
    * Gets out of process exit time stamp
    * 
    * @return out of process exit time stamp
    ******************************************************/
   public long getOutOfProcessExitTimestamp ( )
   {
      return outOfProcessExitTimestamp;
   }

   /******************************************************
    * Sets sendMessage() entry timestamp for this message.
    * 
    * @param timestamp
    ******************************************************/
   public void setSendMessageEntryTimestamp( long timestamp )
   {
      sendMessageEntryTimestamp = timestamp;
   }

   /******************************************************
    * Gets sendMessage() entry timestamp for this message.
    * 
    * @return sendMessage() entry timestamp for message.
    ******************************************************/
   public long getSendMessageEntryTimestamp
   ( )
   {
      return sendMessageEntryTimestamp;
   }

   public void setSendingQueuePutTimestamp( long timestamp )
   {
      sendingQueuePutTimestamp = timestamp;
   }
   public long getSendingQueuePutTimestamp( )
   {
      return sendingQueuePutTimestamp;
   }

   /******************************************************
    * Sets the parsing start timestamp for this message.
    * 
    * @param timestamp
    ******************************************************/
   public void setStartParsingTimestamp( long timestamp )
   {
      startParsingTimestamp = timestamp;
   }

   /******************************************************
    * Gets the parsing start timestamp for this message.
    * 
    * @return parsing start timestamp for this message.
    ******************************************************/
   public long getStartParsingTimestamp()
   {
      return startParsingTimestamp;
   }

   /******************************************************
    * Clones this message
    * 
    * @return cloned message, or null.
    ******************************************************/
   @Override
   public Object clone ( )
   {
      // The clone is built from this message's MsgType and protocol version without a field group,
      // and its fields are copied from rep below rather than shared.
      ELTMessage msg = ELTMessageFactory.createMessageWithoutFieldGroup(msgType(), protocolVersion());
      // Only the sendMessage() entry and parsing start timestamps go to the clone; the
      // out-of-process exit and queue put timestamps stay at 0 in the copy.
      msg.sendMessageEntryTimestamp = this.sendMessageEntryTimestamp;
      msg.startParsingTimestamp = this.startParsingTimestamp;
      // The clone becomes null when the field copy reports failure, so callers must check the
      // result; when either side has no rep, nothing is copied and the clone keeps factory
      // content.
      if ( msg != null && rep != null && msg.rep != null && !rep.copyTo(msg.rep) )
      {
         msg = null;
      }
      return msg;
   }
   
  
   /******************************************************
    * Gives a field group to the the message, taking ownership of
    * the fields.
    * @param fields the fields to take
    ******************************************************/
   public final void giveFields( ELTFieldGroup fields )
   {
      giveFields( fields, true );
   }
   
   /**
    * The field group passes to the representation, and the cached meta-data id is refreshed from
    * the indexed content so getMessageMetaDataId stays consistent with the fields now held.
    */
   public final void giveFields( ELTFieldGroup fields, boolean addDefaultValues )
   {
      rep.giveFields( fields, addDefaultValues );
      
      ELTFieldGroup f = rep.fields();
      if ( f != null )
      {
         // The cast assumes the field group always holds indexed content; any other content type
         // raises ClassCastException here.
         ELTFieldGroupContentIndexed c = (ELTFieldGroupContentIndexed)f.getInternalContent();  
         messageMetaDataId = ((ELTIndexedMessageMetaData)c.getMetadata()).ID;
      }
   }

   /******************************************************
    * Adds all the fields from <code>msg</code> to this message
    * 
    * @param msg
    * 
    * @note No compatibility is checked!!!
    ******************************************************/
   public final void giveFields( IELTMessage msg )
   {
      // Fields are appended without any check of message type or protocol compatibility, and the
      // cached meta-data id is left unchanged.
      rep.fields_.addFieldsFromMessage(msg);
   }
   
   public final void setFields
      ( String s ) throws BadInputStreamException, IOException
   {
      // Parses a wire-format string into the existing field group, so the message must already
      // hold fields of the right type.
      rep.fields().setFields(s);
   }

   public void setFieldValue(int tag, Value v )
   throws ELTIllegalFieldException
   {
      // Each setFieldValue overload fetches the value object for the tag and sets it in place, so
      // an unknown tag surfaces as ELTIllegalFieldException.
      getFieldValue(tag).setValue(v);
   }

   public void setFieldValue(int tag, String s )
   throws ELTIllegalFieldException
   {
      getFieldValue(tag).setValue(s);
   }

   public void setFieldValue(int tag, int i )
   throws ELTIllegalFieldException
   {
      getFieldValue(tag).setValue(i);
   }

   public void setFieldValue(int tag, long i )
   throws ELTIllegalFieldException
   {
      getFieldValue(tag).setValue(i);
   }

   public void setFieldValue(int tag, double d )
   throws ELTIllegalFieldException
   {
      getFieldValue(tag).setValue(d);
   }

   public void setFieldValue(int tag, boolean b )
   throws ELTIllegalFieldException
   {
      getFieldValue(tag).setValue(b);
   }

   public void setFieldValue(int tag, char c )
   throws ELTIllegalFieldException
   {
      getFieldValue(tag).setValue(c);
   }

   /***********************************************************
    * Set raw data field value for RawData field (96).
    *
    * @param rawDataLengthTag tag for length field (tag of field that contains the actual length of the raw data)
    * @param rawData the raw data value
    ***********************************************************/
   public void setRawDataFieldValue( int rawDataLengthTag, String rawData )
   {
      this.getFields().setRawDataFieldValue( rawDataLengthTag, rawData );
   }
   
   public void setSendingTime( long millis )
   {
      rep.setSendingTime( millis );
   }

   /******************************************************
    * Sets SendingTime (52) to the current time.
    ******************************************************/
   public void populateSendingTime()
   {
      rep.getFieldValue(52).populateTimestamp();
   }
   
   /******************************************************
    * Sets Timestamp (16577) to the current time.
    ******************************************************/
   public void populateTimestamp()
   {
      rep.getFieldValue(16577).populateTimestamp();
   }

   /******************************************************
    * Copies SendingTime (52) value to OrigSendingTime (122)
    ******************************************************/
   public void copySendingTimeToOrigSendingTime()
   {
      // The value object of SendingTime (52) is passed whole, so OrigSendingTime (122) takes its
      // value and format from it.
      setFieldValue( 122, getFieldValue( 52 ) );
   }
   
   /******************************************************
    * Copies SendingTime (52) value to Timestamp (16577)
    ******************************************************/
   public void copySendingTimeToTimestamp()
   {
      setFieldValue( 16577, getFieldValue( 52 ) );
   }
   
   public void setSenderCompany( String company, String subId )
   {
      rep.setSenderCompany( company, subId );
   }
   
   public void setTargetCompany( String company, String subId )
   {
      rep.setTargetCompany( company, subId );
   }
   
   public void setSignature( String signature )
   {
      rep.setSignature( signature );
   }
  
   /******************************************************
    * Sets CheckSum (10) to an empty value.
    ******************************************************/
   public void emptyOutCheckSum()
   {
      // CheckSum is blanked rather than removed, which keeps the field present while clearing its
      // value.
      setFieldValue(10, "" );
   }

   public void addDebugInfo( String name, String value )
   {  	   
      rep.addDebugInfo(name, value);
   }
   
   @Override
   public boolean equals( Object other )
   {
      // Equality rests only on the field groups; timestamps and meta-data id play no part.
      return other instanceof ELTMessage && getFields().equals( ((ELTMessage)other).getFields() );       
   }
   
   public boolean isNewMessage()
   {
      // True when the fields equal a freshly created message of the same type and version, that
      // is, nothing beyond factory defaults has been set.
      return equals( ELTMessageFactory.createMessage( msgType(), protocolVersion() ));
   }
   
   /******************************************************
    * Set the application protocol version (field 8) contained in the message.
    * This field specifies the version of FIX that is
    * applicable for the message. This is defined as
    * objectType.objectSubtype.level from the FIX message
    * definition (e.g. "FIX.4.2").
    *
    * @param version the application protocol version
    * @see #protocolVersion()
    *
    ******************************************************/
   public void setAppProtocolVersion( String version )
   {
      // Field 8 and the representation's own protocol version are both updated, so they keep the
      // same value.
      setFieldValue(8, version );
      rep.setProtocolVersion( version );
   }

   /******************************************************
    * Set the wire protocol version contained in the message.
    * The BeginString (8) field specifies the version of FIX
    * that is used on the protocol layer, i.e. it determines
    * how the message is parsed and understood. This is defined
    * as objectType.objectSubType.level from the FIX message
    * definition (e.g. "FIX.4.2").
    *
    * @param version the wire protocol version
    ******************************************************/
   public void setWireProtocolVersion( String version )
   {
      rep.setWireProtocolVersion( version );
   }
   
   public @Nonnull ELTValue getFieldValue(int tag)
   {
      return rep.getFieldValue( tag );
   }
   
   public @Nonnull ELTValue getFieldValue(Integer tag)
   {
      return rep.getFieldValue( tag );
   }
   
   @Override
   public @Nullable ELTValue getFieldValueIfSet(int tag)
   {
      return rep.getFieldValueIfSet( tag ); 
   }
   
   // only Integer keys are resolved, as field tags
   public final Object getValue(Object tag)
   {
      // Only Integer keys are looked up as tags; any other key, including null, yields null.
      return tag instanceof Integer ? getFieldValue((Integer)tag) : null;
   }

   @Override
   public IIntIterator getTagsIterator()
   {
      return rep.fields().getTagsIterator();
   }
   
   @Override
   public final boolean isFieldSet( int tag )
   {
      return rep.isFieldSet( tag );
   }

   @Override
   public final String getStringFieldValue( int tag )
   {
      final ELTValue value = getFieldValueIfSet(tag);
      return value != null ? value.stringValue() : null;
   }
   
   @Override
   public final double getNumericFieldValue( int tag )
   {
      final ELTValue value = getFieldValueIfSet(tag);
      // NaN marks an unset field, so callers must test with Double.isNaN rather than compare
      // against a number.
      return value != null ? value.doubleValue() : Double.NaN;
   }
   
   @Override
   public final void setNumericFieldValue(int tag, double value)
   {
      setFieldValue(tag, value);
   }

   @Override
   public final void setStringFieldValue(int tag, String value)
   {
      setFieldValue(tag, value);
   }
 
	public final ELTFieldGroup getFields()
	{
	      return rep.fields();
	}
	
	public         String connectionName()       { return getFieldValue(16576).stringValue();}
	public         String msgType()              { return getFieldValue(35).stringValue(); }
	public         int    connectionMsgId()      { return getFieldValue(16580).intValue(); }
	public         int    connectionUniformMsgId(){ return getFieldValue(16589).intValue(); }
	public         String globalMsgId()          { return getFieldValue(16581).stringValue(); }
	public abstract boolean isAdminType();
	
	/******************************************************
	 * Checks if the message is valid.
	 * <ul>
	 * <li>checks if the whole message is valid (if it is not in FIXML format already).</li>
	 * </ul>
	 * <p>
	 * If any of the checks fails the message is marked invalid and an explanatory text is
	 * stored in ELT.ValidityReason (16584).
	 *
	 * @return true if message passed all validation tests, false otherwise.
	 ******************************************************/
	public boolean isValid()
	{
	   return isValid(ELTValidationMode.ON);
	}
	
	/******************************************************
    * Checks if the message is valid.
    * <ul>
    * <li>checks if the whole message is valid (if it is not in FIXML format already).</li>
    * </ul>
    * <p>
    * If any of the checks fails the message is marked invalid and an explanatory text is
    * stored in ELT.ValidityReason (16584).
    *
    * @return true if message passed all validation tests, false otherwise.
	 * @param validationMode - if ON full validation takes place, if BODY_ONLY then only message body is checked,
	 * if OFF no validation takes place.
    ******************************************************/
   public boolean isValid(ELTValidationMode validationMode)
   {
      return isValid(null, validationMode);
   }
	
	/******************************************************
	 * Checks if the message is valid.
	 * <ul>
	 * <li>checks if the whole message is valid (if it is not in FIXML format already).</li>
	 * </ul>
	 * <p>
	 * If any of the checks fails the message is marked invalid and an explanatory text is
	 * stored in ELT.ValidityReason (16584) and returned in the passed <code>explanatoryText</code>
	 * argument. 
	 * 
	 * @param explanatoryText the object that will receive the invalidity explanatory text, if any.
	 * @return true if message passed all validation tests, false otherwise.
	 ******************************************************/
   public boolean isValid( ObjectHolder<String> explanatoryText )
	{
	   return isValid( explanatoryText, ELTValidationMode.ON );
	}
	
   /******************************************************
    * Checks if the message is valid.
    * <ul>
    * <li>checks if the whole message is valid (if it is not in FIXML format already).</li>
    * </ul>
    * <p>
    * If any of the checks fails the message is marked invalid and an explanatory text is
    * stored in ELT.ValidityReason (16584) and returned in the passed <code>explanatoryText</code>
    * argument. 
    * 
    * @param explanatoryText the object that will receive the invalidity explanatory text, if any.
    * @return true if message passed all validation tests, false otherwise.
    ******************************************************/
   public boolean isValid( ObjectHolder<String> explanatoryText, ELTValidationMode validationMode )
   {
      boolean     result     = true;
      // When the message is in FIXML format no check runs, result stays true and the empty string
      // goes unused.
      String      validityCheckStatus = "";
      
      if ( !ELTUtilityFunctions.isMessageInFIXMLFormat( this ) )
      {
         validityCheckStatus = checkIfWholeMessageIsValid(validationMode);
         // A null status from the check means valid; any non-null string is the failure reason.
         if ( null != validityCheckStatus )
         {
            result = false;
         }
      }
      
      // return the explanatory text to the invoker, if so requested.
      if ( false == result )
      {
         if ( null != explanatoryText )
         {
            explanatoryText.setObject( validityCheckStatus );
         }

         // The reason is also written into ELT.ValidityReason (16584) so it travels with the
         // message.
         this.setFieldValue( 16584, validityCheckStatus );
      }
      
      // the message is valid remove the validation error field if it is there
      else this.getFields().removeField(16584);
         
      return result;
   }
   
   
	/******************************************************
	 * Checks if the whole message is valid. It just runs the
	 * internal ELTMessageRep validation on the whole message
	 * including checks if the field values are in compliance
	 * with the protocol specifications. This check does not
	 * include specific checks (session or otherwise)
	 * performed by the msg-handler.
	 * 
	 * @return the validity check status -- null if all checks
	 * succeeded with no error, otherwise the failure reason as a string
	 ***************************************************/
   public String checkIfWholeMessageIsValid()
   {
	   return checkIfWholeMessageIsValid(ELTValidationMode.ON);
   }
   
   /******************************************************
    * Checks if the whole message is valid. It just runs the
    * internal ELTMessageRep validation on the whole message
    * including checks if the field values are in compliance
    * with the protocol specifications. This check does not
    * include specific checks (session or otherwise)
    * performed by the msg-handler.
    *
    * @return the validity check status -- null if all checks
    * succeeded with no error, otherwise the failure reason as a string
    ***************************************************/
   public String checkIfWholeMessageIsValid(ELTValidationMode validationMode)
   {
      return rep.performValidityCheck(false, validationMode);
   }

   /******************************************************
    * Checks if the message is valid. It just runs the
    * internal ELTMessageRep validation on the message
    * body including checks if the field values are in
    * compliance with the protocol specifications. This check
    * does not include specific checks (session or otherwise)
    * performed by the msg-handler.
    *
    * @return the validity check status -- null if all checks
    * succeeded with no error, otherwise the failure reason as a string
    ***************************************************/
   public String checkIfMessageBodyIsValid()
   {
      return checkIfMessageBodyIsValid(ELTValidationMode.ON);
   }
   
   /******************************************************
    * Checks if the message is valid. It just runs the
    * internal ELTMessageRep validation on the message
    * body including checks if the field values are in
    * compliance with the protocol specifications. This check
    * does not include specific checks (session or otherwise)
    * performed by the msg-handler.
    *
    * @return the validity check status -- null if all checks
    * succeeded with no error, otherwise the failure reason as a string
    ***************************************************/
   public String checkIfMessageBodyIsValid(ELTValidationMode validationMode)
   {
      return rep.performValidityCheck(true, validationMode);
   }

   public boolean isPossibleDup()
   {
	   ELTValue possibleDupValue = getFieldValueIfSet( 43 );
      // PossibleDupFlag (43) counts only when set and equal to ELT.YES; an unset field reads as
      // false.
      return null == possibleDupValue ? false : ELT.YES == possibleDupValue.charValue();
   }
   
   public boolean isOutOfSequence()
   {
      ELTValue outOfSequenceValue = getFieldValueIfSet( 16585 );
      return null == outOfSequenceValue ? false : ELT.YES == outOfSequenceValue.charValue();
   }
   
   public boolean isPossibleResend()
   {
      ELTValue possibleResendValue = getFieldValueIfSet( 97 );
      // PossibleResend (97) counts only when set and equal to ELT.YES; an empty value reads as
      // char 0, so it is false too.
      return null == possibleResendValue ? false : ELT.YES == possibleResendValue.charValue();
   }
   
   public boolean isResent()
   {
      // The upper bound always holds for an int, so in effect this tests connectionMsgId() >=
      // 1610612735.
      return connectionMsgId() >= ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID &&
             connectionMsgId() <= Integer.MAX_VALUE;
   }

   public int    msgSeqNum ()         { return getFieldValue(34).integerValue  (); }
	public String senderCompID()       { return getFieldValue(49).stringValue(); }
   public String senderSubID()        { return getFieldValue(50).stringValue(); }
	public String sendingDate()        { return getFieldValue(51).stringValue(); }
	/**
	 * SendingTime is rendered with nanosecond sub-second precision.
	 */
	public String sendingTime()        { return getFieldValue(52).stringValue(null, SubSecondPrecision.NANOSECONDS.getPrecision(), true);}
   public long   sendingTimeT()       { return getFieldValue(52).timeValue();}
	public String targetCompID()       { return getFieldValue(56).stringValue(); }
   public String targetSubID()        { return getFieldValue(57).stringValue(); }
   public String signature()          { return getFieldValue(89).stringValue(); }
   

   /******************************************************
    * Gets the senderID for this message, as determined by
    * the protocol's user functions. This might be (but not
    * necessarily) identical to the senderCompID field of
    * the message header.
    * @return the id
    ******************************************************/
   public final String getSenderId()
   {
      return ELTSystem.protocol().userFunctions().getSenderId(this);
   }

   /******************************************************
    * Get the application protocol version (field 8) of
    * the message. This field specifies the version of
    * FIX that is applicable for the message. This is
    * defined as objectType.objectSubtype.level from the
    * FIX message definition (e.g. "FIX.4.2").
    *
    * @return the application protocol version
    ******************************************************/
   public final String protocolVersion()
   {
      return rep.protocolVersion();
   }

   /******************************************************
    * Get the wire protocol version of the message.
    * The BeginString (8) field specifies the version of FIX
    * that is used on the protocol layer, i.e. it determines
    * how the message is parsed and understood. This is defined
    * as objectType.objectSubType.level from the FIX message
    * definition (e.g. "FIX.4.2").
    *
    * @return the wire protocol version
    ******************************************************/
   public final String wireProtocolVersion()
   {
      return rep.wireProtocolVersion();
   }

   /******************************************************
    * Check if the field identified by tag is contained
    * in a group that is identified by tag.
    *
    * @param groupTag of group
    * @param fieldTag of field
    * @return true if the tagged number of tagged fields
    *   belong to each other, false if not.
    ******************************************************/
   public boolean isFieldInGroup( int groupTag, int fieldTag )
   {
      return rep.isFieldInGroup( groupTag, fieldTag );
   }

   public int getFirstFieldInGroup( int groupTag )
   {
      return rep.getFirstFieldInGroup( groupTag );
   }
   public int getLastFieldInGroup( int groupTag )
   {
      return rep.getLastFieldInGroup( groupTag );
   }

   public boolean isNumOfGroupsField( int tag )
   {
      return rep.isNumOfGroupsField( tag );
   }
   
   public int getGroupSize( int tag )
   {
      return rep.getGroupSize( tag );
   }
   
   /***********************************************************
    * Get the index of the first field of the group specified by the
    * specified groupTag. For example for a field collection containing
    * fields:
    * <pre>
    *    tag500=value500
    *    tag501=value501
    *    tag502=value502
    *    tag128=3
    *    tag500=value500_1
    *    tag501=value501_1
    *    tag502=value502_1
    *    tag500=value500_2
    *    tag501=value501_2
    *    tag502=value502_2
    * </pre>
    * getIndexOfFirstFieldInGroup( 128 ) would return index 3.
    *
    * @param groupTag the tag of the group-number field for which we want
    *        to get the index of the first field of the group.
    * @return index of first field in group.
    ***********************************************************/
   public int getIndexOfFirstFieldInGroup( int groupTag )
   {
      return rep.getIndexOfFirstFieldInGroup( groupTag );
   }

   
   public void dump( Writer writer )
         throws IOException
   {
      rep.dump( writer );
   }

   @Override
   public String toString()
   {
      StringWriter con = new StringWriter();
      try
      {
         // A StringWriter does not throw IOException in practice, so the empty catch only
         // satisfies the checked signature.
         dump( con );
      }
      catch (IOException e) {}

      return con.toString();
   }

   /******************************************************
    * Returns the message string representation of the ELTMessage
    * in the FIX wire format.
    *
    * @return the string
    ******************************************************/
   public String stringValue() throws IOException
   {
      return rep.fields().stringValue();
   }

   /**
    * Return the string representation of this message in the FIX wire format
    * where the field tags are NOT in ascending order.
    *
    * @return the string
    * @throws IOException if something awry happens.
    */
   public String stringValueUnordered() throws IOException
   {
      return rep.fields().stringValueUnordered();
   }

   /**
    * Return the string representation of this message in the FIX wire format
    * where the field tags are NOT in ascending order.
    *
    * @param precision the precision in which date-time fields will be written (if they are).
    * @param schemaName the label of the time-precision schema used to customize time-value precision for the selected fields.
    * @return the string
    * @throws IOException if something awry happens.
    */
   public String stringValueUnordered( SubSecondPrecision precision, @Nullable String schemaName ) throws IOException
   {
      // An empty exclusion array means every field is written.
      return stringValueUnordered(precision, schemaName, EmptyArrays.INT_ARRAY);
   }

   /**
    * Return the string representation of this message in the FIX wire format
    * where the field tags are NOT in ascending order.
    *
    * @param precision    the precision in which date-time fields will be written (if they are).
    * @param schemaName   the label of the time-precision schema used to customize time-value precision for the selected
    *                     fields.
    * @param excludedTags array with tags excluded from the message output.
    * @return the string output
    * @throws IOException if something awry happens.
    */
   public String stringValueUnordered( SubSecondPrecision precision, @Nullable String schemaName,
                                       @Nonnull int[] excludedTags )
      throws IOException
   {
      IFieldsTimePrecisionSchema schemaFields = null;

      if ( schemaName != null )
      {
         ITimePrecisionSchema schemaDefn = TimePrecisionSchemaRegistry.getInstance().getTimePrecisionSchema( schemaName );
         // An unknown schema name falls back to no per-field schema, so only the given precision
         // applies.
         schemaFields = schemaDefn != null ? schemaDefn.getFieldsTimePrecisionSchema( this ) : null;
      }

      return rep.fields().stringValueUnordered( precision, schemaFields, excludedTags );
   }

   protected void setRep( ELTMessageRep representation )
   {
      // The owner is set back on the representation so it can refer to this message.
      rep = representation;
      if ( rep != null )
      {
         rep.setOwner( this );
         
         // determine and keep message type info as well
         ELTFieldGroup f = representation.fields();
         if ( f != null )
         {
            ELTFieldGroupContentIndexed c = (ELTFieldGroupContentIndexed)f.getInternalContent();  
            messageMetaDataId = ((ELTIndexedMessageMetaData)c.getMetadata()).ID;
         }
         else
         {
            // With no field group, the meta-data id is resolved from the registry by protocol
            // version and MsgType; an unregistered version or type makes this throw.
            messageMetaDataId = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(representation.getProtocolVersion()).getMessageMetadata(representation.msgType()).ID;
         }
      }
   }

   public ELTMessageMetaData getMetaData( )
   {
      return rep.metaData();
   }

   public static final ELTMessage valueOf( String description )
   {
      return valueOf(description, null, false);
   }

   public static final ELTMessage valueOf( String description, boolean addDefaultValues )
   {
      return valueOf(description, null, false, addDefaultValues);
   }

   public static final ELTMessage valueOf( String description, String protocolVersion )
   {
      return valueOf(description, protocolVersion, false);
   }

   public static ELTMessage valueOf( String description, String protocolVersion, boolean versionInMsgHasPrio )
   {
      return valueOf(description, protocolVersion, versionInMsgHasPrio, true);
   }

   public static ELTMessage valueOf( String description, String protocolVersion, boolean versionInMsgHasPrio, boolean addDefaultValues )
   {
      return new ELTMessageConverter()
         .useProtocolVersion(protocolVersion)
         .protocolVersionInMessageHasPreference(versionInMsgHasPrio)
         .setDefaultValues(addDefaultValues)
         .convert(description);
   }

   public static final ELTMessage valueOf( ELTFieldGroup fieldGroup )
   {
      return valueOf(fieldGroup, null, false, true);
   }

   public static final ELTMessage valueOf( ELTFieldGroup fieldGroup, boolean addDefaultValues )
   {
      return valueOf(fieldGroup, null, false, addDefaultValues);
   }

   public static final ELTMessage valueOf( ELTFieldGroup fieldGroup, String protocolVersion )
   {
      return valueOf(fieldGroup, protocolVersion, false, true);
   }

   public static ELTMessage valueOf( ELTFieldGroup fieldGroup, String protocolVersion, boolean versionInMsgHasPrio )
   {
      return valueOf(fieldGroup, protocolVersion, versionInMsgHasPrio, true);
   }

   public static ELTMessage valueOf( ELTFieldGroup fieldGroup, String protocolVersion, boolean versionInMsgHasPrio, boolean addDefaultValues  )
   {
      return new ELTMessageConverter()
         .useProtocolVersion(protocolVersion)
         .protocolVersionInMessageHasPreference(versionInMsgHasPrio)
         .setDefaultValues(addDefaultValues)
         .convert(fieldGroup);
   }

   /***********************************************************
    * Interface method implementation.
    * Add a new subgroup instance to the specified tag group and return it.
    *
    * @param groupTag
    * @return the new created subgroup
    ***********************************************************/
   @Override
   public IELTMessageSubgroup addSubgroup( int groupTag )
   {
      return rep.fields().addSubgroup( groupTag );
   }

   /***********************************************************
    * Interface method implementation.
    * Get the number of instances of a specific subgroup type.
    *
    * @param groupTag
    * @return subgroup count.
    ***********************************************************/
   @Override
   public int getSubgroupCount( int groupTag )
   {
      return rep.fields().getSubgroupCount( groupTag );
   }

   /***********************************************************
    * Interface method implementation.
    * Get the repeating subgroup instance at the specified index.
    *
    * @param groupTag the tag specifying the subgroup type
    * @param i the subgroup instance index
    *
    * @return the subgroup instance.
    ***********************************************************/
   @Override
   public IELTMessageSubgroup getSubgroupAt( int groupTag, int i )
   {
      return rep.fields().getSubgroupAt( groupTag, i );
   }

   /***********************************************************
    * Interface method implementation.
    * Removes subgroup instance at the specified index.
    * @return true if there was such subgroup instance, false otherwise.
    *
    * @param groupTag the tag specifying the subgroup type
    * @param i the subgroup instance index
    ***********************************************************/
   @Override
   public boolean removeSubgroupAt( int groupTag, int i )
   {
      return rep.fields().removeSubgroupAt( groupTag, i );
   }

   /***********************************************************
    * Interface method implementation.
    * Removes all subgroup instance of the specified type.
    *
    * @param groupTag the tag specifying the subgroup type
    ***********************************************************/
   @Override
   public void removeSubgroups( int groupTag )
   {
      rep.fields().removeSubgroups( groupTag );
   }

   /***********************************************************
    * {@inheritDoc}
    ***********************************************************/
   public void writeExternal( ObjectOutput out ) throws IOException
   {
      // The write order is MsgType, protocol version name, indexed content, then the exit
      // timestamp; readExternal reads them in the same order, so both must change together.
      final ELTFieldGroupContentIndexed cnt =
         (ELTFieldGroupContentIndexed)rep.fields().getInternalContent();
      
      ELTAsciiUtilityFunctions.writeStringAsAscii( out, this.msgType() );
      ELTAsciiUtilityFunctions.writeStringAsAscii( out, cnt.getMetadata().getProtocolVersionMetadata().getVersionName() );
      cnt.writeExternal( out );
      // Only the out-of-process exit timestamp is serialized; the other timestamps come back as 0.
      out.writeLong( this.outOfProcessExitTimestamp );
   }
   
   /***********************************************************
    * {@inheritDoc}
    ***********************************************************/
   public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
   {
      this.readExternal( in, new StringBuilder() );
   }

   /***********************************************************
    * Implementation of an optimized deserialization method.
    *
    * @param in
    * @param internalBuffer a temporary buffer that this method may use during the deserialization process.
    * @throws IOException
    * @throws ClassNotFoundException
    ***********************************************************/
   public void readExternal( ObjectInput in, StringBuilder internalBuffer ) throws IOException, ClassNotFoundException
   {
      // The two strings are read in argument order, MsgType first and then the version, matching
      // writeExternal; the representation is created without default values so only the serialized
      // fields come back.
      final ELTMessageRep rep =
         ELTMessageFactory.createMessageRepWithoutDefaultValues(
            ELTAsciiUtilityFunctions.readStringAsAscii( in, internalBuffer ), 
            ELTAsciiUtilityFunctions.readStringAsAscii( in, internalBuffer) );
      
      final ELTFieldGroupContentIndexed cnt =
         (ELTFieldGroupContentIndexed)rep.fields().getInternalContent();
      cnt.readExternal( in, internalBuffer );
      
      this.outOfProcessExitTimestamp = in.readLong();
      
      // setRep runs last, so the cached meta-data id comes from the fully read content.
      setRep(rep);
   }
   
   public final int getMessageMetaDataId()
   {
      return messageMetaDataId;
   }
   
   public final void switchToCompatibleMetadata( String targetProtocolVersion )
   {
      ELTIndexedProtocolVersionRegistry reg = ELTIndexedProtocolVersionRegistry.getInstance();
      
      ELTIndexedProtocolVersion p = reg.getProtocolVersion( targetProtocolVersion );
      
      // Both version names come from the target entry; an unregistered target version makes p null
      // and this throws.
      rep.setProtocolVersion( p.getVersionName() );
      rep.setWireProtocolVersion( p.getWireVersionName() );
      
      IELTFieldGroupContent cnt = rep.fields_.getInternalContent();
      // Only indexed content is re-mapped to the new metadata, and the cached meta-data id follows
      // it.
      if ( cnt instanceof ELTFieldGroupContentIndexed )
      {
         ((ELTFieldGroupContentIndexed)cnt).switchToCompatibleMetadata( p );
         messageMetaDataId = ((ELTIndexedMessageMetaData)((ELTFieldGroupContentIndexed)cnt).getMetadata()).ID;
      }
   }
}
