package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * <code>ELTCmdPing</code> is an implementation of the
 * <code>ICmdHandler</code> for pinging the connection.
 */
public class ELTCmdPing extends ELTCmdSelfRegistrar implements ICmdHandler {

    /**
     * The commands for the ping command.
     */
    public static final String COMMAND = "pingConnection";

    /**
     * The command aliases for the ping command.
     */
    public static final String[] COMMAND_ALIASES = { "ping" };

    /**
     * Returns the cmd description.
     */
    public static final String DESCRIPTION = 
        "Ping connection by sending test request." + '\n' + 
        "Usage: " + COMMAND + " <connectionName|connectionMask>";

    /**
     * Returns the cmd name.
     */
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Returns the cmd description.
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Returns the cmd aliases.
     */
    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    /**
     * Is invoked when a command matching the name provided by <code>getCommand()</code>
     * method is entered in a command interpeter.
     */
    public int commandEntered(final Writer out, final String command, final String[] parameters) {

        Writer outputWriter = out;
        // Only a missing name is rejected, with exit code 0; parameters after the first are
        // ignored.
        if ((null == parameters) || (parameters.length < 1)) {
            UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
            return 0;
        }


        // Each connection matching the name or mask is pinged in turn, one at a time.
        new ELTAbstractConnectionVisitor() {
            @Override
            public void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException {
                try {
                    UtilityFunctions.writeln(
                        outputWriter,
                        connectionName + 
                            " - " + (getProxy().pingConnection(
                                getUserTicket(), 
                                connectionName, 
                                3000
                            ) ? "OK" : "FAILED"));
                } catch (Exception processedException) {
                    // The error text and stack trace go to the command output, and the remaining
                    // connections are still pinged.
                    UtilityFunctions.writeln(
                        outputWriter,
                        "Failed to ping connection " + connectionName + ": ");
                    processedException.printStackTrace(
                        new PrintWriter(outputWriter, true)
                    );
                }
            }
        }.walkThroughConnectionsByMask(parameters[0]);

        return 0;
    }

}
