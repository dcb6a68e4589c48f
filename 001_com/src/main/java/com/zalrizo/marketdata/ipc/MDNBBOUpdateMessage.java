package com.zalrizo.marketdata.ipc;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.IPCUtils;
import com.zalrizo.ipc.message.IPCBaseMessage;
import com.zalrizo.ipc.tagvalues.TagValueProcessorFillStringBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This message supplies the most recent known state of a particular security.
 *          
 * Field name	Description
 * id	Uniquely identifies the security; this is a cooked value from the tas.symbols table.
 * lastPx	Last price of the security. Monetary value. 
 * accumSize	Accumulated size, the intra-day total volume. A strictly increasing integer total share volume. 
 * bidPx	Best bid price of the security. 
 * askPx	Best ask price of the security.
 * closePx	Common term usually meaning the previous day's closing price. 
 * openPx	Common term usually meaning the current day's opening price. 
 * lowPx	Intra-day low last price value on security. 
 * highPx	Intra-day high last price.
 * lastSize	Last traded size of the security; attached to lastPx calculation.  
 * bidSize	Size at the best bid price.  
 * askSize	Size at the best ask price. 
 * vwap	Volume weighted average price; calculated by intra-day total volume divided by Avg30DayVolume.  
 * avg30DayVol	Average 30 day volume. 
 * lastTime	Time (GMT) when the last event was received.  
 * bidTime	Time (GMT) when the best bid event was received.  
 * askTime	Time (GMT) when the best ask event was received.  
 * lastSrc	Last source exchange or venue of lastPx. 
 * bidSrc	Bid source exchange or venue of lastBid.  
 * askSrc	Ask source exchange or venue of lastAsk.  
 * tradeId	Unique trade identifier for last trade. 
 * tickUpDown	Trending signal for the last price movement; could be up (+1), down (-1), or no movement (0).  
 */
public class MDNBBOUpdateMessage
	extends IPCBaseMessage
{
	//	Public constants:
	//------------------------------
	//
	public static final byte	MSG_TYPE = 'u';
	
	//
	//	Static variables:
	//------------------------------
	//
	private static final TagValueProcessorFillStringBuilder tagProcessor = new TagValueProcessorFillStringBuilder();
	
	//
	//	Constructors:
	//-------------------------------------
	//
	/**
	 * Constructor.
	 */
	public MDNBBOUpdateMessage() {
	}
	
	//
	//	Getters and setters:
	//----------------------------------------
	//
	@Override
	public int getHeaderLength() {
		//	Size calc: 1 + 4 + 8 + 4 + 8 + 8 + 8 + 8 + 8 + 8 + 4 + 4 + 4 + 8 + 4 + 8 + 8 + 8 + 8 + 8 + 8 + 4 + 1 + 8;
		return 150;
	}
	
	/**
	 * Uniquely identifies the security; this is a cooked value from the tas.symbols table.
	 */
	public int getId() {
		// Each field offset is the running sum of the widths before it, after the 1-byte type; for
		// example lastPx is at 1 + 4 = 5.
		return ByteUtils.bytesToInt(buffer_.array(), 1 + offset_);
	}
	
	/**
	 * Uniquely identifies the security; this is a cooked value from the tas.symbols table.
	 */
	public void setId(int id) {
		ByteUtils.intToBytes(id, buffer_.array(), 1 + offset_);
	}
	
	/**
	 * Last price of the security.
	 */
	public long getLastPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 5 + offset_);
	}
	
	/**
	 * Last price of the security.
	 */
	public void setLastPx(long lastPx) {
		ByteUtils.longToBytes(lastPx, buffer_.array(), 5 + offset_);
	}
	
	/**
	 * Accumulated size, the intra-day total volume.
	 */
	public int getAccumSize() {
		return ByteUtils.bytesToInt(buffer_.array(), 13 + offset_);
	}
	
	/**
	 * Accumulated size, the intra-day total volume.
	 */
	public void setAccumSize(int accumSize) {
		ByteUtils.intToBytes(accumSize, buffer_.array(), 13 + offset_);
	}
	
	/**
	 * Best bid price of the security.
	 */
	public long getBidPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 17 + offset_);
	}
	
	/**
	 * Best bid price of the security.
	 */
	public void setBidPx(long bidPx) {
		ByteUtils.longToBytes(bidPx, buffer_.array(), 17 + offset_);
	}
	
	/**
	 * Best ask price of the security.
	 */
	public long getAskPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 25 + offset_);
	}
	
	/**
	 * Best ask price of the security.
	 */
	public void setAskPx(long bidPx) {
		// Writes the ask price despite the parameter name.
		ByteUtils.longToBytes(bidPx, buffer_.array(), 25 + offset_);
	}
	
	/**
	 * Common term usually meaning the previous day's closing price.
	 */
	public long getClosePx() {
		return ByteUtils.bytesToLong(buffer_.array(), 33 + offset_);
	}
	
	/**
	 * Common term usually meaning the previous day's closing price.
	 */
	public void setClosePx(long bidPx) {
		// Writes the close price despite the parameter name.
		ByteUtils.longToBytes(bidPx, buffer_.array(), 33 + offset_);
	}
	
	/**
	 * Common term usually meaning the current day's opening price.
	 */
	public long getOpenPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 41 + offset_);
	}
	
	/**
	 * Common term usually meaning the current day's opening price.
	 */
	public void setOpenPx(long bidPx) {
		// Writes the open price despite the parameter name.
		ByteUtils.longToBytes(bidPx, buffer_.array(), 41 + offset_);
	}
	
	/**
	 * Intra-day low last price value on security.
	 */
	public long getLowPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 49 + offset_);
	}
	
	/**
	 * Intra-day low last price value on security.
	 */
	public void setLowPx(long lowPx) {
		ByteUtils.longToBytes(lowPx, buffer_.array(), 49 + offset_);
	}
	
	/**
	 * Intra-day high last price.
	 */
	public long getHighPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 57 + offset_);
	}
	
	/**
	 * Intra-day high last price.
	 */
	public void setHighPx(long highPx) {
		ByteUtils.longToBytes(highPx, buffer_.array(), 57 + offset_);
	}
	
	/**
	 * Last traded size of the security; attached to lastPx calculation.
	 */
	public int getLastSize() {
		return ByteUtils.bytesToInt(buffer_.array(), 65 + offset_);
	}
	
	/**
	 * Last traded size of the security; attached to lastPx calculation.
	 */
	public void setLastSize(int lastSize) {
		ByteUtils.intToBytes(lastSize, buffer_.array(), 65 + offset_);
	}
	
	/**
	 * Size at the best bid price.
	 */
	public int getBidSize() {
		return ByteUtils.bytesToInt(buffer_.array(), 69 + offset_);
	}
	
	/**
	 * Size at the best bid price.
	 */
	public void setBidSize(int bidSize) {
		ByteUtils.intToBytes(bidSize, buffer_.array(), 69 + offset_);
	}
	
	/**
	 * Size at the best ask price.
	 */
	public int getAskSize() {
		return ByteUtils.bytesToInt(buffer_.array(), 73 + offset_);
	}
	
	/**
	 * Size at the best ask price.
	 */
	public void setAskSize(int askSize) {
		ByteUtils.intToBytes(askSize, buffer_.array(), 73 + offset_);
	}
	
	/**
	 * Volume weighted average price; calculated by intra-day total volume divided by Avg30DayVolume.
	 */
	public long getVwap() {
		return ByteUtils.bytesToLong(buffer_.array(), 77 + offset_);
	}
	
	/**
	 * Volume weighted average price; calculated by intra-day total volume divided by Avg30DayVolume.
	 */
	public void setVwap(long vwap) {
		ByteUtils.longToBytes(vwap, buffer_.array(), 77 + offset_);
	}
	
	/**
	 * Average 30 day volume.
	 */
	public int getAvg30DayVolume() {
		return ByteUtils.bytesToInt(buffer_.array(), 85 + offset_);
	}
	
	/**
	 * Average 30 day volume.
	 */
	public void setAvg30DayVolume(int value) {
		ByteUtils.intToBytes(value, buffer_.array(), 85 + offset_);
	}
	
	/**
	 * Time (GMT) when the last event was received.
	 */
	public long getLastTime() {
		return ByteUtils.bytesToLong(buffer_.array(), 89 + offset_);
	}

	/**
	 * Time (GMT) when the last event was received.
	 */
	public void setLastTime(long time) {
		ByteUtils.longToBytes(time, buffer_.array(), 89 + offset_);
	}

	/**
	 * Time (GMT) when the best bid event was received.
	 */
	public long getBidTime() {
		return ByteUtils.bytesToLong(buffer_.array(), 97 + offset_);
	}

	/**
	 * Time (GMT) when the best bid event was received.
	 */
	public void setBidTime(long time) {
		ByteUtils.longToBytes(time, buffer_.array(), 97 + offset_);
	}

	/**
	 * Time (GMT) when the best ask event was received.
	 */
	public long getAskTime() {
		return ByteUtils.bytesToLong(buffer_.array(), 105 + offset_);
	}

	/**
	 * Time (GMT) when the best ask event was received.
	 */
	public void setAskTime(long time) {
		ByteUtils.longToBytes(time, buffer_.array(), 105 + offset_);
	}

	/**
	 * Last source exchange or venue of lastPx.
	 */
	public long getLastSrc() {
		return ByteUtils.bytesToLong(buffer_.array(), 113 + offset_);
	}

	/**
	 * Last source exchange or venue of lastPx.
	 */
	public void setLastSrc(long value) {
		ByteUtils.longToBytes(value, buffer_.array(), 113 + offset_);
	}
	
	/**
	 * Bid source exchange or venue of lastBid.
	 */
	public long getBidSrc() {
		return ByteUtils.bytesToLong(buffer_.array(), 121 + offset_);
	}

	/**
	 * Bid source exchange or venue of lastBid.
	 */
	public void setBidSrc(long value) {
		ByteUtils.longToBytes(value, buffer_.array(), 121 + offset_);
	}
	
	/**
	 * Ask source exchange or venue of lastAsk.
	 */
	public long getAskSrc() {
		return ByteUtils.bytesToLong(buffer_.array(), 129 + offset_);
	}

	/**
	 * Ask source exchange or venue of lastAsk.
	 */
	public void setAskSrc(long value) {
		ByteUtils.longToBytes(value, buffer_.array(), 129 + offset_);
	}
		
	/**
	 * Unique trade identifier for last trade.
	 */
	public int getTradeId() {
		return ByteUtils.bytesToInt(buffer_.array(), 137 + offset_);
	}

	/**
	 * Unique trade identifier for last trade.
	 */
	public void setTradeId(int value) {
		ByteUtils.intToBytes(value, buffer_.array(), 137 + offset_);
	}
	
	/**
	 * Trending signal for the last price movement; could be up (+1), down (-1), or no movement (0).
	 */
	public byte getTickUpDown() {
		// Single signed byte at 141, between the tradeId int at 137 and the mid price at 142.
		return buffer_.array()[141 + offset_];
	}
	
	/**
	 * Midpoint between BidPx and AskPx.
	 */
	public long getMidPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 142 + offset_);
	}

	/**
	 * Midpoint between BidPx and AskPx.
	 */
	public void setMidPx(long value) {
		ByteUtils.longToBytes(value, buffer_.array(), 142 + offset_);
	}
	
	//	WARNING: not thread safe
	@Override
	public String toString() {
		// A fresh formatter per call, since SimpleDateFormat instances cannot be shared across
		// threads; times are shown in UTC.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return toString(dateFormat);
	}
	
	public String toString(final SimpleDateFormat dateFormat) {
		final StringBuilder sb = new StringBuilder("MDNBBOUpdate:");
		sb.append(getId());
		sb.append(",lastPx=");
		sb.append(IPCUtils.unwrapPrice(getLastPx()));
		sb.append(",accumSize=");
		sb.append(getAccumSize());
		sb.append(",bidPx=");
		sb.append(IPCUtils.unwrapPrice(getBidPx()));
		sb.append(",askPx=");
		sb.append(IPCUtils.unwrapPrice(getAskPx()));
		sb.append(",closePx=");
		sb.append(IPCUtils.unwrapPrice(getClosePx()));
		sb.append(",openPx=");
		sb.append(IPCUtils.unwrapPrice(getOpenPx()));
		sb.append(",lowPx=");
		sb.append(IPCUtils.unwrapPrice(getLowPx()));
		sb.append(",highPx=");
		sb.append(IPCUtils.unwrapPrice(getHighPx()));
		sb.append(",lastSize=");
		sb.append(getLastSize());
		sb.append(",bidSize=");
		sb.append(getBidSize());
		sb.append(",askSize=");
		sb.append(getAskSize());
		sb.append(",vwap=");
		sb.append(IPCUtils.unwrapPrice(getVwap()));
		sb.append(",avg30DayVol=");
		sb.append(getAvg30DayVolume());
		sb.append(",lastTime=");
		sb.append(dateFormat.format(new Date(getLastTime())));
		sb.append(",bidTime=");
		sb.append(dateFormat.format(new Date(getBidTime())));
		sb.append(",askTime=");
		sb.append(dateFormat.format(new Date(getAskTime())));
		sb.append(",lastSrc=");
		// Source fields are 8 bytes turned into text; trim drops the padding.
		sb.append(ByteUtils.longToString(getLastSrc()).trim()); 
		sb.append(",bidSrc=");
		sb.append(ByteUtils.longToString(getBidSrc()).trim()); 
		sb.append(",askSrc=");
		sb.append(ByteUtils.longToString(getAskSrc()).trim()); 
		sb.append(",tradeId=");
		sb.append(getTradeId()); 
		sb.append(",tickUpDown=");
		sb.append(getTickUpDown());
		sb.append(",midPx=");
		sb.append(IPCUtils.unwrapPrice(getMidPx()));
		
		sb.append(",tags:[");
		
		// The tag processor is shared by all instances, so it is locked while it fills this
		// builder.
		synchronized (tagProcessor) {
			tagProcessor.setStringBuilder(sb);
			parseTagValues(tagProcessor);
		}
		sb.append("]");
		
		return sb.toString();
	}	
}
