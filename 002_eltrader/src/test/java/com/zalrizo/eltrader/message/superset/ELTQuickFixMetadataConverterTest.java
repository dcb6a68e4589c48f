/*
 * Converts a small QuickFIX 4.4 dictionary under the name APA and checks the version data, the
 * messages XML and the fields metadata. It then reads the issues the converter collected. The
 * converter comes from getInstance, and its issue summary is read after convert.
 */
package com.zalrizo.eltrader.message.superset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDefaultErrorHandler;

/**
 * A QuickFIX dictionary converted to the engine's metadata: version, messages with components
 * inlined and groups after their counter, fields with their types and values, and the issues met.
 */
public class ELTQuickFixMetadataConverterTest {

    private static final String DICTIONARY =
            "file://src/test/resources/com/zalrizo/eltrader/message/superset/QuickFIX44-small.xml";

    @Test
    public void convertsVersionMessagesAndFields() throws Exception {
        ELTQuickFixMetadataConverter converter = ELTQuickFixMetadataConverter.getInstance();
        // The second argument is appended to the version, so FIX.4.4 becomes FIX.4.4-APA, while
        // wireProtocolVersion keeps the dictionary's FIX.4.4.
        ELTFixProtocolData data = converter.convert(DICTIONARY, "APA");

        assertEquals("FIX.4.4-APA", data.getVersionData().getAttributeStringValue("version"));
        assertEquals("FIX.4.4", data.getVersionData().getAttributeStringValue("wireProtocolVersion"));

        XMLData messages = data.getMessagesData();
        XMLData[] parts = messages.getDocumentParts();
        // Header and Trailer lead the message list, and D is expected at index 3, so exactly one
        // message stands at index 2 before it.
        assertEquals("Header", parts[0].getName());
        assertEquals("Trailer", parts[1].getName());
        XMLData order = parts[3];
        assertEquals("D", order.getAttributeStringValue("type"));
        XMLData[] fields = order.getDocumentParts();
        // the Instrument component's Symbol stands in the message; the group follows its counter
        assertEquals("Symbol", fields[1].getAttributeStringValue("name"));
        assertEquals("required", fields[1].getAttributeStringValue("requiredFlag"));
        // fields[3] has no requiredFlag attribute, and the explicit null default makes the getter
        // return null.
        assertNull(fields[3].getAttributeStringValue("requiredFlag", null));
        // The NoPartyIDs counter at index 6 is followed at index 7 by a Group element whose first
        // Field is PartyID.
        assertEquals("NoPartyIDs", fields[6].getAttributeStringValue("name"));
        assertEquals("Group", fields[7].getName());
        assertEquals("PartyID", fields[7].getDocumentParts()[0].getAttributeStringValue("name"));
        // UnknownField has no definition: it is left out
        assertEquals(9, fields.length);

        // The cast lets fields be looked up by tag. 40 is OrdType, whose value 2 is described as
        // LIMIT, and 18, ExecInst, gets the multiple-value string type.
        FieldsMetaData fieldsData = (FieldsMetaData) data.getFieldsData();
        AbstractFieldMetaData ordType = fieldsData.getFieldMetaData(40);
        assertEquals("OrdType", ordType.getName());
        assertEquals("LIMIT", ordType.getValueDescription("2"));
        assertEquals(Value.typeMultipleValueString, fieldsData.getFieldMetaData(18).getType());

        Map<XMLDefaultErrorHandler.EventType, StringBuilder> issues = converter.getConversionIssuesSummary();
        // The undefined field is reported under ERROR, yet convert still returns data.
        assertTrue(issues.get(XMLDefaultErrorHandler.EventType.ERROR).toString().contains("UnknownField"));
        String warnings = issues.get(XMLDefaultErrorHandler.EventType.WARNING).toString();
        // The warnings text is also the failure message. The dictionary's valid value '2 ' carries
        // a trailing space that is trimmed, which leaves the 2 looked up above.
        assertTrue(warnings, warnings.contains("MULTIPLECHARVALUE field type is not supported yet"));
        assertTrue(warnings, warnings.contains("valid value of '2 ' has been trimmed"));
    }
}
