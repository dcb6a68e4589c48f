/*
 * Implements the "connect" console command. With one argument, it treats the argument as a
 * connection name or mask and connects each matching connection that is known and not yet
 * connected. With three arguments, it expects the connection name, -serverName and a value, and
 * connects with a logon message that carries the server name. Both paths set the
 * "ignoreHolidaysSchedule" local config to true before connecting and clear the local config in a
 * finally block, even when the connection attempt fails.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

public class ELTCmdConnect
    extends ELTCmdSelfRegistrar implements ICmdHandler
{
	
    public static final String COMMAND = "connect";
    
    /**
     * Declares a single alias, the empty string.
     */
    public static final String[] COMMAND_ALIASES = new String[] {""};
    
    public static final String OPT_SERVER = "-serverName";

	public static final String USAGE =
            "Usage: " + COMMAND
            + " <connectionName[ " + OPT_SERVER +
             " <\"Server Name\">]|connectionMask>";
    public static final String DESCRIPTION =
            "Establish connection.\n" + USAGE;

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public String[] getCommandAliases()
    {
        return COMMAND_ALIASES;
    }

    @Override
    public int commandEntered(
        final Writer writer,
        String commandName, 
        final String[] args)
    {
        // Missing arguments print the usage and return 0; the connect paths return 1 once an
        // attempt has been made.
        if (args == null || args.length < 1) {
            UtilityFunctions.writeln(writer,
                                     USAGE);
            return 0;
        }
        else if (args.length == 1) {
            // Each connection matching the mask is handled on its own; an exception is printed to
            // the writer, and the local config is still cleared before the next match.
            new ELTAbstractConnectionVisitor()
            {
                @Override
                public void visitConnection(ELTConnectionName connectionName)
                        throws ELTStopVisitingException
                {
                    try {
                        if (ELTCmdConnect.shouldConnect(getProxy(), getUserTicket(), connectionName, writer)) {
                            getProxy().setLocalConfig("ignoreHolidaysSchedule", Boolean.toString(true));
                            UtilityFunctions.writeln(
                                writer, 
                                "Trying to establish connection " + 
                                    connectionName + "...");
                            getProxy().connect(
                                getUserTicket(),
                                connectionName);
                            UtilityFunctions.writeln(writer, "...done");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace(
                            new PrintWriter(writer, true));
                    } finally {
                        getProxy().clearLocalConfig();
                    }
                }
            }.walkThroughConnectionsByMask(args[0]);
            return 1;
        } else if (args.length == 3) {
            connectToServer(ELTEngineProxy.getInstance(), UserTicket.getSystemTicket(), args, writer);
            return 1;
        }
        UtilityFunctions.writeln(writer, USAGE);
        return 0;
    }

    /**
     * Returns false with a message when the name is unknown or already connected. The list is
     * sorted first because binarySearch needs a sorted array.
     */
    static boolean shouldConnect(ELTEngineProxy engineProxy, UserTicket userTicket, ELTConnectionName connectionName, Writer writer)
            throws Exception {
        ELTConnectionName[]
                connectionList =
                engineProxy.getConnectionNameList(userTicket);
        Arrays.sort(connectionList);

        if (Arrays.binarySearch(connectionList, connectionName) < 0) {
            UtilityFunctions.writeln(writer,
                    "Unknown connection '" + connectionName + "'.");
            return false;
        }
        else {
            if (engineProxy.isConnected(userTicket, connectionName)) {
                UtilityFunctions.writeln(writer,
                        connectionName + " is already connected.");
                return false;
            }
        }
        return true;
    }

    static void connectToServer(ELTEngineProxy engineProxy, UserTicket userTicket, String[] args, Writer writer) {
        try {
            ELTConnectionName connectionName = new ELTConnectionName(args[0]);
            if (!shouldConnect(engineProxy, userTicket, connectionName, writer)) {
                return;
            }

            String serverName = extractServerName(args);
            // An empty result also covers a wrong option name, since extractServerName returns ""
            // whenever args[1] is not -serverName.
            if (serverName.isEmpty()) {
                UtilityFunctions.writeln(writer,
                        "Non-empty value is expected for '" + OPT_SERVER + "' option.");
                return;
            }
            engineProxy.setLocalConfig("ignoreHolidaysSchedule", Boolean.toString(true));

            // The logon message is built for the connection's protocol version; a null result ends
            // the command with a message, and the finally block still clears the local config.
            ELTMessage logon = ELTMessageFactory.createMessage(ELT.MSGTYPE_LOGON, ELTEngineUtil.getProtocolVersion(connectionName));
            if (logon == null) {
                UtilityFunctions.writeln(writer,
                        "Failed to create logon message for '" + connectionName + "' connection (needed to connect to server '" + serverName + "').");
                return;
            }
            // The server name goes into field 16583 of the logon message passed to connect.
            logon.setFieldValue(16583, serverName);

            UtilityFunctions.writeln(
                    writer,
                    "Trying to establish connection " +
                            connectionName + " to server '" + serverName + "' ...");

            engineProxy.connect(userTicket, connectionName, logon);

            UtilityFunctions.writeln(writer, "...done");
        }
        catch (Exception e) {
            e.printStackTrace(new PrintWriter(writer, true));
        }
        finally {
            engineProxy.clearLocalConfig();
        }
    }

    private static String extractServerName(String[] args) {
        // The option name is matched without regard to case, so "-servername" is accepted as well.
        if (args[1].equalsIgnoreCase(OPT_SERVER)) {
            String serverName = args[2];
            if (serverName == null) return "";
            else {
                return serverName;
            }
        }
        return "";
    }
}
