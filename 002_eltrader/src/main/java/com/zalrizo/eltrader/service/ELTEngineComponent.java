/*
 * Starts an engine component process from the command line. It parses the options and either
 * prints usage or initializes GlobalSystem from the bootstrap XML file, then ELTSystem, and then
 * publishes that the process is ready. After startup, main registers the test command handlers and
 * starts the command interpreter. Any failure prints the stack trace, uninitializes GlobalSystem
 * and exits with status 1.
 */
package com.zalrizo.eltrader.service;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.test.TestUtils;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.Command;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;

public class ELTEngineComponent
{
    /**
     * GlobalSystem must be initialized before ELTSystem, and readiness is published only after
     * both have succeeded.
     */
    public static void initialize(String bootstrapDataFile, String cfgNode, String masterCaption)
                                  throws Exception
    {
        GlobalSystem.initialize(new XMLData(bootstrapDataFile), cfgNode, masterCaption);
        ELTSystem.initialize();
        GlobalSystem.publishProcessIsReady();
    }

    public static void initialize(String[] args) throws Exception
    {
        CmdArgParser parser = new CmdArgParser(args);
        // Parse the command line params.
        OrderedMap map = new OrderedMap(4, 1f);
        map.put("bootstrapDataFile", new int[] {1, 1});
        map.put("type", new int[] {1, 1});
        map.put("name", new int[] {1, 0});
        map.put("h", new int[] {0, 0});
        parser.setValidOptionMetaData(map);
        // With invalid options or -h, the usage is printed and startup returns without initializing.
        if (!parser.isValid() || parser.isOptionSet("h"))
        {
            StringBuffer strbuf = new StringBuffer(1000);
            strbuf.append("Valid options:").append(CmdArgParser.generateValidSyntax(map));
            // The actual arguments are echoed only for invalid input, not when -h alone was
            // requested.
            if (!parser.isValid())
            {
                strbuf.append('\n').append("Actual options: ").
                       append(UtilityFunctions.arrayToString(args, " "));
            }
            System.out.println(strbuf.toString());
            return;
        }

        String cfgNode = parser.getOptionValue("type");
        // The name option is optional, so masterCaption is null when it is absent.
        String masterCaption = parser.getOptionValue("name", null);
        String bootstrapDataFile = parser.getOptionValue("bootstrapDataFile");
        ELTEngineComponent.initialize(bootstrapDataFile, cfgNode, masterCaption);
    }

    public static void main(String[] args)
    {
        try
        {
            ELTEngineComponent.initialize(args);
            // Invalid options or -h printed the usage and initialized nothing.
            if (!GlobalSystem.isInitialized())
                return;

            // Register the test command handlers.
            TestUtils.registerSimpleSendTestCommandHandler();
            TestUtils.registerSendMessagesCommandHandler();

            // Start the command interpreter.
            GlobalSystem.getCmdInterpreter().start();
            // The hint is printed only after the interpreter has started, and it names the first
            // help alias.
            System.out.println("\nType '" + Command.CMDALIAS_HELP[0] + "' followed by 'Enter' for available commands.");
        }
        catch (Throwable excp)
        {
            // This catches any Throwable from initialization or startup, including errors raised
            // by the bootstrap file.
            excp.printStackTrace(System.out);
            GlobalSystem.uninitialize();
            System.exit(1);
        }
    }
}
