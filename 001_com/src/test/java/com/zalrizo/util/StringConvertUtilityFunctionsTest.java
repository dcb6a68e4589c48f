package com.zalrizo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A value just below 1 whose rounding carries to 1 is written as 1, not 0.1.
 */
public class StringConvertUtilityFunctionsTest {

    @Test
    public void roundingUpToOneWritesOne() {
        // Rounding carries into the integer digit, so the result must be "1", not "0.1".
        assertEquals("1", StringConvertUtilityFunctions.doubleToString(0.9999999999999999));
    }
}
