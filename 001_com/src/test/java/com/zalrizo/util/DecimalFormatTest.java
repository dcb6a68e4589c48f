package com.zalrizo.util;

import static org.junit.Assert.assertEquals;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.junit.Test;

/**
 * A K, M or B suffix shortens the formatted number, also when a rounding mode follows it.
 */
public class DecimalFormatTest {

    @Test
    public void shortensWithARoundingModeAndNoLongerAfterAPlainPattern() {
        DecimalFormat format = new DecimalFormat("#Kround:FLOOR", DecimalFormatSymbols.getInstance(Locale.US));
        // FLOOR takes 1695 / 1000 = 1.695 down to 1, so the result is "1K", not "2K".
        assertEquals("1K", format.format(1695.0));
        // The plain pattern drops the suffix, and the full number comes back.
        format.applyPattern("#");
        assertEquals("1695", format.format(1695.0));
    }
}
