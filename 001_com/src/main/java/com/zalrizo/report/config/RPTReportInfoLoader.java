/*
 * Static holder for the one report info loader that the rest of the configuration code uses;
 * initialize replaces it, uninitialize clears it and isInitialized reports whether one is set.
 */
package com.zalrizo.report.config;

/**
 * Holds the globally configured report info loader.
 *
 *
 */

public abstract class RPTReportInfoLoader implements IRPTReportInfoLoader<Object>{

    private static IRPTReportInfoLoader<?> instance = null;

    private RPTReportInfoLoader() {
    }


    public static void initialize(IRPTReportInfoLoader<?> loader) {
        instance = loader;
    }

    public static IRPTReportInfoLoader<?> getInstance() {
        return instance;
    }

    public static void uninitialize() {
        instance = null;
    }

    public static boolean isInitialized() {
        return getInstance() != null;
    }
}
