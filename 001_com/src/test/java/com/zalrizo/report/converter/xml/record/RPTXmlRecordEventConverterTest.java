/*
 * Round-trips a record change event through the record event XML writer and reader. It also writes
 * a tree event's record update to XML through a subclass of the tree converter and reads back the
 * update's string field element.
 */
package com.zalrizo.report.converter.xml.record;

import static org.junit.Assert.assertEquals;

import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.converter.xml.tree.RPTTreeEventToXmlConverter;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import org.junit.Test;

/**
 * A record event written to XML and read back is the same event: numeric values and string values;
 * a string field that has no value comes back empty. A tree event's record update is written with
 * each field's own index and value.
 */
public class RPTXmlRecordEventConverterTest {

    @Test
    public void recordEventComesBackFromItsXml() throws Exception {
        // Three fields: Symbol and Side are strings and Price is a double; Side is never set on
        // the record.
        RPTRecordContext context = new RPTRecordContext(new Object[] { "Symbol", "Price", "Side" }, new int[] { Value.typeAlphaNumeric, Value.typeDouble, Value.typeAlphaNumeric });
        RPTDefaultRecord record = new RPTDefaultRecord("7", context);
        record.setStringFieldValueAt("IBM", context.getFieldIndex("Symbol"));
        record.setNumericFieldValueAt(123.5, context.getFieldIndex("Price"));

        RPTXmlEvent xml = (RPTXmlEvent) new RPTRecordEventToXmlConverter(null).convertEvent(new RPTRecordEvent("", RPTRecordEvent.EVENT_RECORD_CHANGED, record, false));
        RPTRecordEvent event = (RPTRecordEvent) new RPTXmlToRecordEventConverter(null).convertEvent(xml);

        IRPTRecord back = event.getNewRecord();
        assertEquals(RPTRecordEvent.EVENT_RECORD_CHANGED, event.getAction());
        assertEquals("7", back.getIdentifier());
        assertEquals("IBM", back.getStringFieldValueAt(back.getRecordContext().getFieldIndex("Symbol")));
        assertEquals(123.5, back.getNumericFieldValueAt(back.getRecordContext().getFieldIndex("Price")), 0);
        // The unset Side field reads back as an empty string.
        assertEquals("", back.getStringFieldValueAt(back.getRecordContext().getFieldIndex("Side")));
    }

    @Test
    public void treeEventUpdateIsWrittenWithEachFieldsIndexAndValue() throws Exception {
        RPTRecordContext context = new RPTRecordContext(new Object[] { "Symbol", "Price", "Side" }, new int[] { Value.typeAlphaNumeric, Value.typeDouble, Value.typeAlphaNumeric });
        // The update changes numeric field 1 (Price) to 123.5 and string field 2 (Side) to BUY.
        final RPTDefaultRecordUpdate update = new RPTDefaultRecordUpdate("7", new int[] { 1 }, new int[] { 2 },
            new double[] { 123.5 }, new String[] { "BUY" }, context);
        final XMLData[] xml = new XMLData[1];
        // An anonymous subclass calls convertUpdateData from its instance initializer; the
        // one-element array carries the result out, because the anonymous class can only capture
        // final locals.
        new RPTTreeEventToXmlConverter(null) {{ xml[0] = convertUpdateData(update); }};

        // Only the string field element is checked: its index attribute is 2, Side's index in the
        // context, not its position 0 in the update's string arrays.
        XMLData field = xml[0].getDocumentPart(RPTTreeEventToXmlConverter.STRING_FIELD_ELEMENT);
        assertEquals("2", field.getAttributeStringValue(RPTTreeEventToXmlConverter.FIELD_INDEX_ATTR));
        assertEquals("BUY", field.getAttributeStringValue(RPTTreeEventToXmlConverter.FIELD_VALUE_ATTR));
    }
}
