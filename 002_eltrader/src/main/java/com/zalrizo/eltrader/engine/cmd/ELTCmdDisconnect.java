/*
 * Implements the "disconnect" command (alias "d"), which drops every connection matching a name or
 * mask. The first argument is the mask, and the remaining ones are parsed by CmdArgParser, whose
 * only valid option is "force". An anonymous ELTAbstractConnectionVisitor then calls the engine
 * proxy for each match, making either a forced stop or a normal disconnect with the reason "manual
 * disconnect".
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;

public class ELTCmdDisconnect extends ELTCmdSelfRegistrar implements ICmdHandler
{
    public static final String COMMAND = "disconnect";

    public static final String[] COMMAND_ALIASES = { "d" };

    public static final String USAGE =
            "Usage: " + COMMAND + " <connectionName|connectionMask> [-force]";

    public static final String DESCRIPTION =
            "Drop a connection.\n" +
            USAGE;

    public static final int REQUIRED_ARGS_COUNT = 1;
    public static final String FORCE = "force";

    public String getCommand()
    {
        return COMMAND;
    }
    
    public String getDescription()
    {
        return DESCRIPTION;
    }
    
    public String[] getCommandAliases()
    {
        return COMMAND_ALIASES;
    }

    /**
     * Always returns 0, including when the usage text is printed for missing arguments or
     * unrecognised options.
     */
    public int commandEntered (
            final Writer writer, String command, String[] args)
    {
        final Writer finalWriter = writer;
        final String connectionMask;
        CmdArgParser parser;
        if (args != null && args.length >= REQUIRED_ARGS_COUNT)
        {
            connectionMask = args[0];
            // Options are parsed from everything after the mask; with only a mask, the parser gets
            // an empty array.
            parser = new CmdArgParser (Arrays.copyOfRange (args, REQUIRED_ARGS_COUNT, args.length));
            HashMap <String, int[]> validOptions = new HashMap <String, int[]> (1);
            // "force" is registered with metadata {0, 0} as the only valid option, so any other
            // option makes isValid() false and the usage text is printed.
            validOptions.put (FORCE, new int[] {0, 0});
            parser.setValidOptionMetaData (validOptions);
        }
        else
        {
            connectionMask = null;
            parser = null;
        }
        if (connectionMask == null || parser == null || !parser.isValid ())
        {
            UtilityFunctions.writeln (writer, USAGE);
        }
        else
        {
            final boolean forceDisconnect = parser.isOptionSet (FORCE);
            new ELTAbstractConnectionVisitor ()
            {

                public void visitConnection (ELTConnectionName connName) throws ELTStopVisitingException
                {
                    try
                    {
                        // Forced mode calls forceDisconnect without checking the link. Normal mode
                        // checks isConnected only to choose the console message, since both of its
                        // branches then make the same disconnect call.
                        if (forceDisconnect)
                        {
                            UtilityFunctions.writeln (finalWriter,
                                    "Trying to forcedly stop the connection " + connName + "...");
                            getProxy ().forceDisconnect (
                                    getUserTicket (), connName);
                            UtilityFunctions.writeln (finalWriter, "...done");
                            
                        }
                        else
                        {
                            if (getProxy ().isConnected (getUserTicket (), connName))
                            {
                                UtilityFunctions.writeln (finalWriter,
                                        "Trying to stop the connection " + connName + "...");
                                getProxy ().disconnect (
                                        getUserTicket (), connName, "manual disconnect");
                                UtilityFunctions.writeln (finalWriter, "...done");
                            }
                            else
                            {
                                UtilityFunctions.writeln (finalWriter, "Connection "
                                        + connName + " is not connected yet. Forcing disconnection ...");
                                getProxy ().disconnect (getUserTicket (), connName, "manual disconnect");
                                UtilityFunctions.writeln (finalWriter, "...done");
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // Catching Throwable keeps a failure on one connection inside
                        // visitConnection and prints it to the console as a stack trace.
                        e.printStackTrace (new PrintWriter (finalWriter, true));
                    }
                }
            }.walkThroughConnectionsByMask(connectionMask);
        }
        return 0;
    }
}
