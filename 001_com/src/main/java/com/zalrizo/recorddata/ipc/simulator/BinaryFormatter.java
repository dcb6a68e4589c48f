/*
 * Writes SimRecord messages in binary form into the inherited buffer_. A snapshot is an
 * MDResponse2Message built from the name bytes, the instrument id and the bytes of "OK". An update
 * is the record's own serialized message.
 */
package com.zalrizo.recorddata.ipc.simulator;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.formatter.Formatter;
import com.zalrizo.marketdata.ipc.MDResponse2Message;

public class BinaryFormatter extends Formatter<SimRecord>
{
    private static final byte[] OK_BYTES = ByteUtils.getStringBytes("OK");

    @Override
    public void formatSnapshot(String name, SimRecord r)
    {
        buffer_.clear();
        MDResponse2Message.create(buffer_, name.getBytes(), r.getInstrumentId(), OK_BYTES);
    }

    @Override
    public void formatUpdate(String name, SimRecord r)
    {
        buffer_.clear();
        r.serialize(buffer_);
    }

    @Override
    public boolean needUpdateMessageWithSnapshot()
    {
        return true;
    }
}
