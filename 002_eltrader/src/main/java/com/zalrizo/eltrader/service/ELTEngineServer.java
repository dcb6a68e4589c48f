/*
 * Starts the engine server process. It parses the options and installs an activation handler that
 * registers the speed-detector and confirmation test commands. It then initializes GlobalSystem
 * and ELTSystem, registers the simple-send test command, starts the command interpreter and prints
 * its help. Readiness is published last, so it is announced only once every earlier step has
 * succeeded. Any failure is logged through the global log facility, the global system is
 * uninitialized, and the process exits with status 1.
 */
package com.zalrizo.eltrader.service;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.test.TestUtils;
import com.zalrizo.eltrader.engine.util.ELTAbstractEngineProxyActivationHandler;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class ELTEngineServer
{
    public static void main(String[] args)
    {
        try
        {
            CmdArgParser parser = new CmdArgParser(args);

            // Parse the command line params.
            Map map = new HashMap(3,1f);
            map.put("bootstrapDataFile", new int[] {1, 1});
            map.put("type", new int[] {1, 1});
            map.put("name", new int[] {1, 0});
            map.put("h", new int[] {0, 0});
            parser.setValidOptionMetaData(map);
            if (!parser.isValid() || parser.isOptionSet("h"))
            {
                System.out.println("Usage: java " + 
                                   ELTEngineServer.class.getName() + 
                                   CmdArgParser.generateValidSyntax(map));
                return;
            }

            // When no type option is given, the configuration node defaults to "ServerEngine".
            String cfgNode = parser.getOptionValue
                                    ("type", "ServerEngine");
            String masterCaption = parser.getOptionValue("name", null);
            // The bootstrap file is loaded before anything is initialized, so an unreadable file
            // goes straight to the catch block.
            XMLData bootstrapData = new XMLData
                              (parser.getOptionValue("bootstrapDataFile"));

            // The handler is set before GlobalSystem and ELTSystem are initialized, so it is
            // already in place for any proxy activation those steps start.
            ELTEngineProxy.setEngineProxyActivationHandler
                                (new ELTAbstractEngineProxyActivationHandler()
                                 {
                                    // Registers the speed-detector and confirmation-generation
                                    // test commands through TestUtils.
                                    @Override
                                    public void onPreEngineProxyActivation()
                                    {
                                        // Speed detector command handler
                                        TestUtils.registerSpeedDetectorCommandHandler(true);
                                        // Generate confirmation command handler
                                        TestUtils.registerGenerateConfirmationCommandHandler(true);
                                    }
                                 });

            // Initialize the El`Trader engine server.
            GlobalSystem.initialize(bootstrapData, cfgNode, masterCaption);
            ELTSystem.initialize();

            // Register the test command handlers.
            TestUtils.registerSimpleSendTestCommandHandler();

            // Start the command interpreter.
            GlobalSystem.getCmdInterpreter().start();
             // stdout info.
            System.out.println(GlobalSystem.getCmdInterpreter().getHelp());

            // Readiness is published only after the interpreter has started and the help text has
            // been printed.
            GlobalSystem.publishProcessIsReady();
        }
        catch (Throwable excp)
        {
            // Unlike the other launchers, this one writes the failure to the error log instead of
            // printing it to stdout.
            GlobalSystem.getLogFacility().error().write(excp);
            GlobalSystem.uninitialize();
            System.exit(1);
        }
    }
}
