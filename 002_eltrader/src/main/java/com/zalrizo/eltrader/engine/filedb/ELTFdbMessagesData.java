package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

/**
 * The data object for transfering serias of (timestamp, message, nonMdFields) tuples.
 * 
 * @see ELTFdbCumulativeMessageListener
 */
public class ELTFdbMessagesData {

	/*package*/ long[] timestamps_;
	/*package*/ byte[][] messages_;
    /*package*/ byte[][] messagesNonMetadataFields_;

    /**
     * @param timestamps
     * @param messages
     * @param messagesNonMetadataFields
     */
    public ELTFdbMessagesData(long[] timestamps, byte[][] messages, byte[][] messagesNonMetadataFields) {
        super();
        // The arrays are kept as passed; all three are expected to be index-aligned.
        setFields(timestamps, messages, messagesNonMetadataFields);
    }

    /**
     * @return Returns the timestamps_.
     */
    public long[] getTimestamps() {
        return timestamps_;
    }

    /**
     * @return Returns the messages_.
     */
    public byte[][] getMessages() {
        return messages_;
    }

    /**
     * @return Returns the messagesNonMetadataFields_.
     */
    public byte[][] getMessagesNonMetadataFields() {
        return messagesNonMetadataFields_;
    }

    /**
     * Sets object fields
     * 
     * @param timestamps_
     * @param messages_
     * @param messagesNonMetadataFields_
     */
    public void setFields(long[] timestamps_, byte[][] messages_, byte[][] messagesNonMetadataFields_) {
        this.timestamps_ = timestamps_;
        this.messages_ = messages_;
        this.messagesNonMetadataFields_ = messagesNonMetadataFields_;
    }
    
    /**
     * @return object data as string
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append(getClass()).append("=[");
        // Timestamps are joined with spaces, or printed as null when absent.
        builder.append("timestamps_={" + (timestamps_!= null ? UtilityFunctions.arrayToString(UtilityFunctions.
                toStringArray(timestamps_), " ") : null)).append('}');
        builder.append("\nmessages={");
        appendMessages(builder, messages_);
        builder.append('}');
        builder.append("\nmessagesNonMetadataFields_={");
        appendMessages(builder, messagesNonMetadataFields_);
        builder.append('}');
        return builder.append(']').toString();
    }

    private static void appendMessages(StringBuilder builder, byte[][] messages) {
        if (messages == null) {
            // The cast selects the Object overload, so the text "null" is appended.
            builder.append((Object)null);
        } else {
            for (byte[] msg : messages) {
                builder.append(ELTAsciiUtilityFunctions.asciiBytesToString(msg)).append(" ");
            }
        }
    }
}
