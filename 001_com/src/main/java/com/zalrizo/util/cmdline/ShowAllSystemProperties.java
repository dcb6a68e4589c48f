package com.zalrizo.util.cmdline;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Displays all the system properties in the current JVM instance to the standard output.
 */
public class ShowAllSystemProperties {

	public static void main (String[] args) {
		Properties properties = System.getProperties();
		//use TreeMap to sort them by name while output
		Map<Object, Object> sortedProperties = new TreeMap<Object, Object>(properties);
		// Iteration follows TreeMap key order, and each entry prints as key=value.
		for (Map.Entry<Object, Object> property : sortedProperties.entrySet()) {
			System.out.println(property);
		}
	}
}
