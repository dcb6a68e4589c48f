/*
 * Maps a trading code made of three fixed-width strings, with widths 2, 5 and 5, to and from
 * UserTradingCode. Reading builds a new UserTradingCode on each call. Writing copies the three
 * getters into the buffer in layout order.
 */
package com.zalrizo.omniapi.struct.common;

import com.zalrizo.omniapi.UserTradingCode;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;

import java.nio.ByteBuffer;

public class TradingCode extends Struct {
    static public final TradingCode I = new TradingCode();

    public final Str country_id_s;
    public final Str ex_customer_s;
    public final Str user_id_s;

    {
        country_id_s = alloc(new Str(2));
        ex_customer_s = alloc(new Str(5));
        user_id_s = alloc(new Str(5));
    }

    public UserTradingCode readTradingCode(ByteBuffer b) {
        return new UserTradingCode(country_id_s.get(b), ex_customer_s.get(b), user_id_s.get(b));
    }

    public void writeTradingCode(ByteBuffer b, UserTradingCode x) {
        country_id_s.put(b, x.getCountryId());
        ex_customer_s.put(b, x.getExCustomer());
        user_id_s.put(b, x.getUserId());
    }
}
