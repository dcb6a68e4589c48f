package com.zalrizo.util.lockreporter;

/**
 * Container for properties, which should be configured for usage.
 */
public final class LockReporterDefs {

    /** prefix for all messages reported by the report agent. */
    public static final String LOCKREPORTER_OUT_PREFIX = "LOCKREPORTER";

    /** enables transformer execution output to verbose output. */
    public static final String PROP_NAME_VERBOSE = "verbose";
    
    /** package(s) to be processed. */
    public static final String PROP_NAME_PROCESS_PACKAGE = "processPackage";

    /** class(es) to be processed. */
    public static final String PROP_NAME_PROCESS_CLASS = "processClass";

    /** package(s) to be ignored; usable when (some/all) subpackages of the processed package(s) should be ignored. */
    public static final String PROP_NAME_IGNORE_PACKAGE = "ignorePackage";

    /** class(es) to be ignored; implies that all class methods would be ignored; otherwise use ignoreMethod property. */
    public static final String PROP_NAME_IGNORE_CLASS = "ignoreClass";

    /**
     * method(s) of some class to be ignored; implies that all the others methods of the class would be processed.
     * 
     */
    public static final String PROP_NAME_IGNORE_METHOD = "ignoreMethod";

}
