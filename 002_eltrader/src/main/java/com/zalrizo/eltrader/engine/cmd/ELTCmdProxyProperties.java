package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.IELTEngineManager;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;

/**
 * <code>ELTCmdProxyProperties</code> displays properties of specified engine proxy 
 * or of proxy which is installed in this process if no proxy name is specified.
 */
public class ELTCmdProxyProperties extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {

    /**
     * The command name.
     */
    public static final String COMMAND = "proxyProperties";

    /**
     * The command usage message.
     */
    private static final String USAGE = 
        "Usage: " + COMMAND + " [<proxyName|proxyMask>]";


    /**
     * Returns the cmd description.
     * 
     */
    public static final String DESCRIPTION = 
    	"Displays engine proxy properties. Without parameters shows this process proxy's properties." + '\n' + USAGE;

    /**
     * Returns the cmd name.
     * @return the cmd name.
     */
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Returns the cmd description.
     * @return the cmd description.
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Is invoked when a command matching the name provided by <code>getCommand()</code>
     * method is entered in a command interpeter.
     */
    public int commandEntered(final Writer out, final String command, final String[] parameters) {
        // The system ticket is used here, not the current user's ticket as in the other connection
        // commands.
        IELTEngineManager engineManager = ELTSystem.getEngineManager();
        UserTicket userTicket = UserTicket.getSystemTicket();
        try {
            // Exactly one parameter selects proxies by name or mask; no parameters, or more than
            // one, fall back to this process's own proxy.
            if (parameters != null && parameters.length == 1) {
                String proxyNameOrMask = parameters[0];
                boolean foundProxy= false;
                String proxyNames[] = engineManager.getEngineProxyNameList(userTicket);
                for (int i = 0; i < proxyNames.length; i++) {
                    String proxyName = proxyNames[i];
                    // Every proxy matching the mask is printed, so one mask can produce several
                    // property blocks.
                    if (UtilityFunctions.isStringLike(proxyName, proxyNameOrMask)) {
                        foundProxy = true;
                        UtilityFunctions.writeln(out,
                        	engineManager.getEngineProxyProperties(userTicket, proxyName).stringValue(true, false));
                    }
                }
                // An unmatched mask is only reported as text and still returns 0.
                if (!foundProxy) {
                	UtilityFunctions.writeln(out, "There is no proxy matching pattern: '" + proxyNameOrMask + "'.");
                }
            } else {
                UtilityFunctions.writeln(out,
                	engineManager.getEngineProxyProperties(userTicket, ELTSystem.getEngineProxy().getComponentName())
                	.stringValue(true, false));
            }
            return 0;
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(e);
            return 1;
        }
    }

}
