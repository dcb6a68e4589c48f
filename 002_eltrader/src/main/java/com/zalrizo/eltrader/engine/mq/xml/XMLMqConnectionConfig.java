/*
 * Builds an MQ connection configuration from a Connection XML element, and writes a configuration
 * back out as XML. Both constructors end in parse. parse reads every attribute into locals with
 * defaults and rejects a missing name or missing queues. Only then does it push the values into
 * the inherited properties through setters. The static toXml does the reverse for any
 * IELTMqConnectionConfig, writing only the attributes and child elements that are set or not
 * inherited.
 */
package com.zalrizo.eltrader.engine.mq.xml;

import com.zalrizo.eltrader.engine.mq.ELTMqConnectionConfig;
import com.zalrizo.eltrader.engine.mq.ELTMqEncoding;
import com.zalrizo.eltrader.engine.mq.ELTMqExceptionFactory;
import com.zalrizo.eltrader.engine.mq.ELTMqHandleMode;
import com.zalrizo.eltrader.engine.mq.ELTMqInvalidConfigException;
import com.zalrizo.eltrader.engine.mq.ELTMqMessageFormat;
import com.zalrizo.eltrader.engine.mq.ELTMqUtils;
import com.zalrizo.eltrader.engine.mq.IELTMqConnectionConfig;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * Class XMLMqConnectionConfig
 * 
 */
public class XMLMqConnectionConfig extends ELTMqConnectionConfig
{
	/**
	 * Class constructor
	 */
	public XMLMqConnectionConfig(String destDef) throws ELTMqInvalidConfigException
	{
		// The string is turned into XMLData before the real constructor runs.
		this(XMLData.valueOf(destDef));
	}

	/**
	 * Class constructor
	 */
	public XMLMqConnectionConfig(XMLData connectionDef) throws ELTMqInvalidConfigException
	{
		// parse is protected and called from the constructor, so a subclass override runs before
		// that subclass's own field initializers.
		parse(connectionDef);
	}

	//-------------------------------------------------
	// Parsing XML
	//-------------------------------------------------

	protected void parse(XMLData connectionDef) throws ELTMqInvalidConfigException {
		// Locals hold parsed values until all reads are done. Integer settings use -1 and mode
		// settings use UNSPECIFIED when the attribute is absent.
		String connectionName = null;
		String correlationId = null;
		String readQueueName = "";
		String writeQueueName = "";
		ELTMqHandleMode handleAdminMode = ELTMqHandleMode.UNSPECIFIED;
		ELTMqHandleMode handleAppMode = ELTMqHandleMode.UNSPECIFIED;
		ELTMqHandleMode publishState = ELTMqHandleMode.UNSPECIFIED;
		ELTMqHandleMode subscribeDirectly = ELTMqHandleMode.UNSPECIFIED;
		ELTMqHandleMode copyMqPutTimestamp = ELTMqHandleMode.UNSPECIFIED;
		ELTMqHandleMode stopReadersWhenConnectionIsDown = ELTMqHandleMode.UNSPECIFIED;
		int readTimeoutInterval = -1;
		int writeRetryInterval = -1;
		int writeQueuePingInterval = -1;
		int numOfReaderThreads = -1;
		int[] excludedTags = EmptyArrays.INT_ARRAY;
		String timePrecisionSchemaId = "";
		XMLData readMsgCtrl = null;
		XMLData writeMsgCtrl = null;
		XMLData msgConverter = null;
		String persisterImpl = null;
		String persisterUrl = null;
		int writerThreadDedicatedQM = -1;

		// name is required; a missing one throws before any property is set.
		connectionName = connectionDef.getAttributeStringValue("name", null);
		if (null == connectionName)
			throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
				XMLException.createAttributeNotFoundInElement("name", connectionDef.getName()));

		correlationId = connectionDef.getAttributeStringValue("correlationId", null);
		readQueueName = connectionDef.getAttributeStringValue("readQueue", "");
		writeQueueName = connectionDef.getAttributeStringValue("writeQueue", "");
		// At least one queue must be named, and an empty attribute counts as missing: readQueue=""
		// with no writeQueue throws here.
		if (writeQueueName.isEmpty() && readQueueName.isEmpty())
			throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(
				XMLException.createAttributeNotFoundInElement("readQueue/writeQueue", connectionDef.getName()));
		// Each boolean attribute has its own try, so any exception while reading or mapping one
		// leaves that mode UNSPECIFIED without affecting the others.
		try {
			handleAppMode = ELTMqHandleMode.getMode(connectionDef.getAttributeBooleanValue("handleAppMessages"));
		}
		catch (Exception ex) {}
		try {
			handleAdminMode = ELTMqHandleMode.getMode(connectionDef.getAttributeBooleanValue("handleAdminMessages"));
		}
		catch (Exception ex) {}
		try {
			publishState = ELTMqHandleMode.getMode(connectionDef.getAttributeBooleanValue("publishConnectionState"));
		}
		catch (Exception ex) {}
		try {
			subscribeDirectly = ELTMqHandleMode.getMode(connectionDef.getAttributeBooleanValue("subscribeDirectly"));
		}
		catch (Exception ex) {}
		try {
			stopReadersWhenConnectionIsDown = ELTMqHandleMode.getMode(connectionDef.getAttributeBooleanValue("stopReadersWhenConnectionIsDown"));
		}
		catch (Exception ex) {}
		try {
			copyMqPutTimestamp = ELTMqHandleMode.getMode(connectionDef.getAttributeBooleanValue("copyMqPutTimestamp"));
		}
		catch (Exception ex) {}

		// A missing interval or thread count yields -1.
		readTimeoutInterval = connectionDef.getAttributeIntegerValue("readTimeoutInterval", -1);
		writeRetryInterval = connectionDef.getAttributeIntegerValue("writeRetryInterval", -1);
		writeQueuePingInterval = connectionDef.getAttributeIntegerValue("writeQueuePingInterval", -1);
		numOfReaderThreads = connectionDef.getAttributeIntegerValue("numOfReaderThreads", -1);
		// excludedTags is split on "," and converted to ints, for example "5,7" gives {5, 7}.
		// Without the attribute, the empty array remains.
		if (connectionDef.isAttributeDefined("excludedTags"))
			excludedTags = UtilityFunctions.toIntArray(connectionDef.getAttributeArrayValue("excludedTags", ",", true));
		timePrecisionSchemaId = connectionDef.getAttributeStringValue(
			"timePrecisionSchemaId", timePrecisionSchemaId);

		// A missing controller or converter element comes back as null and is kept as null. When
		// present, the clone rather than the node from connectionDef is stored.
		readMsgCtrl = connectionDef.getDocumentPart("ReadQueueMessageController", false);
		if (null != readMsgCtrl)
			readMsgCtrl = readMsgCtrl.clone();
		writeMsgCtrl = connectionDef.getDocumentPart("WriteQueueMessageController", false);
		if (null != writeMsgCtrl)
			writeMsgCtrl = writeMsgCtrl.clone();
		msgConverter = connectionDef.getDocumentPart("MessageConverter", false);
		if (null != msgConverter)
			msgConverter = msgConverter.clone();
		persisterImpl = connectionDef.getAttributeStringValue("persisterImpl", null);
		persisterUrl = connectionDef.getAttributeStringValue("persisterUrl", null);
		// writerThreadDedicatedQM also defaults to -1, the value toXml treats as unset.
		writerThreadDedicatedQM = connectionDef.getAttributeIntegerValue("writerThreadDedicatedQM", -1);

		// Properties are assigned only after all attributes have been read
		setConnectionName(connectionName);
		// A missing correlationId attribute reaches the conversion as null.
		setCorrelationId(ELTMqUtils.correlationIdFromString(correlationId));
		// For each of the three character sets, a missing or invalid value makes the encoding
		// null, and toXml then leaves out the matching attribute.
		try {
			setEncoding(new ELTMqEncoding(
				connectionDef.getAttributeIntegerValue("characterSet")));
		}
		catch (Exception ex) {
			setEncoding(null);
		}
		try {
			setReadQueueEncoding(new ELTMqEncoding(
				connectionDef.getAttributeIntegerValue("readQueueCharacterSet")));
		}
		catch (Exception ex) {
			setReadQueueEncoding(null);
		}
		try {
			setWriteQueueEncoding(new ELTMqEncoding(
				connectionDef.getAttributeIntegerValue("writeQueueCharacterSet")));
		}
		catch (Exception ex) {
			setWriteQueueEncoding(null);
		}
		// A missing messageFormat attribute reaches fromString as null.
		setMessageFormat(ELTMqMessageFormat.fromString(
			connectionDef.getAttributeStringValue("messageFormat", null)));
		setReadQueue(readQueueName);
		setWriteQueue(writeQueueName);
		setHandleAppMessages(handleAppMode);
		setHandleAdminMessages(handleAdminMode);
		setPublishConnectionState(publishState);
		setSubscribeDirectly(subscribeDirectly);
		setStopReadersWhenConnectionIsDown(stopReadersWhenConnectionIsDown);
		setReadTimeoutInterval(readTimeoutInterval);
		setWriteRetryInterval(writeRetryInterval);
		setWriteQueuePingInterval(writeQueuePingInterval);
		setNumOfReaderThreads(numOfReaderThreads);
		setExcludedTags(excludedTags);
		setTimePrecisionSchemaId(timePrecisionSchemaId);
		setPersisterImpl(persisterImpl);
		setPersisterUrl(persisterUrl);
		setCopyMqPutTimestamp(copyMqPutTimestamp);
		setWriterThreadDedicatedQM(writerThreadDedicatedQM);
		// The message-processing elements are assigned last, after all scalar properties.
		setReadQueueMessageController(readMsgCtrl);
		setWriteQueueMessageController(writeMsgCtrl);
		setMessageConverter(msgConverter);
	}

	//-------------------------------------------------

	public static XMLData toXml(IELTMqConnectionConfig connectionConfig)
	{
		// A fresh document is built with Connection as its root. The root is then fetched back so
		// that attributes and children go onto that element.
		XMLData xmlData = new XMLData();

		xmlData.setDocumentRoot(xmlData.createNewElement("Connection"));

		XMLData connectionDef = xmlData.getDocumentPart("Connection");

		connectionDef.setAttributeValue("name", connectionConfig.getConnectionName());
		// correlationId and the three character sets are written only when non-null, so an unset
		// value produces no attribute instead of an empty one.
		if (null != connectionConfig.getCorrelationId())
			connectionDef.setAttributeValue("correlationId", ELTMqUtils.correlationIdToString(
				connectionConfig.getCorrelationId()));
		connectionDef.setAttributeValue("readQueue", connectionConfig.getReadQueue());
		connectionDef.setAttributeValue("writeQueue", connectionConfig.getWriteQueue());
		if (null != connectionConfig.getEncoding())
			connectionDef.setAttributeValue("characterSet", connectionConfig.getEncoding().getMqCharacterSet());
		if (null != connectionConfig.getReadQueueEncoding())
			connectionDef.setAttributeValue("readQueueCharacterSet", connectionConfig.getReadQueueEncoding().getMqCharacterSet());
		if (null != connectionConfig.getWriteQueueEncoding())
			connectionDef.setAttributeValue("writeQueueCharacterSet", connectionConfig.getWriteQueueEncoding().getMqCharacterSet());
		if (null != connectionConfig.getMessageFormat())
			connectionDef.setAttributeValue("messageFormat", connectionConfig.getMessageFormat().name());
		// Inherited values are skipped, so only values set on this connection appear in the
		// output.
		if (!connectionConfig.isReadTimeoutIntervalInherited())
			connectionDef.setAttributeValue("readTimeoutInterval", connectionConfig.getReadTimeoutInterval());
		if (!connectionConfig.isWriteRetryIntervalInherited())
			connectionDef.setAttributeValue("writeRetryInterval", connectionConfig.getWriteRetryInterval());
		if (!connectionConfig.isWriteQueuePingIntervalInherited())
			connectionDef.setAttributeValue("writeQueuePingInterval", connectionConfig.getWriteQueuePingInterval());
		if (!connectionConfig.isNumOfReaderThreadsInherited())
			connectionDef.setAttributeValue("numOfReaderThreads", connectionConfig.getNumOfReaderThreads());
		if (!connectionConfig.isExcludedTagsInherited())
			connectionDef.setAttributeValue("excludedTags", UtilityFunctions.intArrayToString(connectionConfig.getExcludedTags(), ",", ""));
		if (!connectionConfig.isTimePrecisionSchemaIdInherited())
			connectionDef.setAttributeValue("timePrecisionSchemaId", connectionConfig.getTimePrecisionSchemaId());
		// The admin and app modes are compared against UNSPECIFIED, unlike the other modes, which
		// use the inherited flags.
		if (ELTMqHandleMode.UNSPECIFIED != connectionConfig.getHandleAdminMessages())
			connectionDef.setAttributeValue("handleAdminMessages", connectionConfig.getHandleAdminMessages().getName());
		if (ELTMqHandleMode.UNSPECIFIED != connectionConfig.getHandleAppMessages())
			connectionDef.setAttributeValue("handleAppMessages", connectionConfig.getHandleAppMessages().getName());
		if (!connectionConfig.isPublishConnectionStateInherited())
			connectionDef.setAttributeValue("publishConnectionState", connectionConfig.getPublishConnectionState().getName());
		if (!connectionConfig.isSubscribeDirectlyInherited())
			connectionDef.setAttributeValue("subscribeDirectly", connectionConfig.getSubscribeDirectly().getName());
		if (!connectionConfig.isStopReadersWhenConnectionIsDownInherited())
			connectionDef.setAttributeValue("stopReadersWhenConnectionIsDown",
				connectionConfig.getStopReadersWhenConnectionIsDown().getName());
		if (null != connectionConfig.getPersisterImpl())
			connectionDef.setAttributeValue("persisterImpl", connectionConfig.getPersisterImpl());
		if (null != connectionConfig.getPersisterUrl())
			connectionDef.setAttributeValue("persisterUrl", connectionConfig.getPersisterUrl());
		if (!connectionConfig.isCopyMqPutTimestampInherited())
			connectionDef.setAttributeValue("copyMqPutTimestamp", connectionConfig.copyMqPutTimestamp().getName());
		// -1 is parse's default for this setting, so it is written only when a queue-manager value
		// was set.
		if (-1 != connectionConfig.getWriterThreadDedicatedQM())
			connectionDef.setAttributeValue("writerThreadDedicatedQM", connectionConfig.getWriterThreadDedicatedQM());
		// Each controller and the converter are appended as child elements only when they are not
		// inherited and not null.
		if (!connectionConfig.isReadQueueMessageControllerInherited()
			&& null != connectionConfig.getReadQueueMessageController())
			connectionDef.addData(connectionConfig.getReadQueueMessageController());
		if (!connectionConfig.isWriteQueueMessageControllerInherited()
			&& null != connectionConfig.getWriteQueueMessageController())
			connectionDef.addData(connectionConfig.getWriteQueueMessageController());
		if (!connectionConfig.isMessageConverterInherited()
			&& null != connectionConfig.getMessageConverter())
			connectionDef.addData(connectionConfig.getMessageConverter());

		// The whole document is returned, with Connection as its root, rather than the element
		// alone.
		return xmlData;
	}
}
