package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.util.enums.NamedEnum;

/**
 * Special public enumeration class defines handle mode of a certain feature of ELTrader engine.
 */
public final class ELTMqHandleMode extends NamedEnum {

    /**  Enable performing certain action */
    public static final ELTMqHandleMode ON = new ELTMqHandleMode(String.valueOf(Boolean.TRUE));

    /** Disable performing certain action */
    public static final ELTMqHandleMode OFF = new ELTMqHandleMode(String.valueOf(Boolean.FALSE));

    /** Handle mode is unspecified */
    public static final ELTMqHandleMode UNSPECIFIED = new ELTMqHandleMode("UNSPECIFIED");

    /**
     * Static factory method that returns {@link ELTMqHandleMode} object
     * represented by the value of a boolean argument.
     *
     * @param flag boolean value, true if mode is on
     * @return {@link ELTMqHandleMode#ON} if flag is true, or {@link ELTMqHandleMode#OFF} if false.
     */
    public static ELTMqHandleMode getMode(boolean flag) {
        // Never returns UNSPECIFIED; that mode can only be reached through the constant itself.
        if (flag) {
            return ON;
        }
        return OFF;
    }

    /** Private constructor. */
    private ELTMqHandleMode(String name) {
        super(name);
    }
}
