/*
 * Console command that puts test messages onto a named MQ queue. commandEntered first checks the
 * argument count and parses the optional correlation-id, character-set and format options,
 * returning 1 on any bad option. It then connects to the default queue manager, opens the queue
 * for writing and builds one message. It puts either the literal data as a single message or each
 * line of a loaded resource as its own message, and reports the count. Failures are printed as
 * stack traces to the shared writer, and the queue and manager are closed in the finally block.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqEncoding;
import com.zalrizo.eltrader.engine.mq.ELTMqMessageFormat;
import com.zalrizo.eltrader.engine.mq.ELTMqUtils;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

public class ELTMqCmdPutTestMessage extends ELTCmdSelfRegistrar
	implements IHiddenCmdHandler
{
	//------ Const
	private static final String FILE_PREFIX = "file:";
	private static final String CORRELATION_ID_OPTION = "-ci=";
	private static final String CHARACTER_SET_OPTION = "-csid=";
	private static final String FORMAT_OPTION = "-format=";
	public static final String COMMAND = "putTestMessage";
	public static final String[] COMMAND_ALIASES = new String[] { "ptm" };
	/**
	 * The format choices are every ELTMqMessageFormat constant, joined with "|" when the class is
	 * loaded.
	 */
	public static final String USAGE = "Usage: " + COMMAND
		+ " <QueueName> <msgData|file:pathToFileWithMsgData> "
		+ "[" + CORRELATION_ID_OPTION + "<correlationId>] "
		+ "[" + CHARACTER_SET_OPTION + "<mqNumericCharacterSetID>] "
		+ "[" + FORMAT_OPTION + UtilityFunctions.arrayToString(UtilityFunctions.toStringArray(ELTMqMessageFormat.values()), "|") + "]";
	public static final String DESCRIPTION = "Put one message to MQQueue.\n" + USAGE;

	//------ Methods
	public String getCommand() { return COMMAND; }

	public String getDescription() { return DESCRIPTION; }

	public String[] getCommandAliases() { return COMMAND_ALIASES; }

	public int commandEntered(Writer sharedWriter, String historyCommand, String[] argv)
    {
		// argv[0] is the queue, argv[1] is the data, and at most three options may follow, so only
		// 2 to 5 arguments are accepted.
		if (null == argv || argv.length < 2 || argv.length > 5)
			UtilityFunctions.writeln(sharedWriter, "Wrong arguments." + GlobalDefs.EOL + USAGE);
		else {
			String queueName = argv[0];
			MQQueueManager mgr = null;
			MQQueue q = null;
			FileReader fr = null;
			String msgData = argv[1];
			String correlationId = null;
			int msgsSent = 0;
			ELTMqEncoding encoding = ELTMqUtils.DEFAULT_ENCODING;
			ELTMqMessageFormat format = ELTMqMessageFormat.DEFAULT;

			try {
			// Options may come in any order, and a repeated option overwrites the earlier value. A
			// bad number in -csid= throws NumberFormatException and an unknown -format= name makes
			// Enum.valueOf throw; both are IllegalArgumentException subclasses and are caught
			// below.
			for (int i = 2; i < argv.length; i++)
				if (argv[i].startsWith(CORRELATION_ID_OPTION))
					correlationId = argv[i].substring(CORRELATION_ID_OPTION.length());
				else if (argv[i].startsWith(CHARACTER_SET_OPTION))
					encoding = new ELTMqEncoding(Integer.valueOf(
						argv[i].substring(CHARACTER_SET_OPTION.length())));
				else if (argv[i].startsWith(FORMAT_OPTION))
					format = ELTMqMessageFormat.valueOf(
						argv[i].substring(FORMAT_OPTION.length()));
				else {
					UtilityFunctions.writeln(sharedWriter, "Wrong arguments." + GlobalDefs.EOL + USAGE);
					return 1;
				}
			}
			catch (IllegalArgumentException e) {
				UtilityFunctions.writeln(sharedWriter, "Wrong arguments." + GlobalDefs.EOL + USAGE);
				return 1;
			}

			try {
				mgr = ELTMqUtils.connectToDefaultManager();
				q = ELTMqUtils.connectToWriteQueue(mgr, queueName);
				// The message carries the chosen format, and its correlation id is set once here,
				// so every message put from a file shares it.
				MQMessage m = ELTMqUtils.createPutMQMessage(format);

				if (null != correlationId)
					m.correlationId = ELTMqUtils.correlationIdFromString(correlationId);
				// A "file:" prefix turns the data argument into a resource name: for example
				// "file:orders.txt" loads "orders.txt" through ResourceLoader.
				if (msgData.startsWith(FILE_PREFIX)) {
					String fileName = msgData.substring(FILE_PREFIX.length());
					try {
						byte[] data = ResourceLoader.load(fileName);
						// InputStreamReader has no charset here, so the bytes are decoded with the
						// platform default and only re-encoded with the -csid encoding when
						// written into the message.
						BufferedReader br = new BufferedReader(new InputStreamReader(
							new ByteArrayInputStream(data)));
						String line = null;

						UtilityFunctions.writeln(sharedWriter, "Data to send from file '" + fileName + "':");
						// An empty resource sends nothing and the report says "done - 0".
						while (null != (line = br.readLine())) {
							UtilityFunctions.writeln(sharedWriter, line);
							// Each line is sent as a separate message, starting from an empty one
							m.clearMessage();
							ELTMqUtils.writeFullAsString(m, line, encoding);
							q.put(m);
							msgsSent++;
						}
					}
					catch (ResourceLoaderException e) {
						// A load failure is printed but does not skip the "done" line, which then
						// reports how many lines were put before the failure.
						e.printStackTrace(new PrintWriter(sharedWriter, true));
					}
				}
				else {
					ELTMqUtils.writeFullAsString(m, msgData, encoding);
					q.put(m);
					msgsSent++;
				}
				UtilityFunctions.writeln(sharedWriter, "done - " + msgsSent + " message(s) have been put to the queue");
			}
			catch (MQException ex) {
				ex.printStackTrace(new PrintWriter(sharedWriter, true));
			}
			catch (Exception e) {
				e.printStackTrace(new PrintWriter(sharedWriter, true));
			}
			finally {
				// The queue is closed before the manager it was opened from, on success and on
				// every caught failure.
				ELTMqUtils.closeMQManagedObject(q);
				ELTMqUtils.closeMQManagedObject(mgr);
				if (null != fr)
					try {
						fr.close();
					} catch (IOException e) {}
			}
		}
		return 0;
    }
}
