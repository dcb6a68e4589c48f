package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Provides command for getting an access to a connection's statistics.
 */
public class ELTCmdStats
        extends ELTCmdSelfRegistrar
        implements ICmdHandler {
    public static final String COMMAND = "connectionStatistics";
    public static final String[] COMMAND_ALIASES = {"cstats"};
    public static final String DESCRIPTION =
            "Show connection's statistics.\n" +
            "Usage: connectionStatistics <connectionName|connectionMask> [-reset]";
    private static final String INDENT = "    ";

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * This method must return the command string suitable to invoke it
     * from the command shell. The command string never contains
     * any whitespace character.
     *
     * @return command string
     */
    public String getCommand() {
        return COMMAND;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    /**
     * This method is called when the user enters in the command shell
     * the command that is registered with the given handler.
     * @param writer - Writer; the command shell output stream.
     *  Implementing object must use this parameter and do not use
     *  System.out at all! Note, this writer must not be closed
     *  during operation.
     * @param command - String; command string.
     * @param args - participle of the command string that does not
     * contains command itself.
     * @return int: command error code; 0 means that command was executed
     *  successfully.
     */
    public int commandEntered(final Writer writer,
                              String command, String[] args) {
        // With no connection argument the usage message is printed and 0 is still returned, so the
        // shell sees success.
        if(args == null || args.length < 1) {
            UtilityFunctions.writeln(writer, "Argument for connectionName is expected.");
            return 0;
        }

        // Only args[1] is examined, and it is either a reset or a verbose request, never both; any
        // other second argument leaves both off.
        boolean reset = false;
        boolean verbose = false;
        if(args.length > 1) {
            String arg = args[1];
            reset = "-reset".equals(arg);
            verbose = "-verbose".equals(arg);
        }
        // The anonymous visitor can only capture final locals, hence these copies of the parsed
        // flags.
        final boolean finalReset = reset;
        final boolean finalVerbose = verbose;
        ELTAbstractConnectionVisitor pv = new ELTAbstractConnectionVisitor() {
            public void visitConnection(ELTConnectionName connectionName)
                    throws ELTStopVisitingException {
                try {
                    if(ELTEngineUtil.getConnectionConfig(connectionName).
                            isStatsEnabled()) {
                        ELTConnectionStats stats = ELTConnectionStatsRegistry.getInstance().
                                getConnectionStats(connectionName);
                        // A reset takes precedence over reporting: the counters are cleared and
                        // nothing is printed for that connection.
                        if(stats != null && finalReset) {
                            stats.reset();
                            UtilityFunctions.writeln(writer, connectionName + " - statisctics were reset.");
                            return;
                        }
                        String report;
                        // A missing stats object and an empty report print the same message; the
                        // report is only built when stats exist.
                        if(stats == null || (report = stats.report(INDENT, finalVerbose)).length() <= 0) {
                            UtilityFunctions.writeln(writer, connectionName + " - there were no statistics recorded.");
                            return;
                        }
                        UtilityFunctions.writeln(writer, connectionName + GlobalDefs.EOL + report);
                    }
                    else UtilityFunctions.writeln(writer, connectionName + " - statistics disabled.");
                }
                catch(Exception ex) {
                    // Any failure for one connection is printed to the shell writer and the walk
                    // continues with the next connection; the PrintWriter wraps the shell writer
                    // and is never closed.
                    ex.printStackTrace(new PrintWriter(writer, true));
                }
            }
        };

        // The first argument may be a single connection name or a mask; the visitor runs once per
        // matching connection.
        pv.walkThroughConnectionsByMask(args[0]);

        // Always returns 0, even when individual connections failed inside the visitor.
        return 0;
    }


}
