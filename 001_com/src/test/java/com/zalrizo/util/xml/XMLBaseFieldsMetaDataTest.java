/*
 * Writes two field meta-data files to a temporary folder, the second including the first by file
 * URL. It checks the merged fields, the resource tree behind them, and a save back to both files.
 * Loading uses the ResourceLoader, so that is initialized once for the class. A second test
 * expects XMLBadDataException for each of several invalid documents.
 */
package com.zalrizo.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.value.Value;

/**
 * Fields' meta-data read from xml with an included resource, and written back to its resources.
 */
public class XMLBaseFieldsMetaDataTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @BeforeClass
  public static void initResourceLoader() throws Exception {
	// The guard skips initialization when an earlier test in the same JVM has already done it.
	if (!ResourceLoader.isInitialized()) {
	  ResourceLoader.initialize();
	}
  }

  private String write(String name, String text) throws Exception {
	File f = new File(dir.getRoot(), name);
	FileOutputStream out = new FileOutputStream(f);
	out.write(text.getBytes(StandardCharsets.UTF_8));
	out.close();
	return "file://" + f.getPath();
  }

  @Test
  public void readsIncludesAndSavesBack() throws Exception {
	String base = write("base.xml", "<FieldsMetaData name=\"Base\">"
		+ "<Field name=\"Side\" type=\"char\"><Value value=\"1\" description=\"Buy\"/><Value value=\"2\" description=\"Sell\"/></Field>"
		+ "<Field name=\"Qty\" type=\"int\"/></FieldsMetaData>");
	String orders = write("orders.xml", "<FieldsMetaData name=\"Orders\">"
		+ "<IncludeList><Include resource=\"" + base + "\"/></IncludeList>"
		+ "<Field name=\"Qty\" type=\"double\"/><Field name=\"Price\" type=\"double\" description=\"limit\"/>"
		+ "</FieldsMetaData>");

	IFieldsMetaData fields = new XMLBaseFieldsMetaData(orders).getFieldsMetaData();
	assertEquals("Orders", fields.getName());
	// Side, Qty and Price make three: Qty appears in both files but counts once.
	assertEquals(3, fields.getFieldCount());
	// the including resource overrides a field of the included one
	assertEquals(Value.convertType("double"), fields.getFieldMetaDataById("Qty").getType());
	IFieldMetaData side = fields.getFieldMetaDataById("Side");
	assertEquals("Sell", side.getValueDescription("2"));
	assertEquals("limit", fields.getFieldMetaDataById("Price").getDescription());

	// The resource info is a tree of nodes. The root belongs to the orders file, and its first
	// child to the included base file.
	XMLBaseFieldsMetaData.FieldsMetaDataNode node = (XMLBaseFieldsMetaData.FieldsMetaDataNode) fields.getResourceInfo();
	assertEquals(orders, node.getConfigFileUrl());
	assertEquals(2, node.getMetaDataIds().length);
	assertEquals(base, node.getChildren()[0].getConfigFileUrl());

	// each field goes back to the resource that declares it; new fields to the top one
	((com.zalrizo.util.BaseFieldsMetaData) fields).addFieldMetaData(new com.zalrizo.util.BaseFieldMetaData("Account"));
	// The saving instance is built on the empty document. What gets written comes from the fields
	// and the node's file URLs.
	new XMLBaseFieldsMetaData(XMLData.EMPTY_DOCUMENT).saveFieldsMetaData(fields, node);
	// The shared EMPTY_DOCUMENT constant must still be an empty dummy root after the save.
	assertTrue(XMLData.EMPTY_DOCUMENT.isDummyRoot());
	IFieldsMetaData baseBack = new XMLBaseFieldsMetaData(base).getFieldsMetaData();
	// Base still has only Side and Qty, so the new field did not go into the included file.
	assertEquals(2, baseBack.getFieldCount());
	assertEquals("Buy", baseBack.getFieldMetaDataById("Side").getValueDescription("1"));
	IFieldsMetaData back = new XMLBaseFieldsMetaData(orders).getFieldsMetaData();
	// Reading orders again merges in base: Side, Qty, Price and Account.
	assertEquals(4, back.getFieldCount());
	assertEquals("limit", back.getFieldMetaDataById("Price").getDescription());
	assertEquals(Value.convertType("double"), back.getFieldMetaDataById("Qty").getType());
	// The added field was built from a name alone, so it comes back without a description.
	assertNull(back.getFieldMetaDataById("Account").getDescription());
  }

  @Test
  public void badFieldsAreErrors() throws Exception {
	// The cases are a field without a name, an unknown attribute, a metaDataClass that cannot be
	// loaded, and an include of a file that does not exist.
	String[] bad = {
		"<FieldsMetaData><Field type=\"int\"/></FieldsMetaData>",
		"<FieldsMetaData><Field name=\"A\" colour=\"red\"/></FieldsMetaData>",
		"<FieldsMetaData><Field name=\"A\" metaDataClass=\"no.such.Class\"/></FieldsMetaData>",
		"<FieldsMetaData><IncludeList><Include resource=\"" + new File(dir.getRoot(), "none.xml").getPath() + "\"/></IncludeList></FieldsMetaData>",
	};
	for (String text : bad) {
	  try {
		new XMLBaseFieldsMetaData(XMLData.valueOfWithException(text)).getFieldsMetaData();
		fail(text);
	  } catch (XMLBadDataException e) {
		// expected
	  }
	}
  }
}
