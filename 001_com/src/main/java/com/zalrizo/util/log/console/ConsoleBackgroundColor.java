package com.zalrizo.util.log.console;

/**
 * Background colours a console can show; the number is the ANSI SGR code of the colour.
 */
public enum ConsoleBackgroundColor {
	/**
	 * These are the standard SGR background codes 40 to 47; GREY(47) is sent as ESC[47m.
	 */
	BLACK(40), DARK_RED(41), DARK_GREEN(42), DARK_YELLOW(43), DARK_BLUE(44), DARK_MAGENTA(45), DARK_CYAN(46), GREY(47);

	private final int ansiCode;

	private ConsoleBackgroundColor(int ansiCode) {
		this.ansiCode = ansiCode;
	}

	public int getAnsiCode() {
		return ansiCode;
	}
}
