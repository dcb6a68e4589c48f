/*
 * Adds writing to license metrics: setValue parses text, setRawValue stores it.
 */
package com.zalrizo.util.metrics;

import com.zalrizo.util.GlobalSystem;

public abstract class MutableMetric<T> extends LicenseMetric<T> {
    public MutableMetric( int metricId, String propertyName ) {
        super( metricId, propertyName );
    }

    public abstract void setValue( String value );

    /**
     * Writes under getName(), the same key getRawValue reads.
     */
    protected void setRawValue( T value ) {
        GlobalSystem.getConfigProperties().put( getName(), value );
    }
}
