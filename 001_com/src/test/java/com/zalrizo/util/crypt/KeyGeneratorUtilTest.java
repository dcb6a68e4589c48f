package com.zalrizo.util.crypt;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * KeyGeneratorUtil prints the generated key of the requested algorithm in hex on its last line.
 */
public class KeyGeneratorUtilTest {

	@Test
	public void printsKeyOfRequestedAlgorithm() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, so everything main prints is in the buffer before it is read back.
		System.setOut(new PrintStream(buffer, true));
		try {
			KeyGeneratorUtil.main(new String[] {"AES"});
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().trim().split("\r?\n");
		// Only the last line is checked because earlier lines may hold other output. 32 hex digits
		// are a key of 16 bytes.
		assertTrue(buffer.toString(), lines[lines.length - 1].matches("[0-9a-fA-F]{32}"));
	}
}
