package com.zalrizo.directory.protocol.directory;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.TestUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test the directory protocol {@link Handler}.
 */
public class Handler_uest {

	/**
	 * Manually adds the handler packages to the URL factory.
	 * @throws Exception if underlying call fails.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// Keeps any handler packages already set and adds "com.zalrizo" after a '|' separator.
		// This has to run before the first directory URL is built, because the JDK caches the
		// handler for each protocol.
		System.setProperty("java.protocol.handler.pkgs", 
			(System.getProperty("java.protocol.handler.pkgs") != null ? 
				System.getProperty("java.protocol.handler.pkgs") + "|" : "") +
				"com.zalrizo");
	}
	/**
	 * Test URl parsing.
	 * @throws Exception if underlying call fails.
	 */
	@Test
	public void testBasic() throws Exception {
		File release = new File(TestUtils.findTMSRoot(), "release/Directory");
		// Clearing the directory first lets initializeDefault install a fresh root for this test,
		// whatever earlier tests set.
		DirectorySystem.setDirectory(null);
		DirectorySystem.initializeDefault(release.getCanonicalPath());
		ResourceLoader.loadAsString("directory://ElTrader/TMS/Config/system.xml");
		URL url = new URL("directory://ElTrader/Engine/Config/system.xml");
		Assert.assertEquals("directory", url.getProtocol());
		Assert.assertEquals("ElTrader/Engine/Config/system.xml", url.getPath());
	}
	/**
	 * Test open URL stream.
	 * @throws Exception if underlying call fails.
	 */
	@Test
	public void testRead() throws Exception {
		File release = new File(TestUtils.findTMSRoot(), "release/Directory");
		DirectorySystem.setDirectory(null);
		DirectorySystem.initializeDefault(release.getCanonicalPath());
		String resource = ResourceLoader.loadAsString("directory://ElTrader/Engine/Config/system.xml");
		InputStream is = new URL("directory://ElTrader/Engine/Config/system.xml").openStream();
		// Relies on the stream being a ByteArrayInputStream, whose available() is the full
		// remaining length, so one read gets the whole resource.
		byte[] buff = new byte[is.available()];
		byte[] ret = new byte[is.read(buff)];
		System.arraycopy(buff,0, ret,0, ret.length );
		Assert.assertEquals(resource, UtilityFunctions.bytesToString(ret));
	}
	/**
	 * Test open URL output stream.
	 */
	@Test
	public void testWrite() throws Exception {
		Path temp = Files.createTempDirectory(this.getClass().getSimpleName());
		Path inFile = temp.resolve("write_test.txt");
		try {
			DirectorySystem.setDirectory(null);
			DirectorySystem.initializeDefault(temp.toFile().getCanonicalPath());
			String testString = String.valueOf(System.currentTimeMillis());
			// Closing this chain closes the DirectoryOutputStream, and that close is what stores
			// the file, so the check has to come after this block.
			try (OutputStream os = new URL("directory://write_test.txt").openConnection().getOutputStream();
					OutputStreamWriter sw = new OutputStreamWriter(os,  StandardCharsets.ISO_8859_1);
					PrintWriter pw = new PrintWriter(sw)) {
				pw.println(testString);
			}
			List<String> lines = Files.readAllLines(inFile, StandardCharsets.ISO_8859_1);
			Assert.assertEquals(testString, lines.get(0));
		} finally {
			Files.deleteIfExists(inFile);
			// Files.delete needs an empty directory, so the written file is deleted first.
			Files.delete(temp);
		}
	}
}
