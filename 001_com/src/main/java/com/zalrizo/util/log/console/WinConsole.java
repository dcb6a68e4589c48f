/*
 * Sets Windows console text colors through JNA calls into kernel32. The constructor registers a
 * one-time shutdown hook and fills two maps from the color enums to attribute bit masks. Each
 * setter merges one mask into initialColors and writes the result to the standard output handle.
 * Once the hook has run, it sets the restored flag, and after that setTextAttributes and
 * getTextAttributes no longer call the native library.
 */
package com.zalrizo.util.log.console;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.internal.access.SharedSecrets;

public class WinConsole implements IConsole {
	/*
	 * Foreground colors
	 */
	public static final int FOREGROUND_BLUE = 0x0001;
	/**
	 * Foreground bits fill the low nibble (0x000F) of the attribute word, and setForegroundColor
	 * clears exactly these with the mask 0xfff0.
	 */
	public static final int FOREGROUND_GREEN = 0x0002;
	public static final int FOREGROUND_RED = 0x0004;
	public static final int FOREGROUND_INTENSITY = 0x0008;

	/*
	 * Background colors
	 */
	public static final int BACKGROUND_BLUE = 0x0010;
	/**
	 * Background bits fill bits 4 to 7 (0x00F0), and setBackgroundColor clears them with the mask
	 * 0xff0f.
	 */
	public static final int BACKGROUND_GREEN = 0x0020;
	public static final int BACKGROUND_RED = 0x0040;
	public static final int BACKGROUND_INTENSITY = 0x0080;

	/**
	 * These flags sit above both color nibbles, so the setters' masks keep whatever of them is set
	 * in initialColors.
	 */
	public static final int COMMON_LVB_LEADING_BYTE = 0x0100;
	public static final int COMMON_LVB_TRAILING_BYTE = 0x0200;
	public static final int COMMON_LVB_GRID_HORIZONTAL = 0x0400;
	public static final int COMMON_LVB_GRID_LVERTICAL = 0x0800;
	public static final int COMMON_LVB_GRID_RVERTICAL = 0x1000;
	public static final int COMMON_LVB_REVERSE_VIDEO = 0x4000;
	public static final int COMMON_LVB_UNDERSCORE = 0x8000;

	/**
	 * Both setters start from this word, and resetColors writes it back. 0x0007 is red, green and
	 * blue foreground on a zero background, which the table below maps to GREY on BLACK.
	 */
	public int initialColors = 0x0007;
	/**
	 * get returns null for a color with no entry, and the setters' unboxing then throws
	 * NullPointerException. Fifteen foreground colors and eight background colors are put.
	 */
	private Map foregroundColors = new HashMap();
	private Map backgroundColors = new HashMap();

	protected WinConsole() {
		// The hook is passed the field's value at this moment, so the exit restore keeps using it
		// even if initialColors changes later. Only the first instance registers a hook.
		registerRestoreHook(initialColors);
		foregroundColors.put(ConsoleForegroundColor.BLACK, new Integer(0x0000));
		foregroundColors.put(ConsoleForegroundColor.DARK_RED, new Integer(
				FOREGROUND_RED));
		foregroundColors.put(ConsoleForegroundColor.DARK_GREEN, new Integer(
				FOREGROUND_GREEN));
		foregroundColors.put(ConsoleForegroundColor.DARK_YELLOW, new Integer(
				FOREGROUND_RED | FOREGROUND_GREEN));
		foregroundColors.put(ConsoleForegroundColor.DARK_BLUE, new Integer(
				FOREGROUND_BLUE));
		foregroundColors.put(ConsoleForegroundColor.DARK_MAGENTA, new Integer(
				FOREGROUND_RED | FOREGROUND_BLUE));
		foregroundColors.put(ConsoleForegroundColor.DARK_CYAN, new Integer(
				FOREGROUND_BLUE | FOREGROUND_GREEN));
		foregroundColors.put(ConsoleForegroundColor.GREY, new Integer(
				FOREGROUND_RED | FOREGROUND_GREEN | FOREGROUND_BLUE));
		// Light variants add FOREGROUND_INTENSITY to the dark mask, e.g. LIGHT_RED = 0x0008 |
		// 0x0004 = 0x000C.
		foregroundColors.put(ConsoleForegroundColor.LIGHT_RED, new Integer(
				FOREGROUND_INTENSITY | FOREGROUND_RED));
		foregroundColors.put(ConsoleForegroundColor.LIGHT_GREEN, new Integer(
				FOREGROUND_INTENSITY | FOREGROUND_GREEN));
		foregroundColors.put(ConsoleForegroundColor.LIGHT_YELLOW, new Integer(
				FOREGROUND_INTENSITY | FOREGROUND_RED | FOREGROUND_GREEN));
		foregroundColors.put(ConsoleForegroundColor.LIGHT_BLUE, new Integer(
				FOREGROUND_INTENSITY | FOREGROUND_BLUE));
		foregroundColors.put(ConsoleForegroundColor.LIGHT_MAGENTA, new Integer(
				FOREGROUND_INTENSITY | FOREGROUND_RED | FOREGROUND_BLUE));
		foregroundColors.put(ConsoleForegroundColor.LIGHT_CYAN, new Integer(
				FOREGROUND_INTENSITY | FOREGROUND_BLUE | FOREGROUND_GREEN));
		foregroundColors.put(ConsoleForegroundColor.WHITE, new Integer(
				FOREGROUND_RED | FOREGROUND_GREEN | FOREGROUND_BLUE
						| FOREGROUND_INTENSITY));

		// Background masks repeat the red, green and blue pattern four bits higher, e.g.
		// DARK_YELLOW = 0x0040 | 0x0020 = 0x0060. No intensity variants are entered.
		backgroundColors.put(ConsoleBackgroundColor.BLACK, new Integer(0x0000));
		backgroundColors.put(ConsoleBackgroundColor.DARK_RED, new Integer(
				BACKGROUND_RED));
		backgroundColors.put(ConsoleBackgroundColor.DARK_GREEN, new Integer(
				BACKGROUND_GREEN));
		backgroundColors.put(ConsoleBackgroundColor.DARK_YELLOW, new Integer(
				BACKGROUND_RED | BACKGROUND_GREEN));
		backgroundColors.put(ConsoleBackgroundColor.DARK_BLUE, new Integer(
				BACKGROUND_BLUE));
		backgroundColors.put(ConsoleBackgroundColor.DARK_MAGENTA, new Integer(
				BACKGROUND_RED | BACKGROUND_BLUE));
		backgroundColors.put(ConsoleBackgroundColor.DARK_CYAN, new Integer(
				BACKGROUND_BLUE | BACKGROUND_GREEN));
		backgroundColors.put(ConsoleBackgroundColor.GREY, new Integer(
				BACKGROUND_RED | BACKGROUND_GREEN | BACKGROUND_BLUE));
	}

	/**
	 * Sets a new foreground color.
	 * 
	 * @param color
	 *            <code>ConsoleForegroundColor</code>
	 */
	public void setForegroundColor(ConsoleForegroundColor color) {
		// Example with LIGHT_GREEN: (0x0007 & 0xfff0) | 0x000A = 0x000A. The background always
		// comes from initialColors, so a background set by an earlier call is replaced.
		setTextAttributes((initialColors & 0xfff0)
				| ((Integer) foregroundColors.get(color)).intValue());
	}

	/**
	 * Sets a new background color.
	 * 
	 * @param color
	 *            <code>ConsoleBackgroundColor</code>
	 */
	public void setBackgroundColor(ConsoleBackgroundColor color) {
		// Example with DARK_BLUE: (0x0007 & 0xff0f) | 0x0010 = 0x0017, the initial grey foreground
		// over blue. A foreground set earlier reverts to the one in initialColors.
		setTextAttributes((initialColors & 0xff0f)
				| ((Integer) backgroundColors.get(color)).intValue());
	}

	/**
	 * Resets the colors.
	 */
	public void resetColors() {
		// After the shutdown hook has run, this does nothing, like both setters.
		setTextAttributes(initialColors);
	}

	/**
	 * Reads the current attribute word of standard output through GetConsoleScreenBufferInfo. It
	 * returns 7 instead when restored is set, when the handle equals INVALID_HANDLE_VALUE, or when
	 * the call returns false.
	 */
	private static int getTextAttributes() {
		short attributes = 7;
		if (restored) {
			return attributes;
		}
		int handle = Win32.Kernel32.DLL
				.GetStdHandle(Win32.STD_OUTPUT_HANDLE);
		if (handle != Win32.INVALID_HANDLE_VALUE) {
			Win32.CONSOLE_SCREEN_BUFFER_INFO info = new Win32.CONSOLE_SCREEN_BUFFER_INFO();
			if (Win32.Kernel32.DLL.GetConsoleScreenBufferInfo(handle, info)) {
				attributes = info.wAttributes;
			}
		}
		return attributes;
	}

	/**
	 * Narrows the word to short for the native call and ignores its boolean result. It returns
	 * early once the hook has restored the colors, so no later call changes them again.
	 */
	private static void setTextAttributes(int attributes) {
		if (restored) {
			return;
		}
		int handle = Win32.Kernel32.DLL
				.GetStdHandle(Win32.STD_OUTPUT_HANDLE);
		if (handle != Win32.INVALID_HANDLE_VALUE) {
			Win32.Kernel32.DLL.SetConsoleTextAttribute(handle, (short) attributes);
		}
	}

	/**
	 * Holds JNA declarations of the kernel32 structures, constants and functions that the
	 * attribute methods use.
	 */
	private static class Win32 {
		public static class COORD extends Structure {
			public short X;
			public short Y;
			protected List getFieldOrder(){
				return new ArrayList();
			}
		};

		public static class SMALL_RECT extends Structure {
			public short Left;
			public short Top;
			public short Right;
			public short Bottom;
			protected List getFieldOrder(){
				return new ArrayList();
			}
		};

		/**
		 * GetConsoleScreenBufferInfo fills this structure, and getTextAttributes reads only
		 * wAttributes from it.
		 */
		public static class CONSOLE_SCREEN_BUFFER_INFO extends Structure {
			public COORD dwSize;
			public COORD dwCursorPosition;
			public short wAttributes;
			public SMALL_RECT srWindow;
			public COORD dwMaximumWindowSize;
			protected List getFieldOrder(){
				return new ArrayList();
			}
		};

		/**
		 * These are selectors for GetStdHandle. Only STD_OUTPUT_HANDLE is used in this class.
		 */
		public static final int STD_INPUT_HANDLE = -10;
		public static final int STD_OUTPUT_HANDLE = -11;
		public static final int STD_ERROR_HANDLE = -12;

		/**
		 * A handle equal to this marks a failed GetStdHandle, and the attribute methods then skip
		 * the console call.
		 */
		public static final int INVALID_HANDLE_VALUE = -1;

		/**
		 * These are the full 4-bit foreground values: bit 0 blue, bit 1 green, bit 2 red, bit 3
		 * intensity. For example, AQUA 3 = blue | green.
		 */
		public static final short CONSOLE_FOREGROUND_COLOR_BLACK = 0;
		public static final short CONSOLE_FOREGROUND_COLOR_BLUE = 1;
		public static final short CONSOLE_FOREGROUND_COLOR_GREEN = 2;
		public static final short CONSOLE_FOREGROUND_COLOR_AQUA = 3;
		public static final short CONSOLE_FOREGROUND_COLOR_RED = 4;
		public static final short CONSOLE_FOREGROUND_COLOR_PURPLE = 5;
		public static final short CONSOLE_FOREGROUND_COLOR_YELLOW = 6;
		public static final short CONSOLE_FOREGROUND_COLOR_WHITE = 7;
		public static final short CONSOLE_FOREGROUND_COLOR_GRAY = 8;
		public static final short CONSOLE_FOREGROUND_COLOR_LIGHT_BLUE = 9;
		public static final short CONSOLE_FOREGROUND_COLOR_LIGHT_GREEN = 10;
		public static final short CONSOLE_FOREGROUND_COLOR_LIGHT_AQUA = 11;
		public static final short CONSOLE_FOREGROUND_COLOR_LIGHT_RED = 12;
		public static final short CONSOLE_FOREGROUND_COLOR_LIGHT_PURPLE = 13;
		public static final short CONSOLE_FOREGROUND_COLOR_LIGHT_YELLOW = 14;
		public static final short CONSOLE_FOREGROUND_COLOR_BRIGHT_WHITE = 15;

		/**
		 * These are the same sixteen values times 16, placed in bits 4 to 7. For example, RED 64 =
		 * 4 × 16 = BACKGROUND_RED.
		 */
		public static final short CONSOLE_BACKGROUND_COLOR_BLACK = 0;
		public static final short CONSOLE_BACKGROUND_COLOR_BLUE = 16;
		public static final short CONSOLE_BACKGROUND_COLOR_GREEN = 32;
		public static final short CONSOLE_BACKGROUND_COLOR_AQUA = 48;
		public static final short CONSOLE_BACKGROUND_COLOR_RED = 64;
		public static final short CONSOLE_BACKGROUND_COLOR_PURPLE = 80;
		public static final short CONSOLE_BACKGROUND_COLOR_YELLOW = 96;
		public static final short CONSOLE_BACKGROUND_COLOR_WHITE = 112;
		public static final short CONSOLE_BACKGROUND_COLOR_GRAY = (short) 128;
		public static final short CONSOLE_BACKGROUND_COLOR_LIGHT_BLUE = (short) 144;
		public static final short CONSOLE_BACKGROUND_COLOR_LIGHT_GREEN = (short) 160;
		public static final short CONSOLE_BACKGROUND_COLOR_LIGHT_AQUA = (short) 176;
		public static final short CONSOLE_BACKGROUND_COLOR_LIGHT_RED = (short) 192;
		public static final short CONSOLE_BACKGROUND_COLOR_LIGHT_PURPLE = (short) 208;
		public static final short CONSOLE_BACKGROUND_COLOR_LIGHT_YELLOW = (short) 224;
		public static final short CONSOLE_BACKGROUND_COLOR_BRIGHT_WHITE = (short) 240;

		public interface Kernel32 extends Library {

			/**
			 * Loads kernel32 once, when the interface is first used, and binds the methods below
			 * to its exports of the same names.
			 */
			public static Kernel32 DLL = Native.loadLibrary("kernel32", Kernel32.class);

			int GetStdHandle(int nStdHandle);

			boolean SetConsoleTextAttribute(int hConsoleOutput, short wAttributes);

			boolean GetConsoleScreenBufferInfo(int hConsoleOutput,
					CONSOLE_SCREEN_BUFFER_INFO lpConsoleScreenBufferInfo);

			int GetLastError();
		};
	}

	/**
	 * Volatile makes both flags visible across threads, including the thread that runs the
	 * shutdown hook.
	 */
	private static volatile boolean hookRegistered = false;
	/**
	 * The hook sets this after its final write, and from then on both attribute methods skip the
	 * native calls.
	 */
	private static volatile boolean restored = false;

	/**
	 * Registers a restore hook through the JDK's internal SharedSecrets access. The class lock and
	 * the hookRegistered check keep it to one registration.
	 */
	private synchronized static void registerRestoreHook(final int initialColors) {
		if (hookRegistered) {
			return;
		}
		// The flag is set before the attempt, so after a failure no later constructor tries again.
		hookRegistered = true;
		try {
			SharedSecrets.getJavaLangAccess().registerShutdownHook(0/* shutdown hook invocation order */,
					false/* only register if shutdown is not in progress */,
					new Runnable() {
						public void run() {
							// The hook writes before setting restored, because setTextAttributes
							// returns early once restored is true.
							setTextAttributes(initialColors);
							restored = true;
						}
					});
		} catch (Exception e) {
			// A failed registration is only printed, and construction goes on without any restore
			// at exit.
			e.printStackTrace();
		}

	}
}
