package com.zalrizo.util.enums;

/**
 * Boolean enum element with a name; toString returns that name.
 */
public abstract class BooleanNamedEnum extends BooleanEnum implements INamedEnum {

    /**
     * Not read back from the stream; a deserialized element is replaced by the registered
     * constant, so its name comes from there.
     */
    private String name;

    /*==================================================================*/

    public String getName() {
        return this.name;
    }

    /**
     * Description of this <code>Enum</code> object,  here the element name.
     * 
     * @return Description of this <code>Enum</code> object,  here the
     * element name.
     */
    public String toString() {
        return getName();
    }

    /*==================================================================*/

    /**
     * Constructor.
     * 
     * @param value the value you want to associate with this enum element
     * @param name this element's name
     */
    protected BooleanNamedEnum(boolean value, String name) {
        // Order matters: the value must be passed to the superclass constructor before the name is
        // assigned.
        super(value);
        this.name = name;
    }
}
