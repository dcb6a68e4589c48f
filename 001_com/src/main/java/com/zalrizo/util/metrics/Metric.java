package com.zalrizo.util.metrics;

/**
 * Abstract class for encapsulation of various metrics controlled
 * via the license file.
 */
public abstract class Metric {
    /**
     * Used as the registration key in MetricsCenter, so it must be unique among registered
     * metrics.
     */
    private final int metricId;

    public Metric( int metricId ) {
        this.metricId = metricId;
    }

    public int getId() {
        return metricId;
    }

    /**
     * Returns the current value of this metric.
     *
     * @return the metric value
     */
    public abstract Object getValue( boolean detail );
}
