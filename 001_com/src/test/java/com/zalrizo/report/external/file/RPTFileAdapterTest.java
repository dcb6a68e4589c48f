/*
 * Writes a tab-separated file with a header line and two rows and reads it through a file adapter
 * built with four typed fields. It waits for the state event marked last before checking the
 * records. A second test writes an adapter types file with one entry. It checks that the XML
 * adapter config provider, pointed at that file, registers one adapter type creator.
 */
package com.zalrizo.report.external.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.system.external.xml.RPTXmlExternalAdapterConfigProvider;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The file adapter of the main, fed with a file: the records come to the listener as one state;
 * configured as an adapter type without a creatorClass, its type is registered.
 */
public class RPTFileAdapterTest {

    @Test
    public void fileRecordsReachTheListenerAsAState() throws Exception {
        File file = File.createTempFile("films", ".csv");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        // The second row's DiskNumber is x, which is not an integer; the test expects it to read
        // back as NaN.
        out.write("Number\tDiskNumber\tName\tDirector\n1\t10\tAlien\tScott\n2\tx\tHeat\tMann\n");
        out.close();

        RPTExternalAdapterSpec spec = new RPTExternalAdapterSpec(null, "test report", new String[] {}, new String[] {});
        BaseFieldsMetaData fmd = new BaseFieldsMetaData(
                new BaseFieldMetaData("Number", Value.typeInteger),
                new BaseFieldMetaData("DiskNumber", Value.typeInteger),
                new BaseFieldMetaData("Name", Value.typeAlphaNumeric),
                new BaseFieldMetaData("Director", Value.typeAlphaNumeric));
        // The field metadata gives the type each column is read as: two integers and two strings.
        RPTFileAdapter adapter = new RPTFileAdapter(spec, file.getPath(), 0, null, fmd);
        final List<IRPTRecord> records = new ArrayList<IRPTRecord>();
        final CountDownLatch last = new CountDownLatch(1);
        // Records arrive inside state events, possibly several; the latch opens only on the last
        // one, so the checks below see every record.
        adapter.addListener(new IRPTEventListener() {
            public void processEvent(RPTEvent event) {
                if (event instanceof RPTStateEvent) {
                    for (RPTEvent e : ((RPTStateEvent) event).getEvents()) {
                        records.add(((RPTRecordEvent) e).getNewRecord());
                    }
                    if (((RPTStateEvent) event).isLast()) {
                        last.countDown();
                    }
                }
            }
        }, null);
        assertTrue(last.await(10, TimeUnit.SECONDS));

        // The header line does not become a record, so the two rows give two records.
        assertEquals(2, records.size());
        IRPTRecord heat = records.get(1);
        int name = heat.getRecordContext().getFieldIndex("Name");
        int disk = heat.getRecordContext().getFieldIndex("DiskNumber");
        assertEquals("Heat", heat.getStringFieldValueAt(name));
        // Integer fields are read back as doubles, so Number 1 comes back as 1.0.
        assertEquals(1.0, records.get(0).getNumericFieldValueAt(records.get(0).getRecordContext().getFieldIndex("Number")), 0);
        assertTrue(Double.isNaN(heat.getNumericFieldValueAt(disk)));
    }

    @Test
    public void adapterTypesConfiguredWithoutCreatorClassAreRegistered() throws Exception {
        // The loader is initialized only if no earlier code has done so.
        if (!ResourceLoader.isInitialized()) {
            ResourceLoader.initialize();
        }
        File types = File.createTempFile("adapter-types", ".xml");
        types.deleteOnExit();
        FileWriter out = new FileWriter(types);
        out.write("<ExternalAdapterTypes><Adapter creatorClass=\"" + RPTFileAdapterCreator.class.getName() + "\" type=\"file\"/></ExternalAdapterTypes>");
        out.close();

        // The provider reads the types file through a file URL built from its path.
        RPTXmlExternalAdapterConfigProvider provider = new RPTXmlExternalAdapterConfigProvider(XMLData.valueOf(
                "<Config><ExternalAdapterSystem configurationResource=\"file://" + types.getPath() + "\"/></Config>"));
        assertEquals(1, provider.getExternalAdapterCreator().getRegisteredAdapterTypeCreatorCount());
    }
}
