/*
 * Reports additional initialization from one static flag shared by all instances. The flag starts
 * false; the two static methods set and clear it.
 */
package com.zalrizo.report.system;

public class RPTDefaultElementSystemConfigProvider implements IRPTElementSystemConfigProvider {

	private static boolean initialized = false;
	
	public RPTDefaultElementSystemConfigProvider() {	
	}

	public boolean isAdditionalInitialization() {
		return initialized;
	}
	
	public static void RPTSystemWasInitialized() {
		initialized = true;
	}
	
	public static  void RPTSystemWasNotInitialized() {
		initialized = false;
	}

}
