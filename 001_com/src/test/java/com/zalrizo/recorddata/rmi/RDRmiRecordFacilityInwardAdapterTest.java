/*
 * Passes serialized objects to the RMI inward adapter's setRecord and checks what its facility
 * receives. A serialized record arrives as a record with its name, while a serialized Date arrives
 * as null.
 */
package com.zalrizo.recorddata.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.RDRecord;
import com.zalrizo.recorddata.RDRecordContext;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The RMI inward adapter handing its facility what RDRmiRecordFacilityOutwardAdapter sends.
 */
public class RDRmiRecordFacilityInwardAdapterTest
{
    @Test
    public void setRecordReadsARecordButNoOtherClass() throws Exception
    {
        final List<IRDRecord> received = new ArrayList<IRDRecord>();
        // The proxy stands in for the whole facility interface and keeps the first argument of any
        // call, so both setRecord calls land in received, in order.
        IRDRecordFacility facility = (IRDRecordFacility) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IRDRecordFacility.class}, (proxy, method, args) -> {
                received.add((IRDRecord) args[0]);
                return null;
            });
        RDRmiRecordFacilityInwardAdapter adapter =
            new RDRmiRecordFacilityInwardAdapter(new RMIInwardAdapterConfigProvider(), facility);
        RDRecord record = new RDRecord();
        record.setName("IBM");
        // One double field, id 1009, gives the record something to carry besides its name.
        record.initialize(0, new RDRecordContext(new int[] {1009}, new String[] {"LAST"}, new int[] {Value.typeDouble}));
        record.setDoubleFieldValue(1009, 100.25);
        adapter.setRecord(UtilityFunctions.objectToString(record));
        // A Date is a serializable object that is not a record.
        adapter.setRecord(UtilityFunctions.objectToString(new Date(0)));
        assertEquals("IBM", received.get(0).getName());
        assertNull(received.get(1));
    }
}
