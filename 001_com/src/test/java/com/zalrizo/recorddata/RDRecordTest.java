/*
 * Builds a record with double, long and int fields and checks the text toString gives for them,
 * each value in its own type.
 */
package com.zalrizo.recorddata;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.value.Value;

import org.junit.Test;

/**
 * A record printed as the rdf getRecord command prints it: each numeric field in its own type.
 */
public class RDRecordTest
{
    @Test
    public void fieldsArePrintedInTheirTypes()
    {
        RDRecord record = new RDRecord();
        record.setName("IBM");
        // The three arrays pair by position: 1009 LAST double, 1015 TIME long, 1016 TICK int.
        record.initialize(0, new RDRecordContext(new int[] {1009, 1015, 1016}, new String[] {"LAST", "TIME", "TICK"},
            new int[] {Value.typeDouble, Value.typeLong, Value.typeInteger}));
        record.setDoubleFieldValue(1009, 100.25);
        record.setLongFieldValue(1015, 1797089865889L);
        record.setIntFieldValue(1016, 2);
        String text = record.toString(new int[] {1009, 1015, 1016});
        // Only the text from the first '|' up to the last ']' is compared, so anything around the
        // field list is ignored; the long prints with no decimal point.
        assertEquals("|1009:LAST = 100.25|1015:TIME = 1797089865889|1016:TICK = 2|", text.substring(text.indexOf('|'), text.lastIndexOf(']')));
    }
}
