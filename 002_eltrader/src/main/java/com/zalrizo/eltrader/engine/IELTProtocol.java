package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTAllMessagesInfo;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldMetaData;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageTypeInfo;
import com.zalrizo.util.FieldsMetaData;

import java.text.SimpleDateFormat;

/**
 * Holds the FIX dictionaries, versions, formatters, converters and dispatcher factories for one
 * protocol.
 */
public interface IELTProtocol {

    /**
     * Registers messages defined by the loaded specification
     */
    void registerMessages() throws ELTProtocolException;

    void setFieldsMetaData(FieldsMetaData fieldsMetaData);

    /**
     * Metadata can be kept per dictionary id. The overload without an id sets the default
     * dictionary.
     */
    void setFieldsMetaData(FieldsMetaData fieldsMetaData, String dictionaryId);

    FieldsMetaData getFieldsMetaData();

    FieldsMetaData getFieldsMetaData(String dictionaryId);

    ELTAllMessagesMetaData getMessagesMetaData();

    /**
     * Looks up message metadata for one version. The overload without a version uses the current
     * default.
     */
    ELTAllMessagesMetaData getMessagesMetaData(String version);

    /**
     * Maps a data field's tag to the tag of its length field, which says how many raw bytes come
     * next.
     */
    int getTagOfRawDataLengthField(int tagOfAdjacentDataField);

    /**
     * @return FIX version that instance of protocol currently uses
     */
    String getDefaultVersion();
    
    /**
     * @return latest FIX version that is supported
     */
    String getLatestSupportedVersion();

    /**
     * @param fixVersion fixversion
     */
    void setDefaultVersion(String fixVersion);

    /**
     * @param fixVersion fixversion
     * @return whether the requested version of protocol is supported
     */
    boolean isVersionSupported(String fixVersion);

    String[] getSupportedVersions();

    /**
     * SimpleDateFormat is not thread-safe, so an instance shared from here must not be used from
     * several threads at once.
     */
    SimpleDateFormat getTimeFormatter();

    SimpleDateFormat getDateFormatter();

    /**
     * The type can be resolved from a whole field group or from the msgType string alone.
     */
    ELTMessageTypeInfo determineMessageType(ELTFieldGroup message);
    ELTMessageTypeInfo determineMessageType(String msgType);

    String getMessageBeginString();

    /**
     * The client rep takes a protocol version and a wire protocol version. The server rep needs only
     * its dispatcher.
     */
    IELTDispatcherRep createClientDispatcherRep(ELTClientDispatcher dispatcher, String protocolVersion, String wireProtocolVersion);

    IELTDispatcherRep createServerDispatcherRep(ELTServerDispatcher dispatcher);

    /**
     * Test of whether the message must be published to observers
     *
     * @param messageType message's type
     * @return true if message is for observers
     */
    boolean isMessageForObservers(String messageType);

    /**
     * Test of whether message must be stored in the log
     *
     * @param message the message to test
     * @param seqNumPrev seqnum to test against
     * @return true if message is for log
     */
    boolean isMessageForLog(ELTMessage message, int seqNumPrev);

    /**
     * @param tag tag number to check
     * @return true if the tag is a user defined one
     */
    boolean isUserDefinedField(int tag);

    /**
     * Default metadata for a tag for which isUserDefinedField returns true.
     */
    ELTFieldMetaData getUserDefinedFieldMetaDataDefault(int tag);

    void setUserFunctions(IELTUserFunctions functions);

    IELTUserFunctions userFunctions();

    ELTAllMessagesInfo getMessagesInfo();

    /**
     * @param requestedVersion requested version
     * @return resolved wire protocol version
     */
    String getWireProtocolVersion(String requestedVersion);

    /**
     * Locates the FIXML resource
     * @param host resource key
     * @return resource location
     */
    String getFixmlResource(String host);

    /**
     * Returns array of message formats that are currently supported by this protocol.
     *
     * @return Array of names of formats that are currently supported
     */
    String[] getSupportedMessageFormats();

    /**
     * Returns message format converter configured by specified name.
     *
     * @param formatName name of converter to get
     * @return message format converter by specified name
     */
    IELTMessageFormatConverter getMessageFormatConverter(String formatName);

    /**
     * Returns message format converter identified by specified format and version specifications
     *
     * @param formatName name of source format
     * @param formatVersion version of the format
     * @return message format converter identified by specified format and version specifications
     */
    IELTMessageFormatConverter getMessageFormatConverter(String formatName, String formatVersion);

    /**
     * Returns name of the default message format.
     *
     * @return Default format name
     */
    String getDefaultMessageFormat();

    /**
     * Reloads metadata at runtime
     */
    void reloadMetadata();
}
