/*
 * Starts a command-line administration console: it parses the startup options and initializes the
 * shared GlobalSystem from a bootstrap XML file. It then registers three console commands with the
 * system command interpreter, prints the interpreter's help and starts the interpreter. The "call"
 * and "list" commands reach component operators through the IAppAdmin that GlobalSystem provides
 * once it is initialized, and "testArgs" echoes back what the interpreter parsed. Each handler
 * writes its output, or any exception text, to the supplied writer and returns 0. Any Throwable
 * raised during startup is printed to standard output instead of being propagated.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;

public class AppAdminComponent {

    /**
     * Passed to GlobalSystem.initialize together with the bootstrap data and the optional name
     * value.
     */
    public static final String CFG_APPADMIN_COMPONENT = "AppAdminComponent";

    /**
     * The order of steps matters: each handler is built with GlobalSystem.getAppAdmin(), so
     * initialize must run before any registerCmdHandler call, and start() comes last, after all
     * three commands are registered.
     */
    public static void main(String[] args) {
        try {
            CmdArgParser parser = new CmdArgParser(args);
            // add all valid option to the parser and metadata
            HashMap optionsMetaData = new HashMap(3, 1);
            // Each option maps to a two-element int array; the same map is used by CmdArgParser
            // both to validate the command line and to generate the usage text below.
            optionsMetaData.put("name", new int[]{1, 0});
            optionsMetaData.put("bootstrapDataFile", new int[]{1, 1});
            optionsMetaData.put("h", new int[]{0, 0});
            parser.setValidOptionMetaData(optionsMetaData);

            // An invalid command line or the -h option prints the generated usage and returns
            // before GlobalSystem is initialized.
            if (!parser.isValid() || parser.isOptionSet("h")) {
                System.out.println("Usage: vbj " + AppAdmin.class.getName() + 
                        CmdArgParser.generateValidSyntax(optionsMetaData));
                return;
            }
            // The name option may be absent, in which case null is passed on to
            // GlobalSystem.initialize.
            String name = parser.getOptionValue("name", null);
            // bootstrapDataFile is read without a fallback value and wrapped in XMLData before
            // initialization.
            GlobalSystem.initialize(new XMLData(parser.getOptionValue(
                    "bootstrapDataFile")), CFG_APPADMIN_COMPONENT, name);

            GlobalSystem.getCmdInterpreter().registerCmdHandler(
                    "call",
                    new AppAdminCommandHandler(GlobalSystem.getAppAdmin()) {
                        public int commandEntered(
                                java.io.Writer writer,
                                String commandText,
                                String[] arguments) {
                            // command requires at least two arguments:
                            // the first one is component name, the second one is the command text
                            if (arguments.length >= 2) {
                                // With fewer than two arguments nothing is written and the handler
                                // still returns 0.
                                try {
                                    String componentName = arguments[0];
                                    IComponentOperator componentOperator = null;
                                    // If the lookup fails, for example for an unknown component
                                    // name, the exception is caught below and its text is written
                                    // to the writer.
                                    componentOperator = getAppAdmin().getComponentOperator(componentName);
                                    // build command text, taking into accound that
                                    // command arguments have to be quoted
                                    StringBuffer command = new StringBuffer(arguments[1]);
                                    // Only arguments after the command word are quoted, each
                                    // preceded by a space; for example {"comp1","status","a
                                    // b","c"} sends the text status "a b" "c" to the operator of
                                    // comp1.
                                    for (int i = 2; i < arguments.length; i++) {
                                        command.append(" \"");
                                        command.append(arguments[i]);
                                        command.append("\"");
                                    }
                                    // execute command and print the result
                                    String result = componentOperator.executeCommand(
                                            GlobalSystem.getUserTicket(),
                                            command.toString());
                                    // A null writer means the result is discarded; write errors
                                    // are ignored so the handler still returns 0.
                                    if (writer != null) {
                                        try {
                                            writer.write(result);
                                            writer.flush();
                                        } catch (java.io.IOException ignore) {
                                        }
                                    }

                                } catch (Exception ex) {
                                    // Any failure in lookup or execution is reported as the
                                    // exception's toString text rather than propagated to the
                                    // interpreter.
                                    if (writer != null) {
                                        try {
                                            writer.write(ex.toString());
                                            writer.flush();
                                        } catch (java.io.IOException ignore) {
                                        }
                                    }
                                }
                            }
                            // we need to do nothig, so return 0
                            return 0;
                        }
                    },
                    "call command on remote interpreter.\n" +
                            "Usage: call <interpreter name> <command text>");

            GlobalSystem.getCmdInterpreter().registerCmdHandler(
                    "list",
                    new AppAdminCommandHandler(GlobalSystem.getAppAdmin()) {
                        public int commandEntered(
                                java.io.Writer writer,
                                String commandText,
                                String[] arguments) {
                            try {
                                // An empty list writes nothing, and an exception from the lookup
                                // is written in place of the names.
                                String[] list =
                                        getAppAdmin().getComponentOperatorList();
                                // Names are written one per line.
                                for (int i = 0; i < list.length; i++) {
                                    if (writer != null) {
                                        try {
                                            writer.write(list[i] + "\n");
                                            // The writer is flushed after every name, not once at
                                            // the end of the loop.
                                            writer.flush();
                                        } catch (java.io.IOException ignore) {
                                        }
                                    }

                                }
                            } catch (Exception ex) {
                                if (writer != null) {
                                    try {
                                        writer.write(ex.toString());
                                        writer.flush();
                                    } catch (java.io.IOException ignore) {
                                    }
                                }
                            }
                            // we need to do nothig, so return 0
                            return 0;
                        }
                    },
                    "List of remote interpreters.\n" +
                            "Usage: list");

            GlobalSystem.getCmdInterpreter().registerCmdHandler(
                    "testArgs",
                    new AppAdminCommandHandler(GlobalSystem.getAppAdmin()) {
                        public int commandEntered(
                                java.io.Writer writer,
                                String commandText,
                                String[] arguments) {
                            // Echoes the raw command text and then each parsed argument on its own
                            // tab-indented line, showing how the interpreter split the input; a
                            // null writer produces no output.
                            if (writer != null) {
                                try {
                                    writer.write("Text command received:" + commandText +
                                            "\n");
                                    writer.write("\targuments :\n");
                                    for (int i = 0; i < arguments.length; i++) {
                                        writer.write("\t" + arguments[i] + "\n");
                                    }
                                    writer.flush();
                                } catch (Exception ignore) {
                                }
                            }
                            // we need to do nothig, so return 0
                            return 0;
                        }
                    },
                    "Test of parsing arguments.\n" +
                            "Usage: test <list of dumb arguments");
            // Printed after all registrations and before start().
            System.out.println(
                    GlobalSystem.getCmdInterpreter().getHelp());
            GlobalSystem.getCmdInterpreter().start();
        } catch (Throwable e) {
            // Startup failures, including those from GlobalSystem.initialize, are printed to
            // standard output and main then returns normally.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Base for the console commands: it stores the IAppAdmin obtained at registration time, so
     * each anonymous subclass reaches it through getAppAdmin() instead of asking GlobalSystem on
     * every command.
     */
    abstract static class AppAdminCommandHandler implements ICmdHandler {

        AppAdminCommandHandler(IAppAdmin appAdmin) {
            this.appAdmin = appAdmin;
        }

        IAppAdmin getAppAdmin() {
            return appAdmin;
        }

        private IAppAdmin appAdmin;
    }
}
