package com.zalrizo.marketdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.recorddata.RDRecord;
import com.zalrizo.recorddata.RDRecordContext;
import com.zalrizo.util.value.Value;

import org.junit.Test;

/**
 * MDUtilityFunctions prices options by Black-Scholes with their greeks, as its main shows; the
 * expected values were computed with the exact normal distribution (the
 * polynomial it uses for it is off by less than 1e-7). It also keeps the child list of a
 * montage record.
 */
public class MDUtilityFunctionsTest
{
    @Test
    public void pricesCallsAndPutsWithTheirGreeks()
    {
        // the main's call: price, delta, gamma, vega, theta, rho
        assertArrayEquals(new double[] { 19.0623538, 0.9748554, 0.0048246, 0.0174363, -0.0075933, 0.0951843 },
            MDUtilityFunctions.getOptionValues('C', 61.64, 43.00, 0.232, 0.03, 0.410), 1e-5);
        // a put near the money, the flag in either case
        double[] put = { 6.4355921, -0.5891579, 0.0366694, 0.1375102, -0.0063853, -0.1794674 };
        // A tolerance of 1e-5 is far above the polynomial's error of under 1e-7.
        assertArrayEquals(put, MDUtilityFunctions.getOptionValues('P', 50, 55, 0.5, 0.05, 0.3), 1e-5);
        // Lower-case 'p' must price exactly like 'P'.
        assertArrayEquals(put, MDUtilityFunctions.getOptionValues('p', 50, 55, 0.5, 0.05, 0.3), 1e-5);
        // BlackScholes gives the price alone. Call minus put here is 2.7935469 - 6.4355921 =
        // -3.6420452 = 50 - 55·e^(-0.05·0.5), so the pair agrees with put-call parity.
        assertEquals(2.7935469, MDUtilityFunctions.BlackScholes('c', 50, 55, 0.5, 0.05, 0.3), 1e-5);
        assertEquals(6.4355921, MDUtilityFunctions.BlackScholes('P', 50, 55, 0.5, 0.05, 0.3), 1e-5);
        // the main's put is worth 0.0011: its value is kept at 0.01, the plain price is not
        assertEquals(0.01, MDUtilityFunctions.getOptionValues('P', 61.20, 34.00, 0.25, 0.08, 0.37)[0], 0);
        // The plain price stays below the 0.01 that getOptionValues reports for the same put.
        assertEquals(0.0011199, MDUtilityFunctions.BlackScholes('P', 61.20, 34.00, 0.25, 0.08, 0.37), 1e-5);
    }

    @Test
    public void removesTheWholeEntryFromTheChildList()
    {
        RDRecord record = new RDRecord();
        record.setName("IBM");
        // The record's context holds only field 1179, as text, for the child list.
        record.initialize(0, new RDRecordContext(new int[] {1179}, new String[] {"CHILDREN"}, new int[] {Value.typeAlphaNumeric}));
        record.setStringFieldValue(1179, "XAB,AB,C");
        // the entry AB, not the text inside XAB
        assertTrue(MDUtilityFunctions.updateRecordChildList(record, "AB", false));
        // The other entries keep their order and comma separators.
        assertEquals("XAB,C", record.getStringFieldValue(1179));
    }
}
