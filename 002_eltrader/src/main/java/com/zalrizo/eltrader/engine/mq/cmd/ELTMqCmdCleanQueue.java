/*
 * Implements a hidden console command that empties an MQ queue by reading its messages off one by
 * one. commandEntered checks the arguments and passes the queue name and a verbose flag to
 * cleanMQQueue. cleanMQQueue connects to the default queue manager and opens the queue for
 * reading. It then does destructive gets with one reused message until the queue reports no depth
 * or no message is available. MQ errors from connecting or getting end the cleanup and are printed
 * to the command's writer, and the queue and manager are closed in every case.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqUtils;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class ELTMqCmdCleanQueue extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
    public static final String COMMAND = "cleanQueue";
    public static final String COMMAND_ALIASES[] = {"clq"};
    public static final String USAGE = "Usage: " + COMMAND + " <QueueName> [-v[erbose]]";
    public static final String DESCRIPTION = "Removes all messages from the MQQueue.\n" + USAGE;

    public String getCommand() {
        return COMMAND;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    public int commandEntered(Writer out, String command, String[] args) {
        // Accepts one or two arguments and prints the usage for anything else; the result is 0 on
        // every path, errors included.
        if (args != null && (args.length >= 1 && args.length <= 2)) {
            String queueName = args[0];
            // Any second argument starting with "-v" turns verbose on, so "-v" and "-verbose" both
            // work; any other second argument is silently ignored.
            boolean verbose = (args.length >= 2 && args[1].startsWith("-v")) ? true : false;

            try {
                cleanMQQueue(out, queueName, verbose);
            } catch (MQException e) {
                e.printStackTrace(new PrintWriter(out, true));
            }
        } else {
            UtilityFunctions.writeln(out, "Wrong arguments." + "\n" + USAGE);
        }

        return 0;
    }

    void cleanMQQueue(Writer out, String queueName, boolean verbose) throws MQException {
        MQQueueManager mgr = null;
        MQQueue queue =  null;

        try {
            mgr = ELTMqUtils.connectToDefaultManager();

            queue = ELTMqUtils.connectToReadQueue(mgr, queueName);

            MQMessage message = new MQMessage();

            MQGetMessageOptions gmo = new MQGetMessageOptions();
            // No wait, so a get on an empty queue fails at once with MQRC_NO_MSG_AVAILABLE instead
            // of blocking.
            gmo.options = MQC.MQGMO_NO_WAIT;
            gmo.options |= MQC.MQGMO_ACCEPT_TRUNCATED_MSG;
            // No matching, so the identifiers the previous get left in the reused message do not
            // restrict which message is taken next.
            gmo.matchOptions = MQC.MQMO_NONE;

            UtilityFunctions.writeln(out, "Cleaning up '" + queueName + "' ...");

            int cnt = 0;
            // The loop runs until the reported depth reaches zero, so messages put while it runs
            // are removed too. It stops early when no further message is available to get.
            while (queue.getCurrentDepth() > 0) {
                try {
                    queue.get(ELTMqUtils.prepareMessageToReuse(message), gmo);
                } catch (MQException e) {
                    if (e.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE) {
                        break;
                    }
                    throw e;
                }

                ++cnt;

                if(verbose) {
                    try {
                        // Prints the body of the message just removed; a read failure is only
                        // printed and the loop goes on, since the message is already gone from the
                        // queue.
                        UtilityFunctions.writeln(out, "MQ: #" + cnt + ": " + ELTMqUtils.readFullAsString(message));
                    } catch (IOException e) {
                        e.printStackTrace(new PrintWriter(out, true));
                    }
                }
            }

            // The count line appears only when at least one message was removed.
            if(0 < cnt) {
                UtilityFunctions.writeln(out, "Removed " + cnt + " messages from queue '" + queueName + "'.");
            }

            UtilityFunctions.writeln(out, "Done with cleaning up '" + queueName + "'.");
        }
        finally {
            // Runs on success and on failure; the queue is closed before the manager it was opened
            // through.
            ELTMqUtils.closeMQManagedObject(queue);
            ELTMqUtils.closeMQManagedObject(mgr);
        }
    }
}
