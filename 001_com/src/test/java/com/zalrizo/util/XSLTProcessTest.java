/*
 * Writes a stylesheet, a stylesheet it includes and an XML data file into a temporary folder, then
 * runs XSLTProcess.main with the stylesheet path first and the data path second. It then reads the
 * data file back to check that it now holds the transformation result.
 */
package com.zalrizo.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XSLTProcess replaces the XML file with the result of the stylesheet, whose include is found
 * beside it.
 */
public class XSLTProcessTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 to a file of that name in the temporary folder and returns the
	 * file.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void xmlFileIsReplacedByTheTransformation() throws Exception {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
		File style = write("style.xsl", xsl + "<xsl:include href=\"inc.xsl\"/>"
				+ "<xsl:template match=\"/orders\"><book><xsl:apply-templates select=\"order\"/></book></xsl:template></xsl:stylesheet>");
		// The include uses a relative href, so it resolves only beside style.xsl. Each order
		// becomes an entry whose total is qty times px: 10 * 2.5 = 25 and 3 * 4 = 12.
		write("inc.xsl", xsl + "<xsl:template match=\"order\"><entry sym=\"{@sym}\" total=\"{@qty * @px}\"/></xsl:template></xsl:stylesheet>");
		File data = write("data.xml", "<orders><order sym=\"ABC\" qty=\"10\" px=\"2.5\"/><order sym=\"XYZ\" qty=\"3\" px=\"4\"/></orders>");

		XSLTProcess.main(new String[] {style.getPath(), data.getPath()});

		// Carriage returns are dropped and anything before the book element, such as an XML
		// declaration, is cut off, so the check ignores line endings and the header.
		String result = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).replace("\r", "");
		assertEquals("<book>\n  <entry sym=\"ABC\" total=\"25\"/>\n  <entry sym=\"XYZ\" total=\"12\"/>\n</book>",
				result.substring(result.indexOf("<book>")).trim());
	}
}
