/*
 * Handles the mute command: it validates one to three parameters, optionally mutes or unmutes the
 * connections selected by the first parameter, and prints each one's mute state. The
 * per-connection work sits in an anonymous ELTAbstractConnectionVisitor whose visitConnection
 * changes the state first and then reads it back from the proxy, so the output shows the result of
 * the change.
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
 * <code>ELTCmdMute</code> is an implementation of the
 * <code>ICmdHandler</code> for muting a connection and getting 
 * mute state.
 */
public class ELTCmdMute extends ELTCmdSelfRegistrar implements ICmdHandler {

    /**
     * ON mode.
     */
    private static final String ON_MODE = "on";

    /**
     * OFF mode.
     */
    private static final String OFF_MODE = "off";

    /**
     * The commands for the mute command.
     */
    public static final String COMMAND = "mute";

    /**
     * The command aliases for the mute command.
     */
    public static final String[] COMMAND_ALIASES = { "m" };

    /**
     * Command usage.
     */
    public static final String USAGE = 
        "Usage: " + COMMAND + " <connectionName|connectionMask> [on|off] [mute reason]";

    /**
     * Returns the cmd description.
     */
    public static final String DESCRIPTION = 
        "Displays state and controls 'mute' mode for connections." + '\n' + USAGE;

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
    public int commandEntered(
        final Writer out, final String command, final String[] parameters) {

        Writer outputWriter = out;
        // None, a null array, or more than three parameters print this message and return 0
        // without visiting any connection.
        if ((null == parameters) ||
            (parameters.length < 1) || (parameters.length > 3)) {
            UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
            return 0;
        }

        boolean changeMode = false, newMode = false;
        if (parameters.length >= 2) {
            // A case-insensitive "on" or "off" sets changeMode; newMode is true only for "on", so
            // "OFF" unmutes.
            if (ON_MODE.equalsIgnoreCase(parameters[1]) ||
                OFF_MODE.equalsIgnoreCase(parameters[1])) {
                changeMode = true;
                newMode = ON_MODE.equalsIgnoreCase(parameters[1]);
            } else {
                // Any other second word prints the usage and returns 1 before any connection is
                // touched.
                UtilityFunctions.writeln(out, 
                    "Wrong parameters.Usage: " + USAGE);
                return 1;
            }
        }

        // Final copies let the anonymous visitor capture the reassigned flags.
        final boolean newMode_fin = newMode, changeMode_fin = changeMode;
        // Without a third parameter the reason passed to mute is null, unlike the empty string the
        // maintenance command passes.
        final String muteReason = (parameters.length > 2) ? parameters[2] : null;

        new ELTAbstractConnectionVisitor() {
            @Override
            public void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException {
                try {
                    if (changeMode_fin) {
                        // True mutes with the reason, false unmutes; with no on/off parameter
                        // neither call is made.
                        if (newMode_fin) {
                            getProxy().mute(
                                getUserTicket(), connectionName, muteReason);
                        } else {
                            getProxy().unmute(getUserTicket(), connectionName);
                        }
                    }
                    StringBuffer stringBuffer = new StringBuffer(1000);
                    stringBuffer.append(connectionName.getName());
                    stringBuffer.append(" - is");
                    // Read after any change so the line reflects the new state, e.g. "FEED1 - is
                    // NOT muted. " or "FEED1 - is muted. Reason: test".
                    boolean isMute = getProxy().isMuted(getUserTicket(), connectionName);
                    if (!isMute) {
                        stringBuffer.append(" NOT");
                    }

                    stringBuffer.append(" muted. ");
                    if (isMute) {
                        stringBuffer.append("Reason: ");
                        stringBuffer.append(
                            getProxy().getMuteReason(getUserTicket(), connectionName));
                    }
                    UtilityFunctions.writeln(
                        outputWriter, stringBuffer.toString());
                } catch (Exception processedException) {
                    // Any failure, including from mute or unmute, skips the state line and prints
                    // the stack trace to the command output through an autoflushing PrintWriter,
                    // keeping the exception inside visitConnection.
                    processedException.printStackTrace(
                        new PrintWriter(outputWriter, true)
                    );
                }
            }
        }.walkThroughConnectionsByMask(parameters[0]);


        // Returns 0 even when some connections failed.
        return 0;
    }

}
