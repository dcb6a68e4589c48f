/*
 * Two tests call XSLTAction.perform with an XSLT element whose file attribute is the temporary
 * file's URI. They then inspect the process: one lists its open descriptors, the other reads the
 * file the action rewrote.
 */
package com.zalrizo.util.packages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The action rewrites the transformed file and keeps no handle on it open (read in /proc/self/fd);
 * the supplied templates may include a stylesheet.
 */
public class XSLTActionTest {

	@Test
	public void transformedFileIsClosed() throws Exception {
		File file = File.createTempFile("xslt", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<a><b/></a>".getBytes("UTF-8"));
		new XSLTAction().perform(XMLData.valueOf("<XSLT file=\"" + file.toURI() + "\"/>"));
		// Each entry in the descriptor folder is a symbolic link to something the process holds
		// open. A link that resolves to the temp file therefore means a handle outlived perform.
		// Files.list throws if the folder does not exist.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath());
				} catch (Exception e) {
					return false;
				}
			}));
		}
	}

	@Test
	public void suppliedTemplatesMayIncludeAStylesheet() throws Exception {
		File included = File.createTempFile("xslt", ".xsl");
		included.deleteOnExit();
		Files.write(included.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"b\"><c/></xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
		File file = File.createTempFile("xslt", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<a><b/></a>".getBytes("UTF-8"));
		// The href is a plain absolute path, not a URI. The included template maps b to c, so
		// finding c in the rewritten file shows the included stylesheet was applied.
		new XSLTAction().perform(XMLData.valueOf("<XSLT file=\"" + file.toURI() + "\"><xsl:include xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" href=\""
				+ included.getAbsolutePath() + "\"/></XSLT>"));
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<c/>"));
	}
}
