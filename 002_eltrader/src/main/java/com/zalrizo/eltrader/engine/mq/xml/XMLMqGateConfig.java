/*
 * Reads a message-queue gate configuration from an XML element into the setters inherited from
 * ELTMqGateConfig, and writes any IELTMqGateConfig back out as an MQGate element. parse first
 * collects gate-level attributes into locals and stores the gate-wide settings. It then builds one
 * XMLMqConnectionConfig per Connection child, passing this gate to each one's update calls, checks
 * the attributes that connection modes depend on, and only then stores the remaining gate values.
 * toXml leaves out attributes that equal the defaults parse would apply, then nests controller
 * parts, MQProperty elements and connection elements under the root.
 */
package com.zalrizo.eltrader.engine.mq.xml;

import com.zalrizo.eltrader.engine.mq.ELTMqDefs;
import com.zalrizo.eltrader.engine.mq.ELTMqEncoding;
import com.zalrizo.eltrader.engine.mq.ELTMqExceptionFactory;
import com.zalrizo.eltrader.engine.mq.ELTMqGateConfig;
import com.zalrizo.eltrader.engine.mq.ELTMqHandleMode;
import com.zalrizo.eltrader.engine.mq.ELTMqInvalidConfigException;
import com.zalrizo.eltrader.engine.mq.ELTMqMessageFormat;
import com.zalrizo.eltrader.engine.mq.IELTMqConnectionConfig;
import com.zalrizo.eltrader.engine.mq.IELTMqGateConfig;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class XMLMqGateConfig
    extends ELTMqGateConfig
{
  /**
   * Used by main: turns the raw string into XMLData with XMLData.valueOf, then parses it through
   * the public constructor.
   */
  private XMLMqGateConfig(@Nonnull String xml)
      throws ELTMqInvalidConfigException
  {
    this(XMLData.valueOf(xml));
  }

  public XMLMqGateConfig(@Nonnull XMLData xmlData)
      throws ELTMqInvalidConfigException
  {
    parse(xmlData);
  }

  protected void parse(@Nonnull XMLData xmlData)
      throws ELTMqInvalidConfigException
  {
    // These locals hold the parse defaults. toXml compares against the same numbers (3000, 5000,
    // 0, 1) to decide which attributes to omit, so a default changed here must also change there.
    int mqPutTimestampTag = -1;
    String host = null;
    String channel = null;
    String qManager = null;
    String sslSocketFactory = null;
    final Map<String, String> mqProperties = new LinkedHashMap<>();
    String user = null;
    String password = null;
    String errorQueue = null;
    String statusQueue = null;
    String stateMessageFormat = null;
    // No initializer is needed because the next assignment always runs. -1 marks an absent port,
    // and toXml writes port only when it differs from -1.
    int port;
    int mqTraceLevel = 0;
    int readTimeoutInterval = 3000;
    int writeRetryInterval = 5000;
    int writeQueuePingInterval = 0;
    int numOfReaderThreads = 1;
    int[] excludedTags = EmptyArrays.INT_ARRAY;
    String timePrecisionSchemaId = "";
    ELTMqHandleMode handleAppMessages = ELTMqHandleMode.UNSPECIFIED;
    ELTMqHandleMode handleAdminMessages = ELTMqHandleMode.UNSPECIFIED;
    ELTMqHandleMode publishConnectionState = ELTMqDefs.DFLT_PUBLISH_CONNECTION_STATE;
    ELTMqHandleMode subscribeDirectly = ELTMqDefs.DFLT_SUBSCRIBE_DIRECTLY;
    ELTMqHandleMode copyMqPutTimestampMode = ELTMqDefs.DFLT_COPY_MQ_PUT_TIMESTAMP;
    ELTMqHandleMode stopReadersWhenConnectionIsDown = ELTMqHandleMode.UNSPECIFIED;

    String persisterImpl = null;
    String persisterUrl = null;

    XMLData readQueueController = null;
    XMLData writeQueueController = null;
    XMLData messageConverter = null;

    //Parse parameters
    host = xmlData.getAttributeStringValue("host", null);
    // host, channel and qManager are required: a missing one throws an invalid-config exception
    // that wraps an attribute-not-found error naming the element.
    if (host == null)
      throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
          XMLException.createAttributeNotFoundInElement("host", xmlData.getName()));

    port = xmlData.getAttributeIntegerValue("port", -1);

    channel = xmlData.getAttributeStringValue("channel", null);
    if (channel == null)
      throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
          XMLException.createAttributeNotFoundInElement("channel", xmlData.getName()));

    qManager = xmlData.getAttributeStringValue("qManager", null);
    if (qManager == null)
      throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
          XMLException.createAttributeNotFoundInElement("qManager", xmlData.getName()));

    sslSocketFactory = xmlData.getAttributeStringValue("sslSocketFactory", null);

    // Each MQProperty child contributes one name/value pair. Any exception while reading a pair
    // skips only that entry. With a duplicate name, the later value replaces the earlier one but
    // keeps the first insertion position, since the map is a LinkedHashMap.
    final ISizedIterator iterator = xmlData.getDocumentPartsByTagName("MQProperty");
    if (iterator != null)
      iterator.forEachRemaining(mqPropertyPart -> {
        try
        {
          mqProperties.put(((XMLData) mqPropertyPart).getAttributeStringValue("name"),
              ((XMLData) mqPropertyPart).getAttributeStringValue("value"));
        }
        catch (Exception ignored)
        {
        }
      });

    user = xmlData.getAttributeStringValue("user", ELTMqDefs.DFLT_USER_ID);
    password = xmlData.getAttributeStringValue("password", ELTMqDefs.DFLT_USER_PASSWORD);
    errorQueue = xmlData.getAttributeStringValue("errorQueue", null);
    statusQueue = xmlData.getAttributeStringValue("statusQueue", null);
    stateMessageFormat = xmlData.getAttributeStringValue("stateMessageFormat", "$(ConnectionName): $(State)");

    mqTraceLevel = xmlData.getAttributeIntegerValue("mqTraceLevel", 0);

    readTimeoutInterval = xmlData.getAttributeIntegerValue("readTimeoutInterval", 3000);
    writeRetryInterval = xmlData.getAttributeIntegerValue("writeRetryInterval", 5000);
    writeQueuePingInterval = xmlData.getAttributeIntegerValue("writeQueuePingInterval", 0);
    numOfReaderThreads = xmlData.getAttributeIntegerValue("numOfReaderThreads", 1);

    // Read only when present, otherwise the empty array stays. The value is a comma-separated
    // list, so "35,49" becomes a two-element int array.
    if (xmlData.isAttributeDefined("excludedTags"))
    {
      excludedTags = UtilityFunctions
          .toIntArray(xmlData.getAttributeArrayValue("excludedTags", ",", true));
    }

    timePrecisionSchemaId = xmlData.getAttributeStringValue("timePrecisionSchemaId", "");

    // 0 means no tag configured; the loop below rejects that when a connection copies the MQ put
    // timestamp. A non-numeric value is rethrown as a wrong-value error that quotes the raw text.
    try
    {
      mqPutTimestampTag = xmlData.getAttributeIntegerValue("mqPutTimestampTag", 0);
    }
    catch (NumberFormatException e)
    {
      String value = xmlData.getAttributeStringValue("mqPutTimestampTag", "");
      throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
          XMLException.createAttributeHasWrongValueInElement("mqPutTimestampTag", xmlData.getName(), value));
    }

    // Each mode attribute is read without a default, so an absent or unreadable value throws and
    // the preset stays: UNSPECIFIED for app messages, admin messages and stopping readers, and the
    // ELTMqDefs defaults for publishing state, subscribing directly and copying the put timestamp.
    try
    {
      handleAppMessages = ELTMqHandleMode.getMode(xmlData.getAttributeBooleanValue("handleAppMessages"));
    }
    catch (Exception ignored)
    {
    }

    try
    {
      handleAdminMessages = ELTMqHandleMode.getMode(xmlData.getAttributeBooleanValue("handleAdminMessages"));
    }
    catch (Exception ignored)
    {
    }

    try
    {
      publishConnectionState = ELTMqHandleMode.getMode(xmlData.getAttributeBooleanValue("publishConnectionState"));
    }
    catch (Exception ignored)
    {
    }

    try
    {
      subscribeDirectly = ELTMqHandleMode.getMode(xmlData.getAttributeBooleanValue("subscribeDirectly"));
    }
    catch (Exception ignored)
    {
    }

    try
    {
      stopReadersWhenConnectionIsDown =
          ELTMqHandleMode.getMode(xmlData.getAttributeBooleanValue("stopReadersWhenConnectionIsDown"));
    }
    catch (Exception ignored)
    {
    }

    try
    {
      copyMqPutTimestampMode = ELTMqHandleMode.getMode(xmlData.getAttributeBooleanValue("copyMqPutTimestamp"));
    }
    catch (Exception ignored)
    {
    }

    //Parse connections
    final ISizedIterator partsIter = xmlData.getDocumentPartsByTagName("Connection");
    // At least one Connection child is required. This is checked before any of the remaining
    // attributes are read.
    if (partsIter.size() < 1)
      throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
          XMLException.createElementNotFoundInElement("Connection", xmlData.getName()));

    persisterImpl = xmlData.getAttributeStringValue("persisterImpl", null);
    persisterUrl = xmlData.getAttributeStringValue("persisterUrl", null);

    // When present, the gate keeps a clone of each controller or converter part rather than the
    // part inside xmlData.
    if ((readQueueController = xmlData.getDocumentPart("ReadQueueMessageController", false)) != null)
    {
      readQueueController = readQueueController.clone();
    }

    if ((writeQueueController = xmlData.getDocumentPart("WriteQueueMessageController", false)) != null)
    {
      writeQueueController = writeQueueController.clone();
    }

    if ((messageConverter = xmlData.getDocumentPart("MessageConverter", false)) != null)
    {
      messageConverter = messageConverter.clone();
    }

    // A characterSet attribute that is absent or that the ELTMqEncoding constructor rejects leaves
    // the encoding null, and toXml then omits it. The two per-queue encodings below follow the
    // same rule.
    try
    {
      setEncoding(new ELTMqEncoding(xmlData.getAttributeIntegerValue("characterSet")));
    }
    catch (final Exception e)
    {
      setEncoding(null);
    }

    try
    {
      setReadQueueEncoding(new ELTMqEncoding(xmlData.getAttributeIntegerValue("readQueueCharacterSet")));
    }
    catch (final Exception e)
    {
      setReadQueueEncoding(null);
    }

    try
    {
      setWriteQueueEncoding(new ELTMqEncoding(xmlData.getAttributeIntegerValue("writeQueueCharacterSet")));
    }
    catch (final Exception e)
    {
      setWriteQueueEncoding(null);
    }

    // When messageFormat is absent, fromString receives null.
    setMessageFormat(ELTMqMessageFormat.fromString(xmlData.getAttributeStringValue("messageFormat", null)));

    //Save values
    setReadTimeoutInterval(readTimeoutInterval);
    setWriteRetryInterval(writeRetryInterval);
    setWriteQueuePingInterval(writeQueuePingInterval);
    setPublishConnectionState(publishConnectionState);
    setSubscribeDirectly(subscribeDirectly);
    setCopyMqPutTimestamp(copyMqPutTimestampMode);
    setStopReadersWhenConnectionIsDown(stopReadersWhenConnectionIsDown);
    setNumOfReaderThreads(numOfReaderThreads);
    setExcludedTags(excludedTags);
    setTimePrecisionSchemaId(timePrecisionSchemaId);
    setReadQueueMessageController(readQueueController);
    setWriteQueueMessageController(writeQueueController);
    setMessageConverter(messageConverter);

    // Each dependent check needs to pass only once: after one connection has validated the tag or
    // the status queue, later connections skip that check.
    boolean isMqTimestampTagChecked = false;
    boolean isStatusQueueChecked = false;

    // The gate-wide setters above must run before this loop, because every connection's update
    // calls receive this gate and read it.
    while (partsIter.hasNext())
    {
      // Each Connection child becomes its own connection configuration, built from that child
      // element alone.
      final XMLMqConnectionConfig connectionConfig = new XMLMqConnectionConfig((XMLData) partsIter.next());

      connectionConfig.updateReadTimeoutInterval(this);
      connectionConfig.updateWriteRetryInterval(this);
      connectionConfig.updateWriteQueuePingInterval(this);
      connectionConfig.updatePublishConnectionState(this);
      connectionConfig.updateSubscribeDirectly(this);
      connectionConfig.updateCopyMqPutTimestamp(this);
      connectionConfig.updateStopReadersWhenConnectionIsDown(this);
      connectionConfig.updateNumOfReaderThreads(this);
      connectionConfig.updateExcludedTags(this);
      connectionConfig.updateTimePrecisionSchemaId(this);
      connectionConfig.updateReadQueueMessageController(this);
      connectionConfig.updateWriteQueueMessageController(this);
      connectionConfig.updateMessageConverter(this);

      // Only a connection whose copy mode is ON after its update calls requires mqPutTimestampTag.
      // For example, copyMqPutTimestamp="true" on the gate with no mqPutTimestampTag leaves the
      // tag at 0 and throws here.
      if (connectionConfig.copyMqPutTimestamp() == ELTMqHandleMode.ON && !isMqTimestampTagChecked)
      {
        if (mqPutTimestampTag == 0)
          throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
              XMLException.createAttributeNotFoundInElement("mqPutTimestampTag", xmlData.getName()));

        isMqTimestampTagChecked = true;
      }

      // Publishing connection state needs somewhere to publish it, so the first connection whose
      // mode ends up ON requires the gate's statusQueue attribute.
      if (connectionConfig.getPublishConnectionState() == ELTMqHandleMode.ON && !isStatusQueueChecked)
      {
        if (statusQueue == null)
          throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
              XMLException.createAttributeNotFoundInElement("statusQueue", xmlData.getName()));

        isStatusQueueChecked = true;
      }

      // A connection is added only after passing both checks. One that fails throws before being
      // added, but connections added earlier stay registered.
      addConnectionConfig(connectionConfig);
    }

    // These gate values are stored only after every connection has passed its checks, so a throw
    // inside the loop leaves them unset.
    setHost(host);
    setPort(port);
    setChannel(channel);
    setQManager(qManager);
    setSSLSocketFactory(sslSocketFactory);
    setMqProperties(mqProperties);
    setUserId(user);
    setUserPassword(password);
    setErrorQueue(errorQueue);
    setStatusQueue(statusQueue);
    setStateMessageFormat(stateMessageFormat);
    setMqTraceLevel(mqTraceLevel);
    setMqPutTimestampTag(mqPutTimestampTag);
    setHandleAppMessages(handleAppMessages);
    setHandleAdminMessages(handleAdminMessages);
    setPersisterImpl(persisterImpl);
    setPersisterUrl(persisterUrl);
  }

  /**
   * Builds a new document whose root is an MQGate element and fills it from the interface getters,
   * regardless of which element name the configuration was parsed from.
   */
  public static @Nonnull
  XMLData toXml(@Nonnull IELTMqGateConfig mqConfig)
  {
    final XMLData result = new XMLData();

    result.setDocumentRoot(result.createNewElement("MQGate"));

    // The root is fetched back as a document part so that attributes and children can be attached
    // to it.
    final XMLData main = result.getDocumentPart("MQGate", false);

    main.setAttributeValue("host", mqConfig.getHost());
    main.setAttributeValue("qManager", mqConfig.getQManager());

    if (mqConfig.getSSLSocketFactory() != null)
      main.setAttributeValue("sslSocketFactory", mqConfig.getSSLSocketFactory());

    // Each encoding is written as its numeric MQ character set, which is the form parse feeds back
    // into ELTMqEncoding.
    if (mqConfig.getEncoding() != null)
    {
      main.setAttributeValue("characterSet", mqConfig.getEncoding().getMqCharacterSet());
    }

    if (mqConfig.getReadQueueEncoding() != null)
    {
      main.setAttributeValue("readQueueCharacterSet", mqConfig.getReadQueueEncoding().getMqCharacterSet());
    }

    if (mqConfig.getWriteQueueEncoding() != null)
    {
      main.setAttributeValue("writeQueueCharacterSet", mqConfig.getWriteQueueEncoding().getMqCharacterSet());
    }

    if (mqConfig.getMessageFormat() != null)
    {
      main.setAttributeValue("messageFormat", mqConfig.getMessageFormat().name());
    }

    main.setAttributeValue("channel", mqConfig.getChannel());

    // Omitted when the port is -1, so reparsing the output falls back to -1 again.
    if (-1 != mqConfig.getPort())
      main.setAttributeValue("port", mqConfig.getPort());

    if (0 != mqConfig.getMqTraceLevel())
      main.setAttributeValue("mqTraceLevel", mqConfig.getMqTraceLevel());

    if (null != mqConfig.getUserId())
      main.setAttributeValue("user", mqConfig.getUserId());

    if (null != mqConfig.getUserPassword())
      main.setAttributeValue("password", mqConfig.getUserPassword());

    if (mqConfig.getErrorQueue() != null)
      main.setAttributeValue("errorQueue", mqConfig.getErrorQueue());

    if (mqConfig.getStatusQueue() != null)
      main.setAttributeValue("statusQueue", mqConfig.getStatusQueue());

    main.setAttributeValue("stateMessageFormat", mqConfig.getStateMessageFormat());

    // The defaults 3000, 5000, 0 and 1 for the timing, tag and thread attributes mirror the ones
    // parse applies, so omitted attributes come back unchanged on reparse.
    if (3000 != mqConfig.getReadTimeoutInterval())
      main.setAttributeValue("readTimeoutInterval", mqConfig.getReadTimeoutInterval());

    if (5000 != mqConfig.getWriteRetryInterval())
      main.setAttributeValue("writeRetryInterval", mqConfig.getWriteRetryInterval());

    if (0 != mqConfig.getWriteQueuePingInterval())
      main.setAttributeValue("writeQueuePingInterval", mqConfig.getWriteQueuePingInterval());

    if (mqConfig.getMqPutTimestampTag() != 0)
      main.setAttributeValue("mqPutTimestampTag", mqConfig.getMqPutTimestampTag());

    if (mqConfig.getNumOfReaderThreads() != 1)
      main.setAttributeValue("numOfReaderThreads", mqConfig.getNumOfReaderThreads());

    // Tags are joined with commas, the separator parse splits on. For example, {35, 49} becomes
    // "35,49".
    if (mqConfig.getExcludedTags().length > 0)
    {
      main.setAttributeValue("excludedTags",
          UtilityFunctions.intArrayToString(mqConfig.getExcludedTags(), ",", ""));
    }

    if (!mqConfig.getTimePrecisionSchemaId().isEmpty())
      main.setAttributeValue("timePrecisionSchemaId", mqConfig.getTimePrecisionSchemaId());

    // Modes are written by name only when set. A gate whose publishing-state or subscribe default
    // from ELTMqDefs is not UNSPECIFIED therefore writes that attribute even if the source XML
    // never had it.
    if (ELTMqHandleMode.UNSPECIFIED != mqConfig.getHandleAdminMessages())
      main.setAttributeValue("handleAdminMessages", mqConfig.getHandleAdminMessages().getName());

    if (ELTMqHandleMode.UNSPECIFIED != mqConfig.getHandleAppMessages())
      main.setAttributeValue("handleAppMessages", mqConfig.getHandleAppMessages().getName());

    if (mqConfig.getPublishConnectionState() != ELTMqHandleMode.UNSPECIFIED)
      main.setAttributeValue("publishConnectionState", mqConfig.getPublishConnectionState().getName());

    if (mqConfig.getSubscribeDirectly() != ELTMqHandleMode.UNSPECIFIED)
      main.setAttributeValue("subscribeDirectly", mqConfig.getSubscribeDirectly().getName());

    if (ELTMqHandleMode.UNSPECIFIED != mqConfig.getStopReadersWhenConnectionIsDown())
      main.setAttributeValue("stopReadersWhenConnectionIsDown",
          mqConfig.getStopReadersWhenConnectionIsDown().getName());

    if (mqConfig.copyMqPutTimestamp() != ELTMqHandleMode.UNSPECIFIED)
      main.setAttributeValue("copyMqPutTimestamp", mqConfig.copyMqPutTimestamp().getName());

    if (null != mqConfig.getPersisterImpl())
      main.setAttributeValue("persisterImpl", mqConfig.getPersisterImpl());

    if (null != mqConfig.getPersisterUrl())
      main.setAttributeValue("persisterUrl", mqConfig.getPersisterUrl());

    // Child order is controllers, then the converter, then MQProperty elements, then connections.
    if (mqConfig.getReadQueueMessageController() != null)
      main.addData(mqConfig.getReadQueueMessageController());

    if (mqConfig.getWriteQueueMessageController() != null)
      main.addData(mqConfig.getWriteQueueMessageController());

    if (mqConfig.getMessageConverter() != null)
      main.addData(mqConfig.getMessageConverter());

    // Properties are emitted in the map's iteration order. For a map built by parse, that is the
    // order in which each name first appeared in the document.
    mqConfig.getMqProperties().forEach((name, value) -> main.addData(createMqProperty(name, value)));

    final IELTMqConnectionConfig[] list = mqConfig.getConnectionConfigs();

    // The loop is bounded by getConnectionConfigsCount rather than by the array length, and each
    // entry is written by the connection class's own toXml.
    for (int n = 0, nn = mqConfig.getConnectionConfigsCount(); n < nn; ++n)
    {
      main.addData(XMLMqConnectionConfig.toXml(list[n]));
    }

    return result;
  }

  @Nonnull
  private static XMLData createMqProperty(@Nonnull String name, @Nonnull String value)
  {
    // Produces the same MQProperty name/value shape that parse reads back into the property map.
    final XMLData result = XMLData.newInstance("MQProperty");

    result.setAttributeValue("name", name);
    result.setAttributeValue("value", value);

    return result;
  }

  //---------------------------------------------------------//
  // -- main --                                              //
  //---------------------------------------------------------//
  /**
   * @param args the command line arguments
   */
  public static void main(String[] args)
  {

    // The sample omits port and every optional attribute, so parsing applies all the defaults. Its
    // two Connection children satisfy the at-least-one rule.
    final String test = //
        "<TestElement " //
            + "host=\"mqhost.example\" " //
            + "channel=\"S_mqhost\" " //
            + "qManager=\"QM_mqhost\" " //
            + "> " //
            + "<Connection name=\"Client_42\" readQueue=\"FIX_IN_1\" writeQueue=\"FIX_OUT_1\" /> " //
            + "<Connection name=\"Client_43\" readQueue=\"FIX_IN_1\" writeQueue=\"FIX_OUT_1\" /> " //
            + "</TestElement>";
    try
    {
      System.out.println("Input: " + XMLData.valueOf(test).stringValue(XMLData.FORMAT_MULTI_LINE, 4));
      // Round trip: the string is parsed into a configuration, printed, then serialised again with
      // toXml so the printed output can be compared with the input.
      ELTMqGateConfig mqConfig = new XMLMqGateConfig(test);
      System.out.println("Result from XML:" + "\n" + mqConfig.toString());
      System.out.println("Result to XML:" + "\n" + toXml(mqConfig).stringValue(XMLData.FORMAT_MULTI_LINE));
    }
    catch (Exception ex)
    {
      // Any failure from parsing or serialising, including an invalid-config exception, is only
      // printed.
      ex.printStackTrace();
    }
  }
}
