/*
 * Builds FIX message bytes by hand and checks the BodyLength and CheckSum readers of
 * ELTIndexedFixUtilities on them. frame writes BeginString, a chosen BodyLength, the body, and a
 * trailing 10= field. That field holds the sum of every preceding character modulo 256, padded to
 * three digits. checksumOf computes the same sum for a correctly declared length, so the search
 * test can aim at a given checksum before framing. Each check is given the range from 0 to the
 * index of the final SOH.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Framing checks of a stored FIX message: BodyLength (9) and CheckSum (10).
 */
public class ELTIndexedFixUtilitiesTest {

    private static final char SOH = '\001';

    /** Frames a body with BeginString, the given BodyLength and the checksum of what precedes it. */
    private static byte[] frame(String body, int declaredBodyLength) {
        String text = "8=FIX.4.2" + SOH + "9=" + declaredBodyLength + SOH + body;
        // The FIX checksum adds up the code of each character. In ISO-8859-1 each character is one
        // byte, so this equals the sum over the encoded bytes.
        int sum = 0;
        for (int i = 0; i < text.length(); i++)
            sum += text.charAt(i);
        // %03d keeps three digits: a sum of 1031 gives 1031 % 256 = 7, which is written as 10=007.
        return (text + "10=" + String.format("%03d", sum % 256) + SOH).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int checksumOf(String body) {
        // Matches frame whenever the declared length equals body.length().
        String text = "8=FIX.4.2" + SOH + "9=" + body.length() + SOH + body;
        int sum = 0;
        for (int i = 0; i < text.length(); i++)
            sum += text.charAt(i);
        return sum % 256;
    }

    @Test
    public void wellFormedMessagePassesBodyLengthAndChecksum() {
        String body = "35=D" + SOH + "34=2" + SOH + "49=CLIENT" + SOH + "56=SERVER" + SOH + "11=ORD1" + SOH + "55=MSFT" + SOH;
        byte[] msg = frame(body, body.length());
        int last = msg.length - 1;

        assertEquals(body.length(), ELTIndexedFixUtilities.getBodyLength(msg, 0, last));
        assertEquals(body.length(), ELTIndexedFixUtilities.calculateBodyLength(msg, 0, last));
        assertTrue(ELTIndexedFixUtilities.checkFIXBodyLength(msg, 0, last));
        // The three-byte buffer receives the checksum digits that were read, as the last test
        // shows.
        assertTrue(ELTIndexedFixUtilities.checkFIXCRC(msg, 0, last, new byte[3]));
    }

    @Test
    public void changedByteOrWrongLengthIsDetected() {
        String body = "35=0" + SOH + "34=7" + SOH;
        byte[] msg = frame(body, body.length());
        int last = msg.length - 1;
        // 34=7 becomes 34=8: the checksum no longer matches, the length still does
        int pos = new String(msg, StandardCharsets.ISO_8859_1).indexOf("34=7") + 3;
        // Changing '7' to '8' raises the byte sum by one, so the stored checksum is off by one
        // while the byte count stays the same.
        msg[pos] = '8';
        assertFalse(ELTIndexedFixUtilities.checkFIXCRC(msg, 0, last, new byte[3]));
        assertTrue(ELTIndexedFixUtilities.checkFIXBodyLength(msg, 0, last));

        // Declaring one byte more than the body holds keeps the checksum valid, because frame sums
        // the text as written, but the length check must fail.
        byte[] longer = frame(body, body.length() + 1);
        assertTrue(ELTIndexedFixUtilities.checkFIXCRC(longer, 0, longer.length - 1, new byte[3]));
        assertFalse(ELTIndexedFixUtilities.checkFIXBodyLength(longer, 0, longer.length - 1));
    }

    @Test
    public void smallChecksumsKeepTheirLeadingZeros() {
        // find a Text value that makes the checksum a one-digit number, then a two-digit one
        for (int target : new int[] {7, 42}) {
            String body = null;
            String padding = "";
            // Each step of c from 'A' to 'z' raises the sum by one, so one padding covers 58
            // consecutive checksums. Each added 'z' shifts that window, and up to 30 paddings are
            // tried before assertNotNull fails.
            for (int n = 0; n < 30 && body == null; n++, padding += 'z')
                for (char c = 'A'; c <= 'z' && body == null; c++) {
                    String candidate = "35=0" + SOH + "58=" + padding + c + SOH;
                    if (checksumOf(candidate) == target)
                        body = candidate;
                }
            assertNotNull(body);
            byte[] msg = frame(body, body.length());
            String text = new String(msg, StandardCharsets.ISO_8859_1);
            // A target of 7 must appear as 10=007 and 42 as 10=042, so the reader has to accept
            // leading zeros.
            assertTrue(text.endsWith("10=" + String.format("%03d", target) + SOH));
            byte[] crc = new byte[3];
            assertTrue(ELTIndexedFixUtilities.checkFIXCRC(msg, 0, msg.length - 1, crc));
            // checkFIXCRC copies the three digits it read into crc, leading zeros included.
            assertEquals(String.format("%03d", target), new String(crc, StandardCharsets.ISO_8859_1));
        }
    }
}
