package com.zalrizo.marketdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

/**
 * MDInstrumentInfoProvider loads the options of each underlying from its file and finds an
 * option's symbols by underlying, put or call, strike and expiration day (and exchange), as its
 * main does.
 */
public class MDInstrumentInfoProviderTest
{
    @Test
    public void findsTheOptionSymbolsByTheirTerms() throws Exception
    {
        // Loads the options from the resource beside this test.
        MDInstrumentInfoProvider provider = MDUtilityFunctions.createInstrumentInfoProvider(
            "classpath://com/zalrizo/marketdata/MDInstrumentInfoProviderTest.xml");
        // the time of day does not count, only the day
        Date expiration = new Date(InstrumentInfo.DATE_FORMAT.parse("20030118").getTime() + 15 * 3600 * 1000);

        assertEquals("MOT AF", provider.getOptionSymbol("MOT", 0, 30.00, expiration, "1"));
        // The exchange picks among options with the same terms: "1" and "2" give different
        // symbols.
        assertEquals("MOT AF.X", provider.getOptionSymbol("MOT", 0, 30.00, expiration, "2"));
        assertEquals("MOT MF", provider.getOptionSymbol("MOT", 1, 30.00, expiration, "1"));
        // No option with these terms on exchange "3", so the answer is null.
        assertNull(provider.getOptionSymbol("MOT", 0, 30.00, expiration, "3"));
        // Without an exchange every matching symbol comes back, in the order expected here.
        assertArrayEquals(new String[] { "MOT AF", "MOT AF.X" }, provider.getOptionSymbols("MOT", 0, 30.00, expiration));
        assertArrayEquals(new String[] { "MOT AG" }, provider.getOptionSymbols("MOT", 0, 35.00, expiration));
        // Only the expiration day differs from the first query, and it selects another symbol.
        assertArrayEquals(new String[] { "MOT BF" }, provider.getOptionSymbols("MOT", 0, 30.00, InstrumentInfo.DATE_FORMAT.parse("20030222")));
        assertArrayEquals(new String[] { "IBM AF" }, provider.getOptionSymbols("IBM", 0, 30.00, expiration));
        // The infos of an underlying keep its id.
        assertEquals("IBM", provider.getOptionInfos("IBM")[0].underlyingInstrId_);
    }
}
