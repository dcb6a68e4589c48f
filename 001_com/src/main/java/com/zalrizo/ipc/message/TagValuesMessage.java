/*
 * Lays out a tag-values message as the type byte, a four-byte id, then encoded tag-values, and
 * prints it by decoding those tags into text.
 */
package com.zalrizo.ipc.message;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.tagvalues.TagValueProcessorFillStringBuilder;

import java.nio.ByteBuffer;

public class TagValuesMessage extends IPCBaseMessage {
    public static final byte MSG_TYPE= IPCBaseMessage.MSG_TYPE_TAG_VALUES;

    /**
     * One type byte plus the four-byte id, so tags start at offset_ + 5.
     */
    @Override
    public int getHeaderLength() {
        return 5;
    }

    public int getId() {
        return ByteUtils.bytesToInt(buffer_.array(), offset_+1);
    }

    public void setId(int id) {
        ByteUtils.intToBytes(id, buffer_.array(), offset_+1);
    }

    private static final TagValueProcessorFillStringBuilder fillStringBuilder=
            new TagValueProcessorFillStringBuilder();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("TagValuesMessage:");
        builder.append(getId());
        builder.append(",tags:[");
        // The formatter is one static instance whose target builder is swapped on each call, so
        // the lock stops concurrent calls from writing into each other's output.
        synchronized (fillStringBuilder) {
            fillStringBuilder.setStringBuilder(builder);
            parseTagValues(fillStringBuilder);
        }
        builder.append("]");
        return builder.toString();
    }

    public static void create(ByteBuffer buffer, int id) {
        IPCBaseMessage.create(buffer, TagValuesMessage.MSG_TYPE);
        buffer.putInt(id);
    }
}
