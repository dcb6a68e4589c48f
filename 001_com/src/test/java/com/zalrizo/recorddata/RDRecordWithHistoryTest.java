/*
 * Writes a container holding a record with history through Java object streams with writeExternal,
 * then reads it into an empty container with readExternal, checking that the record's name and
 * timestamp survive.
 */
package com.zalrizo.recorddata;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.value.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A record with history sent in the envelope that carries records between processes.
 */
public class RDRecordWithHistoryTest
{
    @Test
    public void containerWithHistoryRecordIsReadBack() throws Exception
    {
        RDRecord record = new RDRecord();
        record.setName("IBM");
        // A context with one double field, id 1009 named LAST, gives the record a field layout
        // before it is stored.
        record.initialize(0, new RDRecordContext(new int[] {1009}, new String[] {"LAST"}, new int[] {Value.typeDouble}));
        record.setTimestamp(1797089865889L);
        RDRecordWithHistory history = new RDRecordWithHistory();
        history.putRecord(record);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        new RDRecordContainer(history, "RDF.IBM", history).writeExternal(out);
        out.flush();

        // The no-argument container is filled only by readExternal from the written bytes.
        RDRecordContainer container = new RDRecordContainer();
        container.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("IBM", container.getRecord().getName());
        assertEquals(1797089865889L, container.getRecord().getTimestamp());
    }
}
