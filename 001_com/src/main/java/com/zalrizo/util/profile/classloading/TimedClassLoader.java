/*
 * A URLClassLoader over the entries of java.class.path that times each findClass, findResource and
 * findResources call in microseconds and logs each call before and after it runs. Counts and total
 * times are accumulated in an immutable Stats snapshot that is replaced by compare-and-set. When
 * the reporting interval is positive, a daemon timer prints the snapshot whenever it has changed
 * since the last print; otherwise no timer is created. Only lookups that reach this loader's own
 * find methods are measured, so anything resolved earlier through parent delegation is not
 * counted.
 */
package com.zalrizo.util.profile.classloading;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public final class TimedClassLoader extends URLClassLoader {

  /**
   * There is no fallback here: a zero or negative property value turns periodic reporting off.
   */
  final long statsReportingTimeIntervalMilliseconds_ =
      Long.getLong(ClassProfilingDefs.PROP_NAME_STATS_REPORTING_TIME_INTERVAL_MILLISECONDS, 5000L);

  final TimerTask statsReportingTimerTask_;

  private final AtomicReference<Stats> stats = new AtomicReference<Stats>(Stats.EMPTY);

  public TimedClassLoader(ClassLoader parent) throws Exception {
    // The given loader's parent, not the loader itself, becomes this loader's parent. A null
    // argument throws NullPointerException at this point.
    super(getClassPathURLS(), parent.getParent());
    if (statsReportingTimeIntervalMilliseconds_ > 0) {
      statsReportingTimerTask_ = new TimerTask() {
        private Stats lastReported = null;

        @Override
        public void run() {
          final Stats s = stats.get();
          // Because each measurement installs a new Stats object, a reference comparison detects
          // whether anything changed since the last print.
          if (s != null && s != Stats.EMPTY && s != lastReported) {
            lastReported = s;
            log(lastReported);
          }
        }
      };

      final Timer timer = new Timer(TimedClassLoader.class.getSimpleName() + " timer", true);
      timer.schedule(statsReportingTimerTask_, statsReportingTimeIntervalMilliseconds_,
          statsReportingTimeIntervalMilliseconds_);
    } else {
      statsReportingTimerTask_ = null;
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {

    log("loading: ", name);

    final long start = System.nanoTime();
    // If this throws ClassNotFoundException, the exception propagates before the stats update and
    // the second log line, so failed lookups are neither counted nor timed.
    final Class<?> c = super.findClass(name);
    final long elapsed = (System.nanoTime() - start) / 1000L;

    // This retries until the snapshot is swapped without another thread having replaced it in
    // between, so no measurement is lost.
    boolean success;
    do {
      final Stats oldValue = stats.get();
      final Stats newValue = oldValue.addClassLoadingMeasurement(elapsed);
      success = stats.compareAndSet(oldValue, newValue);
    } while (!success);

    log("Loaded in ", elapsed, " mks: ", name);
    return c;
  }

  @Override
  public URL findResource(String name) {

    log("loading resource: ", name);

    final long start = System.nanoTime();
    // The call is counted and timed even when no resource is found and the result is null.
    final URL url = super.findResource(name);
    final long elapsed = (System.nanoTime() - start) / 1000L;

    boolean success;
    do {
      final Stats oldValue = stats.get();
      final Stats newValue = oldValue.addResourceLoadingMeasurement(elapsed);
      success = stats.compareAndSet(oldValue, newValue);
    } while (!success);

    log("Loaded resource in ", elapsed, " mks: ", name);
    return url;
  }

  @Override
  public Enumeration<URL> findResources(String name) throws IOException {

    log("loading resources: ", name);

    final long start = System.nanoTime();
    // Only the time to produce the enumeration is measured, not the time to iterate it. The call
    // counts as one resource measurement however many URLs it yields.
    final Enumeration<URL> resources = super.findResources(name);
    final long elapsed = (System.nanoTime() - start) / 1000L;

    boolean success;
    do {
      final Stats oldValue = stats.get();
      final Stats newValue = oldValue.addResourceLoadingMeasurement(elapsed);
      success = stats.compareAndSet(oldValue, newValue);
    } while (!success);

    log("Loaded resource in ", elapsed, " mks: ", name);
    return resources;
  }

  private static final long startNanos = System.nanoTime();

  /**
   * The timestamp is microseconds since class initialization, as in "[+2300] [main tid=0x1]
   * TimedClassLoader: loading: a.B".
   */
  private static final void log(Object... msgComponents) {
    final Thread currentThread = Thread.currentThread();
    final StringBuilder sb =
        new StringBuilder(100).append("[+")
            .append((System.nanoTime() - startNanos) / 1000L)
            .append("] [")
            .append(currentThread.getName())
            .append(" tid=0x")
            .append(Long.toHexString(currentThread.getId()))
            .append("] ")
            .append(TimedClassLoader.class.getSimpleName())
            .append(": ");
    for (final Object component : msgComponents) {
      sb.append(String.valueOf(component));
    }
    System.out.println(sb.toString());
  }

  /**
   * Splits the class path on the platform path separator and converts each entry to a canonical
   * file URL. An empty class path yields an empty array. An entry whose canonical path cannot be
   * resolved has its stack trace printed and is skipped, so the array can be shorter than the
   * entry count.
   */
  static URL[] getClassPathURLS() {
    final String classpath = System.getProperty("java.class.path", "");
    final StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
    final List<URL> urlList = new ArrayList<URL>(st.countTokens());

    while (st.hasMoreTokens()) {
      try {
        urlList.add(new File(st.nextToken()).getCanonicalFile()
            .toURI()
            .toURL());
      } catch (IOException e) {
        e.printStackTrace();
        continue;
      }
    }

    return urlList.toArray(new URL[urlList.size()]);
  }

  /**
   * Times are sums of microsecond measurements. Class and resource totals are kept separately, and
   * each add method returns a new instance.
   */
  final static class Stats {
    private final long classLoadingTime;

    private final long classCount;

    private final long resourceLoadingTime;

    private final long resourceCount;

    private Stats(long theClassLoadingTime, long theClassCount, long theResourceLoadingTime,
        long theResourceCount) {
      classLoadingTime = theClassLoadingTime;
      classCount = theClassCount;
      resourceLoadingTime = theResourceLoadingTime;
      resourceCount = theResourceCount;
    }

    Stats addClassLoadingMeasurement(long time) {
      return new Stats(classLoadingTime + time, classCount + 1L, resourceLoadingTime,
          resourceCount);
    }

    Stats addResourceLoadingMeasurement(long time) {
      return new Stats(classLoadingTime, classCount, resourceLoadingTime + time, resourceCount + 1);
    }

    static final Stats EMPTY = new Stats(0L, 0L, 0L, 0L);

    @Override
    public String toString() {
      // For example, two classes taking 120 and 80 microseconds produce "Stats: 2 classes loaded
      // in 200. 0 resources loaded in 0.".
      return (String.format("Stats: %d classes loaded in %d. %d resources loaded in %d.",
          classCount, classLoadingTime, resourceCount, resourceLoadingTime)).toString();
    }
  }
}
