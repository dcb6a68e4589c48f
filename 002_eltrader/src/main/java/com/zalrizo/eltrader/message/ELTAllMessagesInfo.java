package com.zalrizo.eltrader.message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds {@link ELTMessageInfo} for all supported message types.
 */
public class ELTAllMessagesInfo {

    /**
     * Keyed by message type, so putting a second info with the same type replaces the earlier one.
     * The initial capacity of 1 lets the map grow as entries are added.
     */
    protected Map<String, ELTMessageInfo> messagesInfo_ = new HashMap<String, ELTMessageInfo>(1, 1.0f);

    public void putMessageInfo(ELTMessageInfo messageInfo) {
        // The message info must not be null, because its type is read to build the key.
        messagesInfo_.put(messageInfo.getMessageType(), messageInfo);
    }

    /**
     * Obtain message info by message type.
     *
     * @param messageType message type
     * @return message info or <code>null</code> if message type is not supported by message source
     */
    public ELTMessageInfo getMessageInfo(final String messageType) {
        return messagesInfo_.get(messageType);
    }

    /**
     * Returns null both when the type is unknown and when the info has no class.
     */
    public String getMessageClass(final String messageType) {
        String result = null;
        ELTMessageInfo messageInfo = messagesInfo_.get(messageType);
        if (messageInfo != null) {
            result = messageInfo.getMessageClass();
        }
        return result;
    }

    public int getMessageInfoCount() {
        return messagesInfo_.size();
    }

    /**
     * Iteration follows the order of the HashMap, not the order of insertion.
     */
    public Iterator<String> getMessageTypeIterator() {
        return messagesInfo_.keySet().iterator();
    }

    /**
     * Checks whether messages of specified type are processable
     * by this destination - ELT.
     *
     * @param messageType message type
     * @return <code>true</code> if messages of this type are processable, <code>false</code> otherwise
     */
    public boolean isMessageTypeSupported(final String messageType) {
        return messagesInfo_.containsKey(messageType);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return messagesInfo_.toString();
    }

}
