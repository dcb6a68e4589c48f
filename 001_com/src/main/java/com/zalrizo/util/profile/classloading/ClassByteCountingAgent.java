/*
 * Counts the class files the JVM passes to an instrumentation agent and their total byte size, and
 * prints the running totals at a fixed period. premain registers a Transformer, which folds each
 * class file's length into an immutable Stats snapshot held in an AtomicReference. A daemon timer
 * thread reads that snapshot and prints it only when it is a different object from the one it
 * printed last. Class bytes are never altered, and all output goes to standard output.
 */
package com.zalrizo.util.profile.classloading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public final class ClassByteCountingAgent {

  public static void premain(String agentArgs, Instrumentation inst)
      throws Exception {
    // Passing false registers the transformer as not retransformation-capable, so it is called for
    // class loads and redefinitions but not for retransformations.
    inst.addTransformer(new Transformer(), false);
    System.out.println(ClassByteCountingAgent.class.getSimpleName()
        + " agent initialized.");
  }

  final static class Transformer implements ClassFileTransformer {

    final AtomicReference<Stats> stats_ = new AtomicReference<Stats>(Stats.EMPTY);
    final long statsReportingTimeIntervalMilliseconds_;

    Transformer() {
      // A missing property gives 5000. Zero or a negative value also falls back to the default
      // constant, so the timer below always receives a positive period, which Timer.schedule
      // requires.
      long cfg = Long.getLong(ClassProfilingDefs.PROP_NAME_STATS_REPORTING_TIME_INTERVAL_MILLISECONDS, 5000L);
      if (cfg <= 0L) {
        cfg = ClassProfilingDefs.DFLT_STATS_REPORTING_TIME_INTERVAL_MILLISECONDS;
      }
      statsReportingTimeIntervalMilliseconds_ = cfg;

      final TimerTask statsReportingTimerTask = new TimerTask() {
        private Stats lastReported = null;

        @Override
        public void run() {
          final Stats stats = stats_.get();
          // Stats objects are never modified, so a reference comparison is enough: every counted
          // class installs a new object, and an unchanged reference means there is nothing new to
          // print.
          if (stats != Stats.EMPTY && stats != lastReported) {
            lastReported = stats;
            log(lastReported);
          }
        }
      };

      // The timer runs on a daemon thread, so it does not keep the JVM alive once the
      // application's own threads finish.
      final Timer timer = new Timer(ClassByteCountingAgent.class.getSimpleName() + " timer", true);
      timer.schedule(statsReportingTimerTask, statsReportingTimeIntervalMilliseconds_,
          statsReportingTimeIntervalMilliseconds_);
    }

    @Override
    public byte[] transform(ClassLoader loader,
        String className,
        Class<?> classBeingRedefined,
        ProtectionDomain protectionDomain,
        byte[] classfileBuffer)
        throws IllegalClassFormatException {

      // A null buffer is still counted as a class, with zero bytes.
      final long size = classfileBuffer == null ? 0 : classfileBuffer.length;

      boolean success;
      // This retries until the swap succeeds against an unchanged snapshot, so concurrent loads on
      // other threads cannot overwrite each other's counts.
      do {
        final Stats oldValue = stats_.get();
        final Stats newValue = oldValue.add(size);
        success = stats_.compareAndSet(oldValue, newValue);
      } while (!success);

      // Returning null tells the JVM to keep the class bytes as they are.
      return null;
    }

  }

  final static class Stats {

    private final long totalSize;

    private final long classCount;

    private Stats(long theTotalSize, long theClassCount) {
      this.totalSize = theTotalSize;
      this.classCount = theClassCount;
    }

    Stats add(long size) {
      return new Stats(totalSize + size, classCount + 1L);
    }

    static final Stats EMPTY = new Stats(0L, 0L);

    @Override
    public String toString() {
      return new StringBuilder(100).append("Loaded ")
          .append(classCount)
          .append(" classes. Total size ")
          .append(totalSize)
          .append(" bytes.").toString();
    }
  }

  /**
   * This is captured when the class is initialized, and the log prefix shows microseconds elapsed
   * since then.
   */
  private static final long startNanos = System.nanoTime();

  /**
   * Output looks like "[+1500] [main tid=0x1] ClassByteCountingAgent: Loaded 3 classes. Total size
   * 4096 bytes.".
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
            .append(ClassByteCountingAgent.class.getSimpleName())
            .append(": ");
    for (final Object component : msgComponents) {
      sb.append(String.valueOf(component));
    }
    System.out.println(sb.toString());
  }

}
