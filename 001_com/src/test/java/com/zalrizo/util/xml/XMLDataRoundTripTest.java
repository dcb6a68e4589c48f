/*
 * Builds a Report element with an attribute that needs escaping, an int attribute, a string-array
 * attribute, a child with quoted attribute text and node text, and a comment. It serializes the
 * element three ways and parses each text back. Each result must equal the original, with
 * attributes in the order they were set rather than sorted by name.
 */
package com.zalrizo.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * XML data written as text and read back is the same data, attribute order included.
 */
public class XMLDataRoundTripTest {

  @Test
  public void textRoundTrip() throws Exception {
	XMLData data = XMLData.newInstance("Report");
	data.setAttributeValue("zeta", "last & <first>");
	data.setAttributeValue("alpha", 42);
	// A string array is stored joined with commas, so it reads back as "x,y".
	data.setAttributeValue("list", new String[] { "x", "y" });
	XMLData field = new XMLData(data.createNewElement("Field"));
	field.setAttributeValue("name", "Price \"bid\"");
	field.setNodeValue("a < b");
	data.addData(field);
	data.appendComment(" kept ");

	// The three texts come from the default form, stringValue(false, false), and the multi-line
	// format with an indent of 4, and each must read back the same.
	for (String text : new String[] { data.stringValue(), data.stringValue(false, false), data.stringValue(XMLData.FORMAT_MULTI_LINE, 4) }) {
	  XMLData back = XMLData.valueOfWithException(text);
	  assertTrue(text, back.equalsDocument(data));
	  List<XMLData.XMLAttrNameValuePair> attrs = back.getAttributeList();
	  assertEquals("zeta", attrs.get(0).getKey());
	  assertEquals("last & <first>", attrs.get(0).getValue());
	  assertEquals("alpha", attrs.get(1).getKey());
	  assertEquals("x,y", attrs.get(2).getValue());
	  assertEquals("Price \"bid\"", back.getDocumentPart("Field").getAttributeStringValue("name"));
	  assertEquals("a < b", back.getDocumentPart("Field").getTextValueOfNode());
	}
  }

  @Test(expected = XMLBadDataException.class)
  public void badTextIsAnError() throws Exception {
	// Field is never closed, so the text is not well-formed.
	XMLData.valueOfWithException("<Report><Field></Report>");
  }
}
