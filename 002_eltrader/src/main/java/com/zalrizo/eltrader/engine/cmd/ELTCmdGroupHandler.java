package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.CmdInterpreter;

/**
 * <code>ELTCmdGroupHandler</code> is an implementation of the basic funtions for
 * handling engine-related commands.
 */
public class ELTCmdGroupHandler extends CmdGroupHandler {
    
    /**
     * The name of the engine commands group.
     */
    public static final String COMMAND = "engine";
    
    /**
     * The command aliases for the engine commands group.
     */
    public static final String[] COMMAND_ALIASES = {"eng"};
    
    /**
     * Returns engine commands group description.
     */
    public static final String DESCRIPTION =
        "FIXEngine command group" + '\n' + 
        "Usage: engine <sub_command> [<parameters>]";
    
    
    /**
     * One shared handler is created when the class loads, so every caller of getDefaultInstance
     * gets the same object.
     */
    private static ELTCmdGroupHandler defaultInstance = new ELTCmdGroupHandler();
    /**
     * Returns the default instance of the <code>ELTCmdGroupHandler</code>.
     * @return the default instance of the <code>ELTCmdGroupHandler</code>
     */
    public static final ELTCmdGroupHandler getDefaultInstance() {
        return defaultInstance;
    }
    
    
    /**
     * Registers engine commands entry in the supplied command interpreter.
     * @param interpreter the command interpreter to register this commands entry in
     */
    public final void registerInInterpreter(final CmdInterpreter interpreter) {
        // A null interpreter is ignored without error; the engine group is then simply not
        // registered.
        if (interpreter != null) {
            // The group is registered under "engine" and also reachable as "eng"; sub-commands are
            // dispatched by the parent CmdGroupHandler.
            interpreter.registerCmdHandler(COMMAND, this, DESCRIPTION, COMMAND_ALIASES);
        }
    }
    
}
