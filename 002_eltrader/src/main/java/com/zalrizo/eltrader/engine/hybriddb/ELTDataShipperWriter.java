/*
 * Turns batches of raw message bytes into ELTMessage objects and stores them through an
 * ELTMessageLogFacility. onDataArrived converts each record with convertToMessage and sorts the
 * results into three lists: incoming, pending and outgoing. It then stores each list with
 * writeBatch, which writes one message at a time through writeMessage and, in batch update mode,
 * runs and clears the batch. getStartIds reads the last stored uniform message id of each table
 * from the same facility, so a data source knows where to resume.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTLogTimestampFormat;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTIndexedLogFacilityHelper;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ELTDataShipperWriter extends ELTDataShipperComponent {

    /**
     * Only the starting capacity of the three lists; a single call with more messages makes them
     * grow past it.
     */
    private static final int BATCH_SIZE = 2000;

    private ELTIndexedLogFacilityHelper messageHelper = new ELTIndexedLogFacilityHelper();
    private ELTMessageLogFacility logFacility;

    /**
     * The three lists are kept as fields and reused. onDataArrived clears them before it returns,
     * on success and on error, so they only ever hold the messages of the current call.
     */
    private List<ELTMessage> incomingMessages = new ArrayList<ELTMessage>(BATCH_SIZE);
    private List<ELTMessage> pendingMessages = new ArrayList<ELTMessage>(BATCH_SIZE);
    private List<ELTMessage> outgoingMessages = new ArrayList<ELTMessage>(BATCH_SIZE);

    public ELTDataShipperWriter(IELTConnectionConfig connectionConfig, XMLData fileDbConfig) throws XMLBadDataException {
        super(connectionConfig, fileDbConfig);
        XMLData localFileDb = fileDbConfig;
        // When the configured database alias is of type "filedb", the log facility gets a
        // configuration whose databaseAlias is replaced by the value of sqlDbAlias. Any other type
        // uses fileDbConfig unchanged.
        if ("filedb".equals(ELTLogFacilityUtil.getDBType(fileDbConfig.getAttributeStringValue("databaseAlias")))) {
            String sqlDb = fileDbConfig.getAttributeStringValue("sqlDbAlias");
            localFileDb = fileDbConfig.clone();
            localFileDb.setAttributeValue("databaseAlias", sqlDb);
        }
        logFacility = new ELTMessageLogFacility(localFileDb);
        ELTDataShipperSystem.getLogFacility().debug().write("TMSDataShipperWriter for connection " + getConnectionName()
            + " configuration of message log facility: " + localFileDb);
    }

    /**
     * Returns one to three ids, always in the order in, out, pending, and each is the last stored
     * id plus one. For example, with only the out table enabled and last ids 41 and 9, the result
     * is [42, 10].
     */
    public int[] getStartIds() throws PersistentStorageException {
        IntArrayList startIds = new IntArrayList(3);
        ELTConnectionName connectionName = connectionConfig_.getConnectionName();
        startIds.add(logFacility.getLastInConnectionUniformMessageId(connectionName) + 1);
        if (fileDbConfig_.useOutTable()) {
            startIds.add(logFacility.getLastOutConnectionUniformMessageId(connectionName) + 1);
        }
        if (fileDbConfig_.usePendingTable()) {
            startIds.add(logFacility.getLastPendConnectionUniformMessageId(connectionName) + 1);
        }
        return startIds.toArray();
    }

    public boolean onDataArrived(int size, long[] timestamps, byte[][] wireFormatBuff, byte[][] nonMetaBuff) {
        boolean moreRecords = true;
        String protocolVersion = connectionConfig_.getProtocolVersion();
        // Whether a pending list is used comes from the connection's sending-queue setting, not
        // from the file database configuration.
        boolean usePendingTable = connectionConfig_.getUseSendingQueue();
        try {
            long t1 = System.nanoTime();
            int skipped = 0;
            for (int i = 0; i < size; i++) {
                ELTMessage message = convertToMessage(timestamps[i], wireFormatBuff[i], nonMetaBuff[i], protocolVersion);
                if (message != null) {
                    // Counterparty messages go to incoming. Any other message goes to outgoing if
                    // it has a positive sequence number or the sending queue is off; otherwise it
                    // goes to pending. For example, a message of ours with sequence number 0 goes
                    // to pending only when the sending queue is on.
                    if (ELTUtilityFunctions.isMessageFromCounterParty(message)) {
                        incomingMessages.add(message);
                    } else if ((message.msgSeqNum() > 0) || (!usePendingTable)) {
                        outgoingMessages.add(message);
                    } else {
                        pendingMessages.add(message);
                    }
                } else {
                    skipped++;
                }
            }
            long t2 = System.nanoTime();
            // The non-short-circuit & makes sure all three lists are written even when an earlier
            // writeBatch returns false. The result is true only if all three return true.
            moreRecords = writeBatch(incomingMessages) & writeBatch(pendingMessages) & writeBatch(outgoingMessages);
            long t3 = System.nanoTime();
            // Adding 500000 before dividing rounds nanoseconds to the nearest millisecond:
            // 1,499,999 ns prints as 1 ms and 1,500,000 ns prints as 2 ms.
            ELTDataShipperSystem.getLogFacility().debug().write(2, 
                "Shipped " + (size - skipped) + ((size - skipped) == 1 ? " message" : " messages") + " (incoming: " 
                + incomingMessages.size() + ", pending: " + pendingMessages.size() + ", outgoing: " + outgoingMessages.size() + "); "
                + (skipped > 0 ? "skipped " + skipped + (skipped == 1 ? " message" : " messages") + "; " : "")
                + "conversion: " + ((t2 - t1 + 500000) / 1000000) + " ms, " + "batch: " + ((t3 - t2 + 500000) / 1000000) + " ms, " 
                + "total: " + ((t3 - t1 + 500000) / 1000000) + " ms");
        } catch (Exception exc) {
            ELTDataShipperSystem.getLogFacility().error().write(0, exc);
            // Returning false tells the caller to stop sending data on this connection.
            moreRecords = false;
        }
        incomingMessages.clear();
        pendingMessages.clear();
        outgoingMessages.clear();
        return moreRecords;
    }

    /**
     * Returns false only when executeBatch fails without a BatchUpdateException. After a batch
     * update error it retries the batch and still returns true. When batch update mode is off,
     * each writeMessage stores the message directly and no batch is run.
     */
    private final boolean writeBatch(List<ELTMessage> messages) throws PersistentStorageException {
        boolean moreRecords = true;
        int size = messages.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                writeMessage(messages.get(i));
            }
            if (logFacility.isBatchUpdateMode()) {
                try {
                    logFacility.executeBatch();
                } catch (PersistentStorageException pse) {
                    ELTDataShipperSystem.getLogFacility().error().write(0, pse);
                    // The update counts tell which queued statements failed; messages are matched
                    // to counts by position.
                    if (pse.getTriggeringException() instanceof BatchUpdateException) {
                        int[] failed = ((BatchUpdateException) pse.getTriggeringException()).getUpdateCounts();
                        for (int i = 0, len = failed.length; i < len; i++) {
                            // A count of zero or below, other than SUCCESS_NO_INFO (which the JDBC
                            // standard uses for success with an unknown row count), is treated as
                            // a failure. That message gets the flag and is queued again.
                            if (failed[i] <= 0 && failed[i] != Statement.SUCCESS_NO_INFO) {
                                ELTMessage msg = messages.get(i);
                                // mark the record as corrupt
                                msg.setFieldValue(16588, ELTValue.YES);
                                writeMessage(msg);
                            }
                        }
                        // Messages past the end of the counts array were not reported on, so each
                        // is written and run on its own. If that fails, the message is written
                        // again with the flag set.
                        for (int i = failed.length; i < size; i++) {
                            ELTMessage msg = messages.get(i);
                            try {
                                writeMessage(msg);
                                logFacility.executeBatch();
                            } catch (PersistentStorageException e) {
                                ELTDataShipperSystem.getLogFacility().error().write(0, e);
                                msg.setFieldValue(16588, ELTValue.YES);
                                writeMessage(msg);
                            }
                        }
                        // Runs whatever the loops above queued last, such as the flagged copies.
                        // An error here is only logged.
                        try {
                            logFacility.executeBatch();
                        } catch (PersistentStorageException e) {
                            ELTDataShipperSystem.getLogFacility().error().write(0, e);
                        }
                    } else {
                        moreRecords = false;
                    }
                }
                // Runs after success and after every handled failure, so no statements carry over
                // into the next list's batch.
                logFacility.clearBatch();
            }
        }
        return moreRecords;
    }

    /**
     * Returns null when the helper produces no message or when any step throws; the exception is
     * logged here and not passed on. onDataArrived counts a null as skipped.
     */
    private final ELTMessage convertToMessage(long timestamp, byte[] message, byte[] metafields, String protocolVersion) throws IOException {
        ELTMessage msg = null;
        try {
            msg = messageHelper.readFromByteArray(message, protocolVersion);
            // The timestamp is treated as nanoseconds since the epoch. It is stored twice: once as
            // formatted local text and once as a raw nanosecond value.
            if (null != msg) {
                messageHelper.setNonMetadataFields(msg, metafields);
                msg.setAppProtocolVersion(protocolVersion);
                // logged time and socket arrival time
                msg.setFieldValue(16582, ELTLogTimestampFormat.formatNanosSinceEpochLocal(timestamp));
                msg.getFieldValue(16577).setNanosSinceEpoch(timestamp);
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("Error in shipper while converting data into message object - timestamp: ");
            sb.append(timestamp);
            sb.append(", wireMessage: ");
            sb.append(message);
            sb.append(", nonMetadataFields: ");
            sb.append(metafields);
            sb.append(", protocolVersion: ");
            sb.append(protocolVersion);
            sb.append(", connection: ");
            sb.append(getConnectionName());
            ELTDataShipperSystem.getLogFacility().error().write(0, sb.toString());
            ELTDataShipperSystem.getLogFacility().error().write(0, e);
        }
        return msg;
    }

    /**
     * The final argument is true for every message that does not come from the counterparty.
     */
    private final void writeMessage(ELTMessage msg) throws PersistentStorageException {
        // 16591: uniform message id
        logFacility.writeMessage(connectionConfig_, msg, msg.getFieldValue(16591).integerValue(), 
            !ELTUtilityFunctions.isMessageFromCounterParty(msg));
    }
}
