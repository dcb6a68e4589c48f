/*
 * Exercises FixmlFormatConverter, which turns a FIX field group into one carrying a FIXML document
 * and back, and FixmlTableFiller, which walks a FIXML DTD and records, per message type, where
 * each FIX tag sits as an element path. GlobalSystem is set up once for the class with the FIXML
 * index and torn down after. The first test works from the sample files under RES. The last two
 * build small DTDs inline through fillTable, to test a self-containing element and a tag repeated
 * across dependent branches.
 */
package com.zalrizo.eltrader.engine.fix.fixml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.dtd.XMLDtdData;

/**
 * The mains of FixmlFormatConverter (a FIX message to FIXML and back) and FixmlTableFiller (the
 * FIXML structures of each message type in a FIXML DTD), on a small FIXML 4.1 DTD. Run from the
 * module folder.
 */
public class FixmlFormatConverterTest {

    private static final String RES = "src/test/resources/com/zalrizo/eltrader/engine/fix/fixml/";

    @BeforeClass
    public static void setUp() throws Exception {
        // The converter below is built with no arguments, so this class-wide initialization is the
        // only place the tests hand over the FIXML index.
        ELTEngineUtilTest.initializeBehindLicenceCheck("MessageComposer", "file://" + RES + "FIXMLIndex.xml");
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void convertsAnOrderToFixmlAndBack() throws Exception {
        // The first message of order.fix is both the converter's input and the reference that the
        // round trip is compared against.
        ELTFieldGroup group = ELTEngineUtil.loadMessagesFromFile(new File(RES + "order.fix")).get(0).getFields();
        FixmlFormatConverter converter = new FixmlFormatConverter();

        ELTFieldGroup fixml = converter.convertFromFix(group);
        // The converted group is marked by the value FIXML under tag 16536.
        assertEquals("FIXML", fixml.getFieldValue(16536).stringValue());
        // the header stays in fields, the body is only in the FIXML document
        assertEquals("CLIENT1", fixml.getFieldValue(49).stringValue());
        // Symbol (tag 55) belongs to the body, so after conversion it is no longer a plain field.
        assertNull(fixml.getFieldIfSet(55));
        // Tag 213 carries the FIXML document as text, which is parsed back so its elements can be
        // checked.
        XMLData document = XMLData.valueOf(fixml.getFieldValueIfSet(213).stringValue());
        XMLData order = document.getDocumentPart("Order");
        // The Order element holds the message type D in its Value attribute, as Side holds 1.
        assertEquals("D", order.getAttributeStringValue("Value"));
        assertEquals("MSFT", order.getDocumentPart("Symbol").getTextValueOfNode());
        assertEquals("1", order.getDocumentPart("Side").getAttributeStringValue("Value"));
        assertEquals("SERVER", document.getDocumentPart("Target").getDocumentPart("CompID").getTextValueOfNode());

        // Converting back must drop tag 213 and restore the body tags as plain fields.
        ELTFieldGroup fix = converter.convertToFix(fixml);
        assertNull(fix.getFieldIfSet(213));
        for (int tag : new int[] {8, 35, 49, 56, 11, 21, 55, 54, 38, 40})
            assertEquals("tag " + tag, group.getFieldValue(tag).stringValue(), fix.getFieldValue(tag).stringValue());
        // Price is compared as a number with zero tolerance, so only its value, 12.5, must survive
        // and not its text form.
        assertEquals(12.5, fix.getFieldValue(44).doubleValue(), 0);
        assertEquals(group.getFieldValue(60).stringValue(), fix.getFieldValue(60).stringValue());
    }

    @Test
    public void tableFillerMapsEachFieldToItsElementPath() throws Exception {
        // Built from the FIXML 4.1 DTD file with an empty map as second argument.
        FixmlTableFiller filler = new FixmlTableFiller(new XMLDtdData("file://" + RES + "FIXML41.xml").getDtd(), new HashMap<>());
        TreeMap<Object, Object> table = new TreeMap<>();
        filler.fillTable(table);

        // TreeMap sorts the String keys, so the order is fixed: "8" before "D" before "Header",
        // since '8' sorts below 'D' and 'D' below 'H'.
        assertEquals("[8, D, Header]", table.keySet().toString());
        Map<?, ?> names = filler.getMessageNamesTable();
        assertEquals("D", names.get("Order"));
        assertEquals("8", names.get("ExecutionReport"));

        // Tables are looked up by message type value, "D", not by the element name "Order".
        FixmlStructuresTable order = (FixmlStructuresTable) table.get("D");
        assertArrayEquals(new String[] {"FIXML", "FIXMLMessage", "ApplicationMessage", "Order", "Symbol"},
                ((BaseFieldStructure) order.getFixmlStructure(55)).getElementPath());
        // an element with listed values holds its value in the Value attribute
        assertArrayEquals(new String[] {"FIXML", "FIXMLMessage", "ApplicationMessage", "Order", "Side", "Value"},
                ((BaseFieldStructure) order.getFixmlStructure(54)).getElementPath());
        // CompID gets its tag from the attribute named after its parent
        FixmlStructuresTable header = (FixmlStructuresTable) table.get("Header");
        // The two CompID elements share a name and differ only in their parent, Sender or Target,
        // which gives tags 49 and 56.
        assertArrayEquals(new String[] {"FIXML", "FIXMLMessage", "Header", "Sender", "CompID"},
                ((BaseFieldStructure) header.getFixmlStructure(49)).getElementPath());
        assertArrayEquals(new String[] {"FIXML", "FIXMLMessage", "Header", "Target", "CompID"},
                ((BaseFieldStructure) header.getFixmlStructure(56)).getElementPath());
    }

    /** The table FixmlTableFiller fills from a FIXML DTD with these declarations. */
    private static TreeMap<Object, Object> fillTable(String declarations) throws Exception {
        // Wraps the declarations in an internal DOCTYPE subset, with an empty FIXML root element
        // as the document.
        FixmlTableFiller filler = new FixmlTableFiller(new XMLDtdData("<?xml version=\"1.0\"?>\n<!DOCTYPE FIXML [\n"
                + declarations + "]>\n<FIXML/>").getDtd(), new HashMap<>());
        TreeMap<Object, Object> table = new TreeMap<>();
        filler.fillTable(table);
        return table;
    }

    /**
     * The timeout turns an endless walk of the self-containing Underlying element into a failure
     * instead of a hung build.
     */
    @Test(timeout = 10000)
    public void tableFillerWalksARecursiveElementOnce() throws Exception {
        // an underlying instrument may hold an underlying instrument of its own
        TreeMap<Object, Object> table = fillTable("<!ELEMENT FIXML (Order)>\n<!ELEMENT Order (Underlying)>\n"
                + "<!ATTLIST Order FIXTag CDATA #FIXED \"35\" DataType CDATA #FIXED \"char\" Value CDATA #FIXED \"D\">\n"
                + "<!ELEMENT Underlying (UnderlyingSymbol, Underlying?)>\n<!ELEMENT UnderlyingSymbol (#PCDATA)>\n"
                + "<!ATTLIST UnderlyingSymbol FIXTag CDATA #FIXED \"311\" DataType CDATA #FIXED \"String\">\n");

        // One Underlying in the path shows the nested Underlying was not walked again; the path
        // also starts at FIXML/Order, so paths follow the DTD rather than a fixed prefix.
        assertArrayEquals(new String[] {"FIXML", "Order", "Underlying", "UnderlyingSymbol"},
                ((BaseFieldStructure) ((FixmlStructuresTable) table.get("D")).getFixmlStructure(311)).getElementPath());
    }

    @Test
    public void tableFillerMergesAFieldHeldAboveItsDependentBranches() throws Exception {
        // Leg (tag 55) holds Stock or Option (tag 167), each holding Symbol (tag 55)
        TreeMap<Object, Object> table = fillTable("<!ELEMENT FIXML (Order)>\n<!ELEMENT Order (Leg)>\n<!ATTLIST Order FIXTag CDATA #FIXED \"35\" Value CDATA #FIXED \"D\">\n"
                + "<!ELEMENT Leg (Stock | Option)>\n<!ATTLIST Leg FIXTag CDATA #FIXED \"55\" Value (A|B) #REQUIRED>\n"
                + "<!ELEMENT Stock (Symbol)>\n<!ATTLIST Stock FIXTag CDATA #FIXED \"167\" Value (CS|PS) #REQUIRED>\n"
                + "<!ELEMENT Option (Symbol)>\n<!ATTLIST Option FIXTag CDATA #FIXED \"167\" Value (OPT) #REQUIRED>\n"
                + "<!ELEMENT Symbol (#PCDATA)>\n<!ATTLIST Symbol FIXTag CDATA #FIXED \"55\">\n");

        // Leg, Stock and Option each lead to tag 55, so the single entry for 55 must be a
        // MultiFieldStructure.
        assertTrue(((FixmlStructuresTable) table.get("D")).getFixmlStructure(55) instanceof MultiFieldStructure);
    }
}
