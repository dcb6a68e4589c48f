package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying a double. Only the field name is serialized, so the value always
 * comes from the resolved constant.
 */
public abstract class DoubleEnum extends Enum {
    private double value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>double</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>double</code>
     */
    public double getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected DoubleEnum(double value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
