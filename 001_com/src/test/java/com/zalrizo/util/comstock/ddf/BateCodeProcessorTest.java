/*
 * Feeds DDF tokens to BateCodeProcessor one call at a time. A DefaultFieldProvider is shared as
 * quote state and an IntToObjectHashMap as output, and the produced ICL fields are read back by
 * their numeric ids. Tokens that share one state affect each other: a code 71 token changes how a
 * later price is scaled. finish runs after the tokens, where a trade date and time seen earlier
 * are combined.
 */
package com.zalrizo.util.comstock.ddf;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

import com.zalrizo.util.comstock.DefaultFieldProvider;
import com.zalrizo.util.comstock.icl.ICLField;
import com.zalrizo.util.map.IntToObjectHashMap;

/**
 * DDF field tokens ("f" code "," value) become ICL fields of the quote.
 */
public class BateCodeProcessorTest {

    @Test
    public void codeValueStartsAfterTheComma() throws Exception {
        DefaultFieldProvider state = new DefaultFieldProvider();
        IntToObjectHashMap storage = new IntToObjectHashMap();
        // The value read must be 25, the text after the comma.
        new BateCodeProcessor().process("f88,25", state, storage, null);
        assertEquals(25, ((ICLField) storage.get(10024)).intValue());
    }

    @Test
    public void aDivisorAboveNineFromCode71StillScalesPrices() throws Exception {
        DefaultFieldProvider state = new DefaultFieldProvider();
        IntToObjectHashMap storage = new IntToObjectHashMap();
        BateCodeProcessor processor = new BateCodeProcessor();
        processor.process("f71,1", state, storage, null);
        processor.process("c12345678901", state, storage, null);
        // The expected value means the eleven digits after "c" are divided by 10^10 once code 71
        // with value 1 has been seen: 12345678901 becomes 1.2345678901.
        assertEquals(1.2345678901, ((ICLField) storage.get(101)).doubleValue(), 1e-12);
    }

    @Test
    public void aTradeTimeWithoutADateIsKeptInState() throws Exception {
        DefaultFieldProvider state = new DefaultFieldProvider();
        IntToObjectHashMap storage = new IntToObjectHashMap();
        BateCodeProcessor processor = new BateCodeProcessor();
        processor.process("f24,093015", state, storage, null);
        // Only a time was given, so finish has no date to join it with; the output and the state
        // must then hold the same value.
        processor.finish(state, storage, null);
        assertEquals(storage.get(141), state.getField(141));
    }

    @Test
    public void tradeDateAndTimeCombineInTheLocalZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With a default zone far from UTC, a result computed in another zone would differ;
        // finally restores the old default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            DefaultFieldProvider state = new DefaultFieldProvider();
            IntToObjectHashMap storage = new IntToObjectHashMap();
            BateCodeProcessor processor = new BateCodeProcessor();
            processor.process("f23,20240105", state, storage, null);
            processor.process("f24,093015", state, storage, null);
            processor.finish(state, storage, null);
            // The expected millis are built in the default zone from the date token's year, month
            // and day and the time token's hours, minutes and seconds; GregorianCalendar counts
            // months from 0, hence the 0.
            assertEquals(new GregorianCalendar(2024, 0, 5, 9, 30, 15).getTimeInMillis(), ((ICLField) storage.get(141)).longValue());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
