/*
 * A static initializer loads the native filedb library when the class is first initialized. It
 * applies disk-sync settings taken from system properties, calls initLibrary, can hand the library
 * the Java log facility, and registers an uninitializer that calls uninitLibrary on global
 * shutdown. initialize() has an empty body: calling it only forces class initialization and so
 * runs that block. Progress and errors go to the system debug log when it is enabled, otherwise to
 * a Logger writing to System.out.
 */
package com.zalrizo.eltrader.engine.filedb.jni;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.log.Logger;

/**
 * Loads native file based DB JNI library
 */
/*package*/ class JNIFdbLibLoader {

	public static final String FILEDB_LIB_NAME = "filedbjni";
    
    static {
    	ILogger logger;
    	// The debug logger is used only when a log facility exists and its debug channel is
    	// enabled.
    	if (ELTSystem.getLogFacility() != null && ELTSystem.getLogFacility().debug().isEnabled()) {
    		logger = ELTSystem.getLogFacility().debug();
    	} else {
    		Logger defaultLogger = new Logger();
    		defaultLogger.initialize(System.out);
    		logger = defaultLogger;
    	}

    	try {
    		// We allow overriding base library name with supplied suffix
            String suffix = System.getProperties().getProperty("filedb.lib.suffix");
            // The suffix from filedb.lib.suffix is appended as is, e.g. suffix "_d" gives
            // "filedbjni_d".
            String libName = FILEDB_LIB_NAME;
            if (suffix != null) {
                libName += suffix;
            }
            log(logger, 0, "Loading library " + libName); 
    		SystemUtilities.preloadLibraryWithException(libName, false);

    		// Defaults are sync off, timeout 0 and every-N 0. A non-integer property value makes
    		// Integer.valueOf throw NumberFormatException, which the catch below rethrows.
    		boolean isDoSyncToDisk = Boolean.valueOf (System.getProperties ().getProperty ("filedb.DoSyncToDisk", "false"));
    		int doSyncToDiskTimeout = Integer.valueOf (System.getProperties ().getProperty ("filedb.DoSyncToDiskTimeout", "0"));
    		int doSyncToDiskEveryNWrites = Integer.valueOf (System.getProperties ().getProperty ("filedb.DoSyncToDiskEveryNWrites", "0"));

            // Sync settings reach the native library before initLibrary is called.
            setDoSyncToDisk (isDoSyncToDisk, doSyncToDiskTimeout, doSyncToDiskEveryNWrites);

			log(logger, 0, FILEDB_LIB_NAME + " library was loaded successfully.");
			
			initLibrary ();
			
			boolean useJavaLogger = Boolean.valueOf (System.getProperty ("filedb.UseJavaLogger", "false"));
			// The Java log facility is handed over only when filedb.UseJavaLogger is "true" and a
			// facility is present.
			if (useJavaLogger && ELTSystem.getLogFacility () != null) {
				setLogFacility (ELTSystem.getLogFacility ());
			}

            log(logger, 0, FILEDB_LIB_NAME
                + ": filedb.DoSyncToDisk is " + (isDoSyncToDisk ? "ON" : "OFF")
                + ", filedb.DoSyncToDiskTimeout = " + doSyncToDiskTimeout
                + ", filedb.DoSyncToDiskEveryNWrites = " + doSyncToDiskEveryNWrites
            );
			
			// Registered only after every earlier step succeeded, so uninitLibrary never runs for
			// a library that failed to load or initialize.
			GlobalSystem.registerUninitializer(new IUninitializer() {
				public void uninitialize() {
					log(logger, 2, "Uninitializing " + FILEDB_LIB_NAME + " library ...");
					uninitLibrary ();
					log(logger, 2, "Uninitializing " + FILEDB_LIB_NAME + " library done!");
				}
			});
    	}
    	catch (Throwable e) {
    		StringBuilder b = new StringBuilder();
    		b.append("Cannot load ");
    		b.append(FILEDB_LIB_NAME);
    		b.append(" library. Reason is:");
    		b.append(e);
    		log(logger, 0, b.toString());
    		
    		// A RuntimeException is rethrown, making class initialization fail with
    		// ExceptionInInitializerError. Errors such as UnsatisfiedLinkError are only logged,
    		// and the class still loads; later native calls then throw UnsatisfiedLinkError.
    		if (e instanceof RuntimeException) {
    			throw (RuntimeException)e;
    		}
    	}
    }
    
    /**
	 * Guarantees native JNI library is loaded &amp; initialized
	 */
    public static void initialize() {
    }
    
	/**
	 * Writes to System.out when no logger exists or when the logger throws; in the latter case the
	 * logging error and its stack trace also go to System.err.
	 */
	private static void log(ILogger logger, int level, String message) {
		if (logger != null) {
			try {
				logger.write(level, message);
				
			} catch (Exception e) {
				System.out.println(message);

				System.err.println("Logging error: " + e.getMessage());
				e.printStackTrace();
			}
			
		} else {
			System.out.println(message);
		}
	}
    
	// JNI library's routines

	protected native static void initLibrary ();

	protected native static void uninitLibrary ();

	/**
	 * timeout and everyNWrites come from the filedb.DoSyncToDisk* properties, each 0 by default.
	 */
	protected native static void setDoSyncToDisk (boolean value, int timeout, int everyNWrites);

	protected native static void setLogFacility (ILogFacility logFacility);	
}
