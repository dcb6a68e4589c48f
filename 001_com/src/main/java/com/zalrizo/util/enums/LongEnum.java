package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying a long. Only the field name is serialized, so the value always
 * comes from the resolved constant.
 */
public abstract class LongEnum extends Enum {
    private long value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>long</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>long</code>
     */
    public long getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected LongEnum(long value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
