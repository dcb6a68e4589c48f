package com.zalrizo.util.log.console;

/**
 * Platform-neutral color control; resetColors returns the console to the attributes the
 * implementation started from.
 */
public interface IConsole {
	/**
	 * Sets a new foreground color.
	 * @param color
	 * <code>ConsoleForegroundColor</code>
	 */
	public void setForegroundColor(ConsoleForegroundColor color);

	/**
	 * Sets a new background color.
	 * @param color
	 * <code>ConsoleBackgroundColor</code>
	 */
	public void setBackgroundColor(ConsoleBackgroundColor color);

	/**
	 * Resets the colors.
	 */
	public void resetColors();
}
