/*
 * Wraps a ByteBuffer holding one message whose first byte is its type; subclasses read their fixed
 * header at offsets from that byte, and parseTagValues decodes whatever follows the header.
 */
package com.zalrizo.ipc.message;

import com.zalrizo.ipc.tagvalues.ITagValueProcessor;
import com.zalrizo.ipc.tagvalues.TagValues;

import java.nio.ByteBuffer;

public class IPCBaseMessage {
    public static final byte MSG_TYPE_DEPLOYMENT_INFO = 0;
    public static final byte MSG_TYPE_APP_ADMIN_COMMAND_ID=1;
    public static final byte MSG_TYPE_APP_ADMIN_COMMAND_REPLY_ID=2;
    public static final byte MSG_TYPE_CMD=(byte)'C';
    public static final byte MSG_TYPE_SUBSCRIBE=(byte)'S';
    public static final byte MSG_TYPE_UNSUBSCRIBE=(byte)'U';
    public static final byte MSG_TYPE_MD_RESPONSE=(byte)'r';
    public static final byte MSG_TYPE_MD_RESPONSE2=(byte)'q';
    public static final byte MSG_TYPE_MD_NBBO_UPDATE=(byte)'u';
    public static final byte MSG_TYPE_MD_DEPTH_SNAPSHOT=(byte)'D';
    public static final byte MSG_TYPE_MD_DEPTH_UPDATE=(byte)'d';
    public static final byte MSG_TYPE_TAG_VALUES=(byte)'T';
    public static final byte MSG_TYPE_MD_INDICATIVE_PX_UPDATE=(byte)'v';
    public static final byte MSG_TYPE_MD_STATUS=(byte)'t';
    protected ByteBuffer buffer_;
    protected int offset_;

    /**
     * Takes the buffer's current position as the message start, so the position must sit on the
     * type byte; later reads use absolute indexes from it.
     */
    public void setMessage(ByteBuffer buffer) {
        this.buffer_=buffer;
        this.offset_=buffer.position();
    }

    public ByteBuffer getMessage() {
        return this.buffer_;
    }

    public byte getMsgType() {
        return this.buffer_.get(this.offset_);
    }

    public void parseTagValues(ITagValueProcessor fillHandler) {
        int len = getHeaderLength();
        if (len==-1) {
            return;
        }
        len+=offset_;
        TagValues.parseTagValues(buffer_.array(), len, buffer_.limit()-len, fillHandler);
    }

    /**
     * -1 means there is no tag-value section, so parseTagValues returns without calling the
     * handler.
     */
    public int getHeaderLength() {
        return -1;
    }

    /**
     * Writes only the type byte; subclass create methods append their own fields after it.
     */
    public static void create(ByteBuffer buffer, byte msgType) {
        buffer.put(msgType);
    }

}
