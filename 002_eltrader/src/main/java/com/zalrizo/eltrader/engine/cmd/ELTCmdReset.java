/*
 * Implements the resetConnection console command, which asks the engine proxy to reset every
 * connection whose name matches the first argument, read as a name or a mask, by walking the
 * connections with a visitor.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

public class ELTCmdReset extends ELTCmdSelfRegistrar implements ICmdHandler {
    public static final String COMMAND = "resetConnection";
    public static final String[] COMMAND_ALIASES = {"r"};

    public static final String DESCRIPTION =
        "Reset connection by sending new logon with SequenceReset set to 1.\n" +
            "Usage: " + COMMAND + " <connectionName|connectionMask>";

    public String getCommand() {
        return COMMAND;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    public int commandEntered(Writer w, String cmd, String[] args) {
        // The anonymous visitor can only capture a final local, so the writer is copied here.
        final Writer finalWriter = w;

        if (args == null || args.length < 1) {
            UtilityFunctions.writeln(w, "Argument for connectionName is expected.");
        } else {
            // Errors are caught per connection inside visitConnection, so a failed reset is
            // printed and the walk goes on to the next match; arguments after the first are
            // ignored.
            new ELTAbstractConnectionVisitor() {
                public void visitConnection(ELTConnectionName currentConn) throws ELTStopVisitingException {
                    try {
                        getProxy().resetConnection(getUserTicket(), currentConn);
                    } catch (Exception e) {
                        UtilityFunctions.writeln(finalWriter, "Failed to reset connection: ");
                        e.printStackTrace(new PrintWriter(finalWriter, true));
                    }
                }
            }.walkThroughConnectionsByMask(args[0]);
        }
        // Returns 0 even when the argument is missing or a reset fails.
        return 0;
    }
}
