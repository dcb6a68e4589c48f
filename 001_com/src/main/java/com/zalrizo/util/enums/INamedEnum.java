package com.zalrizo.util.enums;

/**
 * An enum element that has a name.
 */
public interface INamedEnum extends Cloneable {

    /**
     * Returns the element's name.
     * @return string name
     */
    String getName();

}
