package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.util.IAutonomicCmdHandler;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.ICmdRegistry;

/**
 * This class simplifies the process of registration inside command registries
 * in all its descendants.
 *
 * Note that for getDescription() and getCommandAliases() it returns null. Subclass should override
 * these methods if aliases and description are needed.
 *
 */
public abstract class ELTCmdSelfRegistrar implements IAutonomicCmdHandler, ICmdHandler {

    public String getDescription() {
        return null;
    }

    public String[] getCommandAliases() {
        return null;
    }

    /**
     * A null registry is ignored, so registration is a no-op instead of a NullPointerException.
     */
    public void registerInGroupHandler(ICmdRegistry registry) {
        if (null != registry) {
            registry.registerCmdHandler(getCommand(), this, getDescription(), getCommandAliases());
        }
    }
}
