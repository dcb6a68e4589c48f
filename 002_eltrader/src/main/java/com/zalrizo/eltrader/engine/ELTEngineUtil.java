/*
 * Static helpers that the trading engine uses to build, classify and read FIX-style messages and
 * to query connection configuration. Field values are read through getFieldValueIfSet, and each
 * field either gets a default or raises IllegalArgumentException when it is missing. Report
 * builders such as createOrderFill and createOrderRejectReport create new execution-report field
 * groups, and they take their execution IDs from getUniqueExecutionId. readMessagesFromFile
 * streams one message per line from a text file, while connection queries go through ELTSystem's
 * engine manager and engine proxy. Mutable shared state is a global message ID generator, a client
 * order ID counter and a per-connection preprocessor cache; the cache is guarded by the class
 * lock, which getUniqueExecutionId and the synchronized preprocessing methods also take.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupXMLConverter;
import com.zalrizo.eltrader.message.ELTFieldMetaData;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.ELTMessageTypeInfo;
import com.zalrizo.eltrader.message.ELTTradeReportMessage;
import com.zalrizo.eltrader.message.ELTTradeRequestMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedMessageMetaData;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.eltrader.message.fieldgroup.indexed.IELTIndexedFieldGroupFactory;
import com.zalrizo.eltrader.message.timeprecision.IFieldsTimePrecisionSchema;
import com.zalrizo.eltrader.message.timeprecision.ITimePrecisionSchema;
import com.zalrizo.eltrader.message.timeprecision.TimePrecisionSchemaRegistry;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTDefaultGlobalMessageIdGenerator;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.IELTGlobalMessageIdGenerator;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * All members shown are static, and the only mutable state lives in the three static fields: the
 * ID generator, the client order ID counter and the preprocessor cache.
 */
public final class ELTEngineUtil
{
  /**
   * Shared zero-length array that filterMessages returns when nothing passes or the expression is
   * invalid. Callers get this same instance each time rather than a fresh array.
   */
  public static final ELTMessage[]    EMPTY_MESSAGE_ARRAY = new ELTMessage[0];

  /**
   * Set by the first call to initializeGlobalMessageIdGenerator and never reset in this class. It
   * stays null until that call.
   */
  private static IELTGlobalMessageIdGenerator      messageIdGenerator;

  /**
   * Cache created message preprocessors so they could be reused for the connection message processing.
   */
  private static final Map<ELTConnectionName, IELTMessagePreprocessor> preprocessorCache = new HashMap<ELTConnectionName, IELTMessagePreprocessor>();

  /**
   * Initialize global message ID generator, if it is not initialized yet.
   * @param globalMessageIdGeneratorConfig configuration XML data for custom global message ID generator,
   * whose 'implementationClass' attribute names the IELTGlobalMessageIdGenerator implementation.
   * Null to use default global message ID generator.
   */
  public static final void initializeGlobalMessageIdGenerator(XMLData globalMessageIdGeneratorConfig)
  {
    // Only the first call has any effect. Later calls, even with a different configuration, keep
    // the generator already chosen.
    if (messageIdGenerator == null)
    {
      if (globalMessageIdGeneratorConfig != null)
      {
        String implementationClassName = globalMessageIdGeneratorConfig.getAttributeStringValue("implementationClass");
        try
        {
          // The class named by the implementationClass attribute is created reflectively. A
          // failure to create it, a failed initialize, or an object of the wrong type all end up
          // as a BadConfigInfoException thrown to the caller.
          Object generator = UtilityFunctions.instantiateObject(implementationClassName);
          if (generator instanceof IELTGlobalMessageIdGenerator)
          {
            messageIdGenerator = (IELTGlobalMessageIdGenerator)generator;
            // initialize receives the whole configuration element, so settings specific to the
            // generator can sit next to the implementationClass attribute.
            messageIdGenerator.initialize(globalMessageIdGeneratorConfig);
          }
          else
            throw new BadConfigInfoException("Unable to instantiate custom global message ID generator,, generator must be instance of " + IELTGlobalMessageIdGenerator.class.getName());
        }
        catch (Exception exc)
        {
          throw new BadConfigInfoException("Unable to instantiate custom global message ID generator", exc);
        }
      }
      else
        messageIdGenerator = ELTDefaultGlobalMessageIdGenerator.getDefaultInstance();
    }
  }

  /**
   * @return globally unique identifier for the given message
   */
  public static final String generateGlobalMessageId(ELTConnectionName connectionName, int messageId, ELTMessage message)
  {
    // Any exception from the configured generator is logged, and the default generator then
    // produces the ID. This includes the NullPointerException raised when
    // initializeGlobalMessageIdGenerator has not run yet.
    try
    {
      return messageIdGenerator.generateMessageId(message, connectionName.getName(), messageId);
    }
    catch (Exception x)
    {
      ELTSystem.getLogFacility().error().write("Error generating custom global message ID, will use default. Exception: ", x);
      return ELTDefaultGlobalMessageIdGenerator.getDefaultInstance().generateMessageId(message, connectionName.getName(), messageId);
    }
  }

  public static final ELTMessage convertToMessage(Object param)
  {
    return convertToMessage(param, null);
  }

  public static final ELTMessage convertToMessage(Object param, String messageType)
  {
    return convertToMessage(param, messageType, false);
  }

  /**
   * An ELTMessage is returned as it is, so messageType and validateFieldsFormat only affect
   * strings and field groups, which ELTMessage.valueOf parses. Any other type, null included,
   * yields null.
   */
  public static final ELTMessage convertToMessage(Object param, String messageType, boolean validateFieldsFormat)
  {
    if (param instanceof ELTMessage)
      return (ELTMessage)param;
    else if (param instanceof String)
      return ELTMessage.valueOf(((String)param), messageType, validateFieldsFormat);
    else if (param instanceof ELTFieldGroup)
      return ELTMessage.valueOf(((ELTFieldGroup)param), messageType, validateFieldsFormat);

    return null;
  }

  public static final ELTFieldGroup convertToFieldGroup(Object param)
  {
    // Mirrors convertToMessage: a message yields its own field group through getFields, a string
    // is parsed, a field group is returned unchanged, and anything else, null included, gives
    // null.
    if (param instanceof ELTMessage)
      return ((ELTMessage)param).getFields();
    else if (param instanceof String)
      return ELTFieldGroup.valueOf((String)param);
    else if (param instanceof ELTFieldGroup)
      return (ELTFieldGroup)param;

    return null;
  }

  /**
   * Serialize log data in form readable by convertLogDataFromString.
   * Uses {@link UtilityFunctions#objectToString(Object)}.
   * @param objectLogData matrix of log data objects
   * @return String representation of the log data
   */
  public static final String convertLogDataToString(Object[][] objectLogData)
  {
    return UtilityFunctions.objectToString(objectLogData);
  }

  /**
   * Reconstruct log data matrix from string.
   * Uses {@link UtilityFunctions#stringToObject(String)}.
   * @param stringLogData string representation of log data.
   * @return Object[][] with the log data
   */
  public static final Object[][] convertLogDataFromString(String stringLogData)
  {
    // The result of stringToObject is cast, so a string that does not decode to an Object[][]
    // makes this throw ClassCastException. Strings produced by convertLogDataToString round-trip.
    return (Object[][])UtilityFunctions.stringToObject(stringLogData);
  }

  public static final String adjustForGlobalNameSpace(String name)
  {
    // Plain concatenation with no separator added, so the namespace must already end with any
    // separator it needs. For example, "ns." and "Orders" give "ns.Orders".
    return (ELTSystem.getGlobalNameSpace() + name);
  }

  public static final AbstractFieldMetaData getMetaDataForField(int fieldTag)
  {
    // The metadata is cast to ELTFieldMetaData, so a protocol that returns another
    // AbstractFieldMetaData subtype makes this, and the lookup by name below, throw
    // ClassCastException.
    return (ELTFieldMetaData)(ELTSystem.protocol().getFieldsMetaData().getFieldMetaData(fieldTag));
  }

  public static final AbstractFieldMetaData getMetaDataForField(String fieldName)
  {
    return (ELTFieldMetaData)(ELTSystem.protocol().getFieldsMetaData().getFieldMetaData(fieldName));
  }

  public static final boolean isUserDefinedProtocolVersion(String protocolVersion)
  {
    // Any version that is not found in FIX.STANDARD_FIX_PROTOCOL_VERSIONS counts as user defined.
    return (UtilityFunctions.indexOfInArray(protocolVersion, FIX.STANDARD_FIX_PROTOCOL_VERSIONS) < 0);
  }

  public static final String generateClOrdID(ELTFieldGroup sourceFieldGroup)
  {
    // Builds the ID from the string value of tag 55 in the source group. The same tag is read by
    // getSymbol below.
    return (generateClOrdID(sourceFieldGroup.getFieldValueIfSet(55).stringValue()));
  }

  /**
   * Shared by all callers and incremented once per generated ID. It starts at 0, and nothing in
   * this class resets it.
   */
  private static int clOrdIdCounter = 0;
  
  public static final String generateClOrdID(String symbol)
  {
    // symbol '.' counter '.' random number below 1000
    StringBuilder clOrdID = new StringBuilder(symbol);
    // Example: symbol "ABC" with the counter at 7 gives something like "ABC.7.42" and leaves the
    // counter at 8. The last part lies between 0 and 999 because Math.random() is always below 1.
    clOrdID.append('.').append(clOrdIdCounter++).append('.').append((long)Math.floor(Math.random() * 1000d));

    return clOrdID.toString();
  }

  public static String generateOrderId(String origClOrdID)
  {
		// Example: an original ID of "ABC.7.42" becomes "B.ABC.7.42".
		return "B." + origClOrdID;
  }

  /**
   * Waits until the millisecond clock moves on and returns the new time.
   * @return the current time in milliseconds as a string
   */
  @Deprecated
  @edu.umd.cs.findbugs.annotations.SuppressWarnings
  public static final synchronized String getUniqueExecutionId()
  {
    // Synchronized, so concurrent callers take turns. Each call spins until the millisecond clock
    // differs from its first reading and then returns a new reading, so every call blocks for up
    // to about a millisecond. The same class lock is held by the synchronized preprocessing and
    // cache methods, so those calls and this one wait on each other.
    String start = String.valueOf((new Date()).getTime());

    // pass 1 msec to get a new execID
    while (start.equals(String.valueOf((new Date()).getTime())))
      ;

    return String.valueOf((new Date()).getTime());
  }

  public static final List<ELTMessage> loadMessagesFromFile(File fileWithMessages) throws Exception
  {
    // Passes a null version, so each line's own version, or the protocol default, applies.
    return loadMessagesFromFile(fileWithMessages, null);
  }

  /**
   * Load copies of the messages from the text file specified.
   * @param fileWithMessages file with messages
   * @param protocolVersion protocol version of the messages, or null to take it from each message
   */
  public static final List<ELTMessage> loadMessagesFromFile(File fileWithMessages, String protocolVersion)
    throws Exception
  {
    // Each parsed message is cloned before it is stored, so the list holds copies rather than the
    // instances the iterator hands out.
    List<ELTMessage> eltMessageList = new ArrayList<ELTMessage>();
    for (ELTMessage message : readMessagesFromFile(fileWithMessages, protocolVersion))
    {
    	eltMessageList.add((ELTMessage)message.clone());
    }

    return eltMessageList;
  }

  public static final Iterable<ELTMessage> readMessagesFromFile(File fileWithMessages, String protocolVersion, boolean eagerAndClose)
      throws Exception
  {
    // The Iterable returned here opens the file again for every iterator it creates.
    Iterable<ELTMessage> messageIterator = readMessagesFromFile(fileWithMessages, protocolVersion);
    // With eagerAndClose the file is read to its end once. This parses every line, so a bad line
    // throws here, and it lets that iterator close its reader. The messages are not kept, and any
    // later iteration reads the file again.
    if (eagerAndClose)
    {
      @SuppressWarnings("unused")
      Object temp;
      for (ELTMessage msg : messageIterator) {
        // iterate to read all messages, forcing close
        temp = msg;
      }
    }
    return messageIterator;
  }

  /**
   * Returns {@link ELTMessage}s from the text file specified, one message per line.
   * @see #readMessagesFromFile(File, String)
   */
  public static final Iterable<ELTMessage> readMessagesFromFile(File fileWithMessages)
  {
    return readMessagesFromFile(fileWithMessages, null);
  }

  /**
   * Returns {@link ELTMessage}s from the text file specified.
   * <p>
   * Each iterator opens the file and closes it when the end of the file is
   * reached or an error occurs. Empty lines and lines starting with '#' or
   * "//" are skipped.
   *
   * @param fileWithMessages file with messages, one message per line
   * @param messageVersion protocol version of the messages, or null to take it
   * from each message or use the protocol default
   * @return an iterable over the messages in the file
   */
  public static final Iterable<ELTMessage> readMessagesFromFile(final File fileWithMessages, final String messageVersion)
  {
    // Nothing is read until iterator() is called. Each iterator has its own reader, factory, line
    // counter and metadata cache, so two iterations of the same Iterable do not affect each other.
    return new Iterable<ELTMessage>()
    {
      @Override
      public Iterator<ELTMessage> iterator()
      {
        try
        {
          return new Iterator<ELTMessage>()
          {
            // The file is opened when the iterator is built. If it cannot be opened,
            // FileNotFoundException is raised here and wrapped by the enclosing catch. The buffer
            // holds 10*1024*1024 = 10,485,760 chars.
            BufferedReader in_ = new BufferedReader(new FileReader(fileWithMessages), 10*1024*1024);
            // One factory per iterator, reused for every message this iterator creates.
            final IELTIndexedFieldGroupFactory msgFactory_ = ELTFieldGroupContentIndexed.createCachingFactory();
            // Holds the line that the last hasNext read and that next parses. Each next must
            // follow exactly one hasNext: calling hasNext twice skips a line, and calling next
            // twice parses the same line again.
            String messageString = null;
            // Counts every line read, skipped comment and blank lines included, so error messages
            // give the physical line number in the file.
            int lineNumber_ = 0;
            // Metadata of the previous message, reused while consecutive lines share the same
            // protocol version and message type.
            ELTIndexedMessageMetaData msgMetaData_;

            @Override
            public boolean hasNext()
            {
              try
              {
                while (true)
                {
                  // in_ is null once the reader has been closed, at end of file or after an error.
                  // Later calls then report no more elements instead of touching a closed stream.
                  if (in_ == null)
                  {
                    return false;
                  }
                  messageString = in_.readLine();// not supporting multi line messages!
                  lineNumber_++;
                  if (messageString == null)
                  {
                    // The reader closes itself at end of file, so a caller that iterates to the
                    // end needs no cleanup. A caller that stops early never reaches this close.
                    closeIn();
                    return false;
                  }
                  else if (messageString.length() < 1 ||
                      messageString.startsWith("#") ||
                      messageString.startsWith("//"))
                  {
                    // Blank lines and lines starting with "#" or "//" are consumed without being
                    // returned, and the loop reads the following line.
                    continue;
                  }
                  return true;
                }//while
              }
              catch (Exception e)
              {
                // The reader is closed before the exception propagates, so an I/O error ends the
                // iteration. Checked exceptions are wrapped by rethrow because hasNext cannot
                // declare them.
                closeIn();
                throw rethrow(e);
              }
            }

            @Override
            public ELTMessage next()
            {
              try
              {
                // Only the type and version are taken from the raw line at first, which lets the
                // metadata be chosen before the fields are parsed.
                ELTMessageTypeInfo msgTypeInfo = ELTSystem.protocol().determineMessageType(messageString);
                // Version precedence: an explicit messageVersion wins, then the line's own version
                // if it is non-empty, then the protocol default. For example, a null
                // messageVersion and a line with an empty version resolve to getDefaultVersion().
                String messageWireVersion = messageVersion == null ?
                    (null == msgTypeInfo.protocolVersion ||
                    0 == msgTypeInfo.protocolVersion.length() ?
                    ELTSystem.protocol().getDefaultVersion() :
                    msgTypeInfo.protocolVersion) : messageVersion;
                // The resolved version is written back, so the metadata comparison and the
                // registry lookup below use it rather than the raw one.
                msgTypeInfo.protocolVersion = messageWireVersion;
                // Metadata is looked up again only when the version or type differs from the
                // previous line, so a file of same-typed messages needs only one registry lookup.
                if (msgMetaData_ == null ||
                    !msgMetaData_.getProtocolVersionMetadata().getVersionName().equals(msgTypeInfo.protocolVersion) ||
                    !msgMetaData_.getMessageType().equals(msgTypeInfo.msgType))
                {
                  ELTIndexedProtocolVersion version = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(msgTypeInfo.protocolVersion);
                  if (version == null)
                  {
                    // An unknown version stops the iteration with an IllegalStateException that
                    // names the line. The catch below closes the reader and rethrows it unchanged.
                    throw new IllegalStateException("Unsupported protocol version: '" + msgTypeInfo.protocolVersion + "' at line " + lineNumber_);
                  }

                  ELTIndexedMessageMetaData messageMetaData = version.getMessageMetadata(msgTypeInfo.msgType);
                  if (messageMetaData == null)
                  {
                    // The same applies when the version exists but has no metadata for this
                    // message type.
                    throw new IllegalStateException("Unsupported message type '" + msgTypeInfo.msgType + "' by version '" + msgTypeInfo.protocolVersion + "' at line " + lineNumber_);
                  }
                  msgMetaData_ = messageMetaData;
                }

                // Builds an empty message from the metadata, fills it from the raw line, and then
                // calls populateSendingTime on each loaded message.
                ELTMessage message = msgFactory_.createMessage(msgMetaData_);
                message.setFields(messageString);
                message.populateSendingTime();
                return message;
              }
              catch (Exception e)
              {
                // The reader is also closed when parsing fails, so a malformed line ends the
                // iteration and later hasNext calls return false.
                closeIn();
                throw rethrow(e);
              }
            }

            @Override
            public void remove()
            {
              throw new UnsupportedOperationException();
            }

            // Nulling in_ is what makes hasNext return false from then on. Any error from close is
            // ignored because the iteration is finished either way.
            void closeIn()
            {
              try
              {
                in_.close();
              }
              catch (Exception e)
              {
              }
              in_ = null;
            }
          };// anonymous Iterator<ELTMessage>
        }
        catch (Exception e)
        {
          // iterator() cannot declare checked exceptions, so a failure to open the file surfaces
          // here as a RuntimeException.
          throw rethrow(e);
        }
      }// iterator

      @Override
      public String toString()
      {
        // Each call opens a new iterator and reads the whole file, joining the messages with
        // GlobalDefs.EOL. A parse error makes toString itself throw.
        StringBuilder sb = new StringBuilder(1000);
        for (ELTMessage m : this)
        {
          sb.append(m);
          sb.append(GlobalDefs.EOL);
        }
        return sb.toString();
      }

      RuntimeException rethrow(Throwable e)
      {
        // Runtime exceptions pass through unchanged. Checked ones are wrapped so they can leave
        // the Iterator methods, which declare none.
        return (e instanceof RuntimeException) ? ((RuntimeException)e) : new RuntimeException(e);
      }
    };
  }

  /**
   * Maps a message ID to the upper bound of the ID range that contains it. The ranges are tested
   * in order and the first match wins: application messages from the counterparty, then 0 up to
   * the application-to-counterparty maximum, then the two admin ranges, then resent IDs. An ID in
   * none of these ranges throws IllegalArgumentException.
   */
  public static int getMaxMessageId(int messageId)
  {
    if (messageId >= ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID &&
        messageId <= ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID)
    {
      return ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID;
    }
    if (messageId >= 0 && messageId <= ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID)
    {
      return ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID;
    }
    if (messageId >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID &&
        messageId <= ELTEngineDefs.MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID)
    {
      return ELTEngineDefs.MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID;
    }
    if (messageId >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID &&
        messageId <= ELTEngineDefs.MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID)
    {
      return ELTEngineDefs.MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID;
    }
    // The upper test always holds for an int, so every ID from INITIAL_RESENT_MESSAGE_ID upward
    // lands here and gets Integer.MAX_VALUE.
    if (messageId >= ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID &&
        messageId <= Integer.MAX_VALUE)
    {
      return Integer.MAX_VALUE;
    }
    throw new IllegalArgumentException(messageId + " is not a valid connection messageId reference value");
  }

  /**
   * Lower-bound counterpart of getMaxMessageId with the same test order, so both methods place any
   * ID in the same range.
   */
  public static int getMinMessageId(int messageId)
  {
    if (messageId >= ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID &&
        messageId <= ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID)
    {
      return ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID;
    }
    if (messageId >= 0 &&
        messageId <= ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID)
    {
      // This range is tested from 0, but the lower bound it reports is
      // INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID.
      return ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID;
    }
    if (messageId >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID &&
        messageId <= ELTEngineDefs.MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID)
    {
      return ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID;
    }
    if (messageId >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID &&
        messageId <= ELTEngineDefs.MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID)
    {
      return ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID;
    }
    if (messageId >= ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID &&
        messageId <= Integer.MAX_VALUE)
    {
      return ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID;
    }
    throw new IllegalArgumentException(messageId + " is not a valid connection messageId reference value");
  }

  public static final boolean isExecutionReport(ELTFieldGroup fldGrp)
  {
    // Compares tag 35 with ELT.msgExecutionReport. Every is* classifier below includes this test.
    return fldGrp.getFieldValue(35).equals(ELT.msgExecutionReport);
  }

  public static final boolean isOrderConfirmation(ELTFieldGroup fldGrp)
  {
    char ordStatus = fldGrp.getFieldValue(39).charValue();
    char execTransType = fldGrp.getFieldValue(20).charValue();
    int lastShares = fldGrp.getFieldValue(32).intValue();

    // Example: status NEW with zero last shares and transaction type NEW is a confirmation, while
    // NEW with 100 last shares is not. Either pending status qualifies whatever the last shares,
    // as long as the transaction type is NEW.
    return isExecutionReport(fldGrp) &&
        ((ELT.ORDSTATUS_NEW == ordStatus && 0 == lastShares) || ELT.ORDSTATUS_PENDING_CANCEL_REPLACE == ordStatus ||
        ELT.ORDSTATUS_PENDING_REPLACE == ordStatus) &&
        ELT.EXECTRANSTYPE_NEW == execTransType;
  }

  public static final boolean isOrderFillReport(ELTFieldGroup fldGrp)
  {
    char ordStatus = fldGrp.getFieldValue(39).charValue();
    char execTransType = fldGrp.getFieldValue(20).charValue();

    // Covers both partial and full fills, but only for new transactions. Reports with the CORRECT
    // transaction type are matched by isOrderFillCorrection instead.
    return isExecutionReport(fldGrp) &&
        (ELT.ORDSTATUS_FILLED == ordStatus || ELT.ORDSTATUS_PARTIALLY_FILLED == ordStatus) &&
        ELT.EXECTRANSTYPE_NEW == execTransType;
  }

  public static final boolean isOrderCancelReport(ELTFieldGroup fldGrp)
  {
    char ordStatus = fldGrp.getFieldValue(39).charValue();
    char execTransType = fldGrp.getFieldValue(20).charValue();

    return isExecutionReport(fldGrp) &&
        ELT.ORDSTATUS_CANCELED == ordStatus &&
        ELT.EXECTRANSTYPE_NEW == execTransType;
  }

  public static final boolean isOrderFillCorrection(ELTFieldGroup fldGrp)
  {
    char execTransType = fldGrp.getFieldValue(20).charValue();

    // Any execution report with the CORRECT transaction type qualifies, whatever its order status.
    // isOrderStatusReport works the same way for the STATUS type.
    return isExecutionReport(fldGrp) &&
        ELT.EXECTRANSTYPE_CORRECT == execTransType;
  }

  public static final boolean isOrderStatusReport(ELTFieldGroup fldGrp)
  {
    char execTransType = fldGrp.getFieldValue(20).charValue();

    return isExecutionReport(fldGrp) &&
        ELT.EXECTRANSTYPE_STATUS == execTransType;
  }

  public static final boolean isOrderRejectReport(ELTFieldGroup fldGrp)
  {
    char ordStatus = fldGrp.getFieldValue(39).charValue();
    char execTransType = fldGrp.getFieldValue(20).charValue();

    // A rejection counts only with transaction type NEW. isExecutionReportCancel below instead
    // tests for the CANCEL transaction type and ignores the order status.
    return isExecutionReport(fldGrp) &&
        ELT.ORDSTATUS_REJECTED == ordStatus &&
        ELT.EXECTRANSTYPE_NEW == execTransType;
  }

  public static final boolean isExecutionReportCancel(ELTFieldGroup executionReport)
  {
    char execTransType = executionReport.getFieldValue(20).charValue();

    return isExecutionReport(executionReport) &&
        ELT.EXECTRANSTYPE_CANCEL == execTransType;
  }

  public static final boolean isGeneratedEngineProxy(String componentName)
  {
    // Any name containing ".backup" anywhere matches. A null name never matches.
    return (componentName != null && componentName.indexOf(".backup") > -1);
  }

  public static final boolean isMessageStructureValid(ELTMessage message)
  {
    // A null message is reported as invalid rather than raising an error. Otherwise the check uses
    // the message's own type and protocol version.
    if (message == null)
      return false;

    return (isFieldGroupStructureValid(message.getFields(), message.msgType(), message.protocolVersion()));
  }

  public static final boolean isFieldGroupStructureValid(ELTFieldGroup fieldGroup, String msgType)
  {
    // Passes a null version to ELTFieldGroupStructureAnalyzer.
    return (isFieldGroupStructureValid(fieldGroup, msgType, null));
  }

  public static final boolean isFieldGroupStructureValid(ELTFieldGroup fieldGroup, String msgType, String protocolVersion)
  {
    return (ELTFieldGroupStructureAnalyzer.isFieldGroupStructureValid(fieldGroup, msgType, protocolVersion));
  }

  public static final boolean isFieldInHeader(int fieldId)
  {
    // Uses the header layout of the latest supported version. isFieldInTrailer below does the same
    // for the trailer.
    return isFieldInHeader(fieldId, ELTSystem.protocol().getLatestSupportedVersion());
  }

  public static final boolean isFieldInHeader(int fieldId, String protocolVersion)
  {
    int[] allHeaderFields = ELTSystem.protocol().getMessagesMetaData(protocolVersion).getHeaderMetaData().getMessageFields();
    // Linear scan of the version's header tag list. The trailer check below scans the trailer list
    // the same way.
    for (int iter = 0; iter < allHeaderFields.length; iter++)
    {
      if (allHeaderFields[iter] == fieldId)
      {
        return true;
      }
    }

    return false;
  }

  public static final boolean isFieldInTrailer(int fieldId)
  {
    return isFieldInTrailer(fieldId, ELTSystem.protocol().getLatestSupportedVersion());
  }

  public static final boolean isFieldInTrailer(int fieldId, String protocolVersion)
  {
    int[] allTrailerFields = ELTSystem.protocol().getMessagesMetaData(protocolVersion).getTrailerMetaData().getMessageFields();
    for (int iter = 0; iter < allTrailerFields.length; iter++)
    {
      if (allTrailerFields[iter] == fieldId)
      {
        return true;
      }
    }

    return false;
  }

  public static boolean isMessageMatchesToConnectionVersion(ELTMessage message, ELTConnectionName connectionName)
  {
    // A null on either side counts as no match.
    if (message == null || connectionName == null)
      return false;

    IELTProtocol protocol = ELTSystem.protocol();
    String connectionProtocolVersion = getProtocolVersion(connectionName);

    // Compares wire versions, so two protocol versions that map to the same wire version match
    // even though their names differ.
    return protocol.getWireProtocolVersion(message.protocolVersion()).equals(protocol.getWireProtocolVersion(connectionProtocolVersion));
  }

  public static final double getPrice(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(44);
    // getOrderType runs first, so a group without tag 40 throws even when tag 44 is set. A market
    // order reports 0 whatever tag 44 holds, and so does an unset or null price.
    return getOrderType(fieldGroup) == ELT.ORDTYPE_MARKET || value == null || value.isNull() ? 0d : value.doubleValue();
  }

  public static final char getOrderType(ELTFieldGroup fieldGroup)
  {
    // Required field: a missing or null tag 40 throws IllegalArgumentException instead of taking a
    // default. getTargetCompID, getOrderDestination, getSymbol, getBid, getOffer and getSide
    // follow the same rule for their tags.
    ELTValue value = fieldGroup.getFieldValueIfSet(40);
    if (value != null && !value.isNull())
      return (value.charValue());
    else
      throw new IllegalArgumentException("Missing ELT.fieldOrdType");
  }

  public static final char getTimeInForce(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(59);
    // Optional field: a missing or null tag 59 falls back to ELT.TIMEINFORCE_DAY.
    return value == null || value.isNull() ? ELT.TIMEINFORCE_DAY : value.charValue();
  }

  public static final char getSettlmntTyp(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(63);
    // A missing or null tag 63 falls back to ELT.SETTLMNTTYP_REGULAR.
    return value == null || value.isNull() ? ELT.SETTLMNTTYP_REGULAR : value.charValue();
  }

  public static final char getHandlInst(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(21);
    // A missing or null tag 21 falls back to the automated-execution handling constant.
    return value == null || value.isNull() ? ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PUBLIC_BROKER_INTERVENTION_OK : value.charValue();
  }

  public static final String getTargetCompID(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(56);
    if (value != null && !value.isNull())
      return (value.stringValue());
    else
      throw new IllegalArgumentException("Missing ELT.fieldTargetCompID");
  }

  public static final String getOrderSender(ELTFieldGroup fieldGroup)
  {
    // Unlike the destination in tag 16501, a missing sender in tag 16500 is not an error and gives
    // an empty string.
    ELTValue value = fieldGroup.getFieldValueIfSet(16500);
    if (value != null && !value.isNull())
      return (value.stringValue());
    else
      return "";
  }

  public static final String getOrderDestination(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(16501);
    if (value != null && !value.isNull())
      return (value.stringValue());
    else
      throw new IllegalArgumentException("Missing ELT.fieldOrderDestination");
  }

  public static final String getProcessCode(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(81);
    // A missing tag 81 gives the string "0", not null.
    if (value != null && !value.isNull())
      return (value.stringValue());
    else
      return "0";
  }

  public static final double getOrderQuantity(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(38);
    // A missing quantity returns 0, which callers cannot tell apart from an explicit zero.
    if (value != null && !value.isNull())
      return (value.doubleValue());
    else
      return 0;
  }

  public static final String getSymbol(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(55);
    if (value != null && !value.isNull())
      return (value.stringValue());
    else
      throw new IllegalArgumentException("Missing ELT.fieldSymbol");
  }

  public static final double getBid(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(132);
    if (value != null && !value.isNull())
      return (value.doubleValue());
    else
      throw new IllegalArgumentException("Missing ELT.fieldBidPx");
  }

  public static final double getOffer(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(133);
    if (value != null && !value.isNull())
      return (value.doubleValue());
    else
      throw new IllegalArgumentException("Missing ELT.fieldOfferPx");
  }

  public static final String getMsgType(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(35);
    // A missing tag 35 makes the group count as a single order, ELT.msgOrderSingle.
    if (value != null && !value.isNull())
      return (value.stringValue());
    else
      return (ELT.msgOrderSingle);
  }

  public static final char getSide(ELTFieldGroup fieldGroup)
  {
    ELTValue value = fieldGroup.getFieldValueIfSet(54);
    if (value != null && !value.isNull())
      return (value.charValue());
    else
      throw new IllegalArgumentException("Missing ELT.fieldSide");
  }

  public static final char getOppositeSide(char side)
  {
    // Every side that isBuySide accepts maps to '2'. Any other value, not just '2', maps to '1'.
    return (ELTAppMessage.isBuySide(side) ? '2' : '1');
  }

  public static final void generateInternalNotification(ELTAppMessage originalMessage, String text,
  char eltOrdStatus)
  {
    ELTFieldGroup msg = new ELTFieldGroup(ELT.msgExecutionReport, originalMessage.protocolVersion());
    msg.setFieldValue(11, originalMessage.getFieldValue(11).toString());
    msg.setFieldValue(20, ELT.EXECTRANSTYPE_STATUS);
    msg.setFieldValue(39, eltOrdStatus);
    msg.setFieldValue(55, originalMessage.symbol());
    msg.setFieldValue(54, originalMessage.side());
    msg.setFieldValue(38, 0.0d);
    msg.setFieldValue(14, 0.0d);
    msg.setFieldValue(31, 0.0d);
    msg.setFieldValue(32, 0.0d);
    msg.setFieldValue(6, 0.0d);

    if (!originalMessage.wireProtocolVersion().equals("FIX.4.0"))
    {
      msg.setFieldValue(151, 0.0d);
      msg.setFieldValue(150, eltOrdStatus);
      msg.setFieldValue(41, originalMessage.origClOrdID());
    }
  }

  public static ELTFieldGroup createExecutionReject(ELTTradeReportMessage report, char rejectReason, String text)
  {
    ELTFieldGroup fieldGroup = null;
    // Builds a msgDontKnowTrade reply in the report's protocol version. It copies the identifying
    // and fill fields from the report and adds the reason in tag 127 and the text in tag 58.
    fieldGroup = new ELTFieldGroup(ELT.msgDontKnowTrade, report.protocolVersion());
    fieldGroup.setFieldValue(127, rejectReason);
    fieldGroup.setFieldValue(58, text);
    fieldGroup.setFieldValue(55, report.symbol());
    fieldGroup.setFieldValue(54, report.side());
    fieldGroup.setFieldValue(38, report.orderQty());
    fieldGroup.setFieldValue(32, report.lastShares());
    fieldGroup.setFieldValue(31, report.lastPx());
    fieldGroup.setFieldValue(37, report.orderID());
    fieldGroup.setFieldValue(17, report.execID());

    return (fieldGroup);
  }

  public static ELTFieldGroup createOrderRejectReport(ELTTradeRequestMessage tradeRequest, String text,
  String counterPartyOrderID)
  {
    ELTFieldGroup fieldGroup = null;
    fieldGroup = new ELTFieldGroup(ELT.msgExecutionReport, tradeRequest.protocolVersion());

    String clOrdID = tradeRequest.clOrdID();

    // Tag 16501, read by getOrderDestination, is copied only when it is set and non-null, so an
    // absent destination is not written at all.
    ELTValue fieldValue = tradeRequest.getFieldValueIfSet(16501);
    if (fieldValue != null && !fieldValue.isNull())
    {
      fieldGroup.setFieldValue(16501, fieldValue);
    }

    fieldGroup.setFieldValue(11, clOrdID);
    fieldGroup.setFieldValue(37, counterPartyOrderID);
    // The execution ID comes from getUniqueExecutionId, which blocks for about a millisecond and
    // takes the class lock.
    fieldGroup.setFieldValue(17, getUniqueExecutionId());
    fieldGroup.setFieldValue(20, ELT.EXECTRANSTYPE_NEW);
    fieldGroup.setFieldValue(39, ELT.ORDSTATUS_REJECTED);
    fieldGroup.setFieldValue(14, 0.0d);
    fieldGroup.setFieldValue(6, 0.0d);
    fieldGroup.setFieldValue(32, 0.0d);
    fieldGroup.setFieldValue(31, 0.0d);

    // Tags 151 and 150 are added only for wire versions other than FIX.4.0, and tag 150 repeats
    // the rejected status set in tag 39.
    if (!tradeRequest.wireProtocolVersion().equals("FIX.4.0"))
    {
      fieldGroup.setFieldValue(151, 0.0d);
      fieldGroup.setFieldValue(150, ELT.ORDSTATUS_REJECTED);
    }

    // Text is optional: null leaves tag 58 unset.
    if (text != null)
    {
      fieldGroup.setFieldValue(58, text);
    }

    return (fieldGroup);
  }

  /**
   * Field-group variant. The new group keeps the request's protocol version, but the FIX.4.0 test
   * uses the protocolVersion argument, which must not be null. This variant also writes
   * rejectReasonCode to tag 103.
   */
  public static ELTFieldGroup createOrderRejectReport(ELTFieldGroup tradeRequest, String text,
  String counterPartyOrderID, String rejectReasonCode, String protocolVersion)
  {
    ELTFieldGroup fieldGroup = null;
    fieldGroup = new ELTFieldGroup(ELT.msgExecutionReport, tradeRequest.getProtocolVersion());

    String clOrdID = tradeRequest.getFieldValue(11).stringValue();

    ELTValue fieldValue = tradeRequest.getFieldValueIfSet(16501);
    if (fieldValue != null && !fieldValue.isNull())
    {
      fieldGroup.setFieldValue(16501, fieldValue);
    }

    fieldGroup.setFieldValue(11, clOrdID);
    fieldGroup.setFieldValue(37, counterPartyOrderID);
    fieldGroup.setFieldValue(17, getUniqueExecutionId());
    fieldGroup.setFieldValue(20, ELT.EXECTRANSTYPE_NEW);
    fieldGroup.setFieldValue(39, ELT.ORDSTATUS_REJECTED);
    fieldGroup.setFieldValue(14, 0.0d);
    fieldGroup.setFieldValue(6, 0.0d);
    fieldGroup.setFieldValue(32, 0.0d);
    fieldGroup.setFieldValue(31, 0.0d);
    fieldGroup.setFieldValue(103, rejectReasonCode);

    if (!protocolVersion.equals("FIX.4.0"))
    {
      fieldGroup.setFieldValue(151, 0.0d);
      fieldGroup.setFieldValue(150, ELT.ORDSTATUS_REJECTED);
    }

    if (text != null)
    {
      fieldGroup.setFieldValue(58, text);
    }

    return (fieldGroup);
  }

  public static ELTFieldGroup createOrderCancelReject(ELTAppMessage cancelRequest, int cancelRejectReason, String text,
  String counterPartyOrderID)
  {
    ELTFieldGroup fieldGroup = null;
    // Builds an order cancel reject: the request's clOrdID goes in tag 11, its origClOrdID in tag
    // 41, the rejected status in tag 39, and cancelRejectReason as an int in tag 102.
    fieldGroup = new ELTFieldGroup(ELT.msgOrderCancelReject, cancelRequest.protocolVersion());

    fieldGroup.setFieldValue(11, cancelRequest.clOrdID());
    fieldGroup.setFieldValue(41, cancelRequest.origClOrdID());
    fieldGroup.setFieldValue(39, ELT.ORDSTATUS_REJECTED);
    fieldGroup.setFieldValue(37, counterPartyOrderID);
    fieldGroup.setFieldValue(102, cancelRejectReason);

    if (text != null)
    {
      fieldGroup.setFieldValue(58, text);
    }

    return (fieldGroup);
  }

  public static ELTFieldGroup createOrderFill(ELTAppMessage originalMessage, double totalQty,
  double totalCost,
  double orderQty,
  double lastShares,
  double lastPx,
  String counterPartyOrderID)
  {
    ELTFieldGroup fieldGroup = null;
		char newOrdStatus;
    // The status compares this fill alone with orderQty: smaller gives partially filled, equal
    // gives filled. A larger fill is logged and null is returned without building a report, so
    // callers must handle null.
    if (lastShares < orderQty)
    {
      newOrdStatus = ELT.ORDSTATUS_PARTIALLY_FILLED;
    }
    else if (lastShares == orderQty)
    {
			newOrdStatus = ELT.ORDSTATUS_FILLED;
    }
    else
    {
      ELTSystem.getLogFacility().error().write(
					new Object[]{
        "Trying to fill", new Double(lastShares), " shares for ", originalMessage
      });
      return (fieldGroup);
    }

		// Make sure we don't divide by zero.
		double volWeightedAvgPx = (0.0d == (lastShares + totalQty)) ? 0.0d :
			(totalCost + (lastShares * lastPx)) / (totalQty + lastShares);

    // The average price combines earlier fills (totalQty shares costing totalCost in all) with
    // this one. Example: totalQty 100, totalCost 1000, lastShares 50 at lastPx 13, orderQty 200.
    // The result is partially filled, tag 14 = 150, tag 6 = (1000 + 650) / 150 = 11.0 and tag 151
    // = 200 - 50 = 150. When totalQty plus lastShares is 0, the average is 0.
    fieldGroup = new ELTFieldGroup(ELT.msgExecutionReport, originalMessage.protocolVersion());
    fieldGroup.setFieldValue(11, originalMessage.clOrdID());
    fieldGroup.setFieldValue(37, counterPartyOrderID);
    fieldGroup.setFieldValue(17, getUniqueExecutionId());
    fieldGroup.setFieldValue(20, ELT.EXECTRANSTYPE_NEW);
    fieldGroup.setFieldValue(39, newOrdStatus);
    fieldGroup.setFieldValue(55, originalMessage.symbol());
    fieldGroup.setFieldValue(54, originalMessage.side());
    fieldGroup.setFieldValue(38, originalMessage.orderQty());
    fieldGroup.setFieldValue(14, totalQty + lastShares);
    fieldGroup.setFieldValue(6, volWeightedAvgPx);
    fieldGroup.setFieldValue(32, lastShares);
    fieldGroup.setFieldValue(31, lastPx);
    fieldGroup.setFieldValue(15, originalMessage.currency());

    // Outside FIX.4.0, tag 151 gets orderQty minus lastShares and tag 150 repeats the status in
    // tag 39.
    if (!originalMessage.wireProtocolVersion().equals("FIX.4.0"))
    {
      fieldGroup.setFieldValue(151, orderQty - lastShares);
      fieldGroup.setFieldValue(150, newOrdStatus);
    }

    return (fieldGroup);
  }

  public static ELTFieldGroup createOrderFill(ELTFieldGroup originalMessage, double totalQty,
  double totalCost,
  double orderQty,
  double lastShares,
  double lastPx,
  String counterPartyOrderID,
  String executionPointProtocolVersion)
  {
    // Same status rule and average price as the message variant above. Tags 11, 55, 54, 38 and 15
    // are copied as raw values from the group, and the FIX.4.0 decision comes from
    // executionPointProtocolVersion.
    ELTFieldGroup fieldGroup = null;
    char newOrdStatus;

    if (lastShares < orderQty)
    {
      newOrdStatus = ELT.ORDSTATUS_PARTIALLY_FILLED;
    }
    else if (lastShares == orderQty)
    {
      newOrdStatus = ELT.ORDSTATUS_FILLED;
    }
    else
    {
      ELTSystem.getLogFacility().error().write(
					new Object[]{
        "Trying to fill", new Double(lastShares), " shares for ", originalMessage
      });
      return (fieldGroup);
    }

		// Make sure we don't divide by zero.
		double volWeightedAvgPx = (0.0d == (lastShares + totalQty)) ? 0.0d :
			(totalCost + (lastShares * lastPx)) / (totalQty + lastShares);

    fieldGroup = new ELTFieldGroup(ELT.msgExecutionReport, originalMessage.getProtocolVersion());
    fieldGroup.setFieldValue(11, originalMessage.getFieldValue(11));
    fieldGroup.setFieldValue(37, counterPartyOrderID);
    fieldGroup.setFieldValue(17, getUniqueExecutionId());
    fieldGroup.setFieldValue(20, ELT.EXECTRANSTYPE_NEW);
    fieldGroup.setFieldValue(39, newOrdStatus);
    fieldGroup.setFieldValue(55, originalMessage.getFieldValue(55));
    fieldGroup.setFieldValue(54, originalMessage.getFieldValue(54));
    fieldGroup.setFieldValue(38, originalMessage.getFieldValue(38));
    fieldGroup.setFieldValue(14, totalQty + lastShares);
    fieldGroup.setFieldValue(6, volWeightedAvgPx);
    fieldGroup.setFieldValue(32, lastShares);
    fieldGroup.setFieldValue(31, lastPx);
    fieldGroup.setFieldValue(15, originalMessage.getFieldValue(15));

    if (!executionPointProtocolVersion.equals("FIX.4.0"))
    {
      fieldGroup.setFieldValue(151, orderQty - lastShares);
      fieldGroup.setFieldValue(150, newOrdStatus);
    }

    return (fieldGroup);
  }

  public static ELTFieldGroup createOrderCancelRequest(
  ELTAppMessage originalMessage,
  String clOrdID)
  {
    ELTFieldGroup fieldGroup = null;
    // The original order's clOrdID moves to tag 41 and the new clOrdID goes in tag 11. Account,
    // target, symbol, side and quantity are copied from the original.
    fieldGroup = new ELTFieldGroup(ELT.MSGTYPE_ORDER_CANCEL_REQUEST, originalMessage.protocolVersion());
    fieldGroup.setFieldValue(41, originalMessage.clOrdID());
    fieldGroup.setFieldValue(1, originalMessage.account());
    fieldGroup.setFieldValue(56, originalMessage.targetCompID());
    fieldGroup.setFieldValue(11, clOrdID);
    fieldGroup.setFieldValue(55, originalMessage.symbol());
    fieldGroup.setFieldValue(54, originalMessage.side());
    fieldGroup.setFieldValue(38, originalMessage.orderQty());

    return (fieldGroup);
  }

  public static ELTFieldGroup createOrderCancelRequest(
  ELTFieldGroup originalMessage,
  String clOrdID)
  {
    ELTFieldGroup fieldGroup = null;
    fieldGroup = new ELTFieldGroup(ELT.MSGTYPE_ORDER_CANCEL_REQUEST, originalMessage.getProtocolVersion());
    // Same mapping as the message variant, reading raw field values. Tag 11 of the original
    // becomes tag 41 of the cancel request.
    fieldGroup.setFieldValue(41, originalMessage.getFieldValue(11));
    fieldGroup.setFieldValue(1, originalMessage.getFieldValue(1));
    fieldGroup.setFieldValue(56, originalMessage.getFieldValue(56));
    fieldGroup.setFieldValue(11, clOrdID);
    fieldGroup.setFieldValue(55, originalMessage.getFieldValue(55));
    fieldGroup.setFieldValue(54, originalMessage.getFieldValue(54));
    fieldGroup.setFieldValue(38, originalMessage.getFieldValue(38));

    return (fieldGroup);
  }

  public static String getProtocolVersion(ELTConnectionName connectionName)
  {
    return ELTSystem.getEngineManager().getProtocolVersion(connectionName);
  }

  public static String getConnectionId(ELTConnectionName connectionName)
  {
    return ELTSystem.getEngineManager().getConnectionId(connectionName);
  }

  public static ELTConnectionName getConnectionName(String connectionId)
  {
    return ELTSystem.getEngineManager().getConnectionName(connectionId);
  }

  public static final int[] getPreferableLogonFields()
  {
    // Builds a new array of nine tags on each call, so callers may change it.
    return new int[]{167, 55, 54, 38, 40, 44, 99, 11, 76};
  }

  public static final int[] getForbiddenLogonFields()
  {
    // Returns the ELTEngineDefs constant array itself, so changes made by a caller affect every
    // later caller.
    return ELTEngineDefs.CFG_FORBIDDEN_LOGON_FIELDS;
  }

  public static final String[] removeUnsatisfactoryFields(ELTMessage messserver, String messageType, String connectionVersion)
  {
    return (removeUnsatisfactoryFields(messserver.getFields(), messageType, connectionVersion));
  }

  public static final String[] removeUnsatisfactoryFields(ELTFieldGroup fieldGroup, String messageType, String connectionVersion)
  {
    // Delegates to ELTFieldGroupStructureAnalyzer for the given message type and connection
    // version. The returned strings come from the analyzer.
    return (ELTFieldGroupStructureAnalyzer.removeUnsatisfactoryFields(fieldGroup, messageType, connectionVersion));
  }

  public static final void removeSessionCriticalFields(ELTFieldGroup fieldGroup)
  {
    // Null groups are ignored. Otherwise a fixed list of 17 tags is removed, among them tags 49,
    // 56 and 34.
    if (fieldGroup == null)
      return;

    fieldGroup.removeField(8);
    fieldGroup.removeField(9);
    fieldGroup.removeField(10);
    fieldGroup.removeField(43);
    fieldGroup.removeField(97);
    fieldGroup.removeField(16575);
    fieldGroup.removeField(16536);
    fieldGroup.removeField(347);
    fieldGroup.removeField(16580);
    fieldGroup.removeField(16589);
    fieldGroup.removeField(16581);
    fieldGroup.removeField(16576);
    fieldGroup.removeField(16583);
    fieldGroup.removeField(49);
    fieldGroup.removeField(56);
    fieldGroup.removeField(16584);
    fieldGroup.removeField(34);
  }

  public static boolean isProxyRoutingMessages(String engineProxyName, XMLData routingInfo)
  {
    if (routingInfo == null || engineProxyName == null)
      return (false);

    // True only when the routing data holds an Engine element whose proxyName attribute equals
    // engineProxyName. Null inputs give false.
    return (routingInfo.getDocumentPart(
      new XMLDataPathElement(
      "Engine",
      "proxyName",
      engineProxyName)) != null);
  }

  public static ELTFieldGroup getConnectionLogonParameters(UserTicket userTicket, 
  ELTEngineProxy engineProxy, ELTConnectionName connectionName )
  {
    // The properties come from the given proxy for this user ticket, while the version comes from
    // the engine manager through getProtocolVersion.
    XMLData connectionData = engineProxy.getConnectionProperties(userTicket, connectionName);
    String connectionVersion = ELTEngineUtil.getProtocolVersion(connectionName);
    return(getConnectionLogonParametersFromProperties(connectionData, connectionName, connectionVersion));
  }

  public static ELTFieldGroup getConnectionLogonParametersFromProperties(
  XMLData connectionProperties, ELTConnectionName connectionName, String connectionVersion)
  {
    ELTFieldGroup logonParams = null;
    // Reads the FieldGroup inside LogonParameters. connectionProperties must not be null.
    XMLData logonParamsData = connectionProperties.getDocumentPart ("LogonParameters");

    if (logonParamsData != null)
    {
      XMLData fieldGroupData = logonParamsData.getDocumentPart ("FieldGroup");

      if (fieldGroupData != null)
      {
        try
        {
          logonParams = ELTFieldGroupXMLConverter.convertXMLDataToFieldGroup (fieldGroupData);

          // A configured group without tag 35 gets ELT.msgLogon, so that it describes a logon
          // message.
          if (!logonParams.isFieldSet(35))
            logonParams.setFieldValue (35, ELT.msgLogon);
        }
        catch (XMLBadDataException e)
        {
          // Bad XML is only logged. logonParams stays null, so the empty fallback below applies.
          ELTSystem.getLogFacility ().error ().write (
						new Object[]{
              "Connection: ", connectionName.getName (), " protocol: ", connectionVersion,
              ". Cannot get logon parameters from connection properties due to: ", e});
        }
      }
      else
      {
        // This debug line is written only when LogonParameters exists without a FieldGroup. With
        // no LogonParameters at all, the code goes straight to the fallback.
        ELTSystem.getLogFacility ().debug ().write (
						new Object[]{
            "Connection: ", connectionName.getName (), " protocol: ", connectionVersion,
            ". Logon parameters was not configured."});
      }
    }

    if (logonParams == null)
    {
      ELTSystem.getLogFacility ().debug ().write (
					new Object[]{
          "Connection: ", connectionName.getName (), " protocol: ", connectionVersion,
          ". Empty logon parameters will be used."});
      // The fallback is the field group of a new logon message in the connection's version.
      logonParams = ELTMessageFactory.createMessage(ELT.MSGTYPE_LOGON, 
        connectionVersion).getFields();
    }

    // Tag 108 is taken from the heartbeatInterval attribute, 20000 when that is absent, only if
    // the group lacks it. An explicit tag 108 in the configuration wins.
    if (!logonParams.isFieldSet(108))
      logonParams.setFieldValue (108, 
        connectionProperties.getAttributeIntegerValue("heartbeatInterval",
        20000));

    return (logonParams);
  }

  public static int getServerCountForConnection(ELTConnectionName connectionName)
  {
    XMLData[] serverConfigurationData = getServersConfigData(connectionName);
    // Non-client and unknown connections get null from getServersConfigData, which counts as 0
    // here.
    return (serverConfigurationData != null ? serverConfigurationData.length : 0);
  }

  public static XMLData[] getServersConfigData(ELTConnectionName connectionName)
  {
    XMLData[] servers = null;
    XMLData connectionConfigData = ELTSystem.getEngineProxy().getConnectionProperties(
      GlobalSystem.getUserTicket(), connectionName);

    if (connectionConfigData != null)
    {
      String connectionMode = connectionConfigData.getAttributeStringValue("connectionMode");
      // Only client-mode connections list servers. Other modes return null rather than an empty
      // array.
      if (connectionMode != null && connectionMode.equals("client"))
      {
        ISizedIterator serversDataIt = connectionConfigData.getDocumentPartsByTagName("Server");
        // The array is sized from the iterator's reported size and holds one entry per Server
        // element, in iteration order.
        servers = new XMLData[serversDataIt.size()];
        for (int iter = 0; iter < serversDataIt.size(); iter++)
        {
          servers[iter] = (XMLData)serversDataIt.next();
        }//for
      }//if
    }//if

    return (servers);
  }

  public static final String createMsgChannelName(String connectionId)
  {
    // Example: "CONN1" gives "CONN1 MsgChannel".
    return (connectionId + " MsgChannel");
  }

  public static final int getConnectionType(String connectionId)
  {
    return (getConnectionType(new ELTConnectionName(connectionId)));
  }

  public static final int getConnectionType(ELTConnectionName connectionName)
  {
    // 1 - remote, 0 - local, 2 - local loopback
    int result = 1;

    // Remote (1) is the default. A connection counts as local only when the proxy of its owning
    // engine is this proxy or shares its fault-tolerance cluster.
    ELTEngineProxy engineProxy = ELTSystem.getEngineProxy();
    IELTConfigManager configManager = engineProxy.getEngineManager();
    String thisOwnerProxyName = engineProxy.getComponentName ();
    String connectionOwenerEngineId = configManager.getEngineForConnection(connectionName.getName());

    // Without an owning engine, or without a proxy for that engine, the result stays remote.
    if (connectionOwenerEngineId != null)
    {
      String connectionOwnerProxyName = configManager.getEngineProxyForEngine(connectionOwenerEngineId);
      if (connectionOwnerProxyName != null &&
        (UtilityFunctions.eq(
        thisOwnerProxyName, connectionOwnerProxyName) ||
        isSameFaultToleranceCluster(
        thisOwnerProxyName, connectionOwnerProxyName, 
        configManager)))
      {
        XMLData connecitonConfigData = configManager.getConnectionProperties(GlobalSystem.getUserTicket(), connectionName);
        // connectionMode defaults to "client" when absent, so only an explicit "loopback" gives 2,
        // and every other local connection gives 0.
        if ("loopback".equals(connecitonConfigData.getAttributeStringValue("connectionMode", "client")))
          result = 2;
        else
          result = 0;
      }
    }

    return (result);
  }
  private static final boolean isSameFaultToleranceCluster(String proxy1, String proxy2, IELTConfigManager configManager)
  {
    // A null cluster on either side means the proxies are not in the same cluster. Two proxies
    // without clusters therefore count as local only if their names are equal.
    String clusterName1 = configManager.getFaultToleranceClusterNameForEngineProxy(
      GlobalSystem.getUserTicket(), proxy1);
    if (clusterName1 == null)
      return (false);

    String clusterName2 = configManager.getFaultToleranceClusterNameForEngineProxy(
      GlobalSystem.getUserTicket(), proxy2);
    if (clusterName2 == null)
      return (false);

    return (UtilityFunctions.eq(clusterName1, clusterName2));
  }

  public static final XMLData createEngineListenerProperties(boolean subscribeForAppMsgs,
  boolean subscribeForAdminMsgs,
  boolean subscribeDirectly,
  String[] connectionNames,
  String messagefilterExpression)
  {
    // Builds an EngineListener XML element with the three subscription flags and the connection
    // names as attributes.
    XMLData result = XMLData.newInstance("EngineListener");
    result.setAttributeValue("subscribeForAppMsgs", subscribeForAppMsgs);
    result.setAttributeValue("subscribeForAdminMsgs", subscribeForAdminMsgs);
    result.setAttributeValue("subscribeDirectly", subscribeDirectly);
    result.setAttributeValue("connectionNames", connectionNames);
    // The MessageFilter child is added only for a non-empty expression; null and "" both mean no
    // filter.
    if (messagefilterExpression != null && messagefilterExpression.length() > 0)
    {
      XMLData filterData = XMLData.newInstance("MessageFilter");
      filterData.setAttributeValue("condition", messagefilterExpression);
      result.addData(filterData);
    }

    return (result);
  }

  public static ELTConnectionMode getConnectionMode(String connectionId)
  {
    return (getConnectionMode(new ELTConnectionName(connectionId)));
  }

  public static ELTConnectionMode getConnectionMode(ELTConnectionName connectionName)
  {
    // Maps the connectionMode attribute of the connection's properties to an ELTConnectionMode by
    // name.
    return (ELTConnectionMode.getConnectionModeByName(
      ELTSystem.getEngineManager().getConnectionProperties(
      GlobalSystem.getUserTicket(), connectionName).getAttributeStringValue(
      "connectionMode")));
  }

  public static boolean getUseSendingQueue(ELTConnectionName connectionName)
  {
    final IELTConnectionConfig connectionConfig = getConnectionConfig(connectionName);
    return connectionConfig.getUseSendingQueue();
  }

  @CheckForNull
  public static IELTConnectionConfig getConnectionConfig(ELTConnectionName connectionName)
  {
    IELTEngineManager engineManager = ELTSystem.getEngineManager();
    // Returns null before an engine manager exists instead of throwing. getConnectionConfigOrFail
    // is the variant for callers that need a config.
    if(engineManager == null)
      return null;
    return engineManager.getConnectionConfig(GlobalSystem.getUserTicket(), connectionName);
  }

  @Nonnull
  public static IELTConnectionConfig getConnectionConfigOrFail(@Nonnull ELTConnectionName connectionName)
  {
    final IELTConnectionConfig connectionConfig = getConnectionConfig(connectionName);
    if(connectionConfig != null)
      return connectionConfig;
    // An unknown connection surfaces as a RuntimeException wrapping ELTConnectionUnknownException,
    // so callers need no checked-exception handling.
    throw new RuntimeException(new ELTConnectionUnknownException(connectionName.getName()));
  }
  public synchronized static Vector<ELTMessage> preprocessMessagesFromDB(
    ELTConnectionName connection,
    Vector<ELTMessage> messages)
  {
    // Messages are changed in place and the same vector is returned. Null or empty input is
    // returned without looking up a preprocessor.
    if (messages != null && messages.size() > 0)
    {
      // A connection without a configured preprocessor gets null here, which the inner
      // preprocessMessagesFromDB treats as nothing to do.
      IELTMessagePreprocessor msgPreprocessor = getPreprocessorForConnection(connection);
      preprocessMessagesFromDB(messages, msgPreprocessor);
    }
    return (messages);
  }

  public static synchronized ELTMessage[] preprocessMessagesFromDB(
    ELTConnectionName connection,
    ELTMessage[] messages)
  {
    // Array variant of the same flow. It holds the same class lock, so it never runs at the same
    // time as the cache methods.
    if (messages != null && messages.length > 0)
    {
      IELTMessagePreprocessor msgPreprocessor = getPreprocessorForConnection(
      		connection);
      preprocessMessagesFromDB(messages, msgPreprocessor);
    }
    return (messages);
  }

  public static final IELTMessagePreprocessor createMessagePreprocessor(
    XMLData connectionData, XMLData propertiesUsedForConfiguration)
  {
    IELTMessagePreprocessor result = null;
    
    if (connectionData != null)
    {
      String connectionId = connectionData.getAttributeStringValue("name");
      // The exit flag is read from propertiesUsedForConfiguration, falling back to connectionData
      // and then to false. getPreprocessorForConnection passes the same XML for both.
      boolean configurationErrorTerminatesServer = propertiesUsedForConfiguration.getAttributeBooleanValue(
      		"exitOnPreprocessorInitFailure",
      		connectionData.getAttributeBooleanValue("exitOnPreprocessorInitFailure", 
      				false));
      // Only properties that name a preprocessor class get one. Otherwise null is returned.
      String engineEventPublisherPreprocessor = propertiesUsedForConfiguration.getAttributeStringValue(
      		"engineEventPublisherPreprocessor",
        null);
         
      if (engineEventPublisherPreprocessor != null)
      {
        // The class is instantiated reflectively and cast, so a class that does not implement
        // IELTMessagePreprocessor throws ClassCastException here.
        result = (IELTMessagePreprocessor)UtilityFunctions.instantiateObject(engineEventPublisherPreprocessor);
        if (result != null)
        {
          try
          {
            // configure receives a context built from the connection's name attribute and both
            // property sets.
            result.configure(
              new ELTMessagePreprocessorContext(
              	new ELTConnectionName(connectionId), connectionData, propertiesUsedForConfiguration));
          }
          catch (Exception configurationException)
          {
            ELTSystem.getLogFacility().error().write(
            	0,
              new Object[]{
              "Failed to configure: '",
              engineEventPublisherPreprocessor,
              "' with " + connectionData,
              configurationException});
            // A preprocessor that fails to configure is dropped. With the exit flag set, the
            // system is uninitialized and the JVM exits with status 0.
            result = null;
            if (configurationErrorTerminatesServer)
            {
              GlobalSystem.uninitialize();
              System.exit(0);
            }
          }
        }
        else
        {
          ELTSystem.getLogFacility().error().write( 
          	"Cannot setup message preprocessor of type '" + engineEventPublisherPreprocessor, 
          	"' for '" + connectionId + "' connection.");
          // When instantiation yields null, the same exit rule applies, and the method otherwise
          // returns null.
          if (configurationErrorTerminatesServer)
          {
            GlobalSystem.uninitialize();
            System.exit(0);
          }
        }

        // The debug log is written only when a configured preprocessor is returned.
        if (result != null)
          ELTSystem.getLogFacility().debug().write(
          	2,
            new Object[]{
            "Created an engine message preprocessor of type '", 
          	engineEventPublisherPreprocessor, 
          	"' for connection '" + connectionData.getAttributeStringValue("name"), 
          	"'."});
      }
    }
    
    return (result);
  }
  
  static synchronized void clearPreprocessorCache()
  {
    // Empties the cache, so the next lookup for each connection builds its preprocessor again from
    // the current properties.
    preprocessorCache.clear();
  }

  public static synchronized IELTMessagePreprocessor getPreprocessorForConnection(final ELTConnectionName connection)
  {
    IELTMessagePreprocessor result = null;
    // Uses containsKey rather than a null check because a failed creation is cached as null. That
    // connection is not retried until clearPreprocessorCache runs.
    if (preprocessorCache.containsKey(connection))
    {
      result = preprocessorCache.get(connection);
    }
    else
    {
      XMLData connectionData = ELTSystem.getEngineManager().getConnectionProperties(
        GlobalSystem.getUserTicket(), connection);
      // Unknown connections, and connections without engineEventPublisherPreprocessor, are not
      // cached, so their properties are read again on every call.
      if(connectionData != null)
      {
        final String engineEventPublisherPreprocessor =  connectionData.getAttributeStringValue(
          "engineEventPublisherPreprocessor",
          null);
        if (engineEventPublisherPreprocessor != null)
        {
          // The connection's own properties serve both as connection data and as configuration
          // properties.
          result = createMessagePreprocessor(connectionData, connectionData);
          preprocessorCache.put(connection, result);
        }
      }
    }

    return (result);
  }

  public static final ELTMessage preprocessSingleMessageFromDB(ELTMessage message,
    IELTMessagePreprocessor msgPreprocessor)
  {
    if (message != null && msgPreprocessor != null)
    {
      // The sequence number decides what happens: zero returns the message untouched.
      int sequenceNumber = message.msgSeqNum();
      // messages without a sequence number are not preprocessed
      if (sequenceNumber == 0)
      {
        return (message);
      }
      // Messages from the counterparty go through preprocessAfterReceiving and then the admin or
      // app hook chosen by isAdminType. The casts rely on admin-type messages being
      // ELTAdminMessage and all others ELTAppMessage.
      boolean isMessageFromCounterparty = ELTUtilityFunctions.isMessageFromCounterParty(message);
      if (isMessageFromCounterparty)
      {
        msgPreprocessor.preprocessAfterReceiving(message);
        if (message.isAdminType())
          msgPreprocessor.preprocessReceivedAdminMessage((ELTAdminMessage)message);
        else
          msgPreprocessor.preprocessReceivedAppMessage((ELTAppMessage)message);
      }
      else if(sequenceNumber > 0)
      {
        // Messages not from the counterparty reach preprocessAfterRetrieval only with a positive
        // sequence number. Negative ones pass through unchanged.
        msgPreprocessor.preprocessAfterRetrieval(message);
      }
    }

    return (message);
  }

  public static final ELTMessage[] preprocessMessagesFromDB(ELTMessage[] messages,
    IELTMessagePreprocessor msgPreprocessor)
  {
    // Null, empty, or no preprocessor: the array is returned untouched. Otherwise each element is
    // processed in place, and null elements are skipped by preprocessSingleMessageFromDB.
    if (messages != null && messages.length >= 1 && msgPreprocessor != null)
    {
      for (ELTMessage message: messages)
      {
        preprocessSingleMessageFromDB(message, msgPreprocessor);
      }
    }

    return (messages);
  }

  public static final Vector<ELTMessage> preprocessMessagesFromDB(Vector<ELTMessage> messages, IELTMessagePreprocessor msgPreprocessor)
  {
    if (messages != null && messages.size() >= 1 && msgPreprocessor != null)
    {
      // The size is read once, so the vector must not shrink while this loop runs.
      int size = messages.size();
      for (int iter = 0; iter < size; iter++)
      {
        preprocessSingleMessageFromDB(messages.get(iter), msgPreprocessor);
      }
    }

    return (messages);
  }

  private final static ELTConnectionState getConnectionStateQuietly(ELTConnectionName connection)
  {
    ELTConnectionState result = null;

    try
    {
      // Any exception is swallowed and reported as a null state. The callers below treat null as
      // unavailable or not connected.
      result = ELTSystem.getEngineProxy().getConnectionState(
        GlobalSystem.getUserTicket(), connection);
    }
    catch (Exception x)
    {
    }

    return (result);
  }

  public static final boolean isConnectionAvailable(ELTConnectionName connection)
  {
    ELTConnectionState connectionState = getConnectionStateQuietly(connection);
    // A null state, from an unknown connection or a failed query, counts as unavailable.
    return (connectionState != null && !connectionState.isUnavailable());
  }

  public static boolean isConnectionAccessible(ELTConnectionName connection)
  {
    // True when the connection appears in the list of names visible to the current user ticket.
    return (
      UtilityFunctions.indexOfInArray(
      connection, ELTSystem.getEngineProxy().getConnectionNameList(GlobalSystem.getUserTicket())) >= 0);
  }

  public static final boolean isConnectionConnected(ELTConnectionName connection)
  {
    ELTConnectionState connectionState = getConnectionStateQuietly(connection);
    // Needs a known state that reports started. A null state gives false.
    return (connectionState != null && connectionState.isStarted());
  }

  /**
   * Filters messages stored in vectorWithMessages using boolean expression conditionExpr.
   * @param connectionName name of the connection used for log messages
   * @param vectorWithMessages vector with the message going to be filtered
   * @param conditionExpr ELTMessageBoolExpr used for throwing messages in/out
   * @return array containing the filtered messages. if no messages are found or the expression is invalid,
   * EMPTY_MESSAGE_ARRAY will be returned
   */
  public static final ELTMessage[] filterMessages(ELTConnectionName connectionName, 
  	Vector<ELTMessage> vectorWithMessages, ELTMessageBoolExpr conditionExpr)
  {
    ELTMessage[] filteredMessages = EMPTY_MESSAGE_ARRAY;
    Vector<ELTMessage> outputVector = null;

    // Without a condition, the input vector itself is used, so every message is returned. The
    // input must not be null on either path, since both lock on it.
    if (conditionExpr == null || conditionExpr.isEmpty())
    {
      outputVector = vectorWithMessages;
    }
    else
    {
      // Locks the input vector so that its size and elements stay consistent while matches are
      // copied.
      synchronized(vectorWithMessages)
      {
        int size = vectorWithMessages.size();
        outputVector = new Vector<ELTMessage>(size);
        synchronized (outputVector)
        {
          for (int iter = 0; iter < size; iter++)
          {
            try
            {
              ELTMessage message = vectorWithMessages.elementAt(iter);
              // Each message the expression accepts is copied by reference, in input order.
              if (conditionExpr.evaluate(message))
              {
                outputVector.add(message);
              }
            }
            catch(ExprException eBadExpr)
            {
              // Stops at the first invalid-expression error and drops the matches found so far.
              ELTSystem.getLogFacility ().error ().write(
                connectionName, new Object[]{"Invalid filter expression: ", eBadExpr.getMessage()});
              return (EMPTY_MESSAGE_ARRAY);
            }
            catch (Exception x)
            {
              //Skip the message from the failing
              continue;
            }
          }
        }
      }
    }

    synchronized (outputVector)
    {
      // No matches gives the shared EMPTY_MESSAGE_ARRAY. Otherwise a new array is filled and the
      // count is logged at debug level 1.
      if (outputVector.size() != 0)
      {
        ELTSystem.getLogFacility ().debug ().write(
          connectionName,
          1,
          new Object[]{
          "Retrieving ",
          new Integer(outputVector.size()),
          " messages"});

        filteredMessages = new ELTMessage[outputVector.size()];

        for (int iter = 0; iter < filteredMessages.length; iter++)
        {
          filteredMessages[iter] = outputVector.get(iter);
        }
      }
    }

    return (filteredMessages);
  }

  public static final long getMaxAllowedFieldTag()
  {
    // Reads the system property maxAllowedFieldTag with a default of 99999. Long.getLong also
    // returns the default when the property is not a valid number.
    return (Long.getLong("maxAllowedFieldTag", 99999L));
  }

  /**
   * @return TimePrecisionSchema implementation for the given message
   */
  public static IFieldsTimePrecisionSchema getTimePrecisionSchema(ELTMessage message)
  {
    // The schema ID is the string value of tag 16603. An unset tag yields null.
    ELTValue schemaId = message.getFieldValueIfSet(16603);
    if (schemaId == null)
      return null;

    ITimePrecisionSchema timePrecisionSchema = TimePrecisionSchemaRegistry.getInstance().getTimePrecisionSchema(schemaId.stringValue());
    // An unregistered ID is logged and also gives null. Falling back to the connection settings
    // named in the log text is left to the caller.
    if (timePrecisionSchema == null)
    {
      ELTSystem.getLogFacility().error().write(
        new Object[]{
        "TimePrecisionSchemaID '",
        schemaId,
        "' is not registered. Connection settings will be used."}
      );
      return null;
    }

    // The registered schema derives the per-field schema from this message.
    return timePrecisionSchema.getFieldsTimePrecisionSchema(message);
  }

  /**
   * Converts the message to or from the converter's supported format when needed.
   * @param message the message to convert.
   * @param currentFormatName name of the format the message is expected in.
   * @param converter converter between FIX and its supported format.
   * @param logSource source object for logging in case of error
   * @return converted message, or, the source message itself if no conversion is needed.
   * null in case of error converting the message.
   */
  public static final ELTMessage convertMessageIfNecessary(ELTMessage message, String currentFormatName,
		  IELTMessageFormatConverter converter, Object logSource) {
	  ELTMessage result = message;
     
    // Only two cases convert, and every other case returns the message unchanged. If the expected
    // format is the converter's but the message is not in it, the fields are converted from FIX.
    // If the expected format is a different one but the message is in the converter's format, the
    // fields are converted back to FIX.
    if (currentFormatName.equals(converter.getSupportedFormatName()) &&
      !converter.isInSupportedFormat(message.getFields()))
    {
      try 
      {
        ELTFieldGroup converterUpdate = converter.convertFromFix(message.getFields());
        // The converted fields go into a new message of the same type and version, and the source
        // message is not changed.
        result = ELTMessageFactory.createMessage(
          message.msgType(), message.protocolVersion());
        result.giveFields(converterUpdate, false);
      }
      catch (ELTBadMessageFormatException e)
      {
        ELTSystem.getLogFacility().error().write(
          logSource,
          new Object[]{
          "Error converting message to ",
          converter.getSupportedFormatName(),
          " format for updating: ",
          message}); 
        // Format errors are logged and become null, so callers must check the result for null.
        result = null;
      }
    } 
    else if (!currentFormatName.equals(converter.getSupportedFormatName()) &&
      converter.isInSupportedFormat(message.getFields()))
    {
      try
      {
        ELTFieldGroup converterUpdate = converter.convertToFix(message.getFields());
        // This branch builds the message with createMessageWithoutFieldGroup and then hands it the
        // converted group through giveFields.
        result = ELTMessageFactory.createMessageWithoutFieldGroup(
          message.msgType(), message.protocolVersion());
        result.giveFields(converterUpdate, false);
      }
      catch (ELTBadMessageFormatException e)
      {
        ELTSystem.getLogFacility().error().write(
          logSource,
          new Object[]{
          "Error converting message from ", 
          converter.getSupportedFormatName(), 
          " format for updating: ",
          message}); 
        result = null;
      }
    }
    return result;
  }

  /**
   * Standalone runner. It initializes the global and ELT systems from a bootstrap file, loads a
   * field group from an XML file, and runs removeUnsatisfactoryFields on it for a single order
   * under FIX.4.2. Exceptions are printed.
   */
  public static void main(String[] args)
  {
    try
    {
      GlobalSystem.initialize(
				new XMLData("C:/Vendor/Projects/clients/vendor/FIXEngine/cfg/bootstrap.xml"),
				"ELTVEngineConfigViewComponent");

      ELTSystem.initialize();

    	ELTFieldGroup fieldGroup = ELTFieldGroupXMLConverter.convertXMLDataToFieldGroup(
    			new XMLData("C:/Vendor/Projects/Messages/gap.xml"));
			removeUnsatisfactoryFields(fieldGroup, ELT.MSGTYPE_ORDER_SINGLE,
      "FIX.4.2");
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }

    // Uninitialize runs whether or not the steps above failed.
    GlobalSystem.uninitialize();
  }
}
