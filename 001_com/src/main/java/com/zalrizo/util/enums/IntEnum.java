package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying an int. Only the field name is serialized, so the value comes
 * from the resolved constant.
 */
public abstract class IntEnum extends Enum {
    private int value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>int</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>int</code>
     */
    public int getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected IntEnum(int value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
