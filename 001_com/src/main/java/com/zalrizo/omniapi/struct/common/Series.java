/*
 * Lays out an instrument series key as four single-byte codes, two Int16 numbers and an Int32
 * strike. It converts that key to and from InstrumentSeries or a text form. Conversion goes
 * through three overlapping Int32 views, so the whole key moves in three reads or three writes.
 */
package com.zalrizo.omniapi.struct.common;

import com.zalrizo.omniapi.InstrumentSeries;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Struct;

import java.nio.ByteBuffer;

public class Series extends Struct {
    public final Int8 country_c;
    public final Int8 market_c;
    public final Int8 instrument_group_c;
    public final Int8 modifier_c;
    public final Int16 commodity_n;
    public final Int16 expiration_date_n;
    public final Int32 strike_price_i;

    {
        country_c = alloc(new Int8());
        market_c = alloc(new Int8());
        instrument_group_c = alloc(new Int8());
        modifier_c = alloc(new Int8());
        commodity_n = alloc(new Int16());
        expiration_date_n = alloc(new Int16());
        strike_price_i = alloc(new Int32());
    }

    /**
     * These field initializers run after the block above. raw0 covers the first four bytes (the
     * four codes), and raw1 covers the next four (commodity_n and expiration_date_n).
     */
    public final Int32 raw0 = this.fixed(new Int32(), 0);
    public final Int32 raw1 = this.fixed(new Int32(), 4);
    /**
     * raw2 is the strike field object itself, so reads and writes through either name hit the same
     * bytes.
     */
    public final Int32 raw2 = this.strike_price_i;


    public String toString(ByteBuffer b) {
        // Zero-pads the codes to three digits and the two numbers to five; for example, codes 1,
        // 2, 3, 0 print as 001 002 003 000.
        return String.format("%03d %03d %03d %03d %05d %05d %d",
                country_c.get(b), market_c.get(b),
                instrument_group_c.get(b), modifier_c.get(b),
                commodity_n.get(b), expiration_date_n.get(b),
                strike_price_i.get(b));
    }

    public InstrumentSeries readSeries(ByteBuffer b) {
        return readSeries(b, new InstrumentSeries());
    }

    /**
     * Fills and returns the caller's x, so one object can be reused across reads.
     */
    public InstrumentSeries readSeries(ByteBuffer b, InstrumentSeries x) {
        return x.set(raw0.get(b), raw1.get(b), raw2.get(b));
    }

    public void writeSeries(ByteBuffer b, InstrumentSeries x) {
        raw0.put(b, x.raw0());
        raw1.put(b, x.raw1());
        raw2.put(b, x.raw2());
    }
}
