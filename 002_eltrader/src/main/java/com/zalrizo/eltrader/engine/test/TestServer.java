/*
 * Starts a test engine process from the command line and, once the engine proxy is about to
 * activate, sets itself up according to the bootstrap "mode" attribute. In broker mode it builds a
 * container of broker simulators over every configured connection name. In any other mode it
 * creates, for each connection, an observer that sends replies through a MessageSender and
 * receives application messages through a MessageHandler subscription. initializeCmdInterpreter
 * then registers console commands that differ by mode: load generation and message retrieval for
 * brokers, observer tuning and file-driven sending otherwise. The static messageCount is shared by
 * every testLoad run so order IDs keep counting up across runs.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.util.ELTAbstractEngineProxyActivationHandler;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.IELTMessageObserver;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.recorddata.RecordDataFacilityCmdHandler;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Test server. In "broker" mode it runs broker simulators for all connections;
 * in any other mode it answers incoming orders through message observers.
 */

public class TestServer
{
	/**
	 * Bootstrap attribute names read by initialize: the mode is compared to "broker" ignoring
	 * case, and any other value, including the default "none", selects the observer setup.
	 */
	public static final String CFG_MODE = "mode";
	public static final String CFG_FILLS_PER_ORDER = "fillsPerOrder";

	/**
	 * Number of orders testLoad has sent so far in this process; each run starts its order IDs
	 * here and advances it by one per order.
	 */
	private static int messageCount = 0;

	/**
	 * One observer per connection index; allocated in both modes but filled only outside broker
	 * mode, so in broker mode every slot stays null.
	 */
	TestServerAppMessageObserver[] messageObservers_;
	/**
	 * Set only in broker mode while the simulator is enabled; stays null otherwise.
	 */
	ELTBrokerSimulatorsContainer brokerSimulators_;
	String mode_;

	/**
	 * When the arguments are invalid or -h is given, usage is printed and the constructor returns
	 * before any system initialization, so main ends without starting anything.
	 */
	public TestServer(String[] args) throws Exception
	{
		// Command Line Arguments
		HashMap validCommandlineArgMetaData = new HashMap(3, 1.0f);
		validCommandlineArgMetaData.put("bootstrapDataFile", new int[] { 1, 1 });
		validCommandlineArgMetaData.put("type", new int[] { 1, 0 });
		validCommandlineArgMetaData.put("name", new int[] { 1, 0 });
		validCommandlineArgMetaData.put("h", new int[] { 0, 0 });
		CmdArgParser cmdArgParser = new CmdArgParser(args);
		cmdArgParser.setValidOptionMetaData(validCommandlineArgMetaData);
		if (!cmdArgParser.isValid() || cmdArgParser.isOptionSet("h"))
		{
			System.out.println("Usage: java " + TestServer.class.getName()
					+ CmdArgParser.generateValidSyntax(validCommandlineArgMetaData));
			return;
		}

		// CMD Line Parameters Parsing
		String type = cmdArgParser.getOptionValue("type", "ServerEngine");
		// Type defaults to "ServerEngine" and name to null when not supplied, while
		// bootstrapDataFile is read with no default.
		String name = cmdArgParser.getOptionValue("name", null);
		XMLData bootstrapConfigData = new XMLData(cmdArgParser
				.getOptionValue("bootstrapDataFile"));
		// The hook is installed before GlobalSystem and ELTSystem are initialized, so it is
		// already in place whenever the proxy activates; it reads the config back from
		// GlobalSystem rather than using the local copy.
		ELTEngineProxy.setEngineProxyActivationHandler(new ELTAbstractEngineProxyActivationHandler()
		{
			public void onPreEngineProxyActivation()
			{
				TestServer.this.initialize(GlobalSystem.getBootstrapConfigData());
			}
		});
		GlobalSystem.initialize(bootstrapConfigData, type, name);
		ELTSystem.initialize();
		GlobalSystem.getCmdInterpreter().start();
		// The help text is printed after the interpreter starts, listing the commands registered
		// up to this point.
		System.out.println(GlobalSystem.getCmdInterpreter().getHelp());
		GlobalSystem.publishProcessIsReady();
	}

	/**
	 * Reads fillsPerOrder (default 0) and mode from the config, wires per-connection handling for
	 * the chosen mode, then registers the console commands.
	 */
	protected void initialize(XMLData bootstrapConfigData)
	{
		int fillsPerOrder = bootstrapConfigData.getAttributeIntegerValue(CFG_FILLS_PER_ORDER, 0);
		mode_ = bootstrapConfigData.getAttributeStringValue(CFG_MODE, "none");

		// The connection list is fetched with the system ticket, and the observer array is sized
		// to match it even in broker mode.
		ELTConnectionName[] connectionNames = ELTSystem.getEngineProxy().getConnectionNameList(UserTicket.getSystemTicket());
		messageObservers_ = new TestServerAppMessageObserver[connectionNames.length];
		if (mode_.equalsIgnoreCase("broker"))
		{
			// Running with -DdisableBrokerSimulator=true skips the simulators, yet broker mode
			// still registers its broker commands below.
			if (isBrokerSimulatorEnabled())
			{
				String[] connectionNamesStr = new String[connectionNames.length];
				for (int i = 0; i < connectionNamesStr.length; i++)
				{
					connectionNamesStr[i] = connectionNames[i].getName();
				}
				brokerSimulators_ = new ELTBrokerSimulatorsContainer(connectionNamesStr, bootstrapConfigData);
			}
		}
		else
		{
			for (int i = connectionNames.length - 1; i >= 0; i--)
			{
				// The MessageHandler is not stored here; its constructor subscribes it to the
				// engine proxy for this connection's application messages, which it passes on to
				// the observer.
				messageObservers_[i] = new TestServerAppMessageObserver(new MessageSender(
						connectionNames[i]));
				new MessageHandler(connectionNames[i], messageObservers_[i]);
				messageObservers_[i].setFillsPerOrder(fillsPerOrder);
			}
		}
		// Commands are registered only after the observers exist, because the fillsPerOrder and
		// confirmOrders handlers index messageObservers_.
		initializeCmdInterpreter();
	}

	public static void main(String[] args)
	{
		try
		{
			// Any Throwable from startup, including config or parsing errors, is printed to
			// standard output instead of ending the process with an error.
			new TestServer(args);
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}
	}

	protected void initializeCmdInterpreter()
	{
		GlobalSystem.getCmdInterpreter().setVersion(GlobalSystem.getVersion());
		// The simple send command is registered in both modes, as is recordDataFacility at the
		// end.
		TestUtils.registerSimpleSendTestCommandHandler();
		if (mode_.equalsIgnoreCase("broker"))
		{
			// Registering the load generation command handler for the broker
			// simulator only.
    		TestUtils.registerSendMessagesCommandHandler();
	    	// testLoad dispatches on the argument count: none prints usage, two or three send
	    	// orders for a fixed symbol, four or five take symbols from a file, and any other
	    	// count prints an error; every path returns 0.
	    	ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("testLoad", new ICmdHandler(){
				public int commandEntered(Writer writer, String cmdName, String[] args){
					switch(args.length)
					{
						case 0:
						UtilityFunctions.writeln(writer,"Send test load to the counterparty.\nUsage: testLoad <connectionName> <# orders> [<broker option (0, 1, 2, 3)> [<resource> <num of symbols>]]");
						break;

						case 2: // Count + connectionName
						case 3: // Count + connectionName + Broker Option
						try
						{
							String connId = args[0];
							ELTConnectionName con = new ELTConnectionName(connId);
							int orderCount = (new Integer(args[1])).intValue();
							// With only two arguments the broker option is 0; non-numeric counts
							// or options throw NumberFormatException, which the catch below
							// reports to the writer.
							int brokerOption = (args.length == 2?0:(new Integer(args[2]).intValue()));
							ELTEngineProxy engine = ELTSystem.getEngineProxy();
							String boStr = null;
							// Each option becomes the text put into field 58 of every order;
							// option 3 also switches delivery from sendMessage to
							// postInternalMessage with field 16575 set to true.
							switch (brokerOption) {
								case 0:
								boStr = "NOCONFIRM";
								break;
								case 1:
								boStr = "PARTIAL_100_0";
								break;
								case 2:
								boStr = "FILL_400";
								break;
								case 3:
								boStr = "";
								break;
								default:
								UtilityFunctions.writeln(writer,"Invalid Broker Option: " + brokerOption);
								UtilityFunctions.writeln(writer,"Should be one of 0(no reply), 1(confirm), 2(confirm and fill), 3(post as from counterparty)");
								return 0;
							}
							UtilityFunctions.writeln(writer,"Sending first message at: " + new Date(System.currentTimeMillis()));
							// One field group is built and reused for the whole run, so only the
							// ClOrdID changes between orders; symbol, quantity 1000, currency,
							// market type and transact time stay fixed.
							ELTFieldGroup fieldGroup = new ELTFieldGroup(ELT.msgOrderSingle, ELTEngineUtil.getProtocolVersion(con));
							fieldGroup.setFieldValue(ELT.fieldSymbol, "MSFT");
							fieldGroup.setFieldValue(ELT.fieldSide,'1');
							fieldGroup.setFieldValue(ELT.fieldOrderQty,1000);
							fieldGroup.setFieldValue(ELT.fieldCurrency,"USD");
							fieldGroup.setFieldValue(ELT.fieldOrdType,ELT.ORDTYPE_MARKET);
							fieldGroup.setFieldValue(ELT.fieldTransactTime, "20010505-11:25:00");
							fieldGroup.setFieldValue(ELT.fieldHandlInst,ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION);
							if (boStr != null)
	   							fieldGroup.setFieldValue(58,boStr);

							// With messageCount at 7 and a count of 3, the loop sends Order.7,
							// Order.8 and Order.9 and leaves messageCount at 10.
							int to = messageCount;
							for (int i = to; i < to + orderCount; i++, messageCount++)
							{
								fieldGroup.setFieldValue(ELT.fieldClOrdID,"Order."+i);
								if (brokerOption != 3)
									engine.sendMessage(UserTicket.getSystemTicket(), con,fieldGroup);
								else
								{
									fieldGroup.setFieldValue(16575, true);
									engine.postInternalMessage(UserTicket.getSystemTicket(), new ELTConnectionName(connId), fieldGroup);
								}
							}
							UtilityFunctions.writeln(writer,"Sending last message at: " + new Date(System.currentTimeMillis()));
						}
						catch(Exception e)
						{
							UtilityFunctions.writeln(writer, "Failed to send message: ");
							e.printStackTrace(new PrintWriter(writer, true));
						}
						break;

						case 4: // Count + connectionName + Broker Option + Resource
						case 5: // Count + connectionName + Broker Option + Resource + number of symbols
						try
						{
							String connId = args[0];
							int orderCount = Integer.parseInt(args[1]);
							// In this branch all three leading arguments are required and parsed
							// with Integer.parseInt; bad numbers fall into the catch below.
							int brokerOption = Integer.parseInt(args[2]);
							ELTEngineProxy engine = ELTSystem.getEngineProxy();
							// Checking the broker option. It's the same as above.
							String boStr = null;
							switch (brokerOption) {
								case 0:
								boStr = "NOCONFIRM";
								break;
								case 1:
								boStr = "PARTIAL_100_0";
								break;
								case 2:
								boStr = "FILL_400";
								break;
								case 3:
								boStr = "";
								break;
								default:
								UtilityFunctions.writeln(writer,"Invalid Broker Option: " + brokerOption);
								UtilityFunctions.writeln(writer,"Should be one of 0(no reply), 1(confirm), 2(confirm and fill), 3(post as from counterparty)");
								return 0;
							}
							UtilityFunctions.writeln(writer,"Sending first message at: " + new Date(System.currentTimeMillis()));
							
							// The path is opened with FileReader, so a relative name resolves
							// against the process working directory; a missing file throws and is
							// reported by the catch.
							String symbolResourceName = args[3];
							// Reading symbols from the resource file. It's expected to
							// contain whitespace-separated symbols.
							FileReader reader = new FileReader(symbolResourceName);
							StreamTokenizer tokenizer = new StreamTokenizer(reader);
							ArrayList symbData = new ArrayList(1000);
							// Uses StreamTokenizer's default syntax; each word token is trimmed
							// and kept when it is non-empty.
							while(tokenizer.nextToken() != java.io.StreamTokenizer.TT_EOF)
							{
								String token = tokenizer.sval;
								token = token.trim();
								if (token.length() > 0)
								{
									symbData.add(token);
								}
							}
							// An empty symbol file stops the command before any order is sent.
							if (symbData.size() <= 0)
							{
								UtilityFunctions.writeln(writer,"At least 1 symbol is required");
								return 0;
							}
							// It's perfectly valid to have 1 symbol only. In this
							// case it will be used for all the orders.
							int symbolCount = symbData.size();
							// The fifth argument caps how many file symbols are used: with 10
							// symbols in the file, 3 uses only the first three, while 50 still
							// uses all 10.
							if (args.length == 5)
							{
								// 5th argument is the number of symbols.
								symbolCount = Math.min(Integer.parseInt(args[4]), symbolCount);
							}
							// A fifth argument of zero or less makes symbolCount drop below 1, and
							// this check rejects it.
							if (symbolCount < 1)
							{
								UtilityFunctions.writeln(writer,"Symbol count cannot be less than 1");
								return 0;
							}
							ELTConnectionName con = new ELTConnectionName(connId);
							ELTFieldGroup fieldGroup = new ELTFieldGroup(ELT.msgOrderSingle, ELTEngineUtil.getProtocolVersion(con));
							fieldGroup.setFieldValue(ELT.fieldSide,'1');
							fieldGroup.setFieldValue(ELT.fieldOrderQty,1000);
							fieldGroup.setFieldValue(ELT.fieldCurrency,"USD");
							fieldGroup.setFieldValue(ELT.fieldOrdType,ELT.ORDTYPE_MARKET);
							fieldGroup.setFieldValue(ELT.fieldTransactTime, "20010505-11:25:00");
							fieldGroup.setFieldValue(ELT.fieldHandlInst,ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION);
							String sym;
							int to = messageCount;
							for (int j = 0; j < orderCount; j++)
							{
								// Symbols are used in round-robin order: with symbolCount 3,
								// orders j = 0 to 4 use symbols 0, 1, 2, 0, 1.
								int ix = (j % symbolCount);
								sym = (String)symbData.get(ix);
	 							// The ID is the starting count plus j, so it continues from
	 							// earlier runs: with to = 10, j = 1 gives "Order.11".
	 							fieldGroup.setFieldValue(ELT.fieldClOrdID,"Order."+(j+to));
    							fieldGroup.setFieldValue(ELT.fieldSymbol,sym);
    							if (boStr != null)
	    							fieldGroup.setFieldValue(58,boStr);
    							if (brokerOption != 3)
	    							engine.sendMessage(UserTicket.getSystemTicket(), new ELTConnectionName(connId),fieldGroup);
								else 
								{
									fieldGroup.setFieldValue(16575, true);
									engine.postInternalMessage(UserTicket.getSystemTicket(), new ELTConnectionName(connId), fieldGroup);
								}
								// The counter advances once per order, so if a send throws partway
								// through, messageCount reflects only the orders attempted before
								// the failure.
								messageCount++;
							}
							UtilityFunctions.writeln(writer,"Sending last message at: " + new Date(System.currentTimeMillis()));
						}
						catch(Exception e)
						{
							UtilityFunctions.writeln(writer, "Failed to send message: ");
							e.printStackTrace(new PrintWriter(writer, true));
						}
						break;

						default:
						UtilityFunctions.writeln(writer,"Wrong number of arguments");
						UtilityFunctions.writeln(writer,"Send test load to the counterparty.\nUsage: testLoad <connectionName> <# orders> [<broker option (0, 1, 2, 3)> [<resource> <num of symbols>]]");
					}
					return 0;
				}
			},
			"Send test load to the counterparty.\nUsage: testLoad <connectionName> <# orders> [<broker option (0, 1, 2, 3)> [<resource> <num of symbols>]]",
			new String[] { "t"});

	   		// Retrieves messages of a connection in the given sequence number range.
			ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("readMessages", new ICmdHandler(){
				public int commandEntered(Writer writer, String cmdName, String[] args)
				{
					// Anything other than exactly connection name, begin and end prints a hint and
					// requests nothing.
					if(args == null || args.length != 3)
					{
						UtilityFunctions.writeln(writer, "Argument for connectionName is expected.");
					}
					else
					{
						try
						{
							ELTEngineProxy eng = ELTSystem.getEngineProxy();
							String connId = args[0];
							int begin = Integer.valueOf(args[1]).intValue();
							int end = Integer.valueOf(args[2]).intValue();
							ELTConnectionName con = new ELTConnectionName(connId);
							// Uses the process user ticket rather than the system ticket and
							// passes null as the last argument; non-numeric bounds throw and are
							// reported below.
							eng.retrieveMessagesForResend(GlobalSystem.getUserTicket(), con, begin, end,null);
						}
						catch(Exception e)
						{
							UtilityFunctions.writeln(writer, "Failed to read mesages: ");
							e.printStackTrace(new PrintWriter(writer, true));
						}
					}
					return 0;
				}
			},
			"Retrieve mesasges between starting and ending seqnum.\nUsage: readMessages <connectionName> <begin> <end>",
			new String[] { "rs" });
		}
		else
		{
			// Commands that act on all sessions at once.
			ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("fillsPerOrder", new ICmdHandler(){
				public int commandEntered(Writer writer, String cmdName, String[] args)
				{
					// With no argument the command does nothing and prints nothing; otherwise
					// every observer gets the new value, and the echoed value is read back from
					// the first observer.
					if(args.length >= 1)
					{
						int fillsPerOrder = (new Integer(args[0])).intValue();
						for(int i = messageObservers_.length - 1; i >= 0; i--)
							messageObservers_[i].setFillsPerOrder(fillsPerOrder);
						UtilityFunctions.writeln(writer, "Changed fillsPerOrder to " + messageObservers_[0].getFillsPerOrder());
					}
					return 0;
				}
			},
			"Set number of fills per order (0 or more).\nUsage: fillsPerOrder #",
			null);
			ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("confirmOrders", new ICmdHandler(){
				public int commandEntered(Writer writer, String cmdName, String[] args)
				{
					if(args.length >= 1)
					{
						// new Boolean(String) gives true only for "true" in any letter case, so
						// any other text turns confirmation off.
						boolean confirmOrders = (new Boolean(args[0])).booleanValue();
						for(int i = messageObservers_.length - 1; i >= 0; i--)
							messageObservers_[i].setConfirmOrders(confirmOrders);
						UtilityFunctions.writeln(writer, "Changed confirmOrders to " + messageObservers_[0].getConfirmOrders());
					}
					return 0;
				}
			},
			"Set whether orders are confirmed.\nUsage: confirmOrders <true|false>",
			null);
			// File-driven sender: each loaded message is sent with the system ticket, addressed
			// either to the connection named in its field 16576 or, when that field is unset, to
			// every connection passed in.
			SendMessagesCmdHandler msgHandler = new SendMessagesCmdHandler()
			{
				protected void sendSingleMessage(ELTMessage msg, ELTConnectionName con, ELTEngineProxy eng) throws Exception
				{
					eng.sendMessage(UserTicket.getSystemTicket(), con, msg);
				}

				protected String getArgsString()
				{
					return ("<" + " file name>");
				}

				protected ELTConnectionName[] getConnectionNames(ELTConnectionName[] allConnectionNames, ELTMessage message)
				{
					ELTValue conNameVal = message.getFieldValueIfSet(16576);
					if (conNameVal == null)
					{
						return allConnectionNames;
					}

					String conName = conNameVal.stringValue();
					ELTConnectionName connectionName = new ELTConnectionName(conName);

					return new ELTConnectionName[] { connectionName };
				}

				protected int getMsgCountArgumentIndex()
				{
					// Returns 1 as the index the base class uses for the message-count argument.
					return 1;
				}

				protected ELTConnectionName[] getDefaultConnectionNames(String[] args)
				{
					// No default connections are supplied, so routing relies on getConnectionNames
					// for each message.
					return ELTConnectionName.EMPTY_CONNECTION_NAME_ARRAY;
				}
			};
			ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("sendMessages", msgHandler, "Load orders from file.\n" + msgHandler.getUsageString(), new String[] { "s" });
		}

		// recordDataFacility is registered directly on the interpreter, and in both modes.
		GlobalSystem.getCmdInterpreter().
				registerCmdHandler("recordDataFacility",
				                   new RecordDataFacilityCmdHandler(),
				                   "Record Data Facility commands. For help enter command without parameters.",
				                   RecordDataFacilityCmdHandler.COMMAND_ALIASES);
	}

	public static boolean isBrokerSimulatorEnabled()
	{
		// Boolean.getBoolean is true only when the system property equals "true" ignoring case, so
		// the simulator is enabled unless that property is set.
		return !Boolean.getBoolean("disableBrokerSimulator");
	}

	/**
	 * Binds an observer's replies to one connection; send failures are logged instead of thrown,
	 * so the observer keeps running after a failed send.
	 */
	private static class MessageSender implements TestServerAppMessageObserver.ITestMessageSender
	{
		ELTConnectionName connectionName_;

		MessageSender(ELTConnectionName connectionName)
		{
			connectionName_ = connectionName;
		}

		public void send(String messageType, ELTFieldGroup fieldGroup)
		{
			try
			{
				ELTSystem.getEngineProxy().sendMessage(UserTicket.getSystemTicket(), connectionName_, fieldGroup);
			}
			catch (Exception e)
			{
				ELTSystem.getLogFacility().error().write(e);
			}
		}
	}

	/**
	 * Subscribes for application messages on one connection and forwards each one to its observer;
	 * null events are logged and other event types are ignored.
	 */
	private static class MessageHandler implements IEventListener
	{
		IELTMessageObserver messageObserver_;

		MessageHandler(ELTConnectionName con, IELTMessageObserver messageObserver)
		{
			messageObserver_ = messageObserver;
			// The connection name is placed into the connectionNames attribute through its string
			// form, so this subscription covers only that connection.
			XMLData engParams = XMLData.valueOf("<?xml version=\"1.0\"?>\n"
					+ "<EngineListener connectionNames=\"" + con
					+ "\" subscribeForAppMsgs=\"true\">"
					+ "</EngineListener>");
			try
			{
				ELTSystem.getEngineProxy().subscribe(UserTicket.getSystemTicket(), this, engParams);
			}
			catch (Exception ex)
			{
				ELTSystem.getLogFacility().error().write(ex);
			}
		}

		public void onEvent(Object event)
		{
			if (null == event)
			{
				ELTSystem.getLogFacility().error().write("TestELTEngineProxy received null event");
				return;
			}

			if (event instanceof ELTAppMessageEvent)
			{
				ELTAppMessage msg = ((ELTAppMessageEvent) event).getMessage();
				messageObserver_.process(msg);
			}
		}
	}
	
	/**
	 * Subscribes for both application and admin messages on one connection and only logs each
	 * message it receives at debug level, without replying.
	 */
	private static class ClientHandler implements IEventListener
	{
		ClientHandler(ELTConnectionName con)
		{
			XMLData eltEngineProxyCfgData = XMLData.valueOf("<?xml version=\"1.0\"?>\n"
					+ "<EngineListener connectionNames=\"" + con
					+ "\" subscribeForAppMsgs=\"true\" subscribeForAdminMsgs=\"true\">"
					+ "</EngineListener>");
			try
			{
				ELTSystem.getEngineProxy().subscribe(UserTicket.getSystemTicket(), this, eltEngineProxyCfgData);
			}
			catch (Exception ex)
			{
				ELTSystem.getLogFacility().error().write(ex);
			}
		}

		public void onEvent(Object event)
		{
			if (null == event)
			{
				ELTSystem.getLogFacility().error().write("TestELTEngineProxy received null event");
				return;
			}
			
			// Both checks run on each event, but one event matches at most one of them, so each
			// message is logged once.
			if (event instanceof ELTAdminMessageEvent)
			{
				ELTAdminMessage msg = ((ELTAdminMessageEvent) event).getMessage();
				GlobalSystem.getLogFacility().debug().write("\n\n!!!!Processed:\n" + msg + "\n\n");
			}

			if (event instanceof ELTAppMessageEvent)
			{
				ELTAppMessage msg = ((ELTAppMessageEvent) event).getMessage();
				GlobalSystem.getLogFacility().debug().write("\n\n!!!!Processed:\n" + msg + "\n\n");
			}
		}
	}
}
