/*
 * Covers helpers and property handling of ESMessage without any broker. The tests check that
 * skipping past the end of a stream throws EOFException and that a fresh message has no property
 * names. They also check that clearing the properties of a message marked read-only makes them
 * settable again.
 */
package com.zalrizo.jms.eventsrvc.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

/**
 * ESMessage's reading helpers and its properties.
 */
public class ESMessageTest {

    /**
     * The timeout fails the test if skipData keeps retrying at the end of the stream instead of
     * throwing.
     */
    @Test(timeout = 2000)
    public void skippingPastTheEndOfTheStreamEndsWithEOF() throws Exception {
        try {
            // The stream holds 2 bytes and 5 are to be skipped, so EOFException is expected.
            ESMessage.skipData(new ByteArrayInputStream(new byte[2]), 5);
            fail("skipped 5 bytes of 2");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void messageWithoutPropertiesHasNoPropertyNames() throws Exception {
        assertFalse(new ESMessage().getPropertyNames().hasMoreElements());
    }

    @Test
    public void clearedPropertiesOfAReceivedMessageCanBeSet() throws Exception {
        ESMessage received = new ESMessage();
        received.arePropertiesWriteable_ = false; // as readHeaderExternal leaves a received message
        // Under JMS rules clearProperties leaves the properties writable, so the set below must
        // not be rejected.
        received.clearProperties();
        received.setStringProperty("side", "BUY");
        assertEquals("BUY", received.getStringProperty("side"));
    }
}
