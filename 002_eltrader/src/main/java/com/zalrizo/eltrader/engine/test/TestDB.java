/*
 * Builds an interactive test console around the engine proxy. main parses the command-line
 * options, initializes GlobalSystem and ELTSystem, registers anonymous ICmdHandler objects under
 * command names and short aliases, then starts the interpreter and prints its help. Each handler
 * checks its argument count, gets the proxy and forwards one call (connect, disconnect, send,
 * resend, reset, ping, or insert/read/update/delete on the message log), writing progress and
 * stack traces to the interpreter's writer. The only mutable state shared between commands is the
 * static nextMsgSeqNum counter, which only insert advances.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Interactive test console that registers commands for connecting,
 * sending messages and working with the message log data.
 */
public class TestDB {
	
    /**
     * Entry point of the test console.
     */
	public static void main(String[] args) {
		// The outer catch takes any Throwable raised during startup or registration and prints it
		// to standard output.
		try {
			// Process command line args.
			CmdArgParser cmdArgPrsr = new CmdArgParser(args);

			// Each option maps to a two-int descriptor that CmdArgParser checks the arguments
			// against. Only bootstrapDataFile uses {1, 1}, and h uses {0, 0}.
			HashMap spec = new HashMap(3, 1f);
			spec.put("bootstrapDataFile", new int[] { 1, 1 });
			spec.put("type", new int[] { 1, 0 });
			spec.put("name", new int[] { 1, 0 });
			spec.put("h", new int[] { 0, 0 });
			cmdArgPrsr.setValidOptionMetaData(spec);
			// Invalid arguments or the h flag print the generated syntax and return before any
			// system initialization runs.
			if (!cmdArgPrsr.isValid() || cmdArgPrsr.isOptionSet("h")) {
				System.out.println(
					"Usage: java " + TestServer.class.getName() + CmdArgParser.generateValidSyntax(spec));
				return;
			}
			// Without these options the process starts as type ClientEngine with name DemoClient.
			String type = cmdArgPrsr.getOptionValue("type", "ClientEngine");
			String name = cmdArgPrsr.getOptionValue("name", "DemoClient");

			// GlobalSystem has to be initialized from the bootstrap XML first, because
			// ELTSystem.initialize and every later getCmdInterpreter call rely on it.
			GlobalSystem.initialize(new XMLData(cmdArgPrsr.getOptionValue("bootstrapDataFile")), type, name);
			ELTSystem.initialize();
			ELTSystem.getEngineProxy();
			new XMLData();
			GlobalSystem.getCmdInterpreter().setVersion(GlobalSystem.getVersion());
			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"connect", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						// Exactly one argument is accepted. A missing or extra argument only
						// prints the usage line.
						if (args == null || args.length != 1) 
							UtilityFunctions.writeln(out, "Usage: connect <connectionName>");
						else 
							connect(out, new ELTConnectionName(args[0]));
		            	    	return 0;
				    	}
					void connect(Writer out, ELTConnectionName cName) {
						try {
							ELTEngineProxy proxy = ELTSystem.getEngineProxy();
							// Checking first means a repeated connect reports the existing
							// connection instead of calling proxy.connect again.
							if (!proxy.isConnected(UserTicket.getSystemTicket(), cName)) {
								UtilityFunctions.writeln(out, "Trying to establish connection " + cName + "...");
								proxy.connect(UserTicket.getSystemTicket(), cName);
								UtilityFunctions.writeln(out, "...done");
							} else {
								UtilityFunctions.writeln(out, cName + " is already connected.");
							}
						} catch (Exception e) {
							// Failures are printed through an auto-flushing PrintWriter on the
							// console writer, so the handler still returns 0 and the session
							// continues.
							e.printStackTrace(new PrintWriter(out, true));
						}
					}
				}, 
				"Establish connection.\nUsage: connect <connectionName>",
				new String[] { "c" }
			);

			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"insert", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						if (args == null || args.length != 2) 
							UtilityFunctions.writeln(out, "Usage: insert <connectionName>  <# of msgs>");
						else 
							insert(out, new ELTConnectionName(args[0]), new Integer(args[1]).intValue());
		            	    	return 0;
				    	}
					void insert(Writer out, ELTConnectionName cName, int msgCnt) {
						try {
							ELTEngineProxy proxy = ELTSystem.getEngineProxy();
							// A count of 0 builds an empty array and still calls
							// insertMessageLogData. A negative count throws
							// NegativeArraySizeException, which the catch below prints.
							ELTMessage[] msgs = new ELTMessage[msgCnt];
							String version = ELTEngineUtil.getProtocolVersion(cName);
							// The loop runs 1..msgCnt, so ClOrdID and tag 16580 are 1-based while
							// the array slot is i-1. For example, msgCnt=3 fills msgs[0..2] with
							// Order.1..Order.3.
							for (int i = 1; i < msgCnt + 1; i++) {
								ELTFieldGroup fg = new ELTFieldGroup(ELT.msgOrderSingle, version);
								fg.setFieldValue(ELT.fieldClOrdID, "Order." + i);
								fg.setFieldValue(ELT.fieldSymbol, "MSFT");
								fg.setFieldValue(ELT.fieldSide, '1');
								fg.setFieldValue(ELT.fieldOrderQty, 400);
								fg.setFieldValue(ELT.fieldCurrency, "USD");
								fg.setFieldValue(ELT.fieldOrdType, ELT.ORDTYPE_MARKET);
								fg.setFieldValue(ELT.fieldTransactTime, "20010505-11:25:00");
								fg.setFieldValue(ELT.fieldHandlInst, 
									ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION);
								fg.setFieldValue(ELT.fieldText, "*************");
								// The numeric tags 16576 and 16580 carry the connection name and
								// the loop index.
								fg.setFieldValue(16576, cName.getName());
								fg.setFieldValue(16580, i);
								// The sequence number comes from the static counter, which
								// persists across insert commands. A first insert of 3 uses 0, 1,
								// 2, and a following insert of 2 uses 3 and 4.
								fg.setFieldValue(ELT.fieldMsgSeqNum, nextMsgSeqNum);
								nextMsgSeqNum++;
								// The field group is built with the connection's protocol version,
								// while valueOf always receives the literal "FIX.4.1" and true.
								msgs[i-1] = ELTMessage.valueOf(fg, "FIX.4.1", true);
							}
							// The timing covers only the single bulk insertMessageLogData call,
							// not building the messages.
							long start = System.currentTimeMillis();
							UtilityFunctions.writeln(out, "Started inserting messages at " + start + "...");
							proxy.insertMessageLogData(UserTicket.getSystemTicket(), cName, msgs);
							long end = System.currentTimeMillis();
							// Dividing by 1000.0 gives fractional seconds. For example, 1500 ms
							// prints 1.5 sec.
							UtilityFunctions.writeln(out, "...done inserting messages after " + (end - start)/1000.0 + " sec.");
						} catch (Exception e) {
							e.printStackTrace(new PrintWriter(out, true));
						}
					}
				}, 
				"Insert messages.\nUsage: insert <connectionName>  <# of msgs>",
				new String[] { "i" }
			);
			
			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"advancedRead", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						if (args == null || args.length != 1) 
							UtilityFunctions.writeln(out, "Only one argument for connectionName is expected.");
						else {
							try {
								ELTEngineProxy proxy = ELTSystem.getEngineProxy();

								String connectionName = args[0];	
								Object[][] retResult = null;

								// The call passes a column list, a filter and an ordering: the
								// connection name, type and sequence number of MsgType '8' rows,
								// highest MsgSeqNum first. The literal 1 is forwarded as the third
								// argument.
								retResult = proxy.retrieveMessageLogData(GlobalSystem.getUserTicket(), new ELTConnectionName(connectionName), 1, 
								   "ConnectionName, MsgType, MsgSeqNum", "MsgType = '8'", "ORDER BY MsgSeqNum DESC");

								UtilityFunctions.writeln(out, "---------------------------------------");
								// Each row prints as one bracketed line with every cell followed
								// by two spaces, e.g. [conn  8  42  ].
								for (int i = 0; i < retResult.length; i++) {
									out.write("[");
									for (int j = 0; j < retResult[i].length; j++) 
										out.write(retResult[i][j] + "  ");
									UtilityFunctions.writeln(out, "]");	
								}
								UtilityFunctions.writeln(out, "---------------------------------------");
							} catch (Exception e) {
								UtilityFunctions.writeln(out, "Failed to read mesages: ");
								e.printStackTrace(new PrintWriter(out, true));
							}
						}
	                		return 0;
				    }		    
				},
				"Test advanced read functionality.\nUsage: advancedRead <connectionName>",
				new String[] { "ar" }
			);


			
			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"readMessages", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						// Exactly three arguments are required: the connection name and the start
						// and end sequence numbers. Any other count prints the message below.
						if (args == null || args.length != 3) 
							UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
						else {
							try {
								ELTEngineProxy proxy = ELTSystem.getEngineProxy();

								String connectionName = args[0];	
								int startAt = Integer.valueOf(args[1]).intValue();
								int endAt = Integer.valueOf(args[2]).intValue();
 
								UtilityFunctions.writeln(out, "Started reading messages........");
								long time = System.currentTimeMillis();
								// The parsed bounds are forwarded together with 0, null and true.
								// The elapsed time measured around this call covers only the
								// retrieval.
								ELTMessage[] msgs = proxy.retrieveMessages(GlobalSystem.getUserTicket(), 
									new ELTConnectionName(connectionName), 0, startAt, endAt, null, true);
								long end = System.currentTimeMillis();
								double secs = (end - time)/1000.0;
								UtilityFunctions.writeln(out, "Finished reading " + msgs.length + " messages after " + secs + " sec.");

								UtilityFunctions.writeln(out, "---------------------------------------");
								for (int i = 0; i < msgs.length; i++) {
									UtilityFunctions.writeln(out, ">>>>>>> Read Message: " + msgs[i].connectionMsgId() + " Body: " + msgs[i]);	
								}
							} catch (Exception e) {
								UtilityFunctions.writeln(out, "Failed to read mesages: ");
								// This handler prints the stack trace with no writer, so it goes
								// to System.err rather than to the console writer used by the
								// other handlers.
								e.printStackTrace();
							}
						}
	                		return 0;
				    }		    
				},
				"Retrieve mesasges between starting and ending seqnum.\nUsage: readMessages <connectionName> <begin> <end>", 
				new String[] { "rs" }
			);
			
			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"update", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						if (args == null || args.length != 2) 
							UtilityFunctions.writeln(out, "Usage: update <connectionName>  <1|0>");
						else 
							update(out, new ELTConnectionName(args[0]), new Integer(args[1]).intValue());
		            	    	return 0;
				    	}
					void update(Writer out, ELTConnectionName cName, int val) {
						try {
							ELTEngineProxy proxy = ELTSystem.getEngineProxy();

							UtilityFunctions.writeln(out, "Started updating messages at " + System.currentTimeMillis() + "...");
							// The expression "MsgSeqNum = MsgSeqNum + 1" is passed with an empty
							// final string and val, and the returned row count is printed. Running
							// update twice shifts the sequence numbers by two.
							int cnt = proxy.updateMessageLogData(UserTicket.getSystemTicket(), cName, val, "MsgSeqNum = MsgSeqNum + 1", "");
							UtilityFunctions.writeln(out, "...done updating " + cnt + " messages at " + System.currentTimeMillis() + ".");
						} catch (Exception e) {
							e.printStackTrace(new PrintWriter(out, true));
						}
					}
				}, 
				"Update messages.\nUsage: update <connectionName>  <0|1>",
				new String[] { "u" }
			);
			

			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"delete", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						// Three arguments forward the where clause. Two arguments forward null,
						// which delete turns into an empty clause. Any other count prints the
						// usage.
						if (args != null && args.length == 3) 
							delete(out, new ELTConnectionName(args[0]), new Integer(args[1]).intValue(), args[2]);
						else if (args != null && args.length == 2) 
							delete(out, new ELTConnectionName(args[0]), new Integer(args[1]).intValue(), null);
						else 
							UtilityFunctions.writeln(out, "Usage: delete <connectionName>  <1|0> <where clause>");
		            	    	return 0;
				    	}
					void delete(Writer out, ELTConnectionName cName, int val, String clause) {
						try {
							ELTEngineProxy proxy = ELTSystem.getEngineProxy();
							// Null is replaced by "" so deleteMessageLogData always receives a
							// non-null clause string.
							if (clause == null)
								clause = "";

							UtilityFunctions.writeln(out, "Started deleting messages at " + System.currentTimeMillis() + "...");
							int cnt = proxy.deleteMessageLogData(UserTicket.getSystemTicket(), cName, val, clause);
							UtilityFunctions.writeln(out, "...done deleting " + cnt + " messages at " + System.currentTimeMillis() + ".");
						} catch (Exception e) {
							e.printStackTrace(new PrintWriter(out, true));
						}
					}
				}, 
				"Delete messages.\nUsage: delete <connectionName>  <1|0> [<where clause>]",
				new String[] { "del" }
			);
			
			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"disconnect", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						// A null argument array disconnects every connection. A single name
						// disconnects that one. An empty or longer array prints the usage.
						if (args == null) 
							// Disconnect all
							disconnect(out);
						else if (args != null && args.length == 1) 
							disconnect(out, new ELTConnectionName(args[0]));
						else 
							UtilityFunctions.writeln(out, "Usage: disconnect <connectionName>");
		            	    	return 0;
				    	}
					void disconnect(Writer out) {
						// The name list comes from ELTEngineProxy.getInstance, while each
						// per-connection disconnect goes through ELTSystem.getEngineProxy.
						ELTEngineProxy proxy = ELTEngineProxy.getInstance();
						// Collect connection names as a snapshot to be used in the loop below
						ELTConnectionName[] list = proxy.getConnectionNameList(GlobalSystem.getUserTicket());
						// The array is walked from the last entry to the first. Each single
						// disconnect catches its own exceptions, so one failure does not stop the
						// remaining names.
						for (int i = list.length - 1; i >= 0; i--) {
							disconnect(out, list[i]);
						}
					}
					void disconnect(Writer out, ELTConnectionName cName) {
						try {
							ELTEngineProxy proxy = ELTSystem.getEngineProxy();
							// Only connected names are stopped, with the reason "manual
							// disconnect". Others just report that they are not connected.
							if (proxy.isConnected(UserTicket.getSystemTicket(), cName)) {
								UtilityFunctions.writeln(out, "Trying to stop the connection " + cName + "...");
								proxy.disconnect(UserTicket.getSystemTicket(), cName, "manual disconnect");
								UtilityFunctions.writeln(out, "...done");
							} else {
								UtilityFunctions.writeln(out, cName + " is not connected.");
							}
						} catch (Exception e) {
							e.printStackTrace(new PrintWriter(out, true));
						}
					}
				}, 
				"Drop a connection.\nUsage: disconnect <connectionName>",
				new String[] { "d" }
			);
			
			// The handler is created before registration so that its usage string can be appended
			// to the help text.
			SendMessagesCmdHandler smCommandHandler = new SendMessagesCmdHandler();
			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"sendMessages", 
				smCommandHandler, 
				"Load and send orders from file.\n" + smCommandHandler.getUsageString(),
				new String[] { "s" }
			);

			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"testLoad", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						// At least two arguments are needed. The third, the broker option,
						// defaults to 0, and any arguments after the third are ignored.
						if (args == null || args.length < 2) 
							UtilityFunctions.writeln(out, "Arguments for connectionName,"
								+ " number of orders, and broker option are expected.");
						else {
							try {
								String connectionName = args[0];
								ELTConnectionName cName = new ELTConnectionName(connectionName);
								int orderCount = new Integer(args[1]).intValue();
								int brokerOption;
								if (args.length == 2) 
									brokerOption = 0;
								else 
									brokerOption = new Integer(args[2]).intValue();

								ELTEngineProxy proxy = ELTSystem.getEngineProxy();
								String brokerReply = null;
								// Option 0 leaves the Text field unset, 1 uses "PARTIAL_100_0" and
								// 2 uses "FILL_400". Any other value prints an error and returns
								// before anything is sent.
								if (brokerOption == 0)
									brokerReply = null;
								else if (brokerOption == 1)
									brokerReply = "PARTIAL_100_0";
								else if (brokerOption ==2)
									brokerReply = "FILL_400";
								else {
									UtilityFunctions.writeln(out, "Invalid Broker Option: " + brokerOption);
									UtilityFunctions.writeln(out, 
										"Should be one of 0(no reply), 1(confirm) or2(confirm and fill)");
									return 0;
								}
								
								// The first and the last message are marked with a timestamp request
								int firstWave = 0;
								// The loop sends orderCount+2 orders indexed 0..orderCount+1, and
								// only the first and last carry "TIMESTAMP" in Text. For example,
								// orderCount=3 sends indices 0..4: 0 and 4 are marked and 1..3 get
								// the broker reply.
								int secondWave = orderCount + 1;
								UtilityFunctions.writeln(out, 
									"Sending first message at: " + new Date(System.currentTimeMillis()));
								String version = ELTEngineUtil.getProtocolVersion(cName);
								// The orders are sent one by one, so an exception from sendMessage
								// stops the rest and skips the "last message" line.
								for (int i = 0; i < orderCount + 2; i++) {
									ELTFieldGroup fg = new ELTFieldGroup(ELT.msgOrderSingle , version);
									fg.setFieldValue(ELT.fieldClOrdID, "Order." + i);
									fg.setFieldValue(ELT.fieldSymbol, "MSFT");
									fg.setFieldValue(ELT.fieldSide, '1');
									fg.setFieldValue(ELT.fieldOrderQty, 400);
									fg.setFieldValue(ELT.fieldCurrency, "USD");
									fg.setFieldValue(ELT.fieldOrdType, ELT.ORDTYPE_MARKET);
									fg.setFieldValue(ELT.fieldTransactTime, "20010505-11:25:00");
									fg.setFieldValue(ELT.fieldHandlInst, 
										ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION);
									if (i == firstWave || i == secondWave)
										fg.setFieldValue(ELT.fieldText, "TIMESTAMP");
									else if (brokerReply != null) 
										fg.setFieldValue(ELT.fieldText, brokerReply);
									proxy.sendMessage(
										UserTicket.getSystemTicket(), new ELTConnectionName(connectionName), fg);
								}
								UtilityFunctions.writeln(out, 
									"Sending last message at: " + new Date(System.currentTimeMillis()));
							} catch (Exception e) {
								UtilityFunctions.writeln(out, "Failed to send message: ");
								e.printStackTrace(new PrintWriter(out, true));
							}
						}
	                		return 0;
				    }

				},
				"Send test load to the counterparty.\nUsage: testLoad <connectionName> <# orders> [<broker option (0, 1, 2)>]", 
				new String[] { "t" }
			);
			
			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"forceResend", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						if (args == null || args.length < 1) 
							UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
						else {
							try {
								ELTEngineProxy proxy = ELTSystem.getEngineProxy();

								String connectionName = args[0];	
								Date startDate = null, endDate = null;
								// DateFormat.getInstance parses the default locale's short
								// date/time style. Unparseable text raises ParseException, which
								// the inner catch does not match, so it reaches the outer catch
								// and is reported as a failed resend.
								DateFormat fmt = DateFormat.getInstance();
								try {
									// Omitted dates stay null and are passed to resendMessages as
									// null, together with a null final argument.
									if (args.length >= 2)
										startDate = fmt.parse(args[1]);
									if (args.length >= 3)
										endDate = fmt.parse(args[2]);
								} catch (IllegalArgumentException ex) {
									UtilityFunctions.writeln(out, "Illegal date format");
									return 0;
								}
									 
								proxy.resendMessages(UserTicket.getSystemTicket(), new ELTConnectionName(connectionName),
									startDate, endDate, null);
							} catch (Exception e) {
								UtilityFunctions.writeln(out, "Failed to resend messages: ");
								e.printStackTrace(new PrintWriter(out, true));
							}
						}
	                		return 0;
				    }

				},
				"Resend all messages sent so far.\nUsage: forceResend <conn name> [<'startDate'>] [<'endDate'>]", 
				new String[] { "f" }
			);

			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"resetConnection", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						if (args == null || args.length < 1) 
							UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
						else {
							try {
								ELTEngineProxy proxy = ELTSystem.getEngineProxy();

								String connectionName = args[0];	
								// The connection name string is wrapped in a new ELTConnectionName
								// and passed to resetConnection with the system ticket.
								proxy.resetConnection(UserTicket.getSystemTicket(), new ELTConnectionName(connectionName));
							} catch (Exception e) {
								UtilityFunctions.writeln(out, "Failed to reset connection: ");
								e.printStackTrace(new PrintWriter(out, true));
							}
						}
	                		return 0;
				    }

				},
				"Reset connection by sending new logon with SequenceReset set to 1.\nUsage: resetConnection <connectionName>", 
				new String[] { "r" }
			);

			GlobalSystem.getCmdInterpreter().registerCmdHandler(
				"pingConnection", new ICmdHandler() {
					public int commandEntered(Writer out, String cmd, String[] args) {
						if (args == null || args.length < 1) 
							UtilityFunctions.writeln(out, "Argument for connectionName is expected.");
						else {
							try {
								ELTEngineProxy proxy = ELTSystem.getEngineProxy();

								// Send ping request
								String connectionName = args[0];	
								// The literal 3000 is passed as the third argument of
								// pingConnection.
								proxy.pingConnection(UserTicket.getSystemTicket(), 
									new ELTConnectionName(connectionName), 3000);
							} catch (Exception e) {
								UtilityFunctions.writeln(out, "Failed to reset connection: ");
								e.printStackTrace(new PrintWriter(out, true));
							}
						}
	                		return 0;
				    }

				},
				"Ping connection by sending test request.\nUsage: pingConnection <connectionName>", 
				new String[] { "ping" }
			);
			
			// The interpreter starts only after every handler is registered, so the help printed
			// next lists all commands and their aliases.
			GlobalSystem.getCmdInterpreter().start();
			System.out.println(GlobalSystem.getCmdInterpreter().getHelp());
        } catch(Throwable ex) {
        	ex.printStackTrace(System.out);
        }
    }
    
	/**
	 * Shared by every insert command and never reset while the process runs. It starts at 0 and
	 * gains one for each message built.
	 */
	private static int nextMsgSeqNum = 0;

}
