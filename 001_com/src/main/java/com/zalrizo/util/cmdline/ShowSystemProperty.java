package com.zalrizo.util.cmdline;

/**
 * Displays the value of every specified system property from command line.
 * If a specified property cannot be found in the current JVM instance,
 * an empty line will be output.
 */
public class ShowSystemProperty {

	public static void main (String[] args) {
		for (String arg : args) {
			// A missing property prints an empty line, so output lines stay aligned with the
			// arguments.
			System.out.println(System.getProperty(arg, ""));
		}
	}
}
