/*
 * Handles the timeDiagnostics (alias td) console command, which switches time diagnostics on or
 * off or sets their level to min or max through GlobalSystem and its DiagnosticsCenter. Whatever
 * the arguments, the handler ends by writing the current enabled state and level to the caller's
 * writer, so a bare command only prints status. Any exception during the update is written to the
 * same writer instead of being thrown.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

public class TimeDiagnosticsCmdHandler implements ICmdHandler
{
    private static final String ON_ARG = "on";

    private static final String OFF_ARG = "off";
    
    private static final String LEVEL_ARG = "level";

    private static final String MIN_ARG = "min";

    private static final String MAX_ARG = "max";

    public static final String COMMAND = "timeDiagnostics";

    public static final String[] COMMAND_ALIASES = { "td" };

    public static final String DESCRIPTION = 
        "Sets and prints time diagnostics settings\n"
        + "usage: " + COMMAND + " [" + ON_ARG + "|" + OFF_ARG + "]\n"
        + "usage: " + COMMAND + " " + LEVEL_ARG + " [" + MIN_ARG + "|" + MAX_ARG + "]";
    /**
     * Level values stored for the min and max arguments; when printing, any level other than 0 is
     * shown as max.
     */
    private static final int LEVEL_MAX_VALUE = 1;
    private static final int LEVEL_MIN_VALUE = 0;


    public TimeDiagnosticsCmdHandler()
    {
        // The system property named timeDiagnostics only triggers this warning at construction;
        // the handler never reads its value.
        if (System.getProperty("timeDiagnostics", null) != null)
        {
            GlobalSystem.getLogFacility().warning().write(
                    "Value for not supported system property \"timeDiagnostics\" was found.");
        }
    }

    public int commandEntered(
            Writer writer,
            String command,
            String[] args) throws IllegalArgumentException
    {
        try
        {
            // With no arguments nothing changes, and only the status below is written.
            int argsNum = args.length;
            if ( argsNum >= 1 )
            {
                String mode = args[0];
                if(ON_ARG.equalsIgnoreCase(mode))
                {
                    UtilityFunctions.writeln(writer, "Updating time diagnostics settings...");
                    GlobalSystem.setTimeDiagnosticsEnabled(true);
                }
                else if ( OFF_ARG.equalsIgnoreCase(mode) )
                {
                    UtilityFunctions.writeln(writer, "Updating time diagnostics settings...");
                    GlobalSystem.setTimeDiagnosticsEnabled(false);
                }
                else if ( LEVEL_ARG.equalsIgnoreCase(mode) )
                {
                    UtilityFunctions.writeln(writer, "Updating time diagnostics settings...");
                    
                    // Starts from the current level, so "level" alone, or an unrecognised second
                    // argument, stores the same level back unchanged.
                    int level = GlobalSystem.getDiagnosticsCenter().getTimeDiagnosticsLevel();
                    if ( argsNum >= 2 )
                    {
                        if ( MIN_ARG.equalsIgnoreCase(args[1]) )
                        {
                            level = LEVEL_MIN_VALUE;
                        }
                        else if ( MAX_ARG.equalsIgnoreCase(args[1]) )
                        {
                            level = LEVEL_MAX_VALUE;
                        }
                        else
                        {
                            UtilityFunctions.writeln(writer, "Wrong parameter value, should be " +
                                    "" + MIN_ARG + " or " + MAX_ARG);
                        }
                    }
                    
                    GlobalSystem.getDiagnosticsCenter().setTimeDiagnosticsLevel(level);
                }
                else
                {
                    UtilityFunctions.writeln(writer, "Wrong parameter value");
                    UtilityFunctions.writeln(writer, DESCRIPTION);
                }
            }
            
            // Read back after any change; for example, "td level max" prints the current on or off
            // state followed by "Level: max".
            String levelStr = ( GlobalSystem.getDiagnosticsCenter().getTimeDiagnosticsLevel() == LEVEL_MIN_VALUE
                    ? MIN_ARG : MAX_ARG );
            UtilityFunctions.writeln(writer, "Time diagnostics " + 
                    ( GlobalSystem.isTimeDiagnosticsEnabled() ? ON_ARG : OFF_ARG )
                    + "\nLevel: " + levelStr);
        }
        catch (Exception e)
        {
            UtilityFunctions.writeln(writer, "Couldn't switch time diganostic due to exception:\n");
            // The auto-flushing PrintWriter sends the stack trace into the caller's writer; the
            // method returns 0 whether or not the update succeeded.
            e.printStackTrace(new PrintWriter(writer, true));
        }
        return 0;
    }
}
