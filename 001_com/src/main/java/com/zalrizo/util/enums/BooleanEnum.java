package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying a boolean. The value field is not transient, but serialization
 * goes through Enum, which writes only the field name, so the value comes back from the resolved
 * constant.
 */
public abstract class BooleanEnum extends Enum {
    private boolean value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>boolean</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>boolean</code>
     */
    public boolean getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected BooleanEnum(boolean value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
