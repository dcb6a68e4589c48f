/*
 * Writes and reads a market data response that holds an int id, an instrument and a status, each
 * text with a short length. create appends the id, both lengths and then both byte runs with
 * relative puts after the IPCBaseMessage.create call. The getters read these back at absolute
 * positions from offset_: the id at 1, the lengths at 5 and 7, and the instrument from 9, with the
 * status directly after it.
 */
package com.zalrizo.marketdata.ipc;

import com.zalrizo.bytes.ByteSlice;
import com.zalrizo.bytes.ByteSliceFactory;
import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.message.IPCBaseMessage;

import java.nio.ByteBuffer;

public class MDResponse2Message extends IPCBaseMessage {
	public static final byte MSG_TYPE = (byte)'q';
	public int getHeaderLength() {
		// The header is 9 fixed bytes plus both text lengths, so a 4-byte instrument and a 2-byte
		// status give 15.
		return 9 + buffer_.getShort(offset_ + 5) + buffer_.getShort(offset_ + 7);
	}
	public void getInstrument(ByteSlice instrument) {
		instrument.assign(buffer_.array(), offset_ + 9, buffer_.getShort(offset_ + 5));
	}
	public void getStatus(ByteSlice status) {
		status.assign(buffer_.array(), offset_ + 9 + buffer_.getShort(offset_ + 5), buffer_.getShort(offset_ + 7));
	}
	public int getId() {
		return ByteUtils.bytesToInt(buffer_.array(), offset_ + 1);
	}
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("MDResponse2:");
		final ByteSlice instrument = ByteSliceFactory.newEmpty();
		getInstrument(instrument);
		buf.append(instrument.toAsciiString()).append("->").append(getId());
		buf.append(",status:");
		final ByteSlice status = ByteSliceFactory.newEmpty();
		getStatus(status);
		buf.append(status.toAsciiString());
		return buf.toString(); 
	}
    public static void create(final ByteBuffer buffer, final byte[] instrument, final int id, final byte[] status) {
        IPCBaseMessage.create(buffer, MSG_TYPE);
        buffer.putInt(id);
        buffer.putShort((short)instrument.length);
        buffer.putShort((short)status.length);
        buffer.put(instrument);
        buffer.put(status);
    }
}
