package com.zalrizo.util.packages;

import static org.junit.Assert.assertFalse;

import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The action rewrites the transformed file and keeps no handle on it open (read in /proc/self/fd).
 */
public class XSLTActionTest {

	@Test
	public void transformedFileIsClosed() throws Exception {
		File file = File.createTempFile("xslt", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<a><b/></a>".getBytes("UTF-8"));
		new XSLTAction().perform(XMLData.valueOf("<XSLT file=\"" + file.toURI() + "\"/>"));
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
}
