/*
 * Runs XMLReformatData.main with -input on an unclosed document in a temporary file, capturing
 * System.out. It checks that the read error is printed and that the file still holds its original
 * bytes.
 */
package com.zalrizo.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XMLReformatData's main on a file that does not parse: it says so and leaves the file as it was.
 */
public class XMLReformatDataTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void brokenInputIsReportedAndKept() throws Exception {
	File input = folder.newFile("broken.xml");
	// No element is closed, so parsing must fail. Writing and reading back use the same default
	// charset.
	Files.write(input.toPath(), "<a><b>".getBytes());
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;
	System.setOut(new PrintStream(out, true));
	try {
	  XMLReformatData.main(new String[] { "-input", input.getPath() });
	} finally {
	  System.setOut(stdout);
	}
	assertTrue(out.toString(), out.toString().contains("Error reading XML data from file"));
	assertEquals("<a><b>", new String(Files.readAllBytes(input.toPath())));
  }
}
