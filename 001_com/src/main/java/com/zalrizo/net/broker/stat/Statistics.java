/*
 * Keeps one long counter per enum constant, indexed by ordinal, so counters can be read, set,
 * copied and combined. A typical use takes a snapshot with copy and later calls diff on a fresh
 * copy to get the change since the snapshot. diff and add change the receiver in place and return
 * it for chaining.
 */
package com.zalrizo.net.broker.stat;

public class Statistics<Metric extends Enum<Metric>> {
  /**
   * Length equals the enum's constant count, so every ordinal has a slot.
   */
  private final long[] counts;
  private final Class<Metric> metricClass;
  
  //----------------------------------------------------------------------------

  static public <Metric extends Enum<Metric>> Statistics<Metric> newInstance(Class<Metric> clazz) {
    return new Statistics<Metric>(clazz);
  }

  public Statistics(Class<Metric> metricClass) {
    this(metricClass, new long[metricClass.getEnumConstants().length]);
  }

  Statistics(Class<Metric> metricClass, long[] counts) {
    this.metricClass = metricClass;
    this.counts = counts;
  }

  //----------------------------------------------------------------------------

  public long get(Metric metric) {
    return counts[metric.ordinal()];
  }

  public Statistics<Metric> set(Metric metric, long count) {
    counts[metric.ordinal()] = count;
    return this;
  }

  public Statistics<Metric> copy() {
    return new Statistics<Metric>(metricClass, counts.clone());
  }
  
  /**
   * @return self
   */
  public Statistics<Metric> diff(Statistics<Metric> statistics) {
    int len = counts.length;
    // Both instances must share the same enum class; a shorter argument array throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < len; i++)
      counts[i] -= statistics.counts[i];
    return this;
  }

  /**
   * @return self
   */
  public Statistics<Metric> add(Statistics<Metric> statistics) {
    int len = counts.length;
    for (int i = 0; i < len; i++)
      counts[i] += statistics.counts[i];
    return this;
  }
}
