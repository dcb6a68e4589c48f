/*
 * A console test harness that starts the engine proxy from command-line options, subscribes one
 * listener to every connection, and then serves interactive commands to connect, disconnect and
 * send messages loaded from a file. main sets up the system first, then creates the proxy and
 * registers it with the system, so each command handler reaches the proxy later through
 * ELTSystem.getEngineProxy(). Each handler acts under the system ticket and writes its progress to
 * the interpreter's writer, while MessageListener logs each incoming event according to its type.
 * After the interpreter starts, the main thread waits on itself and so blocks for the life of the
 * process.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionInfoEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestELTEngineProxy {
	public static void main(String[] args) {
		try {
			CmdArgParser parser = new CmdArgParser(args);
			// Capacity 5 with load factor 1 gives a resize threshold of 5, so the five option
			// entries fit without rehashing; "h" is given {0, 0} while every other option is given
			// {1, 1}.
			Map options = new HashMap(5, 1);
			options.put("name", new int[] { 1, 1 });
			options.put("bootstrapDataFile", new int[] { 1, 1 });
			options.put("propertiesResource", new int[] { 1, 1 });
			options.put("configDataResource", new int[] { 1, 1 });
			options.put("h", new int[] { 0, 0 });
			parser.setValidOptionMetaData(options);

			// An invalid command line or the -h flag prints the generated syntax and ends main
			// before anything is initialized.
			if (!parser.isValid() || parser.isOptionSet("h")) {
				System.out.println("Usage: vbj " + TestELTEngineProxy.class.getName() + CmdArgParser.generateValidSyntax(options));
				return;
			}

			System.out.println("Initializing...");
			String engineProxyName = parser.getOptionValue("name");
			String bootstrapFileName = parser.getOptionValue("bootstrapDataFile");
			XMLData bootstrapData = new XMLData(bootstrapFileName);
			// The system gets its properties and config data before the proxy is created, and the
			// proxy is registered with it right after, because the subscription and every handler
			// fetch the proxy from ELTSystem.
			ELTSystem.initialize(new Configurator(parser.getOptionValue("propertiesResource")), new XMLData(parser.getOptionValue("configDataResource")));
			ELTEngineProxy.initialize(engineProxyName, bootstrapData);
			ELTSystem.setEngineProxy(ELTEngineProxy.getInstance());

			// The filter names "all" connections, so the listener receives events from every
			// connection rather than a chosen one.
			String incomingMsgFilter = "<?xml version=\"1.0\"?>\n<EngineListener connectionNames=\"all\"></EngineListener>";
			ELTSystem.getEngineProxy().subscribe(UserTicket.getSystemTicket(), new MessageListener(), XMLData.valueOf(incomingMsgFilter));
			System.out.println("...done initializing");

			CmdInterpreter cmdInterpreter = GlobalSystem.getCmdInterpreter();
			cmdInterpreter.setVersion(GlobalSystem.getVersion());
			// Each command is registered with a one-letter alias (c, d, s) and help text that
			// getHelp prints below.
			cmdInterpreter.registerCmdHandler("connect", new ConnectCmdHandler(), "Establish a FIX connection.\nUsage: connect <connection name>", new String[] { "c" });
			cmdInterpreter.registerCmdHandler("disconnect", new DisconnectCmdHandler(), "Drop a FIX connection.\nUsage: disconnect <connection name>", new String[] { "d" });
			cmdInterpreter.registerCmdHandler("sendMessages", new SendMessagesCmdHandler(), "Load orders from file.\nUsage: sendMessages < file name>", new String[] { "s" });
			System.out.println(cmdInterpreter.getHelp());
			cmdInterpreter.start();

			// Joining the current thread never returns, which keeps main alive while the
			// interpreter handles input.
			Thread.currentThread().join();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static class ConnectCmdHandler implements ICmdHandler {
		public final int commandEntered(Writer writer, String cmdName, String[] cmdParams) {
			UtilityFunctions.writeln(writer, "Trying to establish connection(s)...");

			// With no argument every known connection is tried; otherwise only the first argument
			// is used as the connection name.
			if (cmdParams == null || cmdParams.length == 0) {
				connect(writer);
			} else {
				connect(writer, new ELTConnectionName(cmdParams[0]));
			}
			UtilityFunctions.writeln(writer, "\n...done establishing connections");

			return 0;
		}

		/**
		 * Each name goes through the single-connection overload, which catches its own exceptions,
		 * so one failed connection does not stop the remaining ones.
		 */
		public static void connect(Writer writer) {
			ELTConnectionName[] names = ELTSystem.getEngineProxy().getConnectionNameList(UserTicket.getSystemTicket());
			for (int i = 0; i < names.length; i++) {
				connect(writer, names[i]);
			}
		}

		/**
		 * A connection that is already up is skipped; a failure is reported with its stack trace
		 * on the writer and is not rethrown.
		 */
		public static void connect(Writer writer, ELTConnectionName connName) {
			try {
				if (ELTSystem.getEngineProxy().isConnected(UserTicket.getSystemTicket(), connName)) {
					UtilityFunctions.writeln(writer, "\nAlready connected to " + connName + "; skipping...");
				} else {
					UtilityFunctions.writeln(writer, "\nAttempting to connect to " + connName + "...");
					ELTSystem.getEngineProxy().connect(UserTicket.getSystemTicket(), connName);
					UtilityFunctions.writeln(writer, "...Done.");
				}
			} catch (Exception e) {
				UtilityFunctions.writeln(writer, "Failed to connect to " + connName + ":");
				e.printStackTrace(new PrintWriter(writer, true));
			}
		}
	}

	static class DisconnectCmdHandler implements ICmdHandler {
		public final int commandEntered(Writer writer, String strName, String[] params) {
			// An empty argument array prints usage and returns, so the branch below that drops all
			// connections runs only when params is null.
			if (params != null && params.length == 0) {
				UtilityFunctions.writeln(writer, "Usage: disconnect [<connectio name> [\"<logout text>\"]]");
				return 0;
			}

			UtilityFunctions.writeln(writer, "Trying to drop connection(s)...");

			try {
				if (params == null || params.length == 0) {
					ELTConnectionName[] names = ELTSystem.getEngineProxy().getConnectionNameList(UserTicket.getSystemTicket());
					for (int i = 0; i < names.length; i++) {
						ELTSystem.getEngineProxy().disconnect(UserTicket.getSystemTicket(), names[i], "manual disconnect");
					}
				} else {
					ELTConnectionName connName = new ELTConnectionName(params[0]);
					// An optional second argument supplies the logout text; without it the default
					// "manual disconnect" is used.
					String logoutText = params.length > 1 ? params[1] : "manual disconnect";
					ELTSystem.getEngineProxy().disconnect(UserTicket.getSystemTicket(), connName, logoutText);
				}
			} catch (Exception e) {
				e.printStackTrace(new PrintWriter(writer, true));
			}

			UtilityFunctions.writeln(writer, "...done");

			return 0;
		}
	}

	static class MessageListener implements IEventListener<Object> {
		@Override
		public void onEvent(Object o) {
			// A null event is logged as an error and otherwise ignored.
			if (null == o) {
				ELTSystem.getLogFacility().error().write("TestELTEngineProxy received null event");
				return;
			}

			if (o instanceof ELTAppMessageEvent) {
				ELTAppMessage appMsg = ((ELTAppMessageEvent) o).getMessage();
				// Checks run in order: original order, then confirmation, then fill report, and
				// any other app message is logged through the protocol's message summary instead
				// of its ClOrdID.
				if (ELTAppMessage.isOriginalOrder(appMsg)) {
					ELTSystem.getLogFacility().info().write(new Object[] { ">>> Sent order: ", appMsg.clOrdID() });
				} else if (ELTAppMessage.isOrderConfirmation(appMsg)) {
					ELTSystem.getLogFacility().info().write(new Object[] { ">>> Processed order confrimation: ", appMsg.clOrdID() });
				} else if (ELTAppMessage.isOrderFillReport(appMsg)) {
					ELTSystem.getLogFacility().info().write(new Object[] { ">>> Processed order fill report: ", appMsg.clOrdID() });
				} else {
					ELTSystem.getLogFacility().info().write(new Object[] { ">>> Processed app message: ", ELTSystem.protocol().userFunctions().messageSummary(appMsg) });
				}
			} else if (o instanceof ELTAdminMessageEvent) {
				ELTSystem.getLogFacility().info().write(new Object[] { ">>> Processed admin message: ", ELTSystem.protocol().userFunctions().messageSummary(((ELTAdminMessageEvent) o).getMessage()) });
			} else if (o instanceof ELTConnectionInfoEvent) {
				ELTSystem.getLogFacility().info().write(new Object[] { ">>> Processed connection info event: ", (ELTConnectionInfoEvent) o });
			} else if (o instanceof ELTConnectionStateEvent) {
				ELTSystem.getLogFacility().info().write(new Object[] { ">>> Processed connection state event: ", (ELTConnectionStateEvent) o });
			} else {
				// Any other event type is logged together with the object and its runtime class.
				ELTSystem.getLogFacility().info().write(new Object[] { "--- unknown event occurred  [topic = ", o, "; type = ", o.getClass(), "]" });
			}
		}
	}

	static public class SendMessagesCmdHandler implements ICmdHandler {
		public final int commandEntered(Writer writer, String strName, String[] params) {
		    // Without arguments there is no file to load, so only usage is shown.
		    if ( params == null || params.length == 0 )
		    {
		    	UtilityFunctions.writeln(writer, "Usage: sendMessages [<connection name>] < file name>");
			    return 0;
		    }
		    
			try {
				// With two arguments the first names the connection and the second the file, and
				// the whole list is sent in one sendMultipleMessages call.
				if ( params.length == 2 )
				{
					ELTConnectionName connName = new ELTConnectionName(params[0]);
					List messages = ELTEngineUtil.loadMessagesFromFile(new File(params[1]));
					ELTSystem.getEngineProxy().sendMultipleMessages(UserTicket.getSystemTicket(), connName, messages.toArray());
				}
				else if( params.length == 1 )
				{
				    // With one argument each message is sent on its own, so an exception part-way
				    // ends the loop and messages before it have already gone out.
				    List appMsgList = ELTEngineUtil.loadMessagesFromFile(new File(params[0]));
					Iterator appMsgIter = appMsgList.iterator();
					while ( appMsgIter.hasNext() )
					{
						ELTAppMessage appMsg = (ELTAppMessage) appMsgIter.next();
						// each message carries its target connection name in field 16576
						ELTConnectionName connName = new ELTConnectionName(appMsg.getFieldValue(16576).stringValue());
						ELTSystem.getEngineProxy().sendMessage(UserTicket.getSystemTicket(), connName, appMsg);
					}
				}
				else
				{
			    	UtilityFunctions.writeln(writer, "Usage: sendMessages [<connection name>] < file name>");
				    return 0;
				}
			} catch (Exception e) {
				UtilityFunctions.writeln(writer, "Failed to send messages: ");
				e.printStackTrace(new PrintWriter(writer, true));
			}

			// The handler returns 0 in every case, including after a send failure.
			return 0;
		}
	}
}
