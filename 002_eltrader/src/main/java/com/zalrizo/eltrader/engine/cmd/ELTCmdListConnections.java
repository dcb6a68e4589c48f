package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;
import java.util.Arrays;

/**
 * <code>ELTCmdListConnections</code> is an implementation of the
 * <code>ICmdHandler</code>, which prints all registered connection names.
 */
public class ELTCmdListConnections extends ELTCmdSelfRegistrar implements ICmdHandler {
    
    /**
     * The commands for the connections list command.
     */
    public static final String COMMAND = "listConnections";
    
    /**
     * The command aliases for the connections list command.
     */
    public static final String[] COMMAND_ALIASES = { "lc" };
    
    /**
     * Command usage.
     */
    private static final String USAGE = "Usage: " + COMMAND + " [<connectionMask>]";
    
    /**
     * Returns the cmd description.
     */
    public static final String DESCRIPTION =
        "Prints all registered connection names." + '\n' + USAGE;
    
    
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
     * @param out the writer to write command output to
     * @param command the command entered
     * @param parameters the command parameters
     * @return shell error code which can be zero if the cmd handled successfully or
     *         anything else otherwise
     */
    public int commandEntered(final Writer out, final String command, final String[] parameters) {
        // With no arguments every connection is listed; only the first parameter is used as the
        // mask and any further ones are ignored.
        String mask = (parameters.length == 0) ? WILDCARD_MASK : parameters[0];
        ELTConnectionName[] names = ELTAbstractConnectionVisitor.getConnectionNamesByMask(mask);
        // Both a null and an empty result are reported as plain text with exit code 0, because
        // finding nothing is not treated as a failure.
        if ((names == null) || (names.length == 0)) {
            UtilityFunctions.writeln(
                out,
                mask.equals(WILDCARD_MASK) ?
                    "No registered connections" : "No connections matching the '" + mask + "' mask");
            return 0;
        }
        // Names are sorted so the output order does not depend on the order of registration.
        Arrays.sort(names);
        
        // Any failure while querying or writing stops the listing part way, logs the error and
        // returns 1; lines already written stay written.
        try {
            for (ELTConnectionName name : names) {
                UtilityFunctions.writeln(
                    out, name + "\t" + describeConnectionState(name));
            }
            return 0;
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(e);
        }
        return 1;
    }

    
    /**
     * Mask matching all connections.
     */
    private static final String WILDCARD_MASK = String.valueOf('*');

    
    /**
     * Returns the connection state text representation.
     * @param connectionName the connection name to return the state for
     * @return the connection state text representation
     * @throws Exception when the connection state can't be determined
     */
    private static String describeConnectionState(final ELTConnectionName connectionName)
    throws Exception {
        StringBuilder result = new StringBuilder("[");
        // The two connection exceptions are turned into text here, so only other errors reach the
        // caller and abort the whole listing.
        try {
            ELTConnectionState state = ELTSystem.getEngineProxy().getConnectionState(
                GlobalSystem.getUserTicket(), connectionName);
            // Order matters: unavailable wins over everything, and a live connection reports
            // "connected" even if it is also in standby, maintenance or on hold. Only the first
            // matching state is shown.
            if (state.isUnavailable()) {
                result.append("unavailable");
            }
            else if (ELTSystem.getEngineProxy().isConnected(
                GlobalSystem.getUserTicket(), connectionName)) {
                result.append("connected");
            }
            else if (state.isStandby()) {
                result.append("standby");
            }
            else if (state.isMaintenance()) {
                result.append("maintenance");
            }
            else if (state.isOnHold()) {
                result.append("on hold");
            }
            else {
                result.append("disconnected");
            }
            // Muting is reported in addition to the main state, e.g. "[connected, muted]".
            if (state.isMuted()) {
                result.append(", ").append("muted");
            }
        } catch (ELTConnectionUnavailableException ignore) {
            result.append("unavailable");
        } catch (ELTConnectionUnknownException ignore) {
            result.append("unknown connection");
        }
        result.append("]");
        return result.toString();
    }
    
}
