/*
 * Implements the hidden console command that initializes the MQ gate from an XML configuration
 * resource, and supplies the static init step that the reinit command reuses. commandEntered does
 * nothing when no argument is given. When the gate is already initialized it refuses to initialize
 * again and prints the current configuration instead. Any error is printed to the command's
 * writer.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqSystem;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.PrintWriter;
import java.io.Writer;

public class ELTMqCmdGateInit extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
    public static final String COMMAND = "init";
    public static final String COMMAND_ALIASES[] = {"i"};
    public static final String USAGE = "Usage: " + COMMAND + " file://pathToConfig";
    public static final String DESCRIPTION = "Inits MQ gate with config from xml file.\n" + USAGE;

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
            if (null != args && args.length >= 1) {
                if (!ELTMqSystem.isInitialized()) {
                    init(args[0]);
                    UtilityFunctions.writeln(out, "done!");
                } else {
                    UtilityFunctions.writeln(out, "MQ gate already initialized with config:\n" + ELTMqSystem.getInstance().getConfig().toString());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(new PrintWriter(out, true));
        }

        return 0;
    }

    /**
     * Loads the resource bytes, decodes them with the platform default charset, parses them as XML
     * and hands the result to ELTMqSystem.initialize; any failure propagates to the caller.
     */
    static void init(String pathToConfig) throws Throwable {
        ResourceLoader resourceLoader = ResourceLoader.getInstance();
        byte[] configAsXml = resourceLoader.load(pathToConfig);
        ELTMqSystem.initialize(XMLData.valueOf(new String(configAsXml)));
    }

}
