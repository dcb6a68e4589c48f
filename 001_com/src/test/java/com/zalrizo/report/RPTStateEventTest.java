/*
 * Serializes a state event with Java object streams and reads it back, checking that its first and
 * flushing flags survive.
 */
package com.zalrizo.report;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A state event read back from its serial form, as it travels between processes.
 */
public class RPTStateEventTest {

    @Test
    public void firstEventAskingToFlushStillAsksAfterReading() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The event is the first of its stream and asks to flush, and isFirst and isFlushing must
        // still report both after reading.
        new ObjectOutputStream(bytes).writeObject(new RPTStateEvent(this, RPTEvent.EMPTY_ARRAY, null, true, false, true, false));
        RPTStateEvent read = (RPTStateEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(read.isFirst());
        assertTrue(read.isFlushing());
    }
}
