/*
 * Loads two messages from a FIX file and converts their field groups to a FieldGroupList XML
 * document. It checks the element names and two field values of the first group, then parses the
 * XML text back and expects each group to print exactly as before. The class setup runs
 * ELTEngineUtilTest.initializeBehindLicenceCheck once before the test, and tearDown calls
 * GlobalSystem.uninitialize once after it, so loading and conversion run against an initialized
 * system.
 */
package com.zalrizo.eltrader.message;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

/**
 * ELTFieldGroupXMLConverter's main: the messages of a FIX file become a FieldGroupList XML and the
 * XML becomes the same field groups again. Run from the module folder.
 */
public class ELTFieldGroupXMLConverterTest {

    /**
     * The path is relative and is resolved against the working directory, so the file is found
     * only when the test runs from the module folder.
     */
    private static final String FILE = "src/test/resources/com/zalrizo/eltrader/message/order-and-report.fix";

    @BeforeClass
    public static void setUp() throws Exception {
        ELTEngineUtilTest.initializeBehindLicenceCheck("ELTVEngineConfigViewComponent", null);
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void messagesOfAFileGoToXmlAndBack() throws Exception {
        // Passing the empty typed array to toArray gives an ELTMessage[] sized to the list. The
        // later indexes rely on the file holding exactly two messages: one of type D first and one
        // of type 8 second.
        ELTMessage[] messages = ELTEngineUtil.loadMessagesFromFile(new File(FILE)).toArray(ELTEngineUtil.EMPTY_MESSAGE_ARRAY);
        assertEquals(2, messages.length);
        ELTFieldGroup[] groups = new ELTFieldGroup[messages.length];
        for (int i = 0; i < groups.length; i++)
            groups[i] = messages[i].getFields();

        XMLData xml = ELTFieldGroupXMLConverter.convertFieldGroupsToXMLData(groups);
        assertEquals("FieldGroupList", xml.getName());
        XMLData[] groupParts = xml.getDocumentParts();
        assertEquals(2, groupParts.length);
        XMLData order = groupParts[0];
        assertEquals("FieldGroup", order.getName());
        // Each field is a Field child element with name and value attributes. The lookup by name
        // MsgType must find the value D.
        assertEquals("D", order.getDocumentPart(new XMLDataPathElement("Field", "name", "MsgType"), true)
                .getAttributeStringValue("value"));
        assertEquals("12.5", order.getDocumentPart(new XMLDataPathElement("Field", "name", "Price"), true)
                .getAttributeStringValue("value"));

        // Round trip through text: stringValue serializes the document and XMLData.valueOf parses
        // it again, so the check covers parsing and not only the tree in memory.
        ELTFieldGroup[] back = ELTFieldGroupXMLConverter.convertXMLDataToFieldGroups(XMLData.valueOf(xml.stringValue()));
        assertEquals(2, back.length);
        // the same fields with the same values, in the protocol's order
        for (int i = 0; i < back.length; i++)
            assertEquals(groups[i].stringValue(), back[i].stringValue());
        // FIX tags are read back with typed accessors. In the first group they are 35 MsgType, 11
        // ClOrdID and 44 Price as the double 12.5. In the second they are 35, 17 ExecID and 151
        // LeavesQty as the int 100.
        assertEquals("D", back[0].getFieldValue(35).stringValue());
        assertEquals("ORD1", back[0].getFieldValue(11).stringValue());
        assertEquals(12.5, back[0].getFieldValue(44).doubleValue(), 0);
        assertEquals("8", back[1].getFieldValue(35).stringValue());
        assertEquals("E1", back[1].getFieldValue(17).stringValue());
        assertEquals(100, back[1].getFieldValue(151).intValue());
    }
}
