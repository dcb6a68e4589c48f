/*
 * Implements a hidden console command that uninitializes the MQ gate and reports "done!", printing
 * any error to the command's writer instead; arguments are ignored.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqSystem;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

public class ELTMqCmdGateUninit extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
    public static final String COMMAND = "uninit";
    public static final String COMMAND_ALIASES[] = {"ui"};
    public static final String USAGE = "Usage: " + COMMAND;
    public static final String DESCRIPTION = "Unints MQ gate.\n" + USAGE;

    public String getCommand() {
        return COMMAND;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    public int commandEntered(Writer out, String command, String[] args) {
        try {
            // Called whether or not the gate is currently initialized, since this class does no
            // check first.
            ELTMqSystem.uninitialize();
            UtilityFunctions.writeln(out, "done!");

        } catch (Throwable t) {
            t.printStackTrace(new PrintWriter(out, true));
        }

        return 0;
    }
}
