/*
 * Console command that replays messages read from a file to every connection matching a name mask.
 * Arguments are the mask, the file, and an optional third token 'total=N' or 'repeat=N'. The file
 * is either sent in N full passes or cycled until N sends are counted, and each message goes to
 * every matched connection. Subclasses can change the arguments, the connections used per message
 * and how a message is sent.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;

public class SendMessagesCmdHandler implements ICmdHandler {
	
	public static final String SEND_MSG_CMD_NAME = "sendMessages";
	public static final String SEND_MSG_CMD_ALIAS = "s";
	
	public static final String SEND_MSG_ARG_TOTAL_COUNT = "total";
	public static final String SEND_MSG_ARG_LOOPS_COUNT = "repeat";
	
	public static final String SEND_MSG_COUNT_USAGE = " [" + SEND_MSG_ARG_TOTAL_COUNT + "=<total count of messages to send> | "
			+ SEND_MSG_ARG_LOOPS_COUNT + "=<how many times to send messages from file>]";

	@Override
	public int commandEntered(Writer wrtr, String cmd, String[] args) {
		if (args == null || args.length < 2) {
			UtilityFunctions.writeln(wrtr, getUsageString());
			return 0;			
		}
		try {
			int totalMsgCount = 0, loopsCount = 1;
			// The count token is read only when exactly three arguments are given; extra arguments
			// skip it. The substring skips the name plus one separator, so 'total=50' yields 50. A
			// bad token prints usage, but sending still runs with the defaults of one pass.
			if (args.length == getMsgCountArgumentIndex() + 1)
				try {
					if (args[getMsgCountArgumentIndex()].startsWith(SEND_MSG_ARG_TOTAL_COUNT))
						totalMsgCount = Integer.parseInt(args[getMsgCountArgumentIndex()].substring(
								SEND_MSG_ARG_TOTAL_COUNT.length() + 1));
					else if (args[getMsgCountArgumentIndex()].startsWith(SEND_MSG_ARG_LOOPS_COUNT))
						loopsCount = Integer.parseInt(args[getMsgCountArgumentIndex()].substring(
								SEND_MSG_ARG_LOOPS_COUNT.length() + 1));
				} catch (IndexOutOfBoundsException | NumberFormatException iex) {
					UtilityFunctions.writeln(wrtr, getUsageString());
				}
			Iterable<ELTMessage> msgs = ELTUtilityFunctions.readMessagesFromFile(new File(args[1]));
			ELTEngineProxy proxy = ELTSystem.getEngineProxy();
			ELTConnectionName[] defaultConnectionNames = getDefaultConnectionNames(args);
			int totalSendCount = 0;
			int i = 0;
			// With a total set, passes repeat until the count is met. The inner check runs per
			// message, not per connection, so with two connections and total=5 a three-message
			// file sends 6.
			for (; shouldContinue(totalMsgCount, loopsCount, totalSendCount, i); i++) {
				int passStartCount = totalSendCount;
				for (Iterator<ELTMessage> iter = msgs.iterator(); iter.hasNext()
						&& shouldContinue(totalMsgCount, loopsCount, totalSendCount, i); ) {
					ELTMessage msg = iter.next();
					ELTConnectionName[] connectionNames = getConnectionNames(defaultConnectionNames, msg);
					for (ELTConnectionName connName : connectionNames) {
						sendSingleMessage(msg, connName, proxy);
						totalSendCount++;
					}
				}
				// A pass that sends nothing means the total can never be reached.
				if (totalMsgCount > 0 && totalSendCount == passStartCount) {
					// Counts the empty pass so that the reported loop number includes it.
					i++;
					break;
				}
			}
			UtilityFunctions.writeln(wrtr, "Sending from file done. Sent " + totalSendCount + " messages in " + i + " loops");
		} catch (Exception xc) {
			// Errors such as an unreadable file stop the whole command and are printed to the
			// console.
			UtilityFunctions.writeln(wrtr, "Failed to send message: ");
			xc.printStackTrace(new PrintWriter(wrtr, true));
		}
		return 0;
	}
	
	/**
	 * Application messages go through sendMessage and all others through sendAdminMessage, both
	 * under the system ticket.
	 */
	protected void sendSingleMessage(ELTMessage msg, ELTConnectionName connectionName, ELTEngineProxy proxy) throws Exception {
		if (msg instanceof ELTAppMessage)
			proxy.sendMessage(UserTicket.getSystemTicket(), connectionName, msg);
		else
			proxy.sendAdminMessage(UserTicket.getSystemTicket(), connectionName, msg);		
	}
	
	/**
	 * A positive total overrides the repeat count.
	 */
	protected boolean shouldContinue(int totalMsgCount, int loopsCount, int totalSendCount, int i) {
		if (totalMsgCount > 0)
			return totalSendCount < totalMsgCount;
		return i < loopsCount;
	}
	
	protected String getArgsString() {
		return "<connectionName> <fileName>";
	}
	
	public String getUsageString() {
		return "Usage: " + getArgsString() + SEND_MSG_COUNT_USAGE;
	}
	
	protected int getMsgCountArgumentIndex() {
		return 2;
	}
	
	protected ELTConnectionName[] getDefaultConnectionNames(String[] args) {
		return ELTAbstractConnectionVisitor.getConnectionNamesByMask(args[0]);
	}
	
	protected ELTConnectionName[] getConnectionNames(ELTConnectionName[] defaultConnectionNames, ELTMessage msg) {
		return defaultConnectionNames;
	}
	
}
