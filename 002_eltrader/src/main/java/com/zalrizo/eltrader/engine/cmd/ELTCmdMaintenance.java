/*
 * Handles the maintenance command: it checks the parameters, decides whether to switch maintenance
 * mode on or off, then walks the connections selected by the first parameter. For each connection
 * an anonymous ELTAbstractConnectionVisitor first sets and then shows the mode, so the printed
 * state follows any change just made. A failure for one connection is written to the output and
 * does not end the command.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.eltrader.engine.IELTEngineManager;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;

/**
 * <code>ELTCmdMaintenance</code> is an implementation of the
 * <code>ICmdHandler</code> for controlling maintenance modes.
 */
public class ELTCmdMaintenance extends ELTCmdSelfRegistrar {
    /**
     * ON mode.
     */
    private static final String ON_MODE = "on";

    /**
     * OFF mode.
     */
    private static final String OFF_MODE = "off";

    /**
     * Command. 
     */
    private static final String MAINTENANCE_KEYWORD = "maintenance";

    /**
     * Command aliases.
     */
    private static final String[] COMMAND_ALIASES = {
        "mnt"
    };

    /**
     * Command usage.
     */
    private static final String USAGE = 
        "Usage: " + MAINTENANCE_KEYWORD + " <connectionName|connectionMask> [on|off] [maintenance reason]";

    /**
     * Returns the cmd description.
     */
    private static final String DESCRIPTION = 
        "Displays state and controls '" + MAINTENANCE_KEYWORD +
        "' mode for connections." + '\n' + USAGE;

    /**
     * Returns the cmd name.
     */
    public String getCommand() {
        return MAINTENANCE_KEYWORD;
    }
    /**
     * Returns the cmd description.
     * @return the cmd description.
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Returns the cmd aliases.
     * @return the cmd aliases.
     */
    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    /**
     * Is invoked when a command matching the name provided by <code>getCommand()</code>
     * method is entered in a command interpeter.
     */
    public int commandEntered(
        final Writer out, final String command, final String[] parameters) 
        throws IllegalArgumentException {

        Writer outputWriter = out;
        // One to three parameters are accepted; none, a null array or more than three all print
        // this message and return 0 without visiting any connection.
        if ((null == parameters) ||
            (parameters.length < 1) || (parameters.length > 3)) {
            UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
            return 0;
        }

        // With only a name or mask both flags stay false, so the command just reports the current
        // mode.
        boolean changeMode = false, newMode = false;
        if (parameters.length >= 2) {
            if (ON_MODE.equalsIgnoreCase(parameters[1]) ||
                OFF_MODE.equalsIgnoreCase(parameters[1])) {
                changeMode = true;
                // Matching is case-insensitive: "ON" sets newMode true, "Off" sets it false, and
                // both set changeMode.
                newMode = ON_MODE.equalsIgnoreCase(parameters[1]);
            } else {
                // Any other second word, such as "yes", prints the usage and returns 1 before any
                // connection is visited.
                UtilityFunctions.writeln(out, 
                    "Wrong parameters.Usage: " + USAGE);
                return 1;
            }
        }

        // The anonymous visitor can only capture final or effectively final locals, and changeMode
        // and newMode are reassigned above, so it reads these final copies.
        final boolean newMode_fin = newMode, changeMode_fin = changeMode;
        // The reason comes only from the third parameter; without one an empty string is passed to
        // setMaintenanceMode.
        final String maintenanceReason = (parameters.length > 2) ? parameters[2] : "";

        new ELTAbstractConnectionVisitor() {
            @Override
            public void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException {
                setMaintenanceMode(connectionName);
                showMaintenanceMode(connectionName);
            }

            void setMaintenanceMode(ELTConnectionName connectionName) {
                try {
                    if (changeMode_fin) {
                        // One call covers both directions: newMode_fin true switches maintenance
                        // on with the reason, false switches it off.
                        getProxy().setMaintenanceMode(
                            getUserTicket(), 
                            connectionName, 
                            newMode_fin, 
                            maintenanceReason);
                    }
                } catch (ELTEngineException ee) {
                    // Proxy may not support maintenance mode; ignored.
                } catch (Exception e) {
                    // Other failures are written to the output, and visitConnection still goes on
                    // to showMaintenanceMode for the same connection.
                    UtilityFunctions.writeln(outputWriter, e.toString());
                }
            }

            void showMaintenanceMode(ELTConnectionName connectionName) {
                try {
                    boolean isMaintenance = false;
                    // This local shadows the captured reason, so the printed reason is the one
                    // read back, not the one just typed.
                    String maintenanceReason = null;
                    try {
                        isMaintenance = 
                            getProxy().isMaintenanceMode(getUserTicket(), connectionName);
                        maintenanceReason = 
                            getProxy().getMaintenanceReason(getUserTicket(), connectionName);
                    } catch (ELTEngineException ee) {
                        // If proxy does not support maintenance
                        // it will throw exception. Let's check
                        // directly engine manager.
                        IELTEngineManager engineManager = 
                            getProxy().getEngineManager();
                        // Reached when the proxy call throws ELTEngineException; the same two
                        // values are then asked of the proxy's engine manager.
                        isMaintenance = engineManager.isMaintenanceMode(connectionName);
                        maintenanceReason = engineManager.getMaintenanceReason(connectionName);
                    }
                    StringBuffer stringBuffer = new StringBuffer(1000);
                    stringBuffer.append(connectionName.getName()).append(
                        ": maintenance mode is ");
                    stringBuffer.append(isMaintenance ? "on" : "off").append('.');
                    // The reason is appended only when the mode is on and the reason is not blank,
                    // giving lines such as "FEED1: maintenance mode is on. Reason: upgrade" or
                    // "FEED1: maintenance mode is off."
                    if (isMaintenance && maintenanceReason.trim().length() > 0) {
                        stringBuffer.append(" Reason: ").append(
                            maintenanceReason);
                    }
                    UtilityFunctions.writeln(outputWriter, stringBuffer.toString());
                } catch (Exception e) {
                    // Caught here so the exception does not leave visitConnection.
                    UtilityFunctions.writeln(outputWriter, e.toString());
                }
            }
        }.walkThroughConnectionsByMask(parameters[0]);

        // Returns 0 after the walk, however many connections failed.
        return 0;

    }

}
