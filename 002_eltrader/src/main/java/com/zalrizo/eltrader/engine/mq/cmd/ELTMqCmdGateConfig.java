/*
 * Implements the console command that shows the MQ gate configuration or saves it to a resource.
 * With no argument the whole configuration is printed. With a connection name or mask, each
 * matching connection is visited and its configuration printed. With a "-f=" argument the
 * configuration is converted to XML and saved to the path after the prefix. Any error is printed
 * to the command's writer instead of being thrown.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqSystem;
import com.zalrizo.eltrader.engine.mq.IELTMqConnectionConfig;
import com.zalrizo.eltrader.engine.mq.xml.XMLMqGateConfig;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.PrintWriter;
import java.io.Writer;

public class ELTMqCmdGateConfig extends ELTCmdSelfRegistrar {
    private static final String FILE_ARG_PREFIX = "-f=";    

    public static final String COMMAND = "config";
    public static final String COMMAND_ALIASES[] = {"cfg"};
    public static final String USAGE = "Usage: " + COMMAND + " [connectionName|connectionMask|-f=file://pathToFile]";
    public static final String DESCRIPTION = "Prints out current MQ gate configuration.\n" + USAGE;

    public String getCommand() {
        return COMMAND;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    public int commandEntered(final Writer out, String command, String[] args) {
        Writer finalWriter = out;
        try {
            // Only the first argument is looked at; further arguments are ignored.
            if(null != args && args.length >= 1) {
                if (!args[0].startsWith(FILE_ARG_PREFIX)) {
                    // The visitor calls visitConnection for each connection the mask matches, and
                    // each call writes to the same writer.
                    new ELTAbstractConnectionVisitor() {
                        public void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException {
                            writeConnectionConfig(finalWriter, connectionName);
                        }
                    }.walkThroughConnectionsByMask(args[0]);
                }
                else {
                    XMLData xmlData = XMLMqGateConfig.toXml(ELTMqSystem.getInstance().getConfig());
                    ResourceLoader.getInstance().save(args[0].substring(FILE_ARG_PREFIX.length()), xmlData.stringValue(XMLData.FORMAT_MULTI_LINE).getBytes());
                }
            }
            else {
                UtilityFunctions.writeln(out, ELTMqSystem.getInstance().getConfig().toString());
            }

            // Printed after any branch that finished without throwing, including a mask that
            // matched no connection.
            UtilityFunctions.writeln(out, "done.");
        }
        catch (Throwable t) {
            t.printStackTrace(new PrintWriter(out, true));
        }

        return 0;
    }

    /**
     * Connections that have no MQ connection config are skipped without any output.
     */
    private void writeConnectionConfig(Writer out, ELTConnectionName connectionName) {
        IELTMqConnectionConfig connectionConfig = ELTMqSystem.getInstance().getConfig().getConnectionConfig(connectionName.getName());
        if(null != connectionConfig) {
            UtilityFunctions.writeln(out, connectionConfig.getConnectionName() + ":\n\t" + connectionConfig.toString());
        }
    }

}
