/*
 * Writes and reads an unsubscribe request for one instrument. The message holds a short byte count
 * at offset 1 and then that many instrument bytes from offset 3, in the order create appends them.
 */
package com.zalrizo.marketdata.ipc;

import com.zalrizo.bytes.ByteSlice;
import com.zalrizo.ipc.message.IPCBaseMessage;

import java.nio.ByteBuffer;

public class MDUnsubscribeMessage extends IPCBaseMessage {
	public static final byte MSG_TYPE = (byte)'U';
	public void getInstrument(ByteSlice instrument) {
		final short instrumentLength = buffer_.getShort(offset_ + 1);
		instrument.assign(buffer_.array(), offset_ + 3, instrumentLength);
	}
    public static void create(final ByteBuffer buffer, final byte[] instrument) {
        IPCBaseMessage.create(buffer, MSG_TYPE);
        buffer.putShort((short)instrument.length);
        buffer.put(instrument, 0, instrument.length);
    }
}
