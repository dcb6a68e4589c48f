package com.zalrizo.report.converter.xml.record;

import static org.junit.Assert.assertEquals;

import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;

import org.junit.Test;

/**
 * A record event written to XML and read back is the same event: numeric values and string values;
 * a string field that has no value comes back empty.
 */
public class RPTXmlRecordEventConverterTest {

    @Test
    public void recordEventComesBackFromItsXml() throws Exception {
        RPTRecordContext context = new RPTRecordContext(new Object[] { "Symbol", "Price", "Side" }, new int[] { 3, 2, 3 });
        RPTDefaultRecord record = new RPTDefaultRecord("7", context);
        record.setStringFieldValueAt("IBM", context.getFieldIndex("Symbol"));
        record.setNumericFieldValueAt(123.5, context.getFieldIndex("Price"));

        RPTXmlEvent xml = (RPTXmlEvent) new RPTRecordEventToXmlConverter(null).convertEvent(new RPTRecordEvent("", 2, record, false));
        RPTRecordEvent event = (RPTRecordEvent) new RPTXmlToRecordEventConverter(null).convertEvent(xml);

        IRPTRecord back = event.getNewRecord();
        assertEquals(2, event.getAction());
        assertEquals("7", back.getIdentifier());
        assertEquals("IBM", back.getStringFieldValueAt(back.getRecordContext().getFieldIndex("Symbol")));
        assertEquals(123.5, back.getNumericFieldValueAt(back.getRecordContext().getFieldIndex("Price")), 0);
        assertEquals("", back.getStringFieldValueAt(back.getRecordContext().getFieldIndex("Side")));
    }
}
