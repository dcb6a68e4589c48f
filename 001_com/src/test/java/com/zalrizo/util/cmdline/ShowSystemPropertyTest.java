/*
 * Captures standard output while ShowSystemProperty and ShowAllSystemProperties run, and checks
 * the lines printed for two properties the test sets and clears afterwards.
 */
package com.zalrizo.util.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * ShowSystemProperty prints a line per named property (empty when it is not set);
 * ShowAllSystemProperties prints every property as name=value, sorted by name.
 */
public class ShowSystemPropertyTest {

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally even on failure.
	 * Splitting with limit -1 keeps trailing empty strings, so the final newline yields a last
	 * empty element.
	 */
	private static String[] run(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString().split("\r?\n", -1);
	}

	@Test
	public void propertiesArePrinted() {
		System.setProperty("showSystemPropertyTest.b", "2");
		System.setProperty("showSystemPropertyTest.a", "1");
		try {
			String[] lines = run(() -> ShowSystemProperty.main(new String[] {"showSystemPropertyTest.b", "showSystemPropertyTest.none", "showSystemPropertyTest.a"}));
			// The three names print 2, an empty line for the unset name, and 1. With the empty
			// element after the last newline, the joined result is 2||1|.
			assertEquals("2||1|", String.join("|", lines));

			String all = "\n" + String.join("\n", run(() -> ShowAllSystemProperties.main(new String[0])));
			// The a property printed directly before b shows the listing is sorted by name.
			assertTrue(all, all.contains("\nshowSystemPropertyTest.a=1\nshowSystemPropertyTest.b=2\n"));
			assertTrue(all.contains("\njava.version=" + System.getProperty("java.version") + "\n"));
		} finally {
			System.clearProperty("showSystemPropertyTest.a");
			System.clearProperty("showSystemPropertyTest.b");
		}
	}
}
