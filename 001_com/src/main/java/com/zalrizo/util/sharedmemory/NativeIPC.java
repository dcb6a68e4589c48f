/*
 * Loads the native IPC library when this class is first initialized.
 */
package com.zalrizo.util.sharedmemory;

import com.zalrizo.util.SystemUtilities;

public class NativeIPC {
	private static final String libraryName = "ONXIPCLib";
	static {
		SystemUtilities.preloadLibrary(libraryName, false);
	}
}
