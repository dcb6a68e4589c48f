/*
 * Handles the putOnHold command, which reports and optionally changes the on-hold state of the
 * connections selected by a name or mask. After the parameters are checked and turned into two
 * flags, an anonymous ELTAbstractConnectionVisitor puts each connection on hold or removes it from
 * hold, then queries the proxy for the current state and reason and writes one line per
 * connection.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * <code>ELTCmdPutOnHold</code> is an implementation of the
 * <code>ICmdHandler</code> for controlling "onHold" modes.
 */
public class ELTCmdPutOnHold extends ELTCmdSelfRegistrar implements ICmdHandler {

    /**
     * ON mode.
     */
    private static final String ON_MODE = "on";

    /**
     * OFF mode.
     */
    private static final String OFF_MODE = "off";

    /**
     * The command name.
     */
    public static final String COMMAND = "putOnHold";

    /**
     * The command aliases.
     */
    public static final String[] COMMAND_ALIASES = { "poh" };

    /**
     * The command usage message.
     */
    public static final String USAGE = 
        "Usage: " + COMMAND + 
            " <connectionName|connectionMask> [on|off] [hold reason]";


    /**
     * Returns the cmd description.
     * 
     */
    public static final String DESCRIPTION = 
        "Displays state and controls 'onHold' mode for connections." + '\n' + USAGE;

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
     * Invoked when a command matching the name provided by <code>getCommand()</code>
     * method is entered in a command interpeter.
     */
    public int commandEntered(
        final Writer out, final String command, final String[] parameters) {

        Writer outputWriter = out;
        // Accepts one to three parameters; outside that range it prints this message and returns
        // 0.
        if ((null == parameters) ||
            (parameters.length < 1) || (parameters.length > 3)) {
            UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
            return 0;
        }

        boolean changeMode = false, newMode = false;
        if (parameters.length >= 2) {
            // The mode word is compared case-insensitively; "on" gives changeMode and newMode both
            // true, "off" gives changeMode true and newMode false.
            if (ON_MODE.equalsIgnoreCase(parameters[1]) ||
                OFF_MODE.equalsIgnoreCase(parameters[1])) {
                changeMode = true;
                newMode = ON_MODE.equalsIgnoreCase(parameters[1]);
            } else {
                // An unrecognised mode word prints the usage and returns 1, so no connection is
                // changed.
                UtilityFunctions.writeln(out, 
                    "Wrong parameters.Usage: " + USAGE);
                return 1;
            }
        }

        // Final copies of the reassigned flags, so the anonymous visitor can capture them.
        final boolean newMode_fin = newMode, changeMode_fin = changeMode;
        // The hold reason is null unless a third parameter is given.
        final String holdReason = (parameters.length > 2) ? parameters[2] : null;

        new ELTAbstractConnectionVisitor() {
            @Override
            public void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException {
                try {
                    // Without an on/off parameter this block is skipped and the command only
                    // reports.
                    if (changeMode_fin) {
                        if (newMode_fin) {
                            getProxy().putOnHold(
                                getUserTicket(), connectionName, holdReason);
                        } else {
                            getProxy().removeFromHold(getUserTicket(), connectionName);
                        }
                    }
                    StringBuffer stringBuffer = new StringBuffer(1000);
                    stringBuffer.append(connectionName.getName());
                    stringBuffer.append(" - is");
                    // State is read after the change, producing lines like "FEED1 - is on hold.
                    // Reason: audit" or "FEED1 - is NOT on hold. ".
                    boolean isHold = getProxy().isOnHold(getUserTicket(), connectionName);
                    if (!isHold) {
                        stringBuffer.append(" NOT");
                    }

                    stringBuffer.append(" on hold. ");
                    if (isHold) {
                        stringBuffer.append("Reason: ");
                        stringBuffer.append(
                            getProxy().getHoldReason(getUserTicket(), connectionName));
                    }
                    UtilityFunctions.writeln(
                        outputWriter, stringBuffer.toString());
                } catch (Exception processedException) {
                    // A failing proxy call abandons this connection's line and prints the stack
                    // trace to the command output instead; the exception does not leave
                    // visitConnection.
                    processedException.printStackTrace(
                        new PrintWriter(outputWriter, true)
                    );
                }
            }
        }.walkThroughConnectionsByMask(parameters[0]);

        // Returns 0 even if some connections failed.
        return 0;

    }

}
