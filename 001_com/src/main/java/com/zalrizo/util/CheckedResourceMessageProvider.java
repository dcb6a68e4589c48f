package com.zalrizo.util;

import java.io.FileNotFoundException;
import java.util.Enumeration;

/**
 * <p>Message provider that checks the namespace usage with classes where exist logging in accordance with <code>GlobalSystem</code> settings.</p>
 * <p>Matching messages and classes must be the same names or is built on the same principle as the packages.</p>
 * <p>For example: <code>com.zalrizo.enterprise.processor.CoverageProcessor</code> class does not match to <code>com.zalrizo</code> or <code>com.zalrizo.enterprise.processor</code>.</p>
 */
public class CheckedResourceMessageProvider extends ResourceMessageProvider {
	/**
	 * <p>Constructor.</p>
	 */
	public CheckedResourceMessageProvider() {
		super();
	}

	/**
	 * <p>Constructor.</p>
	 *
	 * @param fileName The file name of the properties file to load.
	 * @throws FileNotFoundException If the <code>fileName</code> is not found.
	 */
	public CheckedResourceMessageProvider(String fileName) throws FileNotFoundException {
		super(fileName);

		// For each key, strips trailing dotted segments until a loadable class is found, and logs
		// a warning only when no prefix loads.
		for (Enumeration keys = messages_.getKeys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();

			String className = key;
			int lastIndex;

			while (true) {
				try {
					// Class.forName initializes any class it finds, so the check can run static
					// initializers.
					Class.forName(className);
					break;
				} catch (ClassNotFoundException e) {
					lastIndex = className.lastIndexOf('.');

					if (lastIndex == -1) {
						GlobalSystem.getLogFacility().warning().write("Class for message key '" + key + "' is not found in file '" + fileName + "'.");
					} else { // backward traversal to beginning packet
						className = className.substring(0, lastIndex);
					}

					if (lastIndex == -1) {
						break;
					}
				}
			}
		}
	}

	/**
	 * <p>Constructor for resources that are described by <code>Class.getName()</code> method.</p>
	 *
	 * @param clazz The class whose <code>getName()</code> method names the resource.
	 * @throws FileNotFoundException If the <code>fileName</code> is not found.
	 */
	public CheckedResourceMessageProvider(Class clazz) throws FileNotFoundException {
		this(createResourceName(clazz));
	}
}
