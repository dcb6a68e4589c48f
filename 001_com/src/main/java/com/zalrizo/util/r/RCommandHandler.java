package com.zalrizo.util.r;

import com.zalrizo.util.AutonomicCmdGroupHandler;
import com.zalrizo.util.AutonomicCmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;

import org.rosuda.JRI.Rengine;

/**
 * Command handler (registered under command 'r') that provides interface to R
 * system.
 *
 * Available commands:
 *  r.execute - executes user defined command using R interpreter
 *  (synonym "ex").
 */
public class RCommandHandler extends AutonomicCmdGroupHandler {
    public RCommandHandler() {
        super("r", "R interpreter commands", new String[0]);

        registerCmdHandler(new ExecuteCmdHandler());
    }

    /**
     * Handles "r.execute", also reachable as "ex", and runs the joined arguments as one R
     * expression.
     */
    private static class ExecuteCmdHandler extends AutonomicCmdHandler {
        public ExecuteCmdHandler() {
            super("execute", "Executes command using R interpreter", new String[] {"ex"});
        }

        public int commandEntered(Writer output, String command, String[] args) throws IllegalArgumentException {
            // Arguments are rejoined with single spaces, so {"x", "<-", "1"} becomes "x <- 1" and
            // the original spacing is lost.
            String script = UtilityFunctions.arrayToString(args, " ");

            Rengine engine = RUtilityFunctions.getMainEngine();
            // A null engine is locked by another thread, so the script is not run.
            if (engine == null) {
                UtilityFunctions.writeln(output, "R engine is locked by another thread");
                // -1 reports a skipped run. 0 only means eval was called; R errors reach just the
                // console callback.
                return -1;
            }
            engine.eval(script);

            return 0;
        }
    }
}
