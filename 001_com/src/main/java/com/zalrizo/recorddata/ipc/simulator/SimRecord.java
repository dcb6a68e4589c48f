/*
 * Holds the live market state of one replayed instrument in a single MDNBBOUpdateMessage and fans
 * each change out to every subscribed name. processUpdates applies a slice of typed values through
 * setters that flag bid, ask or trade changes. It then stamps the changed sides with the tick
 * time, folds a trade into VWAP, accumulated size and low/high, and sends the message once per
 * name with that name's id swapped in. The formatters read the same message through the getters
 * and serialize, so the id set just before a send is the one they emit.
 */
package com.zalrizo.recorddata.ipc.simulator;

import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.AE;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.AP;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.AS;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.BE;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.BP;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.BS;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.LE;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.LI;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.LP;
import static com.zalrizo.recorddata.ipc.simulator.MDSimulator.LS;

import com.zalrizo.collections.map.Object2IntMap;
import com.zalrizo.marketdata.ipc.MDNBBOUpdateMessage;
import com.zalrizo.recorddata.ipc.SubscriptionManager;

import java.nio.ByteBuffer;

class SimRecord
{
    /**
     * Maps each subscribed name to the id it was interned as; one record can serve several names.
     */
    private final Object2IntMap<String> entries = new Object2IntMap<String>(2);
    /**
     * Change flags set by the setters and cleared by processUpdates after it stamps the time.
     */
    private boolean bidChanged;
    private boolean askChanged;
    private boolean tradeChanged;
    private boolean hasOpenPx;
    /**
     * Every field, the id included, lives in this message, so setting a value and sending it use
     * the same buffer.
     */
    private MDNBBOUpdateMessage message = new MDNBBOUpdateMessage();
    SimRecord(int instrumentId)
    {
        message.setMessage(ByteBuffer.allocate(message.getHeaderLength()));
        message.getMessage().put(0, (byte)'u');
        setInstrumentId(instrumentId);
    }

    private final void setInstrumentId(int instrumentId)
    {
        message.setId(instrumentId);
    }

    final int getInstrumentId ()
    {
        return message.getId();
    }

    final void setInstrumentIdForName(String name)
    {
        // A name that was never added (found is -1) leaves the current id unchanged.
        int found = entries.getEntry(name);

        if (found == -1)
        {
            return;
        }

        setInstrumentId(entries.getValue(found));
    }

    private final void setBidPx(long bidPx)
    {
        message.setBidPx(bidPx);
        bidChanged = true;
    }

    final long getBidPx()
    {
        return message.getBidPx();
    }

    private final void setBidSize(int bidSize)
    {
        message.setBidSize(bidSize);
        bidChanged = true;
    }

    final int getBidSize()
    {
        return message.getBidSize();
    }

    private final void setBidTime(long bidTime)
    {
        message.setBidTime(bidTime);
        bidChanged = true;
    }

    /**
     * Source setters flag a bid or ask change, so they stamp the bid or ask time.
     */
    private final void setBidSrc(int bidSrc)
    {
        message.setBidSrc(bidSrc);
        bidChanged = true;
    }

    private final void setAskPx(long askPx)
    {
        message.setAskPx(askPx);
        askChanged = true;
    }

    final long getAskPx()
    {
        return message.getAskPx();
    }

    private final void setAskSize(int askSize)
    {
        message.setAskSize(askSize);
        askChanged = true;
    }

    final int getAskSize()
    {
        return message.getAskSize();
    }

    private final void setAskTime(long askTime)
    {
        message.setAskTime(askTime);
        askChanged = true;
    }

    private final void setAskSrc(int askSrc)
    {
        message.setAskSrc(askSrc);
        askChanged = true;
    }

    /**
     * The first trade seeds open, close, low and high with its price, so later low/high
     * comparisons start from that trade's price.
     */
    private final void setLastPx(long lastPx)
    {
        message.setLastPx(lastPx);
        tradeChanged = true;

        if (!hasOpenPx)
        {
            hasOpenPx = true;
            message.setOpenPx(lastPx);
            message.setClosePx(lastPx);
            message.setLowPx(lastPx);
            message.setHighPx(lastPx);
        }

    }

    final long getLastPx()
    {
        return message.getLastPx();
    }

    private final void setLastSize(int lastSize)
    {
        message.setLastSize(lastSize);
        tradeChanged = true;
    }

    final int getLastSize()
    {
        return message.getLastSize();
    }

    private final void setLastTime(long lastTime)
    {
        message.setLastTime(lastTime);
        tradeChanged = true;
    }

    private final void setLastSrc(int lastSrc)
    {
        message.setLastSrc(lastSrc);
        tradeChanged = true;
    }

    private final void setTradeId(int tradeId)
    {
        message.setTradeId(tradeId);
        tradeChanged = true;
    }

    private final void setVWAP(long vwap)
    {
        message.setVwap(vwap);
    }

    final long getVWAP() { return message.getVwap(); }

    private final void setAccumSize (int accumSize)
    {
        message.setAccumSize(accumSize);
    }

    final int getAccumSize () { return message.getAccumSize(); }

    private final void setLowPx(long lowPx)
    {
        message.setLowPx(lowPx);
    }

    private final long getLowPx () { return message.getLowPx(); }

    private final void setHighPx(long highPx)
    {
        message.setHighPx(highPx);
    }

    private final long getHighPx () { return message.getHighPx(); }

    /**
     * Applies count values beginning at start, one setter per type code, and skips unknown codes.
     * Returns the number of names sent to. The values are applied even when no name is subscribed,
     * in which case 0 is returned.
     */
    int processUpdates (int start, int count, MDSimulator.UpdatesStore updates, SubscriptionManager subscriptionManager, long now)
    {
        for (int i = 0; i < count; ++i)
        {
            byte type = updates.types[start + i];
            long value = updates.values[start + i];

            switch (type)
            {
                case BP: setBidPx(value); break;
                case BS: setBidSize((int)value); break;
                case BE: setBidSrc((int)value); break;
                case AP: setAskPx(value); break;
                case AS: setAskSize((int)value); break;
                case AE: setAskSrc((int)value); break;
                case LP: setLastPx(value); break;
                case LS: setLastSize((int)value); break;
                case LE: setLastSrc((int)value); break;
                case LI: setTradeId((int)value); break;
            }
        }

        if (bidChanged)
        {
            // The time setter sets the flag itself, so the flag is cleared after it; in the other
            // order the next call would restamp the bid time with no bid change.
            setBidTime(now);
            bidChanged = false;
        }

        if (askChanged)
        {
            setAskTime(now);
            askChanged = false;
        }

        if (tradeChanged)
        {
            setLastTime(now);

            int lastSize = getLastSize();
            // Example: VWAP 100, accumulated 10 and a trade of 10 at 110 give (100*10 + 110*10) /
            // 20 = 105, with accumulated size 20.
            long accumSize = getAccumSize();

            // A zero total, such as a first trade of size 0, is skipped, so the division never
            // divides by zero.
            if (accumSize + lastSize != 0)
            {
                long lastPx = getLastPx();

                setVWAP((getVWAP() * accumSize + lastPx * lastSize) / (accumSize + lastSize));
                setAccumSize ((int)(accumSize + lastSize));

                if (lastPx < getLowPx())
                    setLowPx(lastPx);

                if (lastPx > getHighPx())
                    setHighPx(lastPx);
            }

            tradeChanged = false;
        }

        if (entries.size() == 0)
            return 0;

        // the mid price field carries the send timestamp in nanoseconds
        long midPx = System.nanoTime();

        message.setMidPx(midPx);

        // Each name gets its own id written into the message just before its send, since the
        // formatters read the id from the message.
        for (int entry = entries.firstEntry(); entry != -1; entry = entries.nextEntry())
        {
            String name = entries.getKey(entry);

            setInstrumentId(entries.getValue(entry));
            subscriptionManager.sendUpdateToConnections(name, this);
        }

        // MDSimulator counts this number of names sent to as its updates.
        return entries.size();
    }

    void serialize (ByteBuffer buffer)
    {
        // clear resets position and limit on the message buffer, so the whole header-length buffer
        // is copied into the output from its start.
        ByteBuffer buf = message.getMessage();

        buf.clear();
        buffer.put(buf);
    }

    public void addName(String name, int internedId)
    {
        entries.put(name, internedId);
    }

    public void removeName(String name)
    {
        entries.removeByKey(name);
    }
}
