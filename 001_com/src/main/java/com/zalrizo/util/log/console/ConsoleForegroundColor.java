package com.zalrizo.util.log.console;

/**
 * Text colours a console can show; the number is the ANSI SGR code of the colour.
 */
public enum ConsoleForegroundColor {
	/**
	 * Codes 30 to 37 are the standard text colours, and 90 to 97 on the next line are the bright
	 * ones.
	 */
	BLACK(30), DARK_RED(31), DARK_GREEN(32), DARK_YELLOW(33), DARK_BLUE(34), DARK_MAGENTA(35), DARK_CYAN(36), GREY(37),
	LIGHT_RED(91), LIGHT_GREEN(92), LIGHT_YELLOW(93), LIGHT_BLUE(94), LIGHT_MAGENTA(95), LIGHT_CYAN(96), WHITE(97);

	private final int ansiCode;

	private ConsoleForegroundColor(int ansiCode) {
		this.ansiCode = ansiCode;
	}

	public int getAnsiCode() {
		return ansiCode;
	}
}
