/*
 * Turns a char into a one-character String, returning a shared prebuilt String for codes 0 to 255
 * instead of allocating.
 */
package com.zalrizo.util;

public class CharUtils {
	public static String charToString(char c) {
		if ((c >= 0x00) && (c <= 0xff)) {
			return charStrings[c];
		} else {
			return String.valueOf(c);
		}
	}

	private static final String[] charStrings;

	static {
		charStrings = new String[256];

		for (int i = 0; i < 256; i++) {
			charStrings[i] = String.valueOf((char) i);
		}
	}
}
