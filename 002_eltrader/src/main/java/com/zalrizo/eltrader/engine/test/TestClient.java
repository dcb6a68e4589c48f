/*
 * Runs a console test client that boots the engine from a bootstrap XML file, subscribes itself
 * for events on every connection, and registers commands that push batches of test orders at
 * connections. The testLoad command first primes the shared remainingMessages counter through
 * initializeTest, then times how long it takes to submit the batch. onEvent counts incoming
 * application messages down against that counter and prints the arrival time of the last expected
 * one. The multithreadSend command instead starts several daemon threads that each send their own
 * batch. Both commands bracket each batch with orders whose text is TIMESTAMP.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTThreadGroup;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;

/**
 * Acts as the engine listener; one instance is shared with the testLoad handler, so only one load
 * test's countdown is tracked at a time.
 */
public class TestClient implements IEventListener {
	//.........................................................................
	private TestClient() {
		}

	//.........................................................................
	public void initializeTest(int brokerOption, int numberOfOrders) {
		// Expects numberOfOrders times (brokerOption + 1) replies plus the two bracketing
		// messages. For example, 10 orders with option 1 gives 10 * 2 + 2 = 22, and option 0 gives
		// 12.
		remainingMessages =
			numberOfOrders * (brokerOption + 1)
				+ 2; // for 2 sent timestamps
		}

	//.........................................................................
	public void onEvent(Object eventObject) {
		// A null event is logged and otherwise ignored, so the countdown is unaffected.
		if (eventObject == null) {
			ELTSystem.getLogFacility().error().write("Received null event");
			return;
			}

		if (eventObject instanceof ELTAppMessageEvent) {
			// Each application message event counts, whatever its type or connection.
			remainingMessages--;
			// Uses <= rather than == so the report still appears if more messages arrive than
			// expected. Every later application message also prints, because the counter keeps
			// falling below zero.
			if (remainingMessages <= 0) {
				// Got acks back from all messages
				long currentTime = System.currentTimeMillis();
				ELTAppMessage appMessage =
					((ELTAppMessageEvent) eventObject).getMessage();
				// This arrival time is what the tester compares with the send times printed by
				// testLoad.
				System.out.println(
					"\n-------------------- Received last msg at: " + TestUtils.formatTime(currentTime));
				System.out.println(appMessage);
				}
			}
		else
			if (eventObject instanceof ELTAdminMessageEvent) {
				// Admin messages are ignored
				}
			else
				if (eventObject instanceof ELTConnectionStateEvent) {
					// Connection state changes are echoed in full. Every other unknown event type
					// only has its class name printed.
					System.out.println("\n-------------------- Received event: \n");
					System.out.println(eventObject.toString());
					}
				else {
					System.out.println("\n%%%%%%%%%%%%%%%%%%%%%%%% Received " + eventObject.getClass().getName());
					}
		}

	//.........................................................................
	public static void main(String[] args) {
		try {
			CmdArgParser argParser = new CmdArgParser(args);

			// Describes the four accepted options to the parser; the same table also produces the
			// usage text below.
			HashMap optionMetaData = new HashMap(3, 1.0f);
			optionMetaData.put("bootstrapDataFile", new int[] { 1, 1 });
			optionMetaData.put("type", new int[] { 1, 0 });
			optionMetaData.put("name", new int[] { 1, 0 });
			optionMetaData.put("h", new int[] { 0, 0 });

			argParser.setValidOptionMetaData(optionMetaData);
			// Prints usage and exits without initializing anything if parsing fails or -h is
			// given.
			if (!argParser.isValid() || argParser.isOptionSet("h")) {
				System.out.println(
					"Usage: java "
						+ TestClient.class.getName()
						+ CmdArgParser.generateValidSyntax(optionMetaData));
				return;
				}

			// type defaults to ClientEngine and name defaults to null when they are not given on
			// the command line.
			String type = argParser.getOptionValue("type", "ClientEngine");
			String name = argParser.getOptionValue("name", null);

			// The global system is built from the bootstrap XML before ELTSystem is initialized
			// and before the engine proxy is requested below.
			GlobalSystem.initialize(
				new XMLData(argParser.getOptionValue("bootstrapDataFile")),
				type,
				name);
			ELTSystem.initialize();

			final TestClient client = new TestClient();
			// The listener spec uses "*" for connectionNames and sets subscribeForAppMsgs to true;
			// these application messages are the events onEvent counts down.
			ELTSystem.getEngineProxy().subscribe(GlobalSystem.getUserTicket(), client, XMLData.valueOf("<?xml version=\"1.0\"?>\n<EngineListener connectionNames=\"*\" subscribeForAppMsgs=\"true\"></EngineListener>"));

			// Initialize Command Interpreter
			GlobalSystem.getCmdInterpreter().setVersion(GlobalSystem.getVersion());

			// Register Test Command handlers
			TestUtils.registerSimpleSendTestCommandHandler();
			// The false arguments are passed through to TestUtils unchanged.
			TestUtils.registerSpeedDetectorCommandHandler(false);
			TestUtils.registerGenerateConfirmationCommandHandler(false);
			TestUtils.registerBeginLoadCommandHandler();
			TestUtils.registerStopLoadCommandHandler();
			TestUtils.registerSendMessagesCommandHandler();

			// Register TestLoad command handler
			ELTCmdGroupHandler groupHandler = ELTCmdGroupHandler.getDefaultInstance();
			// Registers testLoad with alias t; the handler holds this client so it can reset the
			// counter before each run.
			new TestLoadCmdHandler(client).registerInGroupHandler(groupHandler);

			// Register multithread Send command handler
			ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler(
				"multithreadSend",
				new ICmdHandler() {
					//...................................................................
					public int commandEntered(
						java.io.Writer token,
						String string,
						String[] args) {
						// Needs connection name, order count and thread count; a fourth argument,
						// the broker option, is optional and defaults to 0.
						if (args == null || args.length < 3) {
							UtilityFunctions.writeln(
								token,
								"Arguments for connectionName, number of orders and number of threads are expected.");
							}
						else {
							String connectionName = args[0];
							// Number parsing is not wrapped here, so a non-numeric argument ends
							// the command with an exception.
							int numberOfOrders = new Integer(args[1]).intValue();
							int numberOfThreads = new Integer(args[2]).intValue();

							int brokerOption;
							if (args.length == 3)
								brokerOption = 0;
							else
								brokerOption = new Integer(args[3]).intValue();

							String FIXSettings = null;
							// Maps the broker option to the order's text field: 0 gives NOCONFIRM,
							// 1 gives no text, 2 gives FILL_400. Any other value prints help and
							// sends nothing.
							switch (brokerOption) {
								case 0 :
									FIXSettings = "NOCONFIRM";
									break;
								case 1 :
									FIXSettings = null;
									break;
								case 2 :
									FIXSettings = "FILL_400";
									break;
								default :
									UtilityFunctions.writeln(
										token,
										"Invalid Broker Option: " + brokerOption);
									UtilityFunctions.writeln(
										token,
										"Should be one of 0(no reply), 1(confirm) or"
											+ "2(confirm and fill)");
									return 0;
								}

							// The constructor starts the sending threads itself, so no reference
							// is kept. initializeTest is not called, so onEvent's counter is left
							// as it was.
							new MessageSender(
								connectionName,
								numberOfOrders,
								numberOfThreads,
								FIXSettings);
							}
						return 0;
						}
					},
				"Send test load to the counterparty from several threads concurently."
					+ "\nUsage: "
					+ "testLoad <connectionName> <# orders> <# of threads> [<broker option (0, 1, 2)>]",
				new String[] { "ms" });

			//  Start Command interpreter
			GlobalSystem.getCmdInterpreter().start();
			System.out.println(GlobalSystem.getCmdInterpreter().getHelp());

			GlobalSystem.publishProcessIsReady();
			}
		catch (Throwable error) {
			error.printStackTrace(System.out);
			}
		}

	//..........................................................................
	private static class MessageSender implements Runnable {
		/**
		 * Written once in the constructor before any thread starts, then only read by all threads
		 * running this same instance.
		 */
		int numberOfMessages_;
		String connectionName_;
		String text_;
		//........................................................................
		public MessageSender(String connectionName, int numberOfMessages, int numberOfThreads, String text) {
			connectionName_ = connectionName;
			numberOfMessages_ = numberOfMessages;
			text_ = text;

			synchronized (this) {
				// Start all threads
				for (int i = 0; i < numberOfThreads; i++) {
					// Each thread runs this same Runnable, so with 3 threads and 5 orders there
					// are 3 * (5 + 2) = 21 orders in total. Every thread reuses the IDs Order.0 to
					// Order.6.
					Thread thread =
						ELTThreadGroup.createThreadAsDaemon(this, "MultiThreadSender " + i);
					thread.start();
					}
				}
			}
		//......................................................................
		public void run() {
			// Any failure stops only this thread's loop; other threads keep sending.
			try {
				ELTEngineProxy engineProxy = ELTSystem.getEngineProxy();
				ELTConnectionName connectionName = new ELTConnectionName(connectionName_);

				// Looked up once per thread and used for every field group that thread builds.
				String protocolVersion = ELTEngineUtil.getProtocolVersion(connectionName);
				String savedThreadName = Thread.currentThread().getName();
				// The two extra iterations are the first and last TIMESTAMP orders.
				for (int i = 0; i < numberOfMessages_ + 2; i++) {
					// Send message to the specified connection(s)
					Thread.currentThread().setName(savedThreadName + " sending msg # " + i);

					// Market order for 400 MSFT, fields set by FIX tag number
					ELTFieldGroup fieldGroup = new ELTFieldGroup(ELT.msgOrderSingle, protocolVersion);
					// Tag 11 gets a per-iteration ID, and tag 58 below carries the text that
					// selects the broker behaviour.
					fieldGroup.setFieldValue(11, "Order." + i);
					fieldGroup.setFieldValue(55, "MSFT");
					fieldGroup.setFieldValue(54, '1');
					fieldGroup.setFieldValue(38, 400);
					fieldGroup.setFieldValue(15, "USD");
					fieldGroup.setFieldValue(40, ELT.ORDTYPE_MARKET);
					fieldGroup.setFieldValue(60, "20010505-11:25:00");
					fieldGroup.setFieldValue(21, ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION);
					// Only the bracketing orders carry TIMESTAMP; the middle ones get the broker
					// text, or no tag 58 at all when text_ is null (broker option 1).
					if (i == 0 || i == numberOfMessages_ + 1)
						fieldGroup.setFieldValue(58, "TIMESTAMP");
					else {
						if (text_ != null)
							fieldGroup.setFieldValue(58, text_);
						}

					// Sent synchronously through the shared engine proxy, one message per
					// iteration.
					engineProxy.sendMessage(
						GlobalSystem.getUserTicket(),
						connectionName,
						fieldGroup);

					}
				}
			catch (Throwable ex) {
				ex.printStackTrace();
				}
			}
		}

	//.........................................................................
	protected static class TestLoadCmdHandler extends ELTCmdSelfRegistrar {
		//.....................................................................
		private static final String COMMAND = "testLoad";
		/**
		 * Lists the seven positional arguments; all after the second are optional.
		 */
		private static final String USAGE =
			"Usage: "
				+ "testLoad <connectionName> <# orders> [<broker option (0, 1, 2)>] [<sendAsMultipleMessages (0, 1)>] [<sendAsynchronously (0, 1)>] [<sendMessageAsString (0, 1)>] [true|false - send Or post. By default is true (send)]";
		private static final String DESCRIPTION =
			"Send test load to the counterparty."
				+ "\nUsage: "
				+ "testLoad <connectionName> <# orders> [<broker option (0, 1, 2)>] [<sendAsMultipleMessages (0, 1)>] [<sendAsynchronously (0, 1)>] [<sendMessageAsString (0, 1)>] [true|false - send Or post. By default is true (send)]";

		/**
		 * Lets the command also be entered as t.
		 */
		private static final String[] ALIASES = { "t" };
		private TestClient client;
		//.....................................................................
		public TestLoadCmdHandler(TestClient client) {
			super();
			this.client = client;
			}

		//.....................................................................
		/**
		 * 
		 * @return Command name.
		 */
		public String getCommand() {
			return COMMAND;
			}

		//.....................................................................
		/**
		 * 
		 * @return String description of the command.
		 */
		public String getDescription() {
			return DESCRIPTION;
			}

		//.....................................................................
		/**
		 * 
		 * @return String[] array of alias strings.
		 */
		public String[] getCommandAliases() {
			return ALIASES;
			}

		//.....................................................................
		public int commandEntered(Writer writer, String command, String[] args) {
			// Returns -1 only for missing arguments; every other path, including invalid broker
			// options and failures, returns 0.
			if (args == null || (args.length < 2)) {
				UtilityFunctions.writeln(writer, "Arguments for connectionName, number of orders, and broker option are expected.");
				return -1;
				}

			// The send-or-post flag is read only when exactly seven arguments are given.
			// Boolean.valueOf treats anything but "true" (any case) as false, so such a value
			// means post.
			final boolean doSend = (args.length == 7) ? Boolean.valueOf(args[6]).booleanValue() : true;

			try {
				String connectionName = args[0];
				int numberOfOrders = new Integer(args[1]).intValue();
				// A negative count means run almost without end: Integer.MAX_VALUE - 2 keeps the
				// loop bound numberOfOrders + 2 at exactly Integer.MAX_VALUE instead of
				// overflowing.
				if (numberOfOrders < 0)
					numberOfOrders = Integer.MAX_VALUE - 2;
								
				int brokerOption;
				if (args.length == 2)
					brokerOption = 0;
				else
					brokerOption = new Integer(args[2]).intValue();

				// Flags four to six count as true only when the value is exactly 1; any other
				// number means false.
				boolean sendAsMultipleMessages;
				if (args.length >= 4)
					sendAsMultipleMessages = (new Integer(args[3]).intValue() == 1) ? true : false;
				else
					sendAsMultipleMessages = false;

				boolean sendAsynchronously;
				if (args.length >= 5)
					sendAsynchronously = (new Integer(args[4]).intValue() == 1) ? true : false;
				else
					sendAsynchronously = false;

				boolean sendMessageAsString;
				// The value at args[5] is read whenever six or more arguments are given.
				if (args.length >= 6)
					sendMessageAsString = (new Integer(args[5]).intValue() == 1) ? true : false;
				else
					sendMessageAsString = false;

				// A mask that is a template string has no single protocol version, so null is
				// passed when building orders. A plain name has its version looked up.
				String protocolVersion = UtilityFunctions.isTemplateString(connectionName)
					? null
					: ELTEngineUtil.getProtocolVersion(new ELTConnectionName(connectionName));

				// The matched names are used only to pick the speed formula below and divide by
				// their count; sending walks the mask again.
				ELTConnectionName connectionNames[] = ELTAbstractConnectionVisitor.getConnectionNamesByMask(connectionName);

				String FIXSettings = null;
				switch (brokerOption) {
					case 0 :
						FIXSettings = "NOCONFIRM";
						break;
					case 1 :
						FIXSettings = null;
						break;
					case 2 :
						FIXSettings = "FILL_400";
						break;
					default :
						UtilityFunctions.writeln(writer, "Invalid Broker Option: " + brokerOption);
						UtilityFunctions.writeln(writer, "Should be one of 0(no reply), 1(confirm) or" + "2(confirm and fill)");
						return 0;
					}

				// Runs only after the broker option is validated, so a rejected command leaves the
				// previous countdown untouched.
				client.initializeTest(brokerOption, numberOfOrders);

				// Create message/s
				int numberOfMessages = sendAsMultipleMessages ? numberOfOrders : 1;
				Object messages[] = new Object[numberOfMessages + 2];
				for (int i = 0; i < (numberOfMessages + 2); i++) {
					ELTFieldGroup message = (i == 0 || i == (numberOfMessages + 1))
						? TestUtils.createTestOrder("Order." + i, "TIMESTAMP", protocolVersion)
						: TestUtils.createTestOrder("Order." + i, FIXSettings, protocolVersion);
					// Converting to a string happens here, before the clock starts, so it is not
					// counted in the measured time.
					messages[i] = (sendMessageAsString) ? message.stringValueUnordered() : (Object) message;
					}

				// Garbage collection and a one-second pause happen before the start time is taken,
				// so they fall outside the measured interval.
				System.gc();
				try {
					Thread.sleep(1000);
					}
				catch (InterruptedException ex) {
					}
				
				String operationName = doSend ? "Sending" : "Posting"; 

				// --- save current time
				long currentTime = System.currentTimeMillis();
				// The "a" prefix before "synchronously" turns it into "asynchronously".
				UtilityFunctions.writeln(
					writer,
					operationName + (sendAsMultipleMessages ? " multiple" : "")
						+ " messages "
						+ (sendAsynchronously ? "a" : "")
						+ "synchronously..."
						+ "\n" + operationName + " first message at: "
						+ TestUtils.formatTime(currentTime));

				// --- send test message
				if (sendAsMultipleMessages) {
					// Multiple-message mode hands the whole array, bracketing orders included, to
					// the proxy in one call per connection.
					if (sendAsynchronously)
						sendAllAsync(connectionName, messages, doSend);
					else
						sendAll(connectionName, messages, doSend);
					}
				else {
					// Maps each step to a message index. For 3 orders, steps 0 to 4 map to 0, 1,
					// 1, 1 and 2, so the same middle order object is sent numberOfOrders times
					// between the two TIMESTAMPs.
					for (int i = 0; i < numberOfOrders + 2; i++) {
						int idx = i;
						if (idx == (numberOfOrders + 1)) // Last message should be timestamp
							idx = 2;
						else if (idx > 1)
							idx = 1;

						if (sendAsynchronously)
							sendOneAsync(connectionName, messages[idx], doSend);
						else
							sendOne(connectionName, messages[idx], doSend);
					}
				}

				// Calculate timing information
				long endTime = System.currentTimeMillis();
				// The interval covers only handing messages to the proxy; replies are timed
				// separately by onEvent.
				UtilityFunctions.writeln(writer, operationName + " last message at: " + TestUtils.formatTime(endTime));
				UtilityFunctions.writeln(writer, "Test duration: " + (endTime - currentTime) + " ms.");
				String speedVerb = doSend ? "sending" : "posting";
				// With several matching connections, the rate counts numberOfOrders + 2 messages
				// for each of them.
				if (connectionNames.length > 1) {
					UtilityFunctions.writeln(
						writer,
						"Average "+ speedVerb + " speed for all connections was "
							+ TestUtils.calculateSpeedPerSecondForAllConnections(
								currentTime,
								endTime,
								numberOfOrders + 2,
								connectionNames.length)
							+ " msgs/sec.");
					}
				else {
					UtilityFunctions.writeln(
						writer,
						"Average " + speedVerb + " speed was: "
							+ TestUtils.calculateSpeedPerSecond(
								currentTime,
								endTime,
								numberOfOrders + 2)
							+ " msgs/sec.");
					}
				}
			catch (Exception ex) {
				// Parsing errors and failures in lookup or message building are reported to the
				// command's writer, not to standard output.
				UtilityFunctions.writeln(writer, "Failed to " + (doSend ? "send" : "post") + " message: ");
				ex.printStackTrace(new PrintWriter(writer, true));
				}
			return 0;
			}

		//.........................................................................
		private static void sendOne(String connectionMask, final Object message, final boolean doSend) {
			// Each of these helpers walks every connection matching the mask and calls
			// visitConnection for each. The proxy and user ticket used there come from the visitor
			// base class.
			new ELTAbstractConnectionVisitor() {

				public void visitConnection(ELTConnectionName connectionName)
					throws ELTStopVisitingException {
					// An exception is caught and printed here and not passed to the walk, so it
					// affects only this connection's send.
					try {
						if (doSend)
							getProxy().sendMessage(getUserTicket(), connectionName, message);
						else
							getProxy().postInternalMessage(getUserTicket(), connectionName, message);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					}
					
				}.walkThroughConnectionsByMask(connectionMask);
			}

		//.........................................................................
		private static void sendOneAsync(String connectionMask, final Object message, final boolean doSend) {
			// Same walk as sendOne, but uses the proxy's asynchronous send and post calls.
			new ELTAbstractConnectionVisitor() {

				public void visitConnection(ELTConnectionName connectionName)
					throws ELTStopVisitingException {
					try {
						if (doSend)
							getProxy().sendMessageAsynchronously(getUserTicket(), connectionName, message);
						else
							getProxy().postInternalMessageAsynchronously(getUserTicket(), connectionName, message);						
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					}
					
				}.walkThroughConnectionsByMask(connectionMask);
			}

		//.......................................................................
		private static void sendAllAsync(String connectionMask, final Object messages[], final boolean doSend) {
			// Passes the whole message array in one asynchronous call per connection.
			new ELTAbstractConnectionVisitor() {

				public void visitConnection(ELTConnectionName connectionName)
					throws ELTStopVisitingException {
					try {
						if (doSend)
							getProxy().sendMultipleMessagesAsynchronously(getUserTicket(), connectionName, messages);
						else
							getProxy().postMultipleInternalMessagesAsynchronously(getUserTicket(), connectionName, messages);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					}

				}.walkThroughConnectionsByMask(connectionMask);
			}
		//.......................................................................
		private static void sendAll(String connectionMask, final Object messages[], final boolean doSend) {
			// Passes the whole message array in one synchronous call per connection; failures are
			// printed per connection as in the other helpers.
			new ELTAbstractConnectionVisitor() {

				public void visitConnection(ELTConnectionName connectionName)
					throws ELTStopVisitingException {
					try {
						if (doSend)
							getProxy().sendMultipleMessages(getUserTicket(), connectionName, messages);
						else
							getProxy().postMultipleInternalMessages(getUserTicket(), connectionName, messages);
						}
					catch (Exception ex) {
						ex.printStackTrace();
						}
					}
					
				}.walkThroughConnectionsByMask(connectionMask);
			}
		}
	//.........................................................................
	private int remainingMessages;

	}
