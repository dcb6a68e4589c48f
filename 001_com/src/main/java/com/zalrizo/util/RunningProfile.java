package com.zalrizo.util;

import java.util.Locale;

/**
 * The profile the process runs under, read from the system property "runningProfile"
 * (production, uat or development; production when unset). Development turns on the checks of
 * code and configuration, UAT only those of configuration.
 */
public final class RunningProfile
{
    public static final String RUNNING_PROFILE_PROPERTY = "runningProfile";

    public enum Profile
    {
        PRODUCTION, UAT, DEVELOPMENT
    }

    /**
     * Read once when the class loads; case and surrounding spaces are ignored, and any other name
     * makes valueOf throw, failing class initialization.
     */
    private static final Profile profile = Profile.valueOf(System.getProperty(RUNNING_PROFILE_PROPERTY, "production").trim().toUpperCase(Locale.ROOT));

    /**
     * Starts from the profile but setCodeChecked can change it at run time; volatile so every
     * thread sees the change.
     */
    private static volatile boolean codeChecked = profile == Profile.DEVELOPMENT;

    private RunningProfile()
    {
    }

    public static boolean isCodeChecked()
    {
        return codeChecked;
    }

    public static void setCodeChecked(boolean checked)
    {
        codeChecked = checked;
    }

    public static boolean isConfigurationChecked()
    {
        return profile != Profile.PRODUCTION;
    }

    public static boolean isExtraCheckingOn()
    {
        return profile == Profile.DEVELOPMENT;
    }

    public static boolean isInProductionOrUATMode()
    {
        return profile != Profile.DEVELOPMENT;
    }
}
