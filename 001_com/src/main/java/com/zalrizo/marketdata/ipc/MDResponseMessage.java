/*
 * Writes and reads a fixed 35-byte market data response: one leading byte, a 30-byte instrument
 * field at offset 1 and an int id at offset 31. create pads the instrument with spaces up to 30
 * bytes, so the id always lands at the same offset.
 */
package com.zalrizo.marketdata.ipc;

import com.zalrizo.bytes.ByteSlice;
import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.message.IPCBaseMessage;

import java.nio.ByteBuffer;

public class MDResponseMessage extends IPCBaseMessage {
	public static final byte MSG_TYPE = (byte)'r';
	public int getHeaderLength() {
		return 35;
	}
	public void getInstrument(ByteSlice instrument) {
		instrument.assign(buffer_.array(), offset_ + 1, 30);
	}
	public int getId() {
		return ByteUtils.bytesToInt(buffer_.array(), offset_ + 31);
	}
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("MDResponse:");
		// Appends each of the 30 raw instrument bytes as a char, padding included.
		for (int i = offset_ + 1; i < offset_ + 1 + 30; ++i) {
			buf.append((char)buffer_.array()[i]);
		}
		buf.append("->").append(getId());
		return buf.toString(); 
	}
    public static void create(final ByteBuffer buffer, final byte[] instrument, final int id) {
        IPCBaseMessage.create(buffer, MSG_TYPE);
        buffer.put(instrument);
        for (int i = instrument.length; i < 30; ++i) {
        	buffer.put((byte)' ');
        }
        buffer.putInt(id);
    }
}
