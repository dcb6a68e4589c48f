/*
 * Holds the settings for queue diagnostics: a debug flag, a name template, the size threshold and
 * increment for debug output, and the size and trailing thresholds for trouble alerts. A static
 * initializer builds the shared default from the system property eventQueueDebugParams, using name
 * template "*". If that fails, it prints the expected format and falls back to the DFLT_
 * constants. The fields are set only in the constructor, so instances do not change after they are
 * built.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.UtilityFunctions;

public class DiagnosableQueueConfig {
	
	public final static DiagnosableQueueConfig[] EMPTY_ARRAY = new DiagnosableQueueConfig[0];
	
	public final static boolean DFLT_DEBUG = true;
	public final static int DFLT_TROUBLE_SIZE_THRESHOLD = 1000;
	public final static int DFLT_TROUBLE_TRAILING_THRESHOLD = 100;
	public final static int DFLT_DEBUG_SIZE_THRESHOLD = 300;
	public final static int DFLT_DEBUG_SIZE_INCREMENT = 200;
	
	private static DiagnosableQueueConfig defaultConfig;
	
	static {
		 String params = null;
		 try {
			 // The property holds five values split by comma or semicolon: debug flag, debug size
			 // threshold, debug increment, trouble size threshold, trouble trailing threshold. The
			 // built-in default string gives the same values as the DFLT_ constants.
			 params = System.getProperties().getProperty("eventQueueDebugParams", "true,300,200,1000,100");
			 String[] tokens = UtilityFunctions.getTokens(params, ",;");
			 // Boolean.valueOf returns false for any token other than "true" (in any case) and
			 // never throws.
			 boolean debug = Boolean.valueOf(tokens[0]);
			 int debugSizeThreshold = Integer.parseInt(tokens[1]);
			 int debugSizeIncrement = Integer.parseInt(tokens[2]);
			 int troubleSizeThreshold = Integer.parseInt(tokens[3]);
			 int troubleTrailingThreshold = Integer.parseInt(tokens[4]);
			 defaultConfig = new DiagnosableQueueConfig(debug, "*", troubleSizeThreshold, troubleTrailingThreshold, debugSizeThreshold, debugSizeIncrement);
		} catch (Exception e) {
			System.out.println("*** error: failed to configure EventQueue's debug output using: " + params + "; required parameters: <true/false flag for logging>,<size threshold for logging>,<size increment for logging>,<size threshold for alerts>,<trailing threshold for alerts>");
			defaultConfig = new DiagnosableQueueConfig(true, "*", DFLT_TROUBLE_SIZE_THRESHOLD, DFLT_TROUBLE_TRAILING_THRESHOLD, DFLT_DEBUG_SIZE_THRESHOLD, DFLT_DEBUG_SIZE_INCREMENT);
		}
	}
	
	private String nameTemplate;
	private int troubleSizeThreshold;
	private int troubleTrailingThreshold;
	private int debugSizeThreshold;
	private int debugSizeIncrement;
	private boolean debug;

	/**
	 * The parameter order puts the trouble thresholds before the debug ones, unlike the order in
	 * the property string.
	 */
	public DiagnosableQueueConfig(boolean debug, String nameTemplate, int troubleSizeThreshold, int troubleTrailingThreshold,
			int debugSizeThreshold, int debugSizeIncrement) {
		super();
		this.debug = debug;
		this.nameTemplate = nameTemplate;
		this.troubleSizeThreshold = troubleSizeThreshold;
		this.troubleTrailingThreshold = troubleTrailingThreshold;
		this.debugSizeThreshold = debugSizeThreshold;
		this.debugSizeIncrement = debugSizeIncrement;
	}
	
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Returns the instance built by the static initializer; both the success path and the fallback
	 * path assign it.
	 */
	public static DiagnosableQueueConfig getDefalutConfig() {
		return defaultConfig;
	}

	public int getDebugSizeIncrement() {
		return debugSizeIncrement;
	}

	public int getDebugSizeThreshold() {
		return debugSizeThreshold;
	}

	public String getNameTemplate() {
		return nameTemplate;
	}

	public int getTroubleSizeThreshold() {
		return troubleSizeThreshold;
	}

	
	public int getTroubleTrailingThreshold() {
		return troubleTrailingThreshold;
	}

	@Override
	public String toString() {
		return "DiagnosableQueueConfig [nameTemplate=" + nameTemplate + ", debug="
				+ debug + ", debugSizeIncrement=" + debugSizeIncrement + ", debugSizeThreshold="
				+ debugSizeThreshold + ", troubleSizeThreshold="
				+ troubleSizeThreshold + ", troubleTrailingThreshold="
				+ troubleTrailingThreshold + "]";
	}

}
