package com.zalrizo.util.enums;

/**
 * Enum element identified only by a name. The name is separate from the field name that
 * serialization writes.
 */
public abstract class NamedEnum extends Enum implements INamedEnum {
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
     * @param name element's name
     */
    protected NamedEnum(String name) {
        // A null name makes toString return null.
        this.name = name;
    }
}
