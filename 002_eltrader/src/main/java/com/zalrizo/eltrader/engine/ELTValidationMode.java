package com.zalrizo.eltrader.engine;

import com.zalrizo.util.enums.NamedEnum;

/**
 * ELTValidationMode enum declares possible modes for message validation
 * during processing.
 *
 */
public final class ELTValidationMode extends NamedEnum
{
    /** Message validation is required on the engine. */
    public static final ELTValidationMode ON = new ELTValidationMode("on");
    /**
     * Declared between ON and OFF; decode accepts only the exact string "requiredOnly".
     */
    public static final ELTValidationMode REQUIRED_ONLY = new ELTValidationMode("requiredOnly");
    /** Message validation is not performed on the engine. */
    public static final ELTValidationMode OFF = new ELTValidationMode("off");

    /**
     * Constructs enum instance with specified name.
     * 
     * @param name  enum name.
     */
    private ELTValidationMode(String name)
    {
        super(name);
    }

    /**
     * Converts string description of enum to corresponding enum instance.
     * 
     * @param modeStr  string description of the enum.
     * @return corresponding enum instance.
     * @throws IllegalArgumentException if the string matches no mode.
     */
    public static final ELTValidationMode decode(String modeStr)
    {
        // Matching is case-sensitive, and a null modeStr throws NullPointerException.
        if (modeStr.equals(ON.getName()))
            return ON;
        else if (modeStr.equals(REQUIRED_ONLY.getName()))
            return REQUIRED_ONLY;
        else if (modeStr.equals(OFF.getName()))
            return OFF;
        else
            throw new IllegalArgumentException(modeStr);
    }
}
