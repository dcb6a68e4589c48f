/*
 * Writes a condition trigger event for a remove action through Java object serialization into an
 * in-memory byte array. It then reads the event back from those bytes and compares the source
 * action type on the new object.
 */
package com.zalrizo.report.trigger;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A condition trigger event read back from its serial form keeps its source action type.
 */
public class RPTConditionTriggerEventTest {

    @Test
    public void removeActionSurvivesReading() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The null argument and the value 1L are passed as they are; the test compares only the
        // source action type after reading.
        new ObjectOutputStream(bytes).writeObject(new RPTConditionTriggerEvent(this, "t1", "desc", "info", null,
            IRPTTriggerSourceActions.SOURCE_ACTION_REMOVE, 1L));
        // The fresh stream over the written bytes means the event checked below is a new object
        // built by deserialization, not the one written.
        RPTConditionTriggerEvent read = (RPTConditionTriggerEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(IRPTTriggerSourceActions.SOURCE_ACTION_REMOVE, read.getSourceActionType());
    }
}
