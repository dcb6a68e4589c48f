package com.zalrizo.appadmin;

import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;

/**
* An <code>AppAdminClient</code> instance is main console interpreter
* class. For complete, see also {@link CmdInterpreter} class.
*/
public final class AppAdminClient
{
    public static final String CFG_APPADMIN_CLIENT = "AppAdminClient";


/**
*
*  Command line arguments support
*
*/

    protected static final String OPTION_HELP = "h";
    protected static final String OPTION_CALL = "call";
    protected static final String OPTION_FILE = "file";
    protected static final String OPTION_LIST = "list";
    protected static final String OPTION_INTERACTIVE = "interactive";
    protected static final String OPTION_PREFIX = "prefix";

    /**
     * Each entry maps an option name to two ints read by CmdArgParser, used both for validation
     * and to print the usage line; bootstrapDataFile is the only one with a 1 in the second slot.
     */
    private static final HashMap<String, int[]> validOptionMetaData = new HashMap<String, int[]>(10, 1.0f);
    
    static
    {
        validOptionMetaData.put("bootstrapDataFile", new int[]{1, 1});
        validOptionMetaData.put("name", new int[]{1, 0});
        validOptionMetaData.put(OPTION_HELP, new int[]{0, 0});
        validOptionMetaData.put(OPTION_CALL, new int[]{1, 0});
        validOptionMetaData.put(OPTION_FILE, new int[]{1, 0});
        validOptionMetaData.put(OPTION_LIST, new int[]{0, 0});
        validOptionMetaData.put("type", new int[]{1, 0});
        validOptionMetaData.put(OPTION_INTERACTIVE, new int[]{0, 0});
        validOptionMetaData.put(OPTION_PREFIX, new int[]{1, 0});
    }
/**
*
*  Command handlers registration
*
*/

    protected static void registerCmdHandlers()
    {
        // Both handlers capture the AppAdmin current at this moment, so this must run after
        // GlobalSystem.initialize.
        GlobalSystem.getCmdInterpreter().registerCmdHandler("list", new AppAdminCommandGroup.ListCmdHandler(GlobalSystem.getAppAdmin()), "List of remote interpreters.\n" +
                                                                                                                                           "Usage: list");
        GlobalSystem.getCmdInterpreter().registerCmdHandler("call", new AppAdminCommandGroup.CallCmdHandler(GlobalSystem.getAppAdmin()), "call command on remote interpreter.\n" +
                                                                                                                                                  "Usage: call <interpreter name>[, <interpreter name>] <command text>");
    }

/**
*
*  Interpreter startup for supported modes
*
*/

    protected static void startInteractiveMode()
    {
        // Readiness is published before the interpreter starts so a launching process stops
        // waiting once help is printed.
        GlobalSystem.publishProcessIsReady();
        System.out.println(GlobalSystem.getCmdInterpreter().getHelp());
        GlobalSystem.getCmdInterpreter().start();
                // Current thread will wait while cmd interpreter works...
        try
        {
            // Joining the current thread never returns on its own; the process stays alive until
            // an interrupt or System.exit from the interpreter.
            Thread.currentThread().join();
        } catch (InterruptedException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

/**
*
*  Commands processing
*
*/

    private static void printUsage(String msgPrefix)
    {
        if (msgPrefix != null) System.out.println("Error: " + msgPrefix);
        System.out.println("Usage: java " + AppAdminClient.class.getName() + CmdArgParser.generateValidSyntax(validOptionMetaData));
    }

    public static void main(String[] args)
    {
        try
        {
            System.out.println("Command line params are: {");
            for(int i = 0; i < args.length; i++)
            {
                System.out.printf("  args[%d] = |%s|%n", i, args[i]);
            }
            System.out.println("}");

                // Initialize command line arguments support
            CmdArgParser cmdArgParser = new CmdArgParser(args);
            cmdArgParser.setValidOptionMetaData(validOptionMetaData);

                // We can operate in interactive mode only if this option has been defined AND there are no invalid arguments
            boolean interactiveMode = cmdArgParser.isValid() && cmdArgParser.isOptionSet(OPTION_INTERACTIVE);
                // if false then there are no options "-call", "-file", "-list" and no STDIN available for reading
            boolean restOptionsGiven = true; // suppose that are given
            try
            {
                if (!cmdArgParser.isValid())
                {
                    printUsage("Invalid options");
                    return;
                } else if (cmdArgParser.isOptionSet(OPTION_HELP))
                {
                    printUsage(null);
                    return;
                } else if (!cmdArgParser.isOptionSet(OPTION_CALL) && !cmdArgParser.isOptionSet(OPTION_FILE) &&
                           !cmdArgParser.isOptionSet(OPTION_LIST) && System.in.available() <= 0)
                {
                    // Recorded so the warning about ignored options is skipped when interactive
                    // mode was the only thing asked for.
                    restOptionsGiven = false; // settle that rest options are not given
                    if (!interactiveMode)
                    {
                        printUsage("For non-interactive mode the STDIN is not available. 'redirect_output' was true?..");
                        return;
                    }
                }
            } catch (IOException e)
            {
                printUsage(e.toString());
                return;
            }

                // Try to initialize application environment for this run
                // At first we attempt to load application information from arguments of command line:
                // NAME and TYPE.

            String name = cmdArgParser.getOptionValue("name", System.getProperties().getProperty("user.name", ""));
            String type = cmdArgParser.getOptionValue("type", CFG_APPADMIN_CLIENT);
            // Handler registration and everything after needs this initialization, so it must stay
            // ahead of registerCmdHandlers.
            GlobalSystem.initialize(new XMLData(cmdArgParser.getOptionValue("bootstrapDataFile")), type, name);
            GlobalSystem.initializeTimeZone();
                // if AppAdmin is disabled, then we cannot continue..
            if (!GlobalSystem.isUseAppAdmin())
            {
                System.err.println("Use of AppAdmin is disabled for this system");
                // Exits with status 0, so a disabled AppAdmin is not reported to the caller as a
                // failure.
                System.exit(0);
            }

            registerCmdHandlers();
            if (interactiveMode)
            {
                if (restOptionsGiven) GlobalSystem.getLogFacility().warning().write("Rest command line options have been ignored because of -interactive option");
                startInteractiveMode();
            } else
            {
                // The prefix is prepended verbatim to every line, e.g. prefix "call srv1 " turns
                // input "status" into "call srv1 status".
                String cmdPrefix = cmdArgParser.getOptionValue(OPTION_PREFIX, "");
                BufferedReader reader = null;
                // Sources are taken in fixed precedence: call, then file, then list, then STDIN;
                // only the first one set is used.
                if (cmdArgParser.isOptionSet(OPTION_CALL))
                {
                    // The call value is read as lines, so a value with embedded newlines runs as
                    // several commands.
                    reader = new BufferedReader(new StringReader(cmdArgParser.getOptionValue(OPTION_CALL)));
                } else if (cmdArgParser.isOptionSet(OPTION_FILE))
                {
                    reader = new BufferedReader(new FileReader(cmdArgParser.getOptionValue(OPTION_FILE)));
                } else if (cmdArgParser.isOptionSet(OPTION_LIST))
                {
                    reader = new BufferedReader(new StringReader("list"));
                } else if (System.in.available() > 0)
                {
                    reader = new BufferedReader(new InputStreamReader(System.in));
                }
                if (reader != null)
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        line = cmdPrefix + line;
                        System.out.printf("Cmd Interpreter is about to execute the |%s| command...%n", line);
                        GlobalSystem.getCmdInterpreter().interpretLine(GlobalSystem.getCmdInterpreter().getWriter(),
                                                                       line, true);
                    }
                }
                // Reached even when no reader was chosen, so uninitialize runs and the process
                // exits with status 0 whether or not any command ran.
                GlobalSystem.uninitialize();
                System.exit(0);
            }
        } catch (Exception ex)
        {
            // Any failure, including a missing -file, is printed, the environment is released if
            // it was set up, and the process exits with an error status.
            ex.printStackTrace();
            try
            {
                // uninitialize does nothing when initialize has not completed.
                GlobalSystem.uninitialize();
            } finally
            {
                System.exit(1);
            }
        }
    }
}
