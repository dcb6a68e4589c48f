package com.zalrizo.util.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import org.junit.Test;

/**
 * Reads a bootstrap-like configuration file the way the programs do.
 */
public class XMLDataConfigTest {

  private static XMLData read() throws Exception {
	// bootstrap.xml is read as a resource next to this class.
	InputStream in = XMLDataConfigTest.class.getResourceAsStream("bootstrap.xml");
	try {
	  return new XMLData(in);
	} finally {
	  in.close();
	}
  }

  @Test
  public void readsNestedPartsAttributesAndPaths() throws Exception {
	XMLData bootstrap = read();
	assertFalse(bootstrap.isDummyRoot());
	assertEquals("Bootstrap", bootstrap.getName());

	// nested parts: deep by default, direct children only with false
	XMLData elt = bootstrap.getDocumentPart(new XMLDataPathElement("ELTSystem"));
	assertNotNull(elt);
	assertNotNull(bootstrap.getDocumentPart("EngineManager"));
	// EngineManager is nested deeper, so a lookup limited to direct children of the root finds
	// nothing.
	assertNull(bootstrap.getDocumentPart("EngineManager", false));
	assertEquals(9100, elt.getDocumentPart("Engine").getDocumentPart("EngineManager", false).getAttributeIntValue("port"));
	assertEquals(2, elt.getDocumentPartsByTagName("Connection").size());
	// Both connections are found deep, but neither is a direct child of ELTSystem; they sit inside
	// ConnectionList.
	assertEquals(0, elt.getChildrenByTagName("Connection").length);

	// attributes with and without defaults
	assertTrue(elt.getAttributeBooleanValue("enabled"));
	// The default 7 is ignored because retries is set, to 3.
	assertEquals(3, elt.getAttributeIntegerValue("retries", 7));
	assertEquals(1500L, elt.getAttributeLongValue("timeout", 0L));
	assertEquals(7, elt.getAttributeIntValue("absent", 7));
	assertEquals("dflt", elt.getAttributeStringValue("absent", "dflt"));

	// a missing attribute: null for strings, an error for typed values
	assertNull(elt.getAttributeStringValue("absent"));
	assertFalse(elt.isAttributeSet("absent"));
	try {
	  elt.getAttributeIntValue("absent");
	  fail("missing attribute read as a number");
	} catch (XMLNoSuchAttributeException e) {
	  assertEquals("absent", e.getAttributeName());
	}

	// a path step that selects by attribute value, and an array attribute
	XMLData c1 = elt.getDocumentPart(new XMLDataPathElement("Connection", "name", "C1"));
	assertEquals("127.0.0.1", c1.getAttributeStringValue("host"));
	assertArrayEquals(new String[] { "a", "b", "c" }, c1.getAttributeArrayValue("fields", ",", true));
	assertNull(elt.getDocumentPart(new XMLDataPathElement("Connection", "name", "C3")));

	// a replacement through a path changes the shared document
	XMLDataChangeRequest change = new XMLDataChangeRequest();
	change.addReplaceInstruction(new XMLDataPath("ELTSystem/ConnectionList"),
		XMLData.valueOf("<ConnectionList><Connection name=\"C9\"/></ConnectionList>"));
	bootstrap.changeData(change);
	// The two connections are replaced by the single C9.
	assertEquals(1, elt.getDocumentPartsByTagName("Connection").size());
	assertEquals("C9", elt.getDocumentPart("Connection").getAttributeStringValue("name"));
  }
}
