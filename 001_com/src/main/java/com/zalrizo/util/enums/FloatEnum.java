package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying a float. Only the field name is serialized, so the value always
 * comes from the resolved constant.
 */
public abstract class FloatEnum extends Enum {
    private float value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>float</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>float</code>
     */
    public float getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected FloatEnum(float value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
