/*
 * Holds the system property name, with the package name as its prefix, and the default period in
 * milliseconds for periodic statistics reports.
 */
package com.zalrizo.util.profile.classloading;

public final class ClassProfilingDefs {

  public static final String PROP_NAME_STATS_REPORTING_TIME_INTERVAL_MILLISECONDS =
      ClassProfilingDefs.class.getPackage()
          .getName() + ".statsReportingTimeIntervalMilliseconds";

  public static final long DFLT_STATS_REPORTING_TIME_INTERVAL_MILLISECONDS = 5000L;
}
