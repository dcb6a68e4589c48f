/*
 * Copies shipped message data into mirror copies of a connection's file database tables, with each
 * table opened at a root taken from the mirror config's "url" attribute. The constructor always
 * opens the incoming table, then the outgoing and pending tables only when the file database
 * config enables them. Each table's position in the tables array is the table number that
 * onDataArrived accepts and the position of its entry in getStartIds. Session info bypasses the
 * table API: its file is held open directly and overwritten whole on each update. Write failures
 * are logged and reported as false rather than thrown.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.filedb.ELTFdbDataUtil;
import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTableConfig;
import com.zalrizo.eltrader.engine.filedb.jni.JNIFdbMessageTable;
import com.zalrizo.eltrader.engine.filedb.jni.JNIFdbSessionInfoTable;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class ELTDataShipperReplicaWriter extends ELTDataShipperComponent {

    /**
     * Ordered incoming, then outgoing if enabled, then pending if enabled; tableNames holds the
     * matching labels at the same indexes.
     */
    private JNIFdbMessageTable[] tables;
    private String[] tableNames;
    private JNIFdbMessageTable incomingTable;
    private JNIFdbMessageTable outgoingTable;
    private JNIFdbMessageTable pendingTable;
    private RandomAccessFile sessionInfoFile;
    /**
     * Read by every FdbTableConfigProxy, so it must be set before any table is opened.
     */
    XMLData mirrorConfig_;

    public ELTDataShipperReplicaWriter(IELTConnectionConfig connectionConfig, XMLData fileDbConfig, XMLData mirrorConfig)  throws XMLBadDataException {
        super(connectionConfig, fileDbConfig);
        // Assigned before the first openMessageTable call because the proxy constructor reads the
        // mirror url from this field.
        this.mirrorConfig_ = mirrorConfig;
        List<JNIFdbMessageTable> tablesList = new ArrayList<JNIFdbMessageTable>(3);
        List<String> tableNamesList = new ArrayList<String>(3);

        try {
            incomingTable = openMessageTable(fileDbConfig_.getInTableConfig());
            tablesList.add(incomingTable);
            tableNamesList.add("incoming");

            if (fileDbConfig_.useOutTable()) {
                outgoingTable = openMessageTable(fileDbConfig_.getOutTableConfig());
                tablesList.add(outgoingTable);
                tableNamesList.add("outgoing");
            }

            if (fileDbConfig_.usePendingTable()) {
                pendingTable = openMessageTable(fileDbConfig_.getPendingTableConfig());
                tablesList.add(pendingTable);
                tableNamesList.add("pending");
            }

            // The session info table is opened through the proxy only to get a mirror-rooted
            // config, then closed at once; its file path is reopened as a raw read/write file that
            // later updates write into directly.
            JNIFdbSessionInfoTable sessionInfoTable = openSessionInfoTable(fileDbConfig_.getSessionInfoTableConfig());
            sessionInfoTable.close();
            sessionInfoFile = new RandomAccessFile(getTablePath(sessionInfoTable.getConfig()), "rw");
        } catch (ELTFdbException e) {
            throw new XMLBadDataException(e);
        } catch (FileNotFoundException e) {
            throw new XMLBadDataException(e);
        }

        // The arrays are built only after every open has succeeded.
        tables = tablesList.toArray(new JNIFdbMessageTable[tablesList.size()]);
        tableNames = tableNamesList.toArray(new String[tableNamesList.size()]);

        ELTDataShipperSystem
                .getLogFacility()
                .debug()
                .write("TMSDataShipperFileDbWriter for connection " + getConnectionName() +
                        " configuration of message log facility: " + fileDbConfig +
                        " configuration of mirror: " + mirrorConfig);
    }

    /**
     * Each entry is the table's last uniform message id plus one, in table order; a last id of 41
     * gives a start id of 42.
     */
    public int[] getStartIds()  throws PersistentStorageException {
        int startIds[] = new int[tables.length];

        for (int i = 0; i< tables.length; i++)
            startIds[i] = tables[i].getLastUniformMessageId() + 1;

        return startIds;
    }

    /**
     * Message i is written whole into the table chosen by tableNums[i], so both arrays need at
     * least count entries and every table number must be below tables.length. An out-of-range
     * index throws and is caught below, leaving earlier messages of the batch written.
     */
    public boolean onDataArrived(int count, int[] tableNums, byte[][] messages) {
        try {
            long start = System.nanoTime();
            int[] countPerTable = new int[tables.length];

            for (int i=0; i<count; i++) {
                tables[tableNums[i]].writeMessage(messages[i], 0, messages[i].length);
                countPerTable[tableNums[i]]++;
            }

            long end = System.nanoTime();
            ILogger logger = ELTDataShipperSystem.getLogFacility().debug();

            // The per-table summary is built only when debug output level is exactly 2.
            if (logger.isEnabled() && logger.getOutputLevel() == 2) {
                StringBuilder logMessage = new StringBuilder();
                logMessage.
                        append("Shipped ").
                        append(count).
                        append(count == 1 ? " message" : " messages").
                        append(" (");

                boolean first = true;

                // Every table is listed, including those with zero messages, e.g. "Shipped 3
                // messages (incoming: 2, outgoing: 1, pending: 0); total: 2 ms".
                for(int i=0; i<countPerTable.length; i++) {
                    logMessage.
                            append(first ? "" : ", " ).
                            append(tableNames[i]).
                            append(": ").
                            append(countPerTable[i]);
                    first = false;
                }

                logMessage.
                        append("); total: ").
                        append((end - start + 500000) / 1000000).
                        append(" ms");

                logger.write(2, logMessage.toString());
            }
        } catch (Exception e) {
            ELTDataShipperSystem
                    .getLogFacility()
                    .error()
                    .write(0, e);

            return false;
        }

        return true;
    }

    /**
     * Replaces the session info file contents with the given bytes.
     */
    public boolean onDataArrived(byte[] sessionInfoData) {
        try {
            sessionInfoFile.seek(0);
            sessionInfoFile.write(sessionInfoData);
            // Truncation drops any tail left from a longer earlier payload: a 100-byte file
            // rewritten with 60 bytes ends up 60 bytes long.
            sessionInfoFile.setLength(sessionInfoData.length);

            ELTDataShipperSystem.getLogFacility().debug().write(2, "Session info table was updated");
       } catch (Exception e) {
            ELTDataShipperSystem
                    .getLogFacility()
                    .error()
                    .write(0, e);

            return false;
        }

        return true;
    }

    /**
     * The proxy redirects the table's database root to the mirror while all other table settings
     * come from the given config.
     */
    private JNIFdbMessageTable openMessageTable(IELTFdbTableConfig tableConfig) throws ELTFdbException, XMLBadDataException {
        JNIFdbMessageTable messageTable = new JNIFdbMessageTable();
        messageTable.setConfig(new FdbTableConfigProxy(tableConfig));
        messageTable.open(1);
        return messageTable;
    }

    private JNIFdbSessionInfoTable openSessionInfoTable(IELTFdbTableConfig tableConfig) throws ELTFdbException, XMLBadDataException {
        JNIFdbSessionInfoTable sessionInfoTable = new JNIFdbSessionInfoTable();

        sessionInfoTable.setConfig(new FdbTableConfigProxy(tableConfig));

        sessionInfoTable.open(1);

        return sessionInfoTable;
    }

    /**
     * Wraps a table config so that getDbRoot returns the mirror root while every other getter,
     * including replica roots, delegates unchanged. As an inner class it reads mirrorConfig_ and
     * the connection name from the enclosing writer. Each instance re-reads the url and throws
     * XMLBadDataException when it is absent, which aborts construction of the writer.
     */
    private class FdbTableConfigProxy implements IELTFdbTableConfig {
        private IELTFdbTableConfig delegate;
        private String dbRoot;

        public FdbTableConfigProxy(IELTFdbTableConfig delegate) throws XMLBadDataException {
            this.delegate = delegate;
            String mirrorUrl = mirrorConfig_.getAttributeStringValue("url", null);
            if (mirrorUrl == null)
                throw new XMLBadDataException("Mirror url is not defined in shipper config for connection " + getConnectionName());

            // The raw url is passed through ELTFdbDataUtil.adjustFiledbUrl before use as the root.
            dbRoot = ELTFdbDataUtil.adjustFiledbUrl(mirrorUrl);
        }

        @Override
        public String getDbRoot() {
            return dbRoot;
        }

        @Override
        public String[] getReplicasDbRoots() {
            return delegate.getReplicasDbRoots();
        }

        @Override
        public String getTableName() {
            return delegate.getTableName();
        }

        @Override
        public String[] getStringFieldsNames() {
            return delegate.getStringFieldsNames();
        }

        @Override
        public int[] getStringFieldsTags() {
            return delegate.getStringFieldsTags();
        }

        @Override
        public String[] getNumericFieldsNames() {
            return delegate.getNumericFieldsNames();
        }

        @Override
        public int[] getNumericFieldsTags() {
            return delegate.getNumericFieldsTags();
        }

        @Override
        public int[] getSessionInfoTableTags() {
            return delegate.getSessionInfoTableTags();
        }
    }
}
