package com.zalrizo.util.enums;

/**
 * Float enum element with a name; toString returns that name.
 */
public abstract class FloatNamedEnum extends FloatEnum implements INamedEnum {

    /**
     * Not serialized itself; after deserialization the name comes from the registered constant.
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
    protected FloatNamedEnum(float value, String name) {
        // The value goes to the superclass constructor first, then the name is stored.
        super(value);
        this.name = name;
    }
}
