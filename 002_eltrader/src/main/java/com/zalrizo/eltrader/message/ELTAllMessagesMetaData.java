package com.zalrizo.eltrader.message;

import com.zalrizo.util.map.OrderedMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Contains meta data for all messages.
 * <p>
 * This class is not meant for threaded access.
 *
 */
public class ELTAllMessagesMetaData {

    /**
     * The OrderedMap keeps the order of insertion for the iterators and arrays below. Adding a
     * type again replaces its metadata.
     */
    private final Map<String, ELTMessageMetaData> messagesMetaData = new OrderedMap();
    /**
     * The header and trailer are kept apart from messagesMetaData, so they never show up in the
     * type lists or the counts.
     */
    private ELTMessageMetaData headerMetaData;
    private ELTMessageMetaData trailerMetaData;

    /**
     * Obtains meta data for message.
     * @param messageType the type of message to obtain info for 
     */
    public ELTMessageMetaData getMessageMetaData(final String messageType) {
        return messagesMetaData.get(messageType);
    }

    public ELTMessageMetaData getHeaderMetaData() {
        return headerMetaData;
    }

    public ELTMessageMetaData getTrailerMetaData() {
        return trailerMetaData;
    }

    public void addMessageMetaData(final String messageType, final ELTMessageMetaData messageMetaData) {
        messagesMetaData.put(messageType, messageMetaData);
    }

    public ELTMessageMetaData removeMessageMetaData(final String messageType) {
        return messagesMetaData.remove(messageType);
    }

    public void setHeaderMetaData(ELTMessageMetaData headerMetaData) {
        this.headerMetaData = headerMetaData;
    }

    public void setTrailerMetaData(ELTMessageMetaData trailerMetaData) {
        this.trailerMetaData = trailerMetaData;
    }

    /**
     * Sets header and trailer metadata for each message meta data stored in {@link #messagesMetaData}
     */
    public void assignHeaderTrailerMetaData() {
        // Call this after the header, the trailer and all the messages are set. Metadata added
        // later does not get them, and a header or trailer that is not yet set is passed on as
        // null.
        for (ELTMessageMetaData messageMetaData : messagesMetaData.values()) {
            messageMetaData.setHeaderTrailerMetaData(this.getHeaderMetaData(), this.getTrailerMetaData());
        }
    }

    /**
     * Gets iterator over all the message types supported
     * by the source represented by this metadata.
     * @return an iterator over all the message types. Only message type of
     * added messages are present, not header types.
     */
    public Iterator<String> getMessageTypeIterator() {
        return messagesMetaData.keySet().iterator();
    }

    /**
     * Returns an array of all the message types supported
     * by the source represented by this metadata.
     * @return an array of all the message types. Only message type of
     * added messages are present, not header types.
     */
    public String[] getAllMessageTypes() {
        // Array order matches insertion order.
        return messagesMetaData.keySet().toArray(new String[messagesMetaData.size()]);
    }

    /**
     * Gets iterator over the meta data of all the messages
     * added to this metadata.
     * @return an iterator over all the message meta data. Only meta data of
     * added messages are present, not header or trailer meta data.
     */
    public Iterator<ELTMessageMetaData> getMessageMetaDataIterator() {
        return messagesMetaData.values().iterator();
    }

    /**
     * Returns number of messages metadata stored
     */
    public int size() {
        return messagesMetaData.size();
    }

}
