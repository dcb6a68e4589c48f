/*
 * Reports an integer config property as "used/raw", with the used count from subclasses, and
 * stores parsed input back.
 */
package com.zalrizo.util.metrics;

import com.zalrizo.util.value.Value;

public abstract class IntegerMetric extends MutableMetric<Value> {

    public IntegerMetric( int metricId, String propertyId ) {
        super( metricId, propertyId );
    }

    public Object getValue( boolean detail ) {
        return getUsedValue() + "/" + getRawValue();
    }

    public void setValue( String newValue ) {
        // Input like "12a" throws NumberFormatException, leaving the stored value unchanged.
        final int value = Integer.parseInt( newValue );
        setRawValue( Value.valueOf( value ) );
    }

    protected abstract int getUsedValue();
}
