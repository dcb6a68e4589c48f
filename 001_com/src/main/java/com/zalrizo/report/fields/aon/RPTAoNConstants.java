/*
 * Holds process-wide settings for the AoN counters, read once from JVM system properties when the
 * class loads: two thresholds, and the string and numeric values reported when a field has several
 * distinct values. Getters return the current settings. The package-private setters let unit tests
 * overwrite them after class loading, and every later read sees the new value.
 */
package com.zalrizo.report.fields.aon;

public class RPTAoNConstants {
	/**
	 * Defaults to 10 when the property is unset; a value that is not an integer makes parseInt
	 * throw while the class is initializing.
	 */
	private static int childIterationThreshold = Integer.parseInt(System.getProperty(
			"rptAoNFieldChildIterationThreshold", "10"));

	private static int arrayCounterThreshold = Integer.parseInt(System.getProperty(
			"rptAoNFieldArrayThreshold", "50"));

	/**
	 * Stays null when the property is unset.
	 */
	private static String multiStringValue = System.getProperty("rptAoNMultiStringValue", null);
	private static double multiNumericValue;
	static {
		// Unset means NaN, the value the numeric counters report when empty, so a counter built
		// with this default reports NaN for both no values and several values.
		String property = System.getProperty("rptAoNMultiNumericValue", null);
		if (property == null)
			multiNumericValue = Double.NaN;
		else
			multiNumericValue = Double.parseDouble(property);
	}

	public static int getChildIterationThreshold() {
		return childIterationThreshold;
	}

	public static int getArrayCounterThreshold() {
		return arrayCounterThreshold;
	}

	public static String getMultiStringValue() {
		return multiStringValue;
	}

	public static double getMultiNumericValue() {
		return multiNumericValue;
	}


	/**
	 * For use by unit tests only.
	 */
	static void setArrayCounterThresholdForUtestsOnly(int arrayCounterThreshold) {
		RPTAoNConstants.arrayCounterThreshold = arrayCounterThreshold;
	}
	
	/**
	 * For use by unit tests only.
	 */
	static void setChildIterationThresholdForUtestsOnly(int childIterationThreshold) {
		RPTAoNConstants.childIterationThreshold = childIterationThreshold;
	}
	
	/**
	 * For use by unit tests only.
	 */
	static void setMultiStringValueForUtestsOnly(String multiStringValue) {
		RPTAoNConstants.multiStringValue = multiStringValue;
	}
	
	/**
	 * For use by unit tests only.
	 */
	static void setMultiNumericValueForUtestsOnly(double multiNumericValue) {
		RPTAoNConstants.multiNumericValue = multiNumericValue;
	}
}
