/*
 * Groups the MQ subcommands under the "mq" command. It extends CmdGroupHandler but forwards
 * command dispatch and handler registration to an ELTCmdGroupHandler delegate. A shared default
 * instance is created when the class loads, and it can attach itself under "mq" to an interpreter
 * or to another group handler.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.ICmdHandler;

import java.io.Writer;

public class ELTMqCmdGroupHandler extends CmdGroupHandler {
    public static final String COMMAND = "mq";
    public static final String COMMAND_ALIASES[] = {"mq"};
    public static final String DESCRIPTION = "FIXEngine MQ gate command group" + "\n"
            + "Usage: " + COMMAND + " <sub_command> [<parameters>]";

    private ELTCmdGroupHandler delegate = new ELTCmdGroupHandler();

    private static ELTMqCmdGroupHandler defaultInstance = new ELTMqCmdGroupHandler();

    public int commandEntered(Writer out, String command, String[] args) throws IllegalArgumentException {
        return delegate.commandEntered(out, command, args);
    }

    public void registerCmdHandler(String command, ICmdHandler cmdHandler, String description, String[] commandAliases) {
        // Registrations made while the delegate field is still null are dropped instead of
        // failing.
        if (delegate != null) {
            delegate.registerCmdHandler(command, cmdHandler, description, commandAliases);
        }
    }

    public void unregisterCmdHandler(String command) {
        delegate.unregisterCmdHandler(command);
    }

    public static final ELTMqCmdGroupHandler getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * A null interpreter is ignored, and registerInGroupHandler below treats a null group handler
     * the same way.
     */
    public final void registerInInterpreter(CmdInterpreter cmdInterpreter) {
        if (cmdInterpreter != null) {
            cmdInterpreter.registerCmdHandler(COMMAND, this, DESCRIPTION, COMMAND_ALIASES);
        }
    }

    public final void registerInGroupHandler(CmdGroupHandler cmdGroupHandler) {
        if (cmdGroupHandler != null) {
            cmdGroupHandler.registerCmdHandler(COMMAND, this, DESCRIPTION, COMMAND_ALIASES);
        }
    }
}
