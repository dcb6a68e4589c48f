/*
 * Starts the service process. It parses the options and initializes GlobalSystem with the
 * configuration node, which defaults to "EltraderService", and no master caption, and then
 * initializes ELTSystem. It waits on the engine proxy before printing its startup messages. It
 * then looks up the EngineManager section of the bootstrap configuration, starts the command
 * interpreter, prints the help and publishes readiness. Any failure ends the process as described
 * in the catch block.
 */
package com.zalrizo.eltrader.service;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.HashMap;
import java.util.Map;

public class ELTService
{
    public static void main(String[] args)
    {
        try
        {
            CmdArgParser parser = new CmdArgParser(args);

            // Parse the command line params.
            Map map = new HashMap(3,1f);
            map.put("bootstrapDataFile", new int[] {1, 1});
            map.put("type", new int[] {1, 0});
            map.put("h", new int[] {0, 0});
            parser.setValidOptionMetaData(map);
            if (!parser.isValid() || parser.isOptionSet("h"))
            {
                System.out.println("Usage: java " +
                                   ELTService.class.getName() + 
                                   CmdArgParser.generateValidSyntax(map));
                return;
            }

            String cfgNode = parser.getOptionValue(
                                  "type", "EltraderService");
            // This launcher has no name option, so the master caption is always null.
            String masterCaption = null;
            String bootstrapDataFile = parser.getOptionValue("bootstrapDataFile");
            // Initialize the El`Trader service.
            GlobalSystem.initialize(new XMLData(bootstrapDataFile), cfgNode, masterCaption);
            ELTSystem.initialize();

            // The startup messages and everything after them run only once this call returns.
            ELTEngineProxy.waitForActivation();
            
            // Engine manager started.
            System.out.println("\nEl`Trader Domain Engine Manager started...");
            // Event broker manager started.
            System.out.println("\nEl`Trader Domain Event Broker Manager started...");

            // Look up the engine manager configuration.
            XMLData data = GlobalSystem.getBootstrapConfigData()
                                       .getDocumentPart
                                           (new XMLDataPathElement("ELTSystem")).
                         getDocumentPart
                             (new XMLDataPathElement("Engine"));
            XMLData engineDataManager = null;
            // Without an Engine section, the EngineManager lookup is skipped and engineDataManager
            // stays null.
            if (data != null)
            {
                engineDataManager = data.getDocumentPart
                                             (new XMLDataPathElement("EngineManager"), false);
            }

            if (engineDataManager != null)
            {
            }

            // Start the command interpreter.
            GlobalSystem.getCmdInterpreter().start();

            // The interpreter's help text is printed to stdout once the interpreter is running.
            System.out.println(GlobalSystem.getCmdInterpreter().getHelp());

            // Readiness is announced last, after the interpreter has started.
            GlobalSystem.publishProcessIsReady();
        }
        catch (Throwable excp)
        {
            // A failure prints the stack trace, tears the global system down and exits with
            // status 1.
            excp.printStackTrace(System.out);
            GlobalSystem.uninitialize();
            System.exit(1);
        }
    }
}
