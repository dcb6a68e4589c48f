package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying a char. Only the field name is serialized, so the value always
 * comes from the resolved constant.
 */
public abstract class CharEnum extends Enum {
    private char value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>char</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>char</code>
     */
    public char getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected CharEnum(char value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
