package com.zalrizo.util.metrics;

import com.zalrizo.util.map.OrderedMap;

import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Provides access to license-controlled metrics information.
 */
public final class MetricsCenter {
    /**
     * Insertion order is kept, so getAll lists metrics in registration order.
     */
    private final Map<Integer, Metric> metrics = new OrderedMap<>();

    /**
     * Every id below must be distinct; a repeated id makes register throw and the constructor
     * fail.
     */
    public MetricsCenter() {
        // Customer Information
        register( new LicenseMetric<String>( 814, "company_name" ) );
        // Which version of the product is it?
        register( new LicenseMetric<String>( 984, "product_name" ) );
        register( new LicenseMetric<String>( 510, "product_version" ) );

        // What is the expiration date on this license?
        register( new ExpirationDateMetric() );

        // File db location
        register( new LicenseMetric<String>( 911, "filedb_path" ) );

        // Smaller Flags
        register( new LicenseMetric<String>( 630, "event_log_flags" ) );
        // Both flag metrics read bits of the same "event_log_flags" property as a BitSet, the same
        // property that id 630 returns unconverted, so setting a bit changes what 630 reports too.
        register( new BooleanMetrics( 224, 0 ) );
        register( new BooleanMetrics( 174, 2 ) );

        // cross check bytes
        register( new CrossCheck1Metric() );

        // IP address of backup server
        register( new LicenseMetric<String>( 142, "backup_server_address" ) );

        // random seed
        register( new LicenseMetric<Integer>( 160, "random seed" ) );
    }

    /**
     * Adds a metric to the center.
     *
     * @param metric the metric to be added to the center.
     */
    public synchronized void register( Metric metric ) {
        // Duplicates are rejected so that an existing metric is never silently replaced.
        if ( metrics.containsKey( metric.getId() ) )
            throw new IllegalArgumentException( "MetricsCenter already has metric with id=" + metric.getId() );
        metrics.put( metric.getId(), metric );
    }

    /**
     * Returns the metric with the given id from the repository.
     * A complete list of all Metricss may be obtained from
     * {@link #getAll}.
     *
     * @param metricId the metric id.
     * @return the metric corresponding to the id, or null if not found
     */
    public synchronized Metric get( int metricId ) {
        return metrics.get( metricId );
    }

    /**
     * Collects all known metrics from the repository.
     *
     * @return an unmodifiable collection of known {@link Metric}s.
     */
    public synchronized Collection<Metric> getAll() {
        // The view is backed by the map, so metrics registered later also appear in it.
        return Collections.unmodifiableCollection( metrics.values() );
    }

    //
    // Individual metrics
    //

    /**
     * Metric to request expiration date of license.
     */
    private static class ExpirationDateMetric extends LicenseMetric<Long> {
        ExpirationDateMetric() {
            super( 392, "presentation_flags" );
        }

        public Object getValue( boolean detail ) {
            // Auto-unboxing throws NullPointerException when the property is absent; the value is
            // taken as milliseconds since the epoch.
            final long date = getRawValue();
            return MessageFormat.format( "{0}", new Date( date ) );
        }
    }

    /**
     * Metric to request specific bit setting (on or off) in bitmask.
     */
    private static class BooleanMetrics extends MutableMetric<BitSet> {
        private final int bitIndex;

        BooleanMetrics( int metricId, int bitIndex ) {
            super( metricId, "event_log_flags" );
            this.bitIndex = bitIndex;
        }

        public Object getValue( boolean detail ) {
            // Throws NullPointerException if the property holds no BitSet; a bit never set reads
            // false.
            return getRawValue().get( bitIndex );
        }

        public void setValue( String value ) {
            // Changes the stored BitSet in place, so no setRawValue call is needed; any text other
            // than "true" in any case clears the bit.
            getRawValue().set( bitIndex, Boolean.valueOf( value ) );
        }
    }

    /**
     * Cross check bytes from the system.
     */
    private static class CrossCheck1Metric extends LicenseMetric<byte[]> {
        CrossCheck1Metric() {
            super( 480, "initialization_string" );
        }

        /**
         * Bytes print as signed numbers, e.g. {1, -2} gives "[1,-2]"; an empty array gives "[]".
         */
        public Object getValue( boolean detail ) {
            final byte[] bytes = getRawValue();
            String s = "";
            for ( int i = 0; i < bytes.length; i++ ) {
                if ( i > 0 ) s += ",";
                s += bytes[i];
            }
            return "[" + s + "]";
        }
    }
}
