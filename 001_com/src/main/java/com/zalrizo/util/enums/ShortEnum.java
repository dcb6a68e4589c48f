package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying a short. Only the field name is serialized, so the value always
 * comes from the resolved constant.
 */
public abstract class ShortEnum extends Enum {
    private short value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>short</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>short</code>
     */
    public short getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected ShortEnum(short value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
