/*
 * Console colouring that prints ANSI SGR escape sequences to standard output and flushes at once
 * so the change takes effect before the next text.
 */
package com.zalrizo.util.log.console;

/**
 * Colours a terminal with ANSI escape sequences written to standard output.
 */
public class UnixConsole implements IConsole {
	private static final String ESC = "\u001b[";

	protected UnixConsole() {
	}

	public void setForegroundColor(ConsoleForegroundColor color) {
		System.out.print(ESC + color.getAnsiCode() + "m");
		System.out.flush();
	}

	public void setBackgroundColor(ConsoleBackgroundColor color) {
		// Background codes 40 to 47 use the same escape form as the text colours.
		System.out.print(ESC + color.getAnsiCode() + "m");
		System.out.flush();
	}

	public void resetColors() {
		// Code 0 resets every attribute, both colours included.
		System.out.print(ESC + "0m");
		System.out.flush();
	}
}
