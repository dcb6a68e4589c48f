/*
 * Checks that SerialDateFormat.parse starts at the ParsePosition index. Starting at 3 in "at
 * 20240601" skips "at ", reads the eight digits and moves the index to the end, 11.
 */
package com.zalrizo.util.text.date;

import static org.junit.Assert.assertEquals;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

public class SerialDateFormatTest {

    @Test
    public void parsesFromTheGivenPosition() throws Exception {
        SerialDateFormat format = new SerialDateFormat("yyyyMMdd", Locale.US);
        ParsePosition position = new ParsePosition(3);
        SimpleDateFormat expected = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // With the same time zone, both parses give the same instant whatever the JVM default zone
        // is.
        expected.setTimeZone(format.getTimeZone());
        assertEquals(expected.parse("20240601"), format.parse("at 20240601", position));
        assertEquals(11, position.getIndex());
    }
}
