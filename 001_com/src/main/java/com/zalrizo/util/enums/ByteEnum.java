package com.zalrizo.util.enums;

/**
 * Base for enum elements carrying a byte. Only the field name is serialized, so the value always
 * comes from the resolved constant.
 */
public abstract class ByteEnum extends Enum {
    private byte value;

    /*==================================================================*/

    /**
     * Returns the value associated to this enum element, as a basic <code>byte</code>.
     * 
     * @return the value associated to this enum element, expressed as a basic
     * <code>byte</code>
     */
    public byte getValue() {
        return this.value;
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     */
    protected ByteEnum(byte value) {
        // The value is fixed at construction; no setter exists.
        this.value = value;
    }
}
