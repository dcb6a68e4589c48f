/*
 * Lazily creates one shared console for the process: a Windows console when the os.name property
 * contains "windows" in any letter case, otherwise a Unix console.
 */
package com.zalrizo.util.log.console;

import java.util.Locale;

public class ConsoleFactory {
	private static IConsole console = null;

	public final static IConsole getConsole() {
		if (console == null) {
			String os = System.getProperty("os.name");
			if (os.toLowerCase(Locale.US).contains("windows")) {
				console = new WinConsole();
			} else {
				console = new UnixConsole();
			}
		}
		return console;
	}
}
