/*
 * Implements a hidden console command that tears down the MQ gate and initializes it again from
 * the given XML resource, reusing ELTMqCmdGateInit.init.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqSystem;
import com.zalrizo.util.IHiddenCmdHandler;

import java.io.PrintWriter;
import java.io.Writer;

public class ELTMqCmdGateReinit extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
    public static final String COMMAND = "reinit";
    public static final String COMMAND_ALIASES[] = {"ri"};
    public static final String USAGE = "Usage: " + COMMAND + " file://pathToConfig";
    public static final String DESCRIPTION = "Reinit MQ gate with config from provided xml file.\n" + USAGE;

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
            if(args != null && args.length >= 1) {
                // Uninitializes before loading the new config, so init does not find the gate
                // already set up. If loading or parsing fails, this command does not set the gate
                // up again and the error is printed. Without an argument nothing happens.
                ELTMqSystem.uninitialize();
                ELTMqCmdGateInit.init(args[0]);
            }
        }
        catch(Throwable t) {
            t.printStackTrace(new PrintWriter(out, true));
        }

        return 0;
    }
}
