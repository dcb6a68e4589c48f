/*
 * Implements a hidden console command that lists the messages on an MQ queue without removing
 * them. commandEntered validates the queue name and the optional -csid= and -out= arguments.
 * listMQQueue then opens the queue for browsing on the default manager and browses forward with
 * one reused message, appending a header and the decoded body of each message to a buffer. The
 * buffer is written to the command's writer once at the end and, if requested, saved to a
 * resource. MQ errors are printed instead, and the queue and manager are closed in every case.
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqEncoding;
import com.zalrizo.eltrader.engine.mq.ELTMqUtils;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class ELTMqCmdListMessages extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
    private static final String CSID_PREFIX = "-csid=";
    private static final String OUT_PREFIX = "-out=";

    public static final String COMMAND = "listMessages";
    public static final String COMMAND_ALIASES[] = {"ls"};
    public static final String USAGE = "Usage: " + COMMAND + " <QueueName> [" + CSID_PREFIX + "<mqNumericCharacterSetID>] [" + OUT_PREFIX + "<resourcePathWhereToStoreOutput>]";
    public static final String DESCRIPTION = "List messages from the MQQueue.\n" + USAGE;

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
        // Accepts the queue name plus up to two options.
        if (args != null && (args.length >= 1 && args.length <= 3)) {
            String queueName = args[0];
            int length = args.length;
            ELTMqEncoding encoding = null;
            String resourceWhereToStoreOutput = null;
            // Options may come in any order; if one is given twice the later value wins, so
            // "-out=a -out=b" saves to b.
            for (int i = 1; i < length; i++) {
                String arg = args[i];
                if (arg.startsWith(CSID_PREFIX)) {
                    // A non-numeric or unsupported csid aborts with the usage text as well.
                    try {
                        encoding = new ELTMqEncoding(Integer.valueOf(arg.substring(CSID_PREFIX.length())));
                    } catch (IllegalArgumentException e) {
                        UtilityFunctions.writeln(out, "Wrong arguments." + GlobalDefs.EOL + USAGE);
                        return 0;
                    }
                } else if (arg.startsWith(OUT_PREFIX)) {
                    // The text after the prefix goes to ResourceLoader.save unchanged.
                    resourceWhereToStoreOutput = arg.substring(OUT_PREFIX.length());
                } else {
                    // Any argument with neither prefix aborts with the usage text.
                    UtilityFunctions.writeln(out, "Wrong arguments." + GlobalDefs.EOL + USAGE);
                    return 0;
                }
            }

            try {
                listMQQueue(out, queueName, encoding, resourceWhereToStoreOutput);
            } catch (MQException e) {
                e.printStackTrace(new PrintWriter(out, true));
            }
        } else {
            UtilityFunctions.writeln(out, "Wrong arguments." + GlobalDefs.EOL + USAGE);
        }

        return 0;
    }

    void listMQQueue(Writer out, String queueName, ELTMqEncoding encoding, String resourceWhereToStoreOutput) throws MQException {
        // Everything is collected here and written once, so an MQException thrown during browsing
        // prints only the stack trace and none of the listing.
        StringBuffer output = new StringBuffer(100);

        MQQueueManager mgr = null;
        MQQueue queue = null;

        try {
            mgr = ELTMqUtils.connectToDefaultManager();

            queue = ELTMqUtils.connectToBrowseQueue(mgr, queueName);

            MQMessage message = new MQMessage();

            MQGetMessageOptions gmo = new MQGetMessageOptions();
            gmo.options = MQC.MQGMO_NO_WAIT;
            // Browse-next reads a copy and moves the browse cursor forward, leaving each message
            // on the queue; with no wait, reaching the end shows up as MQRC_NO_MSG_AVAILABLE.
            gmo.options |= MQC.MQGMO_BROWSE_NEXT;
            gmo.options |= MQC.MQGMO_ACCEPT_TRUNCATED_MSG;
            // No matching, so the identifiers the previous browse left in the reused message do
            // not filter the next one.
            gmo.matchOptions = MQC.MQMO_NONE;

            SimpleDateFormat putDateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS (z)");
            // Put times are shown in the local time zone from GlobalSystem, with the zone name in
            // parentheses.
            putDateFormat.setTimeZone(GlobalSystem.getLocalTimeZone());

            output.append("Listing messages from '").append(queueName).append("'.").append(GlobalDefs.EOL);

            int cnt = 0;

            // For an empty queue this note is added and the loop below does not run, since a depth
            // of 0 is not above cnt 0.
            if (queue.getCurrentDepth() < 1) {
                output.append("Queue is empty.").append(GlobalDefs.EOL);
            }

            // Loops until as many messages have been browsed as the current depth reports; with
            // depth 3 it browses three, and if the depth changes during the loop the count follows
            // it. It stops early when no further message is available to browse.
            while (queue.getCurrentDepth() > cnt) {
                try {
                    queue.get(ELTMqUtils.prepareMessageToReuse(message), gmo);
                } catch (MQException e) {
                    if (e.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE) {
                        break;
                    }
                    throw e;
                }

                // Uses the -csid override for every message when given, otherwise each message's
                // own character set.
                ELTMqEncoding actualEncoding = encoding == null ? new ELTMqEncoding(message.characterSet) : encoding;

                ++cnt;

                try {
                    output.append("MQ # ").append(cnt).append(" [csid=").append(message.characterSet);
                    output.append(", format=").append(message.format);
                    output.append(", put time=").append(putDateFormat.format(message.putDateTime.getTime()));
                    // The correlation ID is shown only when it differs from MQCI_NONE.
                    if (!Arrays.equals(MQC.MQCI_NONE, message.correlationId)) {
                        output.append(", correlationID='");
                        output.append(ELTMqUtils.correlationIdToString(message.correlationId));
                        output.append("'");
                    }
                    output.append("]: ");
                    output.append(ELTMqUtils.readFullAsString(message, actualEncoding)).append(GlobalDefs.EOL);
                } catch (IOException e) {
                    // A body that cannot be read leaves its header plus the exception text in the
                    // output, and browsing continues.
                    output.append(UtilityFunctions.exceptionToString(e)).append(GlobalDefs.EOL);
                }
            }

            output.append("Done with listing messages from '").append(queueName).append("'.");

            UtilityFunctions.writeln(out, output.toString());

            // The saved text is the same as the printed listing, encoded with the platform default
            // charset; a save failure is printed after the listing has already been shown.
            if (resourceWhereToStoreOutput != null) {
                try {
                    ResourceLoader.save(resourceWhereToStoreOutput, output.toString().getBytes());
                    UtilityFunctions.writeln(out, "Output saved in '" + resourceWhereToStoreOutput + "'.");
                } catch (ResourceLoaderException e) {
                    e.printStackTrace(new PrintWriter(out, true));
                }
            }
        } finally {
            // Closes in reverse order of opening, on success and on failure.
            ELTMqUtils.closeMQManagedObject(queue);
            ELTMqUtils.closeMQManagedObject(mgr);
        }
    }
}
