/*
 * Reads a metric value from the global config properties by property name, unconverted.
 */
package com.zalrizo.util.metrics;

import com.zalrizo.util.GlobalSystem;

/**
 * Encapsulates metrics based on information available in the License file.
 */
public class LicenseMetric<T> extends Metric {
    private final String propertyName;

    public LicenseMetric( int id, String propertyName ) {
        super( id );
        this.propertyName = propertyName;
    }

    public String getName() {
        return propertyName;
    }

    public Object getValue( boolean detail ) {
        return getRawValue();
    }

    /**
     * T is erased, so this cast checks nothing; a wrongly typed value fails only where a caller
     * uses it.
     */
    protected T getRawValue() {
        //noinspection unchecked
        return (T) GlobalSystem.getConfigProperties().get( propertyName );
    }
}
