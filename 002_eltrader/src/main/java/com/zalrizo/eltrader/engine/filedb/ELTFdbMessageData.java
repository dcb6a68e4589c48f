package com.zalrizo.eltrader.engine.filedb;

/**
 * A Message Data Structure
 */

public class ELTFdbMessageData {
    
    private final long timestamp;
    private final byte [] wireMessage;
    private final byte [] nonMetadataFields;

    public ELTFdbMessageData(long timestamp, byte[] wireMessage, byte[] nonMetadataFields) {
        this.timestamp = timestamp;
        this.wireMessage = wireMessage;
        this.nonMetadataFields = nonMetadataFields;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return message as ASCII bytes. The array is not copied, so it should
     * not be modified.
     */
    public byte[] getWireMessage() {
        return wireMessage;
    }

    /**
     * @return non metadata fields as ASCII bytes. The array is not copied, so it
     * should not be modified.
     */
    public byte[] getNonMetadataFields() {
        return nonMetadataFields;
    }

    @Override
    public String toString() {
        // The byte arrays are printed by their default identity form, not as their content.
        return "ELTFdbMessageData [timestamp_=" + timestamp + ", wireMessage_=" + wireMessage
                + ", nonMetadataFields_=" + nonMetadataFields + "]";
    }

}
