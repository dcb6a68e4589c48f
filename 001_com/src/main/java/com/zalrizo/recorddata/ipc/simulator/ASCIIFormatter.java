/*
 * Renders SimRecord snapshots and updates as newline-terminated ASCII lines in the inherited
 * buffer_. A snapshot is 'R|' followed by the name and instrument id. An update is 'U|' followed
 * by pipe-separated id, bid price and size, ask price and size, last price and size, accumulated
 * size and VWAP. Prices are written as the scaled longs the loader stores, so 1.25 appears as
 * 125000000.
 */
package com.zalrizo.recorddata.ipc.simulator;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.formatter.Formatter;

public class ASCIIFormatter extends Formatter<SimRecord>
{
    @Override
    public void formatSnapshot(String name, SimRecord r)
    {
        // Clearing first means each call overwrites the previous message, so the buffer holds
        // exactly one line after formatting.
        buffer_.clear();
        buffer_.put((byte) 'R');
        buffer_.put((byte) '|');
        ByteUtils.putASCIIStringToBytes(name, buffer_);
        ByteUtils.putIntAsASCII(r.getInstrumentId(), buffer_);
        buffer_.put((byte) '\n');
    }

    @Override
    public void formatUpdate(String name, SimRecord r)
    {
        buffer_.clear();
        buffer_.put((byte) 'U');
        buffer_.put((byte) '|');
        ByteUtils.putIntAsASCII(r.getInstrumentId(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putLongAsASCII(r.getBidPx(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putIntAsASCII(r.getBidSize(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putLongAsASCII(r.getAskPx(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putIntAsASCII(r.getAskSize(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putLongAsASCII(r.getLastPx(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putIntAsASCII(r.getLastSize(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putIntAsASCII(r.getAccumSize(), buffer_);
        buffer_.put((byte) '|');
        ByteUtils.putLongAsASCII(r.getVWAP(), buffer_);
        buffer_.put((byte) '\n');
    }

    @Override
    public boolean needUpdateMessageWithSnapshot()
    {
        return true;
    }
}
