/*
 * Reads and writes a depth-of-book snapshot message laid out in a ByteBuffer. The layout is a type
 * byte, an int id, a bid count and an ask count as shorts, then fixed 28-byte quotes with all bids
 * before all asks. create fills the counts after streaming quotes from two DepthQuoteGenerators.
 * The readers use a cursor set by setQuoteIndex, so a quote getter reads whichever quote was last
 * selected.
 */
package com.zalrizo.marketdata.ipc;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.IPCUtils;
import com.zalrizo.ipc.message.IPCBaseMessage;
import com.zalrizo.ipc.tagvalues.TagValueProcessorFillStringBuilder;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MDDepthSnapshotMessage
extends IPCBaseMessage
{
	//
	//	Public constants:
	//------------------------------
	//
	public static final byte	MSG_TYPE = 'D';
	/**
	 * Each quote holds price (8 bytes), size (4), time (8) and source (8), which is 28 bytes.
	 */
	public static final int QUOTE_DATA_LENGTH = 28;
	
	//
	//	Static variables:
	//------------------------------
	//
	private static final TagValueProcessorFillStringBuilder tagProcessor = new TagValueProcessorFillStringBuilder();
	
	//
	//	Constructors:
	//-------------------------------------
	//
	public MDDepthSnapshotMessage()
	{
	}
	
	//
	//	Getters and setters:
	//----------------------------------------
	//
	@Override
	public int getHeaderLength() {
		// Header plus every quote. For example, 2 bids and 1 ask give 9 + 28 * 3 = 93 bytes.
		return 1 + 4 + 2 + 2 + QUOTE_DATA_LENGTH * (getBidCount() + getAskCount());
	}
	
	public int getId() {
		return ByteUtils.bytesToInt(buffer_.array(), 1 + offset_);
	}
	
	public int getBidCount() {
		return ByteUtils.bytesToShort(buffer_.array(), 5 + offset_);
	}
	
	public int getAskCount() {
		return ByteUtils.bytesToShort(buffer_.array(), 7 + offset_);
	}
	
	/**
	 * Shared cursor for getPx, getSize, getTime and getSrc; it must be set with setQuoteIndex
	 * before they are called.
	 */
	private int quoteOffset;
	
	public void setQuoteIndex(final int position) {
		// Asks are indexed after the bids, so ask j is at index bidCount + j. Quote 0 starts at
		// byte 9 past offset_.
		quoteOffset = 9 + offset_ + position * QUOTE_DATA_LENGTH;
	}
	
	public long getPx() {
		return ByteUtils.bytesToLong(buffer_.array(), quoteOffset);
	}
	
	public int getSize() {
		return ByteUtils.bytesToInt(buffer_.array(), 8 + quoteOffset);
	}
	
	public long getTime() {
		return ByteUtils.bytesToLong(buffer_.array(), 12 + quoteOffset);
	}
	
	public long getSrc() {
		return ByteUtils.bytesToLong(buffer_.array(), 20 + quoteOffset);
	}
	
	//	WARNING: not thread safe
	@Override
	public String toString() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return toString(dateFormat);
	}
	
	public String toString(final SimpleDateFormat dateFormat) {
		final StringBuilder sb = new StringBuilder("MDDepthSnapshot:");
		sb.append(getId());
		
		final int bidCount = getBidCount();
		final int askCount = getAskCount();
		
		sb.append(",bids=[");
		for (int i = 0; i < bidCount; i++) {
			setQuoteIndex(i);
			appendQuote(sb, dateFormat);
		}
		sb.append("],asks=[");
		for (int i = 0; i < askCount; i++) {
			setQuoteIndex(i + bidCount);
			appendQuote(sb, dateFormat);
		}		
		sb.append("],tags:[");
		
		// The static processor holds one StringBuilder at a time and is shared by every instance,
		// so filling it and parsing tags must happen under its lock.
		synchronized (tagProcessor) {
			tagProcessor.setStringBuilder(sb);
			parseTagValues(tagProcessor);
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	private void appendQuote(final StringBuilder sb, final SimpleDateFormat dateFormat) {
		sb.append(IPCUtils.unwrapPrice(getPx()));
		sb.append(',');
		sb.append(getSize());
		sb.append(',');
		sb.append(dateFormat.format(new Date(getTime())));
		sb.append(',');
		sb.append(ByteUtils.longToString(getSrc()).trim());
		sb.append(';');
	}
	
	//
	//	Interface methods:
	//---------------------------------
	//
	public static void create(final ByteBuffer buf, final int id, final DepthQuoteGenerator bids, final DepthQuoteGenerator asks) {
		// The base call starts the message. The readers expect the id to follow a one-byte type.
		create(buf, MSG_TYPE);
		
		buf.putInt(id);
		
		// Both counts are unknown until the generators are drained, so four bytes are skipped here
		// and later filled with absolute putShort calls, which leave the position after the last
		// quote.
		final int countPosition = buf.position();
		
		//	Set the buffer position for skipping the count shorts (which aren't known yet) and write the quotes:
		buf.position(countPosition + (Short.SIZE/8) + (Short.SIZE/8));
		
		// Each count is stored as a short, so each side is limited to the range of a short.
		int bidCount = 0;
		while(bids.next()) {
			++bidCount;
			buf.putLong(bids.price());
			buf.putInt(bids.size());
			buf.putLong(bids.time());
			buf.putLong(bids.src());
		}

		//	Go back into the already skipped space and write the bidCount short:
		buf.putShort(countPosition, (short)bidCount);
		
		int askCount = 0;
		while(asks.next()) {
			++askCount;
			buf.putLong(asks.price());
			buf.putInt(asks.size());
			buf.putLong(asks.time());
			buf.putLong(asks.src());
		}
		
		//	Go back in to the already skipped space and write the askCount short:
		buf.putShort(countPosition + (Short.SIZE/8), (short)askCount);
		
		return;
	}
}
