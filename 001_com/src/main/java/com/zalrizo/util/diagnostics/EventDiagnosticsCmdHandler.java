/*
 * Handles the eventDiagnostics console command (alias "ed") by changing one event diagnostics
 * setting held by the global diagnostics center. The first token picks the setting and the tokens
 * after it supply the value. Every call, including one with no tokens or an unknown keyword, ends
 * by writing the current settings back to the same writer. Any exception is caught and its stack
 * trace is written to the writer, so the caller always gets 0 back.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * This is command handler for setting/getting event diagnostics settings
 */
public class EventDiagnosticsCmdHandler implements ICmdHandler
{
    /**
     * The keyword is matched case-insensitively. The on/off value after console or fullclassname
     * is matched with equals, so only these exact lowercase strings change those settings.
     */
    private final static String ON = "on";
    private final static String OFF = "off";
    private final static String TEMPLATES = "templates";
    private final static String LEVEL = "level";
    private final static String CONSOLE = "console";
    private final static String FULL_CLASS_NAME = "fullclassname";

    public final static String COMMAND = "eventDiagnostics";
    public final static String[] COMMAND_ALIASES = new String[]{"ed"};

    /**
     * Printed after "Wrong parameter value" when the keyword is not recognised; the usage lines
     * are built from the same constants the parser compares against.
     */
    public final static String DESCRIPTION = "Sets and prints event diagnostics settings\n" +
                                             "usage: eventDiagnostics [on|off]\n" +
                                             "usage: eventDiagnostics " + TEMPLATES + " [class templates]\n" +
                                             "usage: eventDiagnostics " + LEVEL + " [min|med|max]\n" +
                                             "usage: eventDiagnostics " + CONSOLE + " on|off\n" +
                                             "usage: eventDiagnostics " + FULL_CLASS_NAME + " on|off";

    /**
     * With zero tokens no setting is touched and only the status block is printed.
     */
    private static final int MIN_ARGUMENT_COUNT = 1;
    /**
     * Returned on every path, including after a caught exception, so the result never signals
     * failure.
     */
    private static final int EXIT_CODE_OK = 0;

    /**
     * Progress lines, error text and the final status all go to writter, in that order.
     */
    public int commandEntered(Writer writter, String cmdName, String[] cmdTokens) throws IllegalArgumentException
    {
        try
        {
            int length = cmdTokens.length;
            if (length >= MIN_ARGUMENT_COUNT)
            {
                String keyword = cmdTokens[0];
                if (TEMPLATES.equalsIgnoreCase(keyword))
                {
                    // Copies every token after the keyword: "templates a b" gives {"a","b"}, and
                    // "templates" alone passes an empty array on to the diagnostics center.
                    String[] templates = new String[length - 1];
                    for (int i = 0; i < templates.length; i++)
                    {
                        templates[i] = cmdTokens[i + 1];
                    }
                    UtilityFunctions.writeln(writter, "Updating event diagnostics template settings...");
                    GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsObjectTemplates(templates);
                }
                else if (CONSOLE.equalsIgnoreCase(keyword))
                {
                    // A missing value, or one other than exactly "on"/"off", changes nothing and
                    // prints no error; only the status block follows.
                    if (length >= 2)
                    {
                        String param = cmdTokens[1];
                        if (ON.equals(param))
                        {
                            UtilityFunctions.writeln(writter, "Updating event diagnostics console settings...");
                            GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsToStandartOutput(true);
                        }
                        else if (OFF.equals(param))
                        {
                            UtilityFunctions.writeln(writter, "Updating event diagnostics console settings...");
                            GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsToStandartOutput(false);
                        }
                    }
                }
                else if (ON.equalsIgnoreCase(keyword))
                {
                    UtilityFunctions.writeln(writter, "Updating event diagnostics settings...");
                    GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsEnabled(true);
                }
                else if (OFF.equalsIgnoreCase(keyword))
                {
                    UtilityFunctions.writeln(writter, "Updating event diagnostics settings...");
                    GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsEnabled(false);
                }
                else if (LEVEL.equalsIgnoreCase(keyword))
                {
                    UtilityFunctions.writeln(writter, "Updating event diagnostics settings...");
                    // Starts from the current level, so "level" with no value re-applies the
                    // present level and then reports it.
                    IDebugStringProvider.Level newLevel = GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsLevel();
                    if (length >= 2)
                    {
                        // Matching ignores case, so "MAX" and "max" give the same level; a null
                        // result reaches the "Wrong level value" branch and leaves the level
                        // unchanged.
                        newLevel = IDebugStringProvider.Level.valueOfIgnoreCase(cmdTokens[1]);
                    }
                    if (newLevel != null)
                    {
                        GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsLevel(newLevel);
                    }
                    else
                    {
                        UtilityFunctions.writeln(writter, "Wrong level value: " + cmdTokens[1]);
                    }
                }
                else if (FULL_CLASS_NAME.equalsIgnoreCase(keyword))
                {
                    // Same rules as the console branch: only an exact lowercase on/off is acted
                    // on.
                    if (length >= 2)
                    {
                        String param = cmdTokens[1];
                        if (ON.equals(param))
                        {
                            UtilityFunctions.writeln(writter, "Updating event diagnostics full class name settings...");
                            GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsFullClassNameEnabled(true);
                        }
                        else if (OFF.equals(param))
                        {
                            UtilityFunctions.writeln(writter, "Updating event diagnostics full class name settings...");
                            GlobalSystem.getDiagnosticsCenter().setEventDiagnosticsFullClassNameEnabled(false);
                        }
                    }
                }
                else
                {
                    UtilityFunctions.writeln(writter, "Wrong parameter value");
                    UtilityFunctions.writeln(writter, DESCRIPTION);
                }
            }
            // Read back from the diagnostics center after any change, so the printout shows what
            // the center now holds rather than what was requested.
            String currentTemplates = UtilityFunctions.arrayToString(GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsClassTemplates(), " ");
            String currentLevel = GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsLevel().name();
            UtilityFunctions.writeln(writter, "Event diagnostics " + (GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsEnabled() ? ON : OFF) +
                                              "\nConsole: " + (GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput() ? ON : OFF) +
                                              "\nTemplates: " + currentTemplates +
                                              "\nLevel: " + currentLevel +
                                              "\nFull Class Name: " + (GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsFullClassNameEnabled() ? ON : OFF));
        }
        catch (Exception e)
        {
            UtilityFunctions.writeln(writter, "Couldn't swithch event diagnostic due to exception:\n");
            // The PrintWriter is created with autoflush on, and the stack trace goes to the same
            // writer as the command output.
            e.printStackTrace(new PrintWriter(writter, true));
        }
        
        return EXIT_CODE_OK;
    }
}
