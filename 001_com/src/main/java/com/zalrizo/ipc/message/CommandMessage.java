/*
 * Frames a command as a type byte, a two-byte length and the command bytes, and reads that layout
 * back from a message whose start the base class recorded.
 */
package com.zalrizo.ipc.message;

import com.zalrizo.bytes.ByteSlice;

import java.nio.ByteBuffer;

public class CommandMessage extends IPCBaseMessage {
    public static final byte MSG_TYPE= IPCBaseMessage.MSG_TYPE_CMD;
    public void getCommand(ByteSlice cmd) {
        short cmdLen = buffer_.getShort(offset_+1);
        cmd.assign(buffer_.array(), offset_+3, cmdLen);
    }

    public static void create(ByteBuffer buffer, byte[] cmd) {
        IPCBaseMessage.create(buffer, CommandMessage.MSG_TYPE);
        buffer.putShort((short)cmd.length);
        buffer.put(cmd, 0, cmd.length);
    }
}
