package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.data.ELTMessageLogTable;
import com.zalrizo.eltrader.engine.data.ELTMessageLogTableConfig;
import com.zalrizo.eltrader.engine.data.ELTMySQLMessageLogTable;
import com.zalrizo.eltrader.engine.data.ELTOracleMessageLogTable;
import com.zalrizo.eltrader.engine.data.ELTPgMessageLogTable;
import com.zalrizo.eltrader.engine.data.ELTQueryResultsHolder;
import com.zalrizo.eltrader.engine.data.ELTSessionInfoTable;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdsMap;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.IQueuePersister;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.Pair;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.data.behaviour.HsqlDbBehaviour;
import com.zalrizo.util.data.behaviour.ISQLdbBehaviour;
import com.zalrizo.util.data.behaviour.MysqlDbBehaviour;
import com.zalrizo.util.data.behaviour.OracleDbBehaviour;
import com.zalrizo.util.data.behaviour.PostgresDbBehaviour;
import com.zalrizo.util.map.ILongCollection;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * Default implementation of the IELTMessageLogFacility interface.
 * Stores messages in database tables (incoming, outgoing, pending, replaced and history ones)
 * and reads them back.
 */
public class ELTMessageLogFacility implements IELTMessageLogFacility, IQueuePersister {

    /**
     * Required field names of the message log table
     */
    public static final String[] TBL_MESSAGELOG_REQUIRED_FIELDNAMES = ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES;

    /**
     * Read once, when the class loads, from the engine configuration properties, with a default of
     * false. createTableIfAbsent uses it only for tables it has just created, so existing tables
     * never get a primary key from here.
     */
    protected static final boolean CREATE_PRIMARY_KEYS  =   ELTSystem.getConfigProperties()
            .getPropertyBooleanValue("createPrimaryKeys", false);

    /**
     * Enables the optimized lookup of last message ids (system property "useOptimizedStateStoring")
     */
    public static final boolean USE_OPTIMIZED_STATE_STORING = Boolean.getBoolean("useOptimizedStateStoring");

    /**
     * Constant false; isInDebugMode only reports it.
     */
    private static final boolean debugMode = false;

    /**
     * Kept instead of the SQLdb object, so getDbBehaviour and createDbConnections look the
     * database up again through Database.getFailoverDB on each call and see the current failover
     * target.
     */
    private String      databaseAlias;
    /**
     * Maps a configured connection id to a connection created for it, so table roles that name the
     * same id share one new connection. createDbConnections sets it to null once the three
     * connections have been picked.
     */
    private IntToObjectHashMap<Connection> connectionCache;

    {
        // An instance initializer runs before either constructor body, so the cache already exists
        // when the XML constructor reaches createDbConnections.
        connectionCache = new IntToObjectHashMap();
    }

    /**
     * Stores copies of messages replaced by replaceMessage
     */
    protected ELTMessageLogTable replacedMessageLogTable_;

    /**
     * This message log is used for storing messages that have been received
     */
    protected ELTMessageLogTable incomingMessageLogTable_;

    /**
     * This message log is used for storing messages that have been sent
     */
    protected ELTMessageLogTable outgoingMessageLogTable_;

    /**
     * This message log is used for storing pending messages
     */
    protected ELTMessageLogTable pendingMessageLogTable_;

    /**
     * This message log is for history purposes
     */
    protected ELTMessageLogTable histMessageLogTable_;

    /**
     * Holds the session info
     */
    protected ELTSessionInfoTable sessionInfoTable_;

    /**
     * Holds archived session info
     */
    protected ELTSessionInfoTable histSessionInfoTable_;

    /**
     * Message log level (0,1,2,3)
     */
    protected int logLevel_;

    /**
     * Active/Inactive
     */
    protected boolean active_;

    /**
     * Created only when the log level is 2, and consulted only in that case by isMessageForLog. At
     * every other level it stays null.
     */
    protected ELTMessageLogCustomLevelController customLevelController_;

    /**
     * Batch update mode flag, read from the configuration
     */
    protected boolean batchUpdateMode_;

    /**
     * Last message ids per connection, filled when optimized state storing is on
     */
    private final ELTConnectionMessageIdsMap connectionIdsMap = new ELTConnectionMessageIdsMap();

    /**
     * Initializes the DB connections, then creates the message log tables, which
     * names are produced from the table name prefixes read from the XML.
     *
     * @param configData    configuration data of the ELTMessageLogFacility element
     */
    public ELTMessageLogFacility(XMLData configData) {
        // The alias attribute has no default. If the alias is unknown, getDbForAlias returns null
        // and construction stops with BadConfigInfoException before any table is created.
        databaseAlias = configData.getAttributeStringValue("databaseAlias");
        SQLdb ldb = getDbForAlias(databaseAlias);
        if (null == ldb) {
            throw new BadConfigInfoException("Database configuration for alias: " + databaseAlias + " is either absent or incorrect");
        }
        // connect if it was not connected so far
        if(ldb.getDBProductName() == null)
            ldb.connection();

        // Defaults to false when the attribute is absent. It is only stored here and reported
        // through isBatchUpdateMode.
        this.batchUpdateMode_ = configData.getAttributeBooleanValue("batchUpdateMode", false);
        // This configuration is shared by the incoming, outgoing, pending and history tables. Its
        // isClobUsed answer also decides whether createDbConnections makes fresh connections or
        // reuses the database's own ones.
        ELTMessageLogTableConfig tableConfig = new ELTMessageLogTableConfig(ldb, configData);

        Connection[] dbConnections;
        // The array order is fixed: index 0 is incoming, 1 is outgoing, 2 is pending. The three
        // assignments below depend on that order.
        dbConnections = createDbConnections(configData, tableConfig.isClobUsed());

        Connection incomingConnection, outgoingConnection, pendingConnection;
        incomingConnection = dbConnections[0];
        outgoingConnection = dbConnections[1];
        pendingConnection = dbConnections[2];

        // Any role without a connection aborts construction. With useSingleDBConnection, all three
        // roles are null together, because they are the same reference.
        if (null == incomingConnection || null == outgoingConnection || null == pendingConnection) {
            String msg = "Could not connect to database " + databaseAlias;
            throw new BadConfigInfoException(msg);
        }

        // Prints the identity hash of each connection, so debug output shows whether the roles
        // share one connection object. With the single-connection default, all three hex values
        // match.
        ELTSystem.getLogFacility().debug().write(new Object[]{"Created DB connections: ",
                "in=0x", Integer.toHexString(System.identityHashCode(incomingConnection)),
                "; out=0x", Integer.toHexString(System.identityHashCode(outgoingConnection)),
                "; pend=0x", Integer.toHexString(System.identityHashCode(pendingConnection))});

        // The replaced table always uses the database's default connection and a configuration
        // built without XML, so the XML table options do not apply to it. Its name is fixed and
        // does not depend on any prefix.
        replacedMessageLogTable_ = createMessageLogTable(ldb,
                ldb.getConnection(),
                "ReplacedMessages", new ELTMessageLogTableConfig(ldb, null));

        // Each prefix defaults to the empty string. With no prefixes configured, all three roles
        // resolve to the same table name.
        String incomingTableNamePrefix = configData.getAttributeStringValue("incomingTableNamePrefix", "");
        String outgoingTableNamePrefix = configData.getAttributeStringValue("outgoingTableNamePrefix", "");
        String pendingTableNamePrefix = configData.getAttributeStringValue("pendingTableNamePrefix", "");

        this.incomingMessageLogTable_ = createMessageLogTable(ldb, incomingConnection,
                incomingTableNamePrefix + "MessageLog", tableConfig);

        // The outgoing role reuses the incoming table object only when both the prefix and the
        // connection object match. Later identity comparisons such as table1 != table2 rely on
        // this sharing to choose between one query and one query per table. For example, empty
        // prefixes on one connection give a single object for all three roles.
        if(outgoingTableNamePrefix.equals(incomingTableNamePrefix) && outgoingConnection == incomingConnection) {
            this.outgoingMessageLogTable_ = this.incomingMessageLogTable_;
        } else {
            this.outgoingMessageLogTable_ = createMessageLogTable(ldb, outgoingConnection,
                    outgoingTableNamePrefix + "MessageLog", tableConfig);
        }

        // Pending is compared with incoming first and then with outgoing. When all three match, it
        // ends up as the incoming object, which outgoing also references.
        if(pendingTableNamePrefix.equals(incomingTableNamePrefix) && pendingConnection == incomingConnection) {
            this.pendingMessageLogTable_ = this.incomingMessageLogTable_;
        } else if(pendingTableNamePrefix.equals(outgoingTableNamePrefix) && pendingConnection == outgoingConnection) {
            this.pendingMessageLogTable_ = this.outgoingMessageLogTable_;
        } else {
            this.pendingMessageLogTable_ = createMessageLogTable(ldb, pendingConnection,
                    pendingTableNamePrefix + "MessageLog", tableConfig);
        }

        // The history table gets a null connection and a fixed name. It is created here but is not
        // part of the lookups in getLastConnectionUniformMessageId.
        this.histMessageLogTable_ = createMessageLogTable(ldb,
                null,
                "HistMessageLog", tableConfig);

        // The second session info table is built with the extra true argument. It is the archive
        // counterpart held in histSessionInfoTable_.
        sessionInfoTable_= new ELTSessionInfoTable(this, ldb);
        histSessionInfoTable_ = new ELTSessionInfoTable(this, ldb, true);

        // Values outside 0 to 3 fall back to 1. For example, 5 becomes 1 and -1 becomes 1, while 0
        // is kept as it is.
        this.logLevel_ = configData.getAttributeIntValue("logLevel", 1);
        if((logLevel_<1 || logLevel_>3) && logLevel_!=0)
            logLevel_ = 1;

        // Only level 2 uses the custom controller. It is built from the excludeFromLogging string
        // and the ignoreTestReqId flag, both read from the same XML element.
        if(2 == logLevel_){
            String toExcludeString = configData.getAttributeStringValue("excludeFromLogging", "");
            boolean shouldIgnoreTestReqId = configData.getAttributeBooleanValue("ignoreTestReqId", false);
            customLevelController_ = new ELTMessageLogCustomLevelController(toExcludeString,shouldIgnoreTestReqId);
        }

        // Set only after every table exists. If any step above throws, no facility object is
        // returned.
        this.active_ = true;    // make active;
    }

    /**
     * Creates the facility using the default connection of the database.
     *
     * @param databaseAlias  The alias of the database to use for message log.
     * @param incomingMessageLogTableName Table name prefix for received messages
     * @param outgoingMessageLogTableName Table name prefix for sent messages
     * @param pendingMessageLogTableName Table name prefix for pending messages
     */
    public ELTMessageLogFacility( String databaseAlias, String incomingMessageLogTableName, String outgoingMessageLogTableName, String pendingMessageLogTableName ) {
        // Used without an XML element. Every table gets the result of ldb.connection() and a
        // configuration built without XML, and batchUpdateMode_ keeps its default of false.
        this.databaseAlias = databaseAlias;
        SQLdb ldb =  getDbForAlias(databaseAlias);
        if(ldb == null) {
            String msg = "No database configuration was found with alias: " + databaseAlias;
            throw new BadConfigInfoException(msg);
        }

        // A null XML element means the table configuration takes none of the XML options that the
        // other constructor reads.
        ELTMessageLogTableConfig tableConfig = new ELTMessageLogTableConfig(ldb, null);
        // Each table name is the given prefix followed by MessageLog. For example, the prefixes In
        // and Out give InMessageLog and OutMessageLog.
        this.incomingMessageLogTable_ = createMessageLogTable(ldb,
                ldb.connection(),
                incomingMessageLogTableName + "MessageLog", tableConfig);
        // Sharing here depends on name equality alone, unlike the XML constructor, which also
        // compares connection objects.
        if(outgoingMessageLogTableName.equals(incomingMessageLogTableName)) {
            this.outgoingMessageLogTable_ = this.incomingMessageLogTable_;
        } else {
            this.outgoingMessageLogTable_ = createMessageLogTable(ldb,
                    ldb.connection(),
                    outgoingMessageLogTableName + "MessageLog", tableConfig);
        }

        // Pending is matched against incoming before outgoing, the same order the XML constructor
        // uses.
        if(pendingMessageLogTableName.equals(incomingMessageLogTableName)) {
            this.pendingMessageLogTable_ = this.incomingMessageLogTable_;
        } else if(pendingMessageLogTableName.equals(outgoingMessageLogTableName)) {
            this.pendingMessageLogTable_ = this.outgoingMessageLogTable_;
        } else {
            this.pendingMessageLogTable_ = createMessageLogTable(ldb,
                    ldb.connection(),
                    pendingMessageLogTableName + "MessageLog", tableConfig);
        }

        this.histMessageLogTable_ = createMessageLogTable(ldb,
                null,
                "HistMessageLog", tableConfig);

        sessionInfoTable_= new ELTSessionInfoTable(this, ldb);
        histSessionInfoTable_ = new ELTSessionInfoTable(this, ldb, true);

        // The level comes from the global configuration properties rather than from XML, and it is
        // clamped the same way: anything outside 0 to 3 becomes 1.
        this.logLevel_ = ELTSystem.getConfigProperties().getPropertyIntValue("logLevel", 1);
        if((logLevel_<1 || logLevel_>3) && logLevel_!=0)
            logLevel_ = 1;

        if(2 == logLevel_){
            String toExcludeString = ELTSystem.getConfigProperties().getPropertyStringValue("excludeFromLogging", "");
            // There is no ignoreTestReqId setting on this path, so the controller always receives
            // false.
            customLevelController_ = new ELTMessageLogCustomLevelController(toExcludeString, false);
        }

        this.active_ = true;    // make active;
    }

    @Override
    public ISQLdbBehaviour getDbBehaviour() {
        // Resolves the alias on each call, so the behaviour returned follows the database
        // currently chosen by the failover lookup.
        return getDbForAlias(databaseAlias).getBehaviour();
    }

    @Override
    public String getInTableName() {
        // When roles share a table object, getInTableName, getOutTableName and getPendingTableName
        // return the same name.
        return incomingMessageLogTable_.tableName();
    }

    @Override
    public String getOutTableName() {
        return outgoingMessageLogTable_.tableName();
    }

    @Override
    public String getPendingTableName() {
        return pendingMessageLogTable_.tableName();
    }

    public ELTConnectionMessageIdsMap getConnectionIdsMap(){
        // Holds entries only after getLastMessageIds has run with USE_OPTIMIZED_STATE_STORING on.
        // Otherwise the map stays as constructed.
        return connectionIdsMap;
    }

    public static final String format(Date dt) {
        // The formatting and parsing helpers delegate to the local-time variants of
        // ELTLogTimestampFormat. readMessageChain and replaceMessage use format(long) to stamp the
        // current time.
        return ELTLogTimestampFormat.formatLocal(dt.getTime());
    }

    public static final String format(long timeInMillis) {
        return ELTLogTimestampFormat.formatLocal(timeInMillis);
    }

    public static final String formatNanosSinceEpoch(long microsSinceEpoch) {
        return ELTLogTimestampFormat.formatNanosSinceEpochLocal(microsSinceEpoch);
    }

    public static final long parse(String timestampString) throws ParseException {
        return ELTLogTimestampFormat.parseLocal(timestampString);
    }

    public static final long parseNanosSinceEpoch(String timestampString) throws ParseException {
        return ELTLogTimestampFormat.parseNanosSinceEpochLocal(timestampString);
    }

    /**
     * Creates the specified table, if absent in the database.
     * A creation error is logged only if the table still does not exist afterwards.
     *
     * @param aTableToCreate the table to create
     * @param ldb the database
     * @return true if this table has got created
     */
    public static boolean createTableIfAbsent(SQLTable<?> aTableToCreate, SQLdb ldb)
    {
        // Returns true only when this call created the table. When creation throws, it stays false
        // even if another process created the table in the meantime.
        boolean bCreate = false;
        try {
            // Checking first means an existing table is never re-created. The existence check runs
            // once more in the catch block.
            if(!ldb.tableExists(aTableToCreate.tableName())){
                aTableToCreate.create();
                bCreate = true;
            }
        } catch(SQLException exc) {
            // the table may have been created concurrently
            if(!ldb.tableExists(aTableToCreate.tableName()))
                ELTSystem.getLogFacility().error().write(0, exc);
        }
        // A primary key is added only to a table just created, and only when the createPrimaryKeys
        // property is on. A failure there is logged, and the method still returns true.
        if(bCreate && CREATE_PRIMARY_KEYS) {
            try {
                aTableToCreate.createPrimaryKey();
            } catch(SQLException exc) {
                ELTSystem.getLogFacility().error().write(0, exc);
            }
        }
        return bCreate;
    }

    /**
     * Checks if table contains all required fields.
     * The check is case sensitive or case insensitive, depending
     * on what the db/driver supports.
     * If a field is absent, the system is terminated.
     *
     * @param aTableToCheck
     * @param ldb
     * @param dbConnection
     * @param requiredFieldNames
     * @throws SQLException
     */
    public static void checkTableStructure(SQLTable<?> aTableToCheck, SQLdb ldb, Connection dbConnection, String[] requiredFieldNames)
            throws SQLException {
        // When the database folds identifiers to one case, the names returned by metadata may
        // differ in case from the required names, so matching becomes case-insensitive.
        boolean isCaseSenitive = !ldb.getBehaviour().areIdentifiersFolded();

        // The required names are copied into a set, so matches can be removed without touching the
        // caller's array. Whatever remains afterwards is the list of missing columns.
        Set<String> requiredFields = new HashSet<String>(Arrays.asList(requiredFieldNames));
        Set<String> presentFields = new HashSet<String>();

        // create a statement on the connection
        Statement statement = dbConnection.createStatement();

        // get the structure of the table
        try {
            // The select is limited to one row by the database behaviour. Only the result set
            // metadata is read, and JDBC provides it even when the table is empty.
            ResultSet rs = ldb.executeQuery(statement, ldb.getBehaviour().adjustSelectToRowLimit("SELECT * FROM " + aTableToCheck.tableName(), 1));
            int nColCount = rs.getMetaData().getColumnCount();
            // JDBC column indexes start at 1, hence the inclusive upper bound.
            for (int i=1;i<=nColCount;i++)
                presentFields.add(rs.getMetaData().getColumnName(i));
        } finally {
            //be sure to close the statement even if SQLException is thrown
            statement.close();
        }

        //remove all required fields that found in table
        for (Iterator<String> iterator = requiredFields.iterator(); iterator.hasNext(); ) {
            // For example, if the required names are MsgData and ConnName and the table reports
            // MSGDATA and CONNNAME, a folding database removes both through equalsIgnoreCase. A
            // case-sensitive one keeps both and leads to termination below.
            String requiredFN = iterator.next();
            if(isCaseSenitive) {
                if(presentFields.contains(requiredFN))
                    iterator.remove();
            } else {
                for(String present : presentFields) {
                    if(present.equalsIgnoreCase(requiredFN)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        //report absent fields
        if(requiredFields.size() > 0){
            // The message lists every leftover required name and says which matching mode was
            // used, so the log shows exactly which columns are missing.
            String msg = "Expected fields " + requiredFields + " are absent in " + aTableToCheck.tableName() +
                    " DB table structure" + (isCaseSenitive ? " (case-sensitive)" : " (case-insensitive)");
            ELTSystem.getLogFacility().error().write(msg);
            msg = "Engine can not work properly due to DB table structure mismatch. Terminating...";
            ELTSystem.getLogFacility().error().write(msg);
            // Called with status 1 after both error lines have been written. The method does not
            // throw for missing columns.
            GlobalSystem.terminate(1);
        }
    }


    /**
     * Makes the facility inactive
     */
    @Override
    public void stopLogging() {
        // After this, methods that check isActive return empty or zero results. Only the
        // constructors set the flag to true, so nothing here turns logging back on.
        this.active_ = false;
        ELTSystem.getLogFacility().info().write(2,
                "Stop logging " + this.getClass().getName());
    }

    /**
     * Only logs that messages from the given connection are not logged any more.
     * @param connectionName_ engine connection name
     */
    @Override
    public void stopLoggingFrom(ELTConnectionName connectionName_) {
        // Writes an info line and changes no state. Messages from the named connection keep going
        // through writeMessage as before.
        ELTSystem.getLogFacility().info().write(2,
                "Stop logging messages from '" + connectionName_ + "' " + this.getClass().getName());
    }

    @Override
    public final boolean isMessageForLog(ELTMessage message) {
        // At level 2 the custom controller decides on its own. Every other level is passed to the
        // protocol together with the level number.
        if(2==logLevel_)
            return customLevelController_.isMessageForLog(message);
        return ELTSystem.protocol().isMessageForLog(message, logLevel_);
    }

    /**
     * Writes a message to a database
     *
     * @param message    the message to process
     * @param messageLogOption    the message log option
     * @param isSolicited    true for sent messages
     * @throws PersistentStorageException    if exception occurs
     */
    @Override
    public void writeMessage(IELTConnectionConfig config, ELTMessage message, int messageLogOption,
                             boolean isSolicited)
            throws PersistentStorageException
    {
        // The short form passes no key or value bytes: null arrays with zero offsets and lengths.
        writeMessage(config, message, messageLogOption, isSolicited,null,0,0,null,0,0);
    }

    @Override
    public void writeMessage(IELTConnectionConfig cfg, ELTMessage message, int messageLogOption,
                             boolean isSolicited, byte[] key, int keyOffset, int keyLength, byte[] value, int valueOffset, int valueLength)
            throws PersistentStorageException
    {
        // An inactive facility drops the message without an error, and session info is not updated
        // either.
        if(isActive())
        {
            if(isMessageForLog(message)){
                // The table depends on direction and sequence number. A sent message with sequence
                // number 0 on a sending-queue connection goes to the pending table, while one with
                // 17 goes to the outgoing table.
                ELTMessageLogTable logTable = getMessageLogTable(cfg, isSolicited, message.msgSeqNum());
                logTable.writeMessage(cfg, message, messageLogOption, isSolicited, key, keyOffset, keyLength, value, valueOffset, valueLength);
            }else {
                // For a message that is not logged, the boolean value of field 16585 decides
                // whether session info is skipped as well. Only when the value is false is the
                // session info table updated.
                boolean isSession = message.getFieldValue(16585).booleanValue();

                if(!isSession)
                {
                    // messages that are not logged still update the session info
                    ELTConnectionName connectionName = cfg.getConnectionName();
                    sessionInfoTable_.update(connectionName, message, isSolicited);
                }
            }
        }
    }

    /**
     * Reads the sent messages following the given one into the given collection.
     *
     * @return the amount of messages that remained to retrieve
     */
    public final int retrieve(Object lastMessage, Collection<?> results, int amountToRetrieve) throws PersistentStorageException {
        // Raw Collection view of the caller's typed collection, so it can be handed to the holder
        // and to the merge utility.
        Collection resultCollection = results;
        ELTMessage message = (ELTMessage) lastMessage;
        // The connection is taken from field 16576 of the last message, not from a parameter.
        ELTConnectionName connectionName = new ELTConnectionName(message.getFieldValue(16576).stringValue());
        ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
        // The holder caps the read at amountToRetrieve and later reports how many of those were
        // not found.
        holder.setAmountRequestedToRetrieve(amountToRetrieve);
        holder.setResultContainer(resultCollection);
        // Reads sent messages starting just after the last one. For example, a last connection
        // message id of 1000 gives a lower bound of 1001, and the upper bound comes from
        // ELTEngineUtil.getMaxMessageId for the same id.
        readMessages(connectionName, 0, message.connectionMsgId() + 1, ELTEngineUtil.getMaxMessageId(message.connectionMsgId()),
                null, message.protocolVersion(), holder);
        // Without a sending queue, pending and sent copies are merged in the caller's collection
        // itself.
        if (!ELTEngineUtil.getUseSendingQueue(connectionName)) {
            ELTLogFacilityUtil.mergePendingAndSentMessages(resultCollection);
        }
        // What is left of the requested amount after the holder was filled. For example, a request
        // for 50 that finds 30 rows would report 20.
        return holder.getAmountRemaining();
    }

    public final void persistObject(Object object) {}

    /**
     * Reads messages from the table chosen by the isSolicited flag and endSeqNum
     *
     * @param connectionName the name of the connection to read from
     * @param isSolicited true to read sent messages, false to read received ones
     * @param fromDate date to read messages since.   Can be null.
     * @param toDate date to read messages to.  Can be null
     * @param startSeqNum lowest sequence number to read
     * @param endSeqNum highest sequence number to read, also used to choose the table
     * @param version Protocol version to use when unmarshaling
     * @return collection of messages
     * @throws PersistentStorageException Error accessing DB
     */
    @Override
    public Vector<ELTMessage>readMessages(boolean isSolicited,
           ELTConnectionName connectionName,
            Date fromDate,
            Date toDate,
            int startSeqNum,
            int endSeqNum,
            String version)
            throws PersistentStorageException
    {
        if(!isActive()){
            return new Vector<ELTMessage>(0);
        }
        // A null or empty version is replaced by the connection's configured protocol version. The
        // other readers in this class repeat the same rule.
        if(version==null || version.length()<1){
            version = ELTEngineUtil.getProtocolVersion(connectionName);
        }
        // Read the messages only from the given table
        ELTMessageLogTable readTable = getMessageLogTable(connectionName, isSolicited, endSeqNum);

        // endSeqNum both bounds the read and selects the table. Zero or below on a sending-queue
        // connection reads the pending table, and a positive value reads the outgoing table.
        return readTable.readMessages(isSolicited, connectionName,
                fromDate, toDate, startSeqNum, endSeqNum, version);
    }

    /**
     * Reads messages in the given date range for the specified connection
     *
     * @param connectionName the name of the connection to read from
     * @param readMode 0 - sent, 1 - received, 2 - sent and received
     * @param fromDate date to read messages since
     * @param toDate date to read messages to
     * @param version Protocol version to use when unmarshaling
     * @return collection of messages
     * @throws PersistentStorageException Error accessing DB
     */
    @Override
    public Vector<ELTMessage>readMessages(ELTConnectionName connectionName,
            int readMode,
            Date fromDate,
            Date toDate,
            String version)
            throws PersistentStorageException
    {
        if(!isActive()){
            return new Vector<ELTMessage>(0);
        }
        if(version==null || version.length()<1){
            version = ELTEngineUtil.getProtocolVersion(connectionName);
        }
        // Stays null unless the two-table path below fills it, and null is the signal to fall back
        // to a single-table read.
        Vector result = null;

        // Mode 2 needs two queries only when sent and received messages live in different table
        // objects. If they share one object, the single-table read below handles mode 2 directly.
        if(readMode == 2){
            // With -1, the sent side is the pending table on sending-queue connections and the
            // outgoing table otherwise.
            ELTMessageLogTable readTable = getMessageLogTable(connectionName, true, -1);
            ELTMessageLogTable received = getMessageLogTable(false);

            if(received != readTable){
                // Query 0 reads sent rows and query 1 reads received rows. Both run through the
                // sent table's executeMultipleQueries into one holder.
                String[] queries = new String[2];
                queries[0] = readTable.buildQueryToReadMessages(connectionName, 0, fromDate, toDate);
                queries[1] = received.buildQueryToReadMessages(connectionName, 1, fromDate, toDate);
                ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
                try {
                    readTable.executeMultipleQueries(queries, version, holder);
                } catch (SQLException e) {
                    ELTSystem.getLogFacility().error().write(0, e);
                    throw new PersistentStorageException(connectionName.getName(), e);
                }
                result = (Vector) holder.getResultContainer();
            }
        }
        // Mode 0 reads the sent side. Modes 1 and 2 read the incoming table, which for mode 2 is
        // reached only when the tables are shared.
        if(result == null) {
            result = ELTMessageLogFacility.this.getMessageLogTable(connectionName, readMode == 0, -1)
                    .readMessages(connectionName, readMode, fromDate, toDate, version);
        }

        boolean sendingQueue = ELTEngineUtil.getUseSendingQueue(connectionName);

        // Here only mode 0 merges pending with sent messages. Mode 2 results are returned without
        // merging.
        if(readMode == 0 && !sendingQueue) {
            // The merge works on a LinkedList, so the vector is copied, merged and copied back
            // into a new vector.
            LinkedList<ELTMessage> items = new LinkedList(result);
            ELTLogFacilityUtil.mergePendingAndSentMessages(items);
            result = new Vector(items);
        }
        return result;
    }

    @Override
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int read_mode, int from_order, int to_order, String version) throws PersistentStorageException {
        // Delegates with no extra SQL filter.
        return readMessages(connectionName, read_mode, from_order, to_order, null, version);
    }

    /**
     * Reads messages from log storage facility by message id range, with
     * an optional additional filter expression.
     *
     * @param connectionName connectionName to filter
     * @param read_mode 0 - sent, 1 - received, 2 - sent and received
     * @param from_order id range left value, including
     * @param to_order id range right value, including
     * @param filter Additional SQL filter expression
     * @return list of messages
     * @throws PersistentStorageException
     */
    @Override
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int read_mode, int from_order, int to_order, String filter, String version) throws PersistentStorageException {
        if(version==null || version.length()<1){
            version = ELTEngineUtil.getProtocolVersion(connectionName);
        }
        ELTQueryResultsHolder holder = new ELTQueryResultsHolder();

        // The protected overload fills the holder. It either runs two queries together or reads a
        // single table.
        readMessages(connectionName, read_mode, from_order, to_order, filter, version, holder);
        Vector result = (Vector) holder.getResultContainer();

        boolean sendingQueue = ELTEngineUtil.getUseSendingQueue(connectionName);

        // Unlike the date-range reader, this one merges pending copies for mode 2 as well as mode
        // 0, unless the connection uses a sending queue.
        if((read_mode == 2 || read_mode == 0) && !sendingQueue) {

            LinkedList<ELTMessage> items = new LinkedList(result);
            ELTLogFacilityUtil.mergePendingAndSentMessages(items);
            result = new Vector(items);
        }
        return result;
    }



    /**
     * Reads messages, based on their ids, into the given results holder.
     *
     * @param connectionName to read for
     * @param read_mode 0 - sent, 1 - received, 2 - sent and received
     * @param from_order id range left border
     * @param to_order id range right border
     * @param filter Additional SQL filter part
     * @param version protocol version
     * @param results holder to put the messages to
     * @throws PersistentStorageException
     */
    protected void readMessages(ELTConnectionName connectionName, int read_mode, int from_order, int to_order, String filter, String version, ELTQueryResultsHolder results) throws PersistentStorageException {

        if(!isActive()){
            return;
        }
        // Follows the same rule as the date-range reader: two queries only when mode 2 spans two
        // distinct table objects.
        if(read_mode == 2){

            ELTMessageLogTable readTable = getMessageLogTable(connectionName, true, -1);
            ELTMessageLogTable received = getMessageLogTable(false);


            if(received != readTable){
                String[] queries = new String[2];
                queries[0] = readTable.buildQueryToReadMessages(connectionName, 0, from_order, to_order, filter);
                queries[1] = received.buildQueryToReadMessages(connectionName, 1, from_order, to_order, filter);

                try {
                    readTable.executeMultipleQueries(queries, version, results);
                    // Returns right away, so the single-table read below does not add a second
                    // copy of the same rows to the holder.
                    return;
                } catch (SQLException e) {
                    ELTSystem.getLogFacility().error().write(0, e);
                    throw new PersistentStorageException(connectionName.getName(), e);
                }
            }
        }
        // Mode 0 reads the sent side, which is pending or outgoing. Modes 1 and 2 read the
        // incoming table.
        getMessageLogTable(connectionName, read_mode == 0, -1).readMessages(connectionName,
                read_mode, from_order, to_order, filter, version, results);
    }


    /**
     * Retrieves messages from db by the set of their ids
     * @param connectionName Connection name to use
     * @param read_mode 0 - sent, 1 - received, 2 - sent and received
     * @param ids collection of messageIds to read
     * @param version version to use
     * @return resulting set of messages
     * @throws PersistentStorageException if an error occured
     */
    @Override
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int read_mode, int[] ids, String version) throws PersistentStorageException {
        // An empty id array returns an empty vector without touching the database.
        if(!isActive() || ids.length == 0){
            return new Vector<ELTMessage>(0);
        }
        if(version==null || version.length()<1){
            version = ELTEngineUtil.getProtocolVersion(connectionName);
        }

        Vector result;

        // Mode 2 here always builds two queries, even when both sides are the same table object.
        // In that case both run against the same table, once with mode 0 and once with mode 1.
        if(read_mode == 2){
            ELTMessageLogTable readTable = getMessageLogTable(connectionName, true, -1);
            ELTMessageLogTable received = getMessageLogTable(false);

            String[] queries = new String[2];
            queries[0] = readTable.buildQueryToReadMessages(connectionName, 0, ids);
            queries[1] = received.buildQueryToReadMessages(connectionName, 1, ids);
            ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
            try {
                readTable.executeMultipleQueries(queries, version, holder);
            } catch (SQLException e) {
                ELTSystem.getLogFacility().error().write(0, e);
                throw new PersistentStorageException(connectionName.getName(), e);
            }
            result = (Vector) holder.getResultContainer();
        } else {
            result = getMessageLogTable(connectionName, read_mode == 0, -1).readMessages(connectionName, read_mode, ids, version);
        }
        boolean sendingQueue = ELTEngineUtil.getUseSendingQueue(connectionName);

        // As in the id-range reader, modes 0 and 2 merge pending copies unless a sending queue is
        // used.
        if((read_mode == 2 || read_mode == 0) && !sendingQueue) {

            LinkedList<ELTMessage> items = new LinkedList(result);
            ELTLogFacilityUtil.mergePendingAndSentMessages(items);
            result = new Vector(items);
        }
        return result;
    }

    @Override
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int read_mode, String filter, String version) throws PersistentStorageException {
        // The sent/received flag is turned into the read-mode bitmask expected by the filter-based
        // overload.
        return readMessages(connectionName, filter, version, ELTLogFacilityUtil.convertSentReceivedFlagToReadMode(read_mode));
    }

    /**
     * Reads messages from log storage facility by both filter and read mode flags.
     * The query is constructed here, not in ELTMessageLogTable,
     * because the flags may point to separate tables.
     *
     * @param connectionName connectionName to filter
     * @param filter Additional SQL filter expression
     * @param readMode read mode flags
     * @return list of messages
     * @throws PersistentStorageException if exception happens
     */
    @Override
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, String filter, String version, int readMode) throws PersistentStorageException {
        if(!isActive()){
            return new Vector<ELTMessage>(0);
        }

       if(version==null || version.length()<1){
            version = ELTEngineUtil.getProtocolVersion(connectionName);
       }

        Vector result = new Vector<ELTMessage>(0);
        //first determine the tables related to the flags
        ELTMessageLogTable table1 = getMessageLogTable(connectionName, true, -1);
        // The received side is the incoming table. getMessageLogTable(true) on the next line
        // returns the outgoing table and never the pending one.
        ELTMessageLogTable table2 = getMessageLogTable(false);
        // table1 is the sent side for this connection (pending when a queue is used), table3 is
        // always the outgoing table, and table2 is the received side.
        ELTMessageLogTable table3 = getMessageLogTable(true);

        // If all three roles are one object, a single query with the full bitmask covers
        // everything.
        if(table1 == table2 && table2 == table3){
            result = table1.readMessages(connectionName, filter, readMode, version);
        }else {

            // Bit 0x10 together with 0x100 excludes the released-sent table, bit 0x40 alone
            // excludes the sent table, and 0x80 together with 0x200 excludes the received table.
            // For example, mode 0x140 drops the sent table but keeps the released-sent and
            // received tables.
            final boolean includeSentReleasedTable = !((readMode & 0x10) == 0x10
                    && (readMode & 0x100) == 0x100);
            final boolean includeSentTable = (readMode & 0x40) != 0x40;
            final boolean includeReceivedTable = !((readMode & 0x80) == 0x80
                    && (readMode & 0x200) == 0x200);
            List<ELTMessageLogTable> tables = new LinkedList<ELTMessageLogTable>();
            // The sent side and the outgoing table are the same object. One query on it covers
            // both sent flags, and a separate query covers the received table.
            if(table1 == table3){
                if(includeSentTable || includeSentReleasedTable){
                    tables.add(table1);
                }
                if(includeReceivedTable){
                    tables.add(table2);
                }
            }else if(table1 == table2){
                if(includeSentTable || includeReceivedTable){
                    tables.add(table1);
                }
                if(includeSentReleasedTable){
                    tables.add(table3);
                }
            }else if(table3 == table2){
                if(includeSentReleasedTable || includeReceivedTable){
                    tables.add(table3);
                }
                if(includeSentTable){
                    tables.add(table1);
                }
            }else{
                if(includeSentTable){
                    tables.add(table1);
                }
                if(includeSentReleasedTable){
                    tables.add(table3);
                }
                if(includeReceivedTable){
                    tables.add(table2);
                }
            }
            // Each table builds its query from the same filter and bitmask, and the bitmask
            // selects which rows that table contributes.
            String[] queries = new String[tables.size()];
            int index = 0;
            for(ELTMessageLogTable t: tables){
                queries[index++] = t.buildQueryToReadMessages(connectionName, filter, readMode);
            }
            ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
            try {
                // The queries run through table1 no matter which tables they name, so they use
                // table1's connection.
                table1.executeMultipleQueries(queries, version, holder);
            } catch (SQLException e) {
                ELTSystem.getLogFacility().error().write(0, e);
                throw new PersistentStorageException(connectionName.getName(), e);
            }
            result = (Vector) holder.getResultContainer();
            // Rows from several tables arrive grouped by table, so they are sorted in place by
            // timestamp and then by connection message id.
            ELTLogFacilityUtil.sortMessagesByTimestampeAndConnectionMessageId(result, result);
        }

        // Bit 0x400 asks for pending and sent copies to be merged. The vector is replaced only
        // when the merge actually removed items.
        if((readMode & 0x400) == 0x400){
            LinkedList<ELTMessage> items = new LinkedList(result);
            ELTLogFacilityUtil.mergePendingAndSentMessages(items);
            if(items.size() != result.size()){
               result = new Vector(items);
            }
        }
        return result;
    }

    /**
     * Reads messages from log storage facility by both filter and sentReceivedFlag.
     * If <code>mergePending</code> flag is specified, then pending messages will be replaced by corresponding sent
     * messages (if any). If <code>releasePending</code> is set, resent messages are read too.
     * If <code>inBatches = true</code>, batches will be used
     *
     * @param connectionName connectionName to filter
     * @param sentReceivedFlag 0 - sent, 1 - received, 2 - sent and received
     * @param filter Additional SQL filter expression
     * @return list of messages
     * @throws PersistentStorageException if exception happens
     */
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int sentReceivedFlag, String filter,
                                           boolean mergePending, boolean releasePending, boolean inBatches, String protocolVersion) throws PersistentStorageException
    {
        if (!isActive()) {
            return new Vector(0);
        }

        if (protocolVersion == null || protocolVersion.length() < 1) {
            protocolVersion = ELTEngineUtil.getProtocolVersion(connectionName);
        }

        Vector result;

        // Flag 2 reads three roles: sent (pending on queue connections), received (incoming) and
        // the outgoing table for resent rows.
        if (sentReceivedFlag == 2) {
            ELTMessageLogTable sentTable, pendingTable, receivedTable;

            sentTable = getMessageLogTable(connectionName, true, -1);
            receivedTable = getMessageLogTable(false);
            pendingTable = getMessageLogTable(true);

            Vector receivedMessages = new Vector(0);
            Vector sentMessages = new Vector(0);
            Vector resentMessages = new Vector(0);

            // The batched path reads each table on its own. Each list arrives already sorted, so
            // mergeMessages only interleaves them by the value of field 16589.
            if (inBatches) {
                receivedMessages = receivedTable.readMessagesInBatches(connectionName, 1,
                        filter,  protocolVersion);
                sentMessages = sentTable.readMessagesInBatches(connectionName, 0,
                        filter, protocolVersion);
                if (releasePending) {
                    // The resent-message query is built by the pending-role table but runs through
                    // the sent table.
                    String query = pendingTable.buildQueryToReadResentMessages(connectionName, filter);
                    ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
                    try {
                        sentTable.executeQuery(query, protocolVersion, holder);
                    } catch (SQLException e) {
                        ELTSystem.getLogFacility().error().write(0, e);
                        throw new PersistentStorageException(connectionName.getName(), e);
                    }
                    resentMessages = (Vector) holder.getResultContainer();
                }
                // The resent vector stays empty when releasePending is false, so the merge then
                // combines only received and sent messages.
                result = mergeMessages(new Vector[]{receivedMessages, sentMessages, resentMessages});
            } else {
                // The non-batched path sends one query per table, plus a third one for resent
                // messages when releasePending is set. Its combined result is not sorted here.
                String[] queries = new String[releasePending ? 3 : 2];
                queries[0] = sentTable.buildQueryToReadMessages(connectionName, filter,
                        ELTLogFacilityUtil.convertSentReceivedFlagToReadMode(0, releasePending));
                queries[1] = receivedTable.buildQueryToReadMessages(connectionName, filter,
                        ELTLogFacilityUtil.convertSentReceivedFlagToReadMode(1, releasePending));
                if (releasePending) {
                    queries[2] = pendingTable.buildQueryToReadResentMessages(connectionName, filter);
                }
                ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
                try {
                    sentTable.executeMultipleQueries(queries, protocolVersion, holder);
                } catch (SQLException e) {
                    ELTSystem.getLogFacility().error().write(0, e);
                    throw new PersistentStorageException(connectionName.getName(), e);
                }

                result = (Vector) holder.getResultContainer();
            }
        } else {
            // A single direction reads only the table chosen by the flag. The batched call
            // converts the flag to a read mode, while the plain call passes the raw flag.
            if (inBatches) {
                result = getMessageLogTable(connectionName, sentReceivedFlag == 0, -1).readMessagesInBatches(connectionName,
                        ELTLogFacilityUtil.convertSentReceivedFlagToReadMode(sentReceivedFlag, releasePending), filter, protocolVersion);
            } else {
                result = getMessageLogTable(connectionName, sentReceivedFlag == 0, -1).readMessages(connectionName,
                        filter, sentReceivedFlag, protocolVersion);
            }
        }

        // Pending copies are merged only on request. The vector is replaced only when the merge
        // removed something.
        if (mergePending) {
            LinkedList<ELTMessage> items = new LinkedList(result);
            ELTLogFacilityUtil.mergePendingAndSentMessages(items);
            if (items.size() != result.size()) {
                result = new Vector(items);
            }
        }

        return result;
    }

    /**
     * Replays sent and received application messages in batches, merged by timestamp,
     * to the given listener.
     *
     * @param connectionName
     * @param sentReceivedFlag only 2 (sent and received) is supported
     * @param sentFromId first sent message id
     * @param receivedFromId first received message id
     * @param filter
     * @param protocolVersion
     * @param listener
     * @throws PersistentStorageException
     */
    @Override
    public void replayAppMessages(ELTConnectionName connectionName, int sentReceivedFlag,
                                  int sentFromId, int receivedFromId, String filter,
                                  String protocolVersion, IEventListener<ELTMessage> listener)
            throws PersistentStorageException {
        if(!isActive()){
            return ;
        }
        if(protocolVersion==null || protocolVersion.length()<1){
            protocolVersion = ELTEngineUtil.getProtocolVersion(connectionName);
        }
        //all messages read from single table are already sorted,
        //so, just merge the lists

        Vector[] listsToMerge = new Vector[2];
        Vector sentMessages = null, receivedMessages = null;
        Vector mergedMessages;

        // Each table is read in id windows of this size, so at most one batch per table is held in
        // memory.
        int batchSize = ELTLogFacilityUtil.getDatabaseRequestBatchSize();

        if(sentReceivedFlag == 2){
            ELTMessageLogTable sentTable, receivedTable;
            sentTable = getMessageLogTable(connectionName, true, -1);
            receivedTable = getMessageLogTable(false);

            int lastSentMessageId = 0;
            int firstSentMessageId = 0;
            int lastReceivedMessageId = 0;
            int firstReceivedMessageId = 0;

            // First finds the id range of matching sent messages: column 1 of the first row is the
            // lowest id and column 2 is the highest. When nothing matches, both stay 0.
            String reqSQL = sentTable.buildQueryToReadMessageCountAndRange(connectionName, 0, sentFromId, 536870911, filter);
            Object[][] reqResult;
            try {
                reqResult = sentTable.executeAdvancedQuery(reqSQL);
            } catch (SQLException e) {
                throw new PersistentStorageException(e);
            }
            //index 0 is the count of messages, 1 and 2 are the id range
            if(reqResult != null && reqResult.length > 0
                    && reqResult[0] != null && reqResult[0].length > 1
                    && reqResult[0][0] != null && reqResult[0][1] != null
                    && reqResult[0][2] != null){
                firstSentMessageId = ((Number)reqResult[0][1]).intValue();
                lastSentMessageId = ((Number)reqResult[0][2]).intValue();
            }

            // The same count-and-range query for received messages. Its two id arguments are 0 and
            // receivedFromId, unlike the sent query.
            reqSQL = receivedTable.buildQueryToReadMessageCountAndRange(connectionName, 1, 0, receivedFromId, filter);
            try {
                reqResult = receivedTable.executeAdvancedQuery(reqSQL);
            } catch (SQLException e) {
                throw new PersistentStorageException(e);
            }
            if(reqResult != null && reqResult.length > 0 && reqResult[0] != null && reqResult[0].length > 1
                    && reqResult[0][0] != null && reqResult[0][1] != null
                    && reqResult[0][2] != null){
                firstReceivedMessageId = ((Number)reqResult[0][1]).intValue();
                lastReceivedMessageId = ((Number)reqResult[0][2]).intValue();
            }
            int sentMessagesBatchCount = 0, receivedMessagesBatchCount = 0;
            // The number of batches is the id span divided by the batch size, rounded up. For
            // example, first 100, last 350 and batch 100 give 250 / 100 = 2, then 100 + 200 < 350
            // raises it to 3 batches.
            sentMessagesBatchCount = ((lastSentMessageId - firstSentMessageId) / batchSize);
            if(firstSentMessageId + sentMessagesBatchCount * batchSize < lastSentMessageId){
                sentMessagesBatchCount++;
            }
            // When first equals last, including the case where both are 0 because nothing was
            // found, one batch is still read.
            if(lastSentMessageId == firstSentMessageId){
                sentMessagesBatchCount = 1;
            }
            // Same rounding for received messages. For example, first 0, last 99 and batch 100
            // give 0 batches, then 0 < 99 raises it to 1.
            receivedMessagesBatchCount = ((lastReceivedMessageId - firstReceivedMessageId) / batchSize);
            if(firstReceivedMessageId + receivedMessagesBatchCount * batchSize < lastReceivedMessageId){
                receivedMessagesBatchCount++;
            }
            if(lastReceivedMessageId == firstReceivedMessageId){
                receivedMessagesBatchCount = 1;
            }
            // Each index counts the batches already read from that table.
            int receivedBatchIndex = 0;
            int sentBatchIndex = 0;

            boolean isSentComplete = false;
            boolean isReceivedComplete = false;
            boolean mergeTail;

            // On each pass, a side whose list is null loads its next batch. When it has none left,
            // it is marked complete.
            while(true){
                if(receivedMessages == null){
                    if(receivedBatchIndex < receivedMessagesBatchCount){
                        // The window starts at first + index * batchSize. The upper border passed
                        // is first + (index + 1) * batchSize, or last + 1 for the final window.
                        // For example, with first 100, last 350 and batch 100, the windows end at
                        // 200, 300 and 351, so id 350 is included.
                        int upperBorder = firstReceivedMessageId + receivedBatchIndex * batchSize
                                + batchSize >= lastReceivedMessageId
                                ? lastReceivedMessageId + 1 : firstReceivedMessageId
                                + receivedBatchIndex * batchSize + batchSize;
                        ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
                        receivedTable.readMessages(connectionName, 1,
                                filter, firstReceivedMessageId
                                + receivedBatchIndex * batchSize,
                                upperBorder, protocolVersion, holder);
                        Vector batch = (Vector) holder.getResultContainer();
                        // Each batch is preprocessed as soon as it is read, before it is merged
                        // with the other side.
                        ELTEngineUtil.preprocessMessagesFromDB(connectionName, batch);
                        receivedMessages = batch;
                        receivedBatchIndex++;
                    }else{
                        isReceivedComplete = true;
                    }
                }
                if(sentMessages == null){
                    if(sentBatchIndex < sentMessagesBatchCount){
                        int upperBorder = firstSentMessageId + sentBatchIndex * batchSize
                                + batchSize >= lastSentMessageId
                                ? lastSentMessageId + 1 : firstSentMessageId
                                + sentBatchIndex * batchSize + batchSize;
                        ELTQueryResultsHolder holder = new ELTQueryResultsHolder();
                        sentTable.readMessages(connectionName, 0, filter,
                                firstSentMessageId + sentBatchIndex * batchSize,
                                upperBorder, protocolVersion, holder);
                        Vector batch = (Vector) holder.getResultContainer();
                        ELTEngineUtil.preprocessMessagesFromDB(connectionName, batch);
                        sentMessages = batch;
                        sentBatchIndex++;
                    }else{
                        isSentComplete = true;
                    }
                }
                //both queries are completed;
                if(isSentComplete && isReceivedComplete){
                    // The loop ends only when neither side can supply another batch.
                    return;
                }

                //mergeTail means that no more batches will be read from one of the tables
                mergeTail = isSentComplete || isReceivedComplete;
                // A side that has finished becomes an empty vector, so the merge sees it as
                // exhausted rather than null.
                listsToMerge[0] = receivedMessages == null ? new Vector(0) : receivedMessages;
                listsToMerge[1] = sentMessages == null ? new Vector(0) : sentMessages;
                // While both sides still have batches, the merge stops as soon as one list runs
                // out, so no message is emitted ahead of the later rows of that exhausted side.
                // For example, received [5, 9] and sent [6, 7, 12] emit 5, 6, 7, 9 and leave sent
                // [12].
                mergedMessages = mergeMessagesByTimestamp(listsToMerge, !mergeTail);
                //keep the remains of the batches to continue merging
                if(!mergeTail){
                    // Holds the remainders left by the merge. The exhausted list comes back as
                    // null, so its next batch is loaded on the next pass.
                    sentMessages = listsToMerge[1];
                    receivedMessages = listsToMerge[0];
                } else {
                    //all data was merged
                    sentMessages = null;
                    // With one side finished, the merge consumes both lists fully, so both are
                    // cleared. A side that still has batches reloads on the next pass.
                    receivedMessages = null;
                }
                try{
                    //replay messages
                    for(int i = 0; i < mergedMessages.size(); i++){
                        // Only messages whose field 16591 value is zero or above are passed to the
                        // listener.
                        ELTMessage msg = (ELTMessage)mergedMessages.elementAt(i);
                        int messageIdx = msg.getFieldValue(16591).integerValue();
                        if(messageIdx >= 0){
                            listener.onEvent(msg);
                        }
                    }
                }catch (Exception exc){
                    // An exception from the listener ends replay of the current merged batch only.
                    // It is logged, and the loop goes on with the next batches.
                    ELTSystem.getLogFacility().error().write(0, exc);
                }
            }
        }else{
            // Any flag other than 2 is rejected with an unchecked exception.
            throw new RuntimeException("Only SENT_AND_RECEIVED flag is supported");
        }
    }


    /**
     * Reads messages related to the specified field values, expanding the set of values
     * by the values found in the read messages.
     * It always reads messages of both types (sent & received), merging results
     *
     * @param connectionName
     * @param fieldIds
     * @param values
     * @param filter
     */
    @Override
    public ELTMessage[] readMessageChain(ELTConnectionName connectionName, int[] fieldIds, String[] values, String filter)
            throws PersistentStorageException {

        if(!isActive()){
            return ELTEngineUtil.EMPTY_MESSAGE_ARRAY;
        }

        // The configuration is needed only for its list of fields excluded from chain queries. An
        // unknown connection is rejected.
        IELTConnectionConfig config = ELTEngineUtil.getConnectionConfig(connectionName);
        if(config == null){
            throw new IllegalArgumentException("Cannot get a configuration for the connection name "+connectionName);
        }
        //fields configured to be excluded from chain queries are removed
        fieldIds = UtilityFunctions.excludeFromArray(fieldIds, config.getFieldsToExcludeFromChainQuery());

        // After the exclusions, if no field or no seed value is left, the result is an empty array
        // and no query is run.
        if(fieldIds == null || fieldIds.length == 0
                || values == null || values.length == 0){
            return ELTEngineUtil.EMPTY_MESSAGE_ARRAY;
        }

        ELTMessageLogTable table1;
        ELTMessageLogTable table2;
        List dbResult = new ArrayList();
        table1 = getMessageLogTable(connectionName, true, -1);
        table2 = getMessageLogTable(false);

        // Metadata for the remaining field ids tells the query builder which columns to match the
        // values against.
        AbstractFieldMetaData[] fieldMetaDatas =
                ELTSystem.protocol().getFieldsMetaData().getFieldsMetaData(fieldIds);

        String protocolVersion = ELTEngineUtil.getProtocolVersion(connectionName);

        // One timestamp is computed before the first query, so every expansion round receives the
        // same value.
        String filterTimestamp = format(System.currentTimeMillis());

        try {
            // The seed values become a set, so duplicate inputs produce a single match condition.
            Set<String> valuesSet = new HashSet(ArrayUtilityFunctions.asList(values));
            // Keyed by database id, so a row found in several rounds or by several fields is kept
            // only once.
            IntToObjectHashMap<ELTMessage> dbIdToMessageMap = new IntToObjectHashMap<ELTMessage>();
            // With separate tables, the chain is closed over the sent side first. All values found
            // there then seed the expansion in the received table.
            if(table2 != table1){
                Set<String> res = expandFieldValues(protocolVersion, table1, connectionName,
                        fieldMetaDatas, valuesSet, filter, filterTimestamp, dbIdToMessageMap);

                expandFieldValues(protocolVersion, table2, connectionName,
                        fieldMetaDatas, res, filter, filterTimestamp, dbIdToMessageMap);
            } else {
                expandFieldValues(protocolVersion, table1, connectionName,
                        fieldMetaDatas, valuesSet, filter, filterTimestamp, dbIdToMessageMap);
            }
            // Only the collected messages are used. The value set returned by the last expansion
            // is not needed further.
            dbResult.addAll(dbIdToMessageMap.values());
        } catch(SQLException e){
            ELTSystem.getLogFacility().error().write(0, e);
            throw new PersistentStorageException(connectionName.getName(), e);
        }

        // The sort runs in place, with the same list as source and destination. The LinkedList
        // copy is then merged, and it replaces the list only when the merge removed items.
        ELTLogFacilityUtil.sortMessagesByTimestampeAndConnectionMessageId(dbResult, dbResult);
        List<ELTMessage> mergedResult = new LinkedList<ELTMessage>(dbResult);
        ELTLogFacilityUtil.mergePendingAndSentMessages(mergedResult);

        if(mergedResult.size() != dbResult.size()){
            dbResult = mergedResult;
        }
        ELTMessage[] result = new ELTMessage[dbResult.size()];

        return (ELTMessage[]) dbResult.toArray(result);
    }

    private Set<String> expandFieldValues(String protocolVersion, ELTMessageLogTable table, ELTConnectionName connectionName, AbstractFieldMetaData[] fieldMetaDatas, Set<String> res, String filter, String filterTimestamp, IntToObjectHashMap<ELTMessage> dbIdToMessageMap) throws SQLException {
        String[] queries;
        //values retrieved on the current iteration
        Set<String> rval = new HashSet<String>();
        //this holds all values found so far, to not read the same rows
        //during each iteration
        Set<String> useValues = new HashSet<String>(res);
        //this holds all the strings, which need to be matched on current
        // iteration
        Set<String> deltaValues = new HashSet<String>(res);
        // Repeats until a round finds no value unseen before. For example, seed A finds rows that
        // also hold B, giving delta {B}. The next round with B finds only B, the delta becomes
        // empty, and the result is {A, B}. The loop ends because each round adds only values not
        // seen before.
        while(!deltaValues.isEmpty()){
            // Only the new values of the current round are queried, so rows already matched are
            // not requested again.
            queries = table.buildQueryToReadFieldValues(connectionName, fieldMetaDatas, deltaValues, filter, filterTimestamp);
            rval.clear();
            // Fills rval with the field values found on the matching rows and adds those rows to
            // the shared map.
            table.executeFieldValuesRetrievedQuery(queries, protocolVersion, rval,
                    dbIdToMessageMap);
            deltaValues.clear();
            for(String transactionId: rval){
                if(!useValues.contains(transactionId)){
                    useValues.add(transactionId);
                    deltaValues.add(transactionId);
                }
            }
        }
        // Contains the seed values together with every value discovered. readMessageChain feeds it
        // into the received-table pass.
        return useValues;
    }

    /**
     * Returns the EngineConnName field value used by the
     * replaceMessage method to store old values.
     * Constructed value contains original name plus the given timestamp
     *
     * @param originalConnectionName
     * @param timeStamp
     * @return
     */
    public static String createReplacedConnectionName(String originalConnectionName, String timeStamp){
        // The connection name and the timestamp are joined with a double colon. For example, C1
        // and T give C1::T.
        return originalConnectionName + "::" + timeStamp;
    }

    public static String getOriginalConnectionNameFromReplaced(String replacedConnectionName){
        // Cuts at the last double colon, so a name that itself contains one survives. For example,
        // A::B::T gives A::B. A value with no double colon makes substring throw, because
        // lastIndexOf returns -1.
        return replacedConnectionName.substring(0, replacedConnectionName.lastIndexOf("::"));
    }

    @Override
    public Vector<ELTMessage> readReplacedMessages(ELTConnectionName connectionName, String filter, String version) throws PersistentStorageException {
        if(!isActive()){
            return new Vector<ELTMessage>(0);
        }
        if(version==null || version.length()<1){
            version = ELTEngineUtil.getProtocolVersion(connectionName);
        }

        // A LIKE pattern of the connection name, a double colon and a percent sign matches every
        // replaced copy of this connection, whatever its timestamp suffix.
        String replacedEngineConnNameFilter = ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_CONNECTION_NAME] +
                " LIKE " + Database.inquote(createReplacedConnectionName(connectionName.getName(), "%"));
        if(filter != null && filter.trim().length()>0){
            // The caller's filter is wrapped in parentheses, so any OR inside it cannot bind with
            // the appended AND condition.
            replacedEngineConnNameFilter = "(" + filter + ")" + " AND " + replacedEngineConnNameFilter;
        }

        // Replaced copies of both directions are read, using the read mode for flag 2.
        return replacedMessageLogTable_.readMessages(connectionName, replacedEngineConnNameFilter, ELTLogFacilityUtil.convertSentReceivedFlagToReadMode(2), version);

    }

    /**
     * Updates messages basing on the given parameters
     *
     * @param connectionName
     * @param received_mode 0 - sent, 1 - received, 2 - sent and received
     * @param setClause
     * @param whereClause
     * @return  updated records count
     * @throws PersistentStorageException if exception happens
     */
    @Override
    public int executeUpdate(ELTConnectionName connectionName, int received_mode, String setClause, String whereClause) throws PersistentStorageException {
        if(!isActive()){
            return 0;
        }
        // Mode 2 is allowed only when sent and received messages share one table object, because a
        // single UPDATE statement cannot span two tables.
        if(received_mode == 2){
            ELTMessageLogTable table1 = getMessageLogTable(connectionName, true, -1);
            ELTMessageLogTable table2 = getMessageLogTable(false);

            if(table1!=table2){
                throw new IllegalArgumentException("One update cannot be executed for both sent and received messages at the same time, when they are stored in separate tables");
            }
        }
        try{
            // Mode 0 updates the sent side (pending on queue connections). Modes 1 and 2 update
            // the incoming table.
            ELTMessageLogTable result = getMessageLogTable(connectionName, received_mode == 0, -1);
            String query = result.buildUpdateQuery(connectionName, received_mode, setClause, whereClause);
            return result.executeUpdate(query);
        } catch(SQLException e){
            ELTSystem.getLogFacility().error().write(0, e);
            throw new PersistentStorageException(connectionName.getName(), e);
        }
    }

    /**
     * Adds a DB Message
     *
     * @param message    message
     * @return 1 if written, 0 if the facility is inactive
     * @throws PersistentStorageException    if exception occurs
     */
    @Override
    public int executeInsert(ELTConnectionName connectionName, ELTMessage message) throws PersistentStorageException {
        if(!isActive()){
            return 0;
        }
        boolean isSolicited = false;
        // Field 16575 is negated to get the direction, so a true value is written as an
        // unsolicited message.
        isSolicited = message.getFieldValue(16575).booleanValue();
        writeMessage(ELTEngineUtil.getConnectionConfig(connectionName), message, 0, !isSolicited);
        // Returns 1 once writeMessage completes, even when isMessageForLog left the message out of
        // the log table.
        return 1;
    }

    /**
     * Deletes messages matching the given condition
     *
     * @param received_mode 0 - sent, 1 - received, 2 - sent and received
     * @param whereClause    the condition
     * @return deleted records count
     * @throws PersistentStorageException    if exception occurs
     */
    @Override
    public int executeDelete(ELTConnectionName connectionName, int received_mode, String whereClause) throws PersistentStorageException {
        if(!isActive()){
            return 0;
        }
        // Follows the same rule as executeUpdate: mode 2 deletes only when sent and received share
        // one table object.
        if(received_mode == 2){
            ELTMessageLogTable table1 = getMessageLogTable(connectionName, true, -1);
            ELTMessageLogTable table2 = getMessageLogTable(false);

            if(table1!=table2){
                throw new IllegalArgumentException("One delete cannot be executed for both sent and received messages at the same time, when they are stored in separate tables");
            }
        }
        try{
            // Mode 0 deletes from the pending or outgoing table, and modes 1 and 2 delete from the
            // incoming table.
            ELTMessageLogTable result = getMessageLogTable(connectionName, received_mode == 0, -1);
            String query = result.buildDeleteQuery(connectionName, received_mode, whereClause);
            return result.executeUpdate(query);
        } catch(SQLException e){
            ELTSystem.getLogFacility().error().write(0, e);
            throw new PersistentStorageException(connectionName.getName(), e);
        }
    }

    /**
     * Retrieves the message IDs of the connection
     *
     * @param connectionName    the connection name
     * @param msgSeqNum    the message sequence number
     * @param isOutgoing    true for messages sent by ELT, false for received ones
     * @return message IDs
     * @throws PersistentStorageException    if exception occurs
     */
    @Override
    public int[] getMessageIds( ELTConnectionName connectionName, int msgSeqNum, boolean isOutgoing ) throws PersistentStorageException {
        ELTMessageLogTable table1 = getMessageLogTable( connectionName, true, -1);
        ELTMessageLogTable table2 = getMessageLogTable( false);


        try{
            // With separate tables, both sub-queries are combined with UNION ALL and ordered by
            // the message id column. A shared table answers with its own single query.
            if(table1 != table2){
                String query1 = table1.buildQueryToGetMessageIds(connectionName, msgSeqNum, isOutgoing);
                String query2 = table2.buildQueryToGetMessageIds(connectionName, msgSeqNum, isOutgoing);
                String unionedFullQuery = "(" + query1 + ") UNION ALL (" + query2 + ") ORDER BY " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_MESSAGE_ID] + " ASC";
                return table1.getMessageIds(unionedFullQuery);
            }else{
                return table1.getMessageIds(connectionName, msgSeqNum, isOutgoing);
            }
        } catch(SQLException e){
            ELTSystem.getLogFacility().error().write(0, e);
            throw new PersistentStorageException(connectionName.getName(), e);
        }
    }


    @Override
    public int getLastMessageId(ELTConnectionName connectionName, int messageIdBase) throws PersistentStorageException {
        // Looks up the last message id with the routed flag off. getLastRoutedMessageId makes the
        // same lookup with it on.
        return getLastMessageIdFromTables(connectionName, messageIdBase, false);
    }


    /**
     * Retrieves last routed message id.
     *
     * @param connectionName
     * @param messageIdBase
     * @return desired Id
     * @throws PersistentStorageException if exception occured
     */
    @Override
    public int getLastRoutedMessageId(ELTConnectionName connectionName, int messageIdBase) throws PersistentStorageException {
        return getLastMessageIdFromTables(connectionName, messageIdBase, true);
    }

    @Override
    public Pair<Integer,ELTConnectionMessageIds> getLastMessageIds(ELTConnectionName cn)
            throws PersistentStorageException {
        Pair<Integer,ELTConnectionMessageIds> result = null;

        // The optimized path reads only the last connection-uniform id from each source, and the
        // source with the highest id supplies the id set. For example, outgoing 40, pending 55,
        // incoming 52 and session 50 pick the pending table with 55.
        if (USE_OPTIMIZED_STATE_STORING) {
            int connUniMsgIdOut = outgoingMessageLogTable_.getLastConnectionUniformMessageId(cn);
            int connUniMsgIdPend = pendingMessageLogTable_.getLastConnectionUniformMessageId(cn);
            int connUniMsgIdIn = incomingMessageLogTable_.getLastConnectionUniformMessageId(cn);
            int connUniMsgIdSess = sessionInfoTable_.getLastConnectionUniformMessageId(cn);
            int connUniMsgId = connUniMsgIdOut;
            ELTMessageLogTable tableToUse = outgoingMessageLogTable_;
            // Comparisons are strict, so on a tie the earlier source wins: outgoing, then pending,
            // then incoming.
            if (connUniMsgIdPend > connUniMsgId) {
                connUniMsgId = connUniMsgIdPend;
                tableToUse = pendingMessageLogTable_;
            }
            if (connUniMsgIdIn > connUniMsgId) {
                connUniMsgId = connUniMsgIdIn;
                tableToUse = incomingMessageLogTable_;
            }
            // Session info wins only when its id is strictly higher than every table's. If its id
            // set cannot be found, result stays null and the full lookup below runs.
            if (connUniMsgIdSess > connUniMsgId) {
                ELTConnectionMessageIds connMsgIds = sessionInfoTable_.getLastMessageIds(cn, connUniMsgIdSess);
                if (connMsgIds != null) {
                    result = new Pair<Integer, ELTConnectionMessageIds>(connUniMsgIdSess, connMsgIds);
                }
            } else if (connUniMsgId > 0) {
                ELTConnectionMessageIds connMsgIds = tableToUse.getLastMessageIds(cn, connUniMsgId);
                if (connMsgIds != null) {
                    result = new Pair<Integer, ELTConnectionMessageIds>(connUniMsgId, connMsgIds);
                }
            } else {
                // When no source has a positive id and session info does not exceed it, the
                // connection gets id 0 and an empty id set without a further query.
                result = new Pair<Integer, ELTConnectionMessageIds>(0, new ELTConnectionMessageIds());
            }
        }

        if (result == null) {
            // The full lookup locks the incoming, outgoing, pending and session tables in this
            // order while it collects the five message-id bases. Other code that locks several of
            // them needs the same order to avoid deadlock.
            synchronized (incomingMessageLogTable_) {
                synchronized (outgoingMessageLogTable_) {
                    synchronized (pendingMessageLogTable_) {
                        synchronized (sessionInfoTable_) {
                            result = new Pair<Integer, ELTConnectionMessageIds>(getLastConnectionUniformMessageId(cn),
                                    new ELTConnectionMessageIds(
                                            getLastMessageId(cn, ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID),
                                            getLastMessageId(cn, ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID),
                                            getLastMessageId(cn, ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID),
                                            getLastMessageId(cn, ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID),
                                            getLastMessageId(cn, ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID)
                                    ));
                        }
                    }
                }
            }
        }

        if (USE_OPTIMIZED_STATE_STORING) {
            // result is non-null here. The chosen id set is cached per connection only when
            // optimized state storing is enabled.
            connectionIdsMap.setMessageIds(cn, result.getSecond());
        }

        return result;
    }

    private int getLastMessageIdFromTables(ELTConnectionName connectionName, int messageIdBase, boolean routedFlag) throws PersistentStorageException {
        int result;

        int messageIdBase1_ = messageIdBase;
        boolean sendingQueue = ELTEngineUtil.getUseSendingQueue(connectionName);

        // Each id base is looked up in the table that holds it. Messages sent to the counterparty
        // come from pending or outgoing depending on the queue, those from the counterparty from
        // incoming, and outgoing admin messages from outgoing.
        switch (messageIdBase1_){
            case ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID: {
                result = (sendingQueue ? pendingMessageLogTable_ : outgoingMessageLogTable_).getLastMessageId(connectionName, messageIdBase1_, routedFlag);
                break;
            }
            case ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID:
            case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID: {
                result = incomingMessageLogTable_.getLastMessageId(connectionName, messageIdBase1_, routedFlag);
                break;
            }
            case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID: {
                result= outgoingMessageLogTable_.getLastMessageId(connectionName, messageIdBase1_, routedFlag);
                break;
            }
            // Resent ids come from the outgoing table. On a queue connection with a separate
            // pending table, the higher of outgoing and pending is used.
            case ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID: {
                result = outgoingMessageLogTable_.getLastMessageId(connectionName, messageIdBase1_, routedFlag);
                if(pendingMessageLogTable_ != outgoingMessageLogTable_ && sendingQueue){
                    result = Math.max(pendingMessageLogTable_.getLastMessageId(connectionName, messageIdBase1_, routedFlag), result);
                }
                break;
            }
            default: {
                // Any other base value is rejected before any query is made.
                throw new IllegalArgumentException(messageIdBase1_ + " is an invalid messageId base offset.");
            }
        }

        // Session info can raise the answer. For example, a table value of 120 and a session value
        // of 130 give 130.
        return Math.max(result, sessionInfoTable_.getLastMessageId(connectionName, messageIdBase));
    }


    @Override
    public int getLastSentAppMessageId(ELTConnectionName connectionName, String origConnName) throws PersistentStorageException {
        // With a sending queue, sent application messages are looked up in the pending table
        // instead of the outgoing one.
        return (ELTEngineUtil.getUseSendingQueue(connectionName) ? pendingMessageLogTable_ : outgoingMessageLogTable_).getLastSentAppMessageId(connectionName, origConnName);
    }

    /**
     * Retrieves last reset time for specified connection.
     *
     * @param connectionName for which the last reset time should be returned
     * @return last reset time
     */
    @Override
    public Date getLastResetTime(ELTConnectionName connectionName) throws PersistentStorageException {
        return sessionInfoTable_.getLastResetTime(connectionName);
    }

    /**
     * Returns last used Connection Uniform Message ID
     *
     * @return the maximum of the last Connection Uniform MsgIDs saved in the tables
     * @throws PersistentStorageException if any ocurred
     */
    @Override
    public int getLastConnectionUniformMessageId(ELTConnectionName connectionName) throws PersistentStorageException {
        // The answer is the largest of the four values. For example, 10, 0, 12 and 11 give 12.
        int outLastConnUniMsgId = outgoingMessageLogTable_.getLastConnectionUniformMessageId(connectionName);
        int pendingLastConnUniMsgId = pendingMessageLogTable_.getLastConnectionUniformMessageId(connectionName);
        int inConnUniMsgId = incomingMessageLogTable_.getLastConnectionUniformMessageId(connectionName);
        int inSessConnUniMsgId = sessionInfoTable_.getLastConnectionUniformMessageId(connectionName);
        //histMessageLogTable is not processed
        return Math.max(Math.max(outLastConnUniMsgId, pendingLastConnUniMsgId),
                Math.max(inConnUniMsgId, inSessConnUniMsgId));
    }

    @Override
    public int getLastInConnectionUniformMessageId(ELTConnectionName connectionName) throws PersistentStorageException {
        return incomingMessageLogTable_.getLastConnectionUniformMessageId(connectionName);
    }

    @Override
    public int getLastOutConnectionUniformMessageId(ELTConnectionName connectionName) throws PersistentStorageException {
        // Returns -1 when outgoing shares the incoming table, because
        // getLastInConnectionUniformMessageId already covers that table.
        return (outgoingMessageLogTable_ != incomingMessageLogTable_) ? outgoingMessageLogTable_
                .getLastConnectionUniformMessageId(connectionName) : -1;
    }

    @Override
    public int getLastPendConnectionUniformMessageId(ELTConnectionName connectionName) throws PersistentStorageException {
        // Returns -1 for connections without a sending queue, where the pending table is not used
        // for them.
        return ELTEngineUtil.getUseSendingQueue(connectionName)
                ? pendingMessageLogTable_.getLastConnectionUniformMessageId(connectionName) : -1;
    }

    @Override
    public int getLastSessionConnectionUniformMessageId(ELTConnectionName connectionName) throws PersistentStorageException {
        return sessionInfoTable_.getLastConnectionUniformMessageId(connectionName);
    }


    /**
     * Retrieves last good message sequence number for this connection.
     *
     * @param connectionName for which the number should be returned
     * @return last good message sequence number
     */
    @Override
    public int getLastGoodMsgSeqNum(boolean isSolicited, ELTConnectionName connectionName, Date forDate)
            throws PersistentStorageException {
        int result = 0;
        if (!isActive()){
            return result;
        }

        // These holders act as output parameters. The session table reports a broken flag and its
        // date, and the log table reports its own date.
        ObjectHolder logonLastGoodSeqNumBroken = new ObjectHolder(Boolean.FALSE);
        ObjectHolder receivedLastDate = new ObjectHolder();
        ObjectHolder receivedCurrentDate = new ObjectHolder();

        // If session info marks the value as broken, its number is returned without consulting the
        // log table.
        int logonLastGoodMsgSeqNum = sessionInfoTable_.getLastGoodMsgSeqNum(isSolicited, connectionName, forDate,
                logonLastGoodSeqNumBroken, receivedCurrentDate);
        if((Boolean)logonLastGoodSeqNumBroken.getObject()){
            return logonLastGoodMsgSeqNum;
        }
        // The direction picks the outgoing or incoming table, never the pending one.
        int feedLastGoodMsgSeqNum = getMessageLogTable(isSolicited).getLastGoodMsgSeqNum
                (true, isSolicited, connectionName, forDate, receivedLastDate);
        // If either date is missing, the higher number wins. Otherwise the dates are compared as
        // strings: when the log date sorts before the session date, the session value is used, and
        // otherwise the log value.
        if (receivedLastDate.getObject() == null || receivedCurrentDate.getObject() == null){
            result = Math.max(logonLastGoodMsgSeqNum, feedLastGoodMsgSeqNum);
        }else{
            result = ((String)receivedLastDate.getObject()).compareTo((String)receivedCurrentDate.getObject()) < 0 ?
                    logonLastGoodMsgSeqNum : feedLastGoodMsgSeqNum;
        }
        return result;
    }

    @Override
    public int[] getSeqNumRangeOfPendingMessages(ELTConnectionName connectionName, Date atTime)
            throws PersistentStorageException {
        // With -1 the first lookup uses the pending table on queue connections. With 1 the second
        // lookup, named pendingTable, always resolves to the outgoing table.
        ELTMessageLogTable table = getMessageLogTable(connectionName, true, -1);

        ELTMessageLogTable pendingTable = getMessageLogTable(connectionName, true, 1);

        // Element 0 is the last pending sequence number from the first table, and element 1 is the
        // first pending sequence number from the second.
        return new int[]{table.getLastPendingMsgSeqNum(connectionName, atTime),
                pendingTable.getFirstPendingMsgSeqNum(connectionName, atTime)};
    }

    /**
     * Clears the Session Info table
     */
    public void clearSessionInfo() {
        try {
            // A failure to clear is logged and not thrown, so callers cannot tell that it failed.
            sessionInfoTable_.clear();
        }
        catch( SQLException exc ) {
            ELTSystem.getLogFacility().error().write(0, exc);
        }
    }

    /**
     * Gets session info
     *
     * @return  all session info.
     */
    public Vector<Vector<Object>> getSessionInfo() {
        return sessionInfoTable_.get();
    }

    /**
     * Updates session info
     *
     * @param aConnectionName    the engine connection name
     * @throws PersistentStorageException    if exception occurs
     */
    @Override
    public void setSessionInfo( ELTConnectionName aConnectionName, int msgSeqNum,  boolean isOutgoing, boolean priorityOverLog )
         throws PersistentStorageException {
        // Passes a null date, and the session table then handles a missing date on its own. The
        // overload below passes a date string instead.
        sessionInfoTable_.update(null, aConnectionName, msgSeqNum, isOutgoing, priorityOverLog);
    }

    @Override
    public void setSessionInfo(String date, ELTConnectionName aConnectionName, int msgSeqNum,  boolean isOutgoing, boolean priorityOverLog )
         throws PersistentStorageException {
        sessionInfoTable_.update(date, aConnectionName, msgSeqNum, isOutgoing, priorityOverLog);
    }

    /**
     * Stores the given time (as GMT) as new reset time
     */
    @Override
    public void setResetConnectionTime( ELTConnectionName connectionName, Date msgTime )
         throws PersistentStorageException {
        // The reset time is stored as a GMT string, unlike the local-time format helpers above.
        String dateStr = ELTLogTimestampFormat.formatGMT(msgTime.getTime());
        sessionInfoTable_.update(connectionName, dateStr);
        ELTSystem.getLogFacility().info().write("Setting time of reset to GMT time: " + dateStr);
    }

    /**
     * Determines if the Facility is active
     * Returns false when "stopLogging" is called
     *
     * @return true if the Facility is active, false otherwise
     */
    public boolean isActive() {
        return this.active_;
    }

    /**
     * Checks if the Facility is in Batch Update Mode
     *
     * @return true if in batch update mode
     */
    public boolean isBatchUpdateMode() {
        return batchUpdateMode_;
    }


    public static boolean isInDebugMode(){
        return debugMode;
    }

    /**
     * @param isSolicited if true, the table of sent messages will be returned, received otherwise
     * @return the table for the specified direction
     */
    protected final ELTMessageLogTable getMessageLogTable( boolean isSolicited ) {
        // Never returns the pending table. Routing to the pending table happens only in the
        // overloads that take a number.
        return isSolicited ? outgoingMessageLogTable_ : incomingMessageLogTable_;
    }

    protected final ELTMessageLogTable getMessageLogTable( ELTConnectionName connectionName, boolean isSolicited,
                                                           int aNumber ) {
        // Resolves the connection configuration by name on each call and then uses the
        // config-based overload.
        return getMessageLogTable(ELTEngineUtil.getConnectionConfig(connectionName), isSolicited, aNumber);
    }

    protected final ELTMessageLogTable getMessageLogTable( IELTConnectionConfig config, boolean isSolicited,
                                                           int aNumber ) {
        ELTMessageLogTable messageLogTable;
        // A sent message goes to the pending table only when the number is zero or below and the
        // connection uses a sending queue. For example, -1 gives pending and 1 gives outgoing.
        if (isSolicited) {
            // the pending table is used only for non-positive numbers and a sending queue
            if (aNumber <= 0 && config.getUseSendingQueue()){
                messageLogTable = pendingMessageLogTable_;
            }else{
                messageLogTable = outgoingMessageLogTable_;
            }
        } else {
            messageLogTable = incomingMessageLogTable_;
        }
        return messageLogTable;
    }

    public void executeBatch() throws PersistentStorageException {
        // Each distinct table object runs its batch once. Shared objects are skipped by the
        // identity checks, so a batch is not executed twice.
        incomingMessageLogTable_.executeBatch();
        if( outgoingMessageLogTable_ != incomingMessageLogTable_) {
            outgoingMessageLogTable_.executeBatch();
        }
        if( pendingMessageLogTable_ != incomingMessageLogTable_
                && pendingMessageLogTable_ != outgoingMessageLogTable_) {
            pendingMessageLogTable_.executeBatch();
        }
    }

    public void clearBatch() throws PersistentStorageException {
        // Uses the same identity checks as executeBatch, so each shared table clears its batch
        // only once.
        incomingMessageLogTable_.clearBatch();
        if( outgoingMessageLogTable_ != incomingMessageLogTable_) {
            outgoingMessageLogTable_.clearBatch();
        }
        if( pendingMessageLogTable_ != incomingMessageLogTable_
                && pendingMessageLogTable_ != outgoingMessageLogTable_) {
            pendingMessageLogTable_.clearBatch();
        }
    }

    @Override
    public Vector<ELTMessage> readPendingMessagesForRelease(ELTConnectionName connectionName, Date fromDate, int startSeqNum,
            int endSeqNum, String version) throws PersistentStorageException {
        // Both methods make the same call. endSeqNum picks pending or outgoing through the
        // sequence-number rule of getMessageLogTable.
        return readMessages(true, connectionName, fromDate, null, startSeqNum, endSeqNum, version);
    }

    @Override
    public Vector<ELTMessage> readMessagesForResend(ELTConnectionName connectionName, Date fromDate, int startSeqNum,
            int endSeqNum, String version) throws PersistentStorageException {
        return readMessages(true, connectionName, fromDate, null, startSeqNum, endSeqNum, version);
    }

    protected static boolean isOracle(SQLdb ldb) {
        return ldb.getBehaviour() instanceof OracleDbBehaviour;
    }

    protected static boolean isPostgres(SQLdb ldb) {
        return ldb.getBehaviour() instanceof PostgresDbBehaviour;
    }

    protected static boolean isMySQL(SQLdb ldb) {
        return ldb.getBehaviour() instanceof MysqlDbBehaviour;
    }

    protected static boolean isHSQL(SQLdb ldb) {
        return ldb.getBehaviour() instanceof HsqlDbBehaviour;
    }

    /**
     * Creates the message log table implementation that fits the database
     */
    protected ELTMessageLogTable createMessageLogTable(SQLdb ldb, Connection dbConnection, String tableName,
            ELTMessageLogTableConfig tableConfig) {
        ELTMessageLogTable table;
        // The database product is checked in the order Oracle, PostgreSQL, MySQL. Any other
        // product, HSQL included, gets the base table implementation.
        if (isOracle(ldb)) {
            table = new ELTOracleMessageLogTable(this, ldb, dbConnection, tableName, tableConfig);
        } else if (isPostgres(ldb)) {
            table = new ELTPgMessageLogTable(this, ldb, dbConnection, tableName, tableConfig);
        } else if (isMySQL(ldb)) {
            table = new ELTMySQLMessageLogTable(this, ldb, dbConnection, tableName, tableConfig);
        } else {
            table = new ELTMessageLogTable(this, ldb, dbConnection, tableName, tableConfig);
        }
        return table;
    }

    /**
     * Creates the connections for the incoming, outgoing and pending tables
     *
     * @return array of incoming, outgoing and pending connections
     */
    protected Connection[] createDbConnections(XMLData configData, boolean createNewConnections) {
        SQLdb ldb = getDbForAlias(databaseAlias);
        Connection incomingConnection;
        Connection pendingConnection;
        Connection outgoingConnection;
        // The single-connection mode is the default, and all three roles share one connection in
        // it.
        if (configData.getAttributeBooleanValue("useSingleDBConnection", true)) {
            incomingConnection = getDbConnection(ldb, -1, createNewConnections);
            pendingConnection = incomingConnection;
            outgoingConnection = incomingConnection;
        } else {
            // Each role can name a connection id, with -1 meaning the default connection. For
            // example, ids 1, 1 and 2 with new connections requested give incoming and outgoing
            // one shared new connection, and pending another.
            int incomingConnectionId = configData.getAttributeIntValue("incomingTableDBConnectionId", -1);
            int outgoingConnectionId = configData.getAttributeIntValue("outgoingTableDBConnectionId", -1);
            int pendingConnectionId = configData.getAttributeIntValue("pendingTableDBConnectionId", -1);
            incomingConnection = getDbConnection(ldb, incomingConnectionId, createNewConnections);
            outgoingConnection = getDbConnection(ldb, outgoingConnectionId, createNewConnections);
            pendingConnection = getDbConnection(ldb, pendingConnectionId, createNewConnections);
        }
        // The cache is needed only while the three roles are being matched, so it is dropped once
        // they are chosen.
        connectionCache = null;
        return new Connection[]{incomingConnection, outgoingConnection, pendingConnection};
    }

    /**
     * Returns a connection with the given id (a default one for negative ids),
     * creating new connections if requested. The connection is switched to
     * the read uncommitted isolation level.
     */
    public final Connection getDbConnection(SQLdb ldb, int connectionId, boolean createNewConnection) {
        Connection connection;
        // When new connections are requested, a negative id creates a separate connection on every
        // call. A non-negative id is served from the cache, so repeated ids share a connection.
        if (createNewConnection) {
            if (connectionId < 0) {
                connection = ldb.createConnection();
            } else {
                connection = connectionCache.get(connectionId);
                if (connection == null) {
                    connection = ldb.createConnection();
                    connectionCache.put(connectionId, connection);
                }
            }
        } else {
            // Without new connections, the database's own connections are used, either the default
            // or the one with the given id.
            connection = connectionId < 0 ? ldb.getConnection() : ldb.getConnection(connectionId);
        }
        try {
            // Each returned connection is switched to read-uncommitted if it uses a different
            // level. A failure is logged, and the connection is still returned.
            int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            if (connection != null && connection.getTransactionIsolation() != isolationLevel) {
                ldb.getBehaviour().setTransactionIsolation(connection, isolationLevel);
            }
        } catch (SQLException e) {
            ELTSystem.getLogFacility().error().write(e);
        }
        return connection;
    }

    protected static SQLdb getDbForAlias(String alias) {
        // Returns null for an unknown alias, which both constructors check for.
        return Database.getFailoverDB(alias);
    }

    /**
     * Merges the sorted message lists by the 16589 field value
     */
    private Vector<ELTMessage> mergeMessages(Vector<ELTMessage>[] messageLists){
        // A full merge: every list is consumed to the end.
        return mergeMessagesByTimestamp(messageLists, false);
    }

    /**
     * Merges the sorted message lists by the 16589 field value.
     * If breakOnFirstComplete is set, merging stops when one of the lists is exhausted:
     * the exhausted list is set to null and the merged messages are removed from the others.
     */
    private Vector<ELTMessage> mergeMessagesByTimestamp(Vector<ELTMessage>[] messageLists, boolean breakOnFirstComplete){
        Vector<ELTMessage> result = new Vector<ELTMessage>();
        // The long value of field 16589 is the ordering key. The field name is looked up only for
        // the error text.
        int timeFieldTag = 16589;
        String timeFieldname = ELTSystem.protocol().getFieldsMetaData().getFieldName(16589);

        // The key of the last emitted message, used to detect a list that goes backwards.
        long lastValue = 0;
        int[] lists_index = new int[messageLists.length];
        //init all by zero
        for(int i = 0; i < lists_index.length; i++){
            lists_index[i] = 0;
        }
        while(true){
            int nmin_index = -1;
            //find the list with the smallest current value:
            for(int i = 0; i < messageLists.length; i++){
                // An exhausted list is skipped during a full merge. With breakOnFirstComplete, the
                // first exhausted list found ends the merge instead.
                if(lists_index[i] >= messageLists[i].size()){
                    if(breakOnFirstComplete){
                        for(int j = 0; j < messageLists.length; j++){
                            if(j != i){
                                // Removes the consumed elements from the front of every other list
                                // and sets the exhausted slot to null, so the caller resumes from
                                // the remainders.
                                for(int k = 0; k < lists_index[j]; k++){
                                    messageLists[j].removeElementAt(0);
                                }
                            }else{
                                messageLists[i] = null;
                            }
                        }
                        return result;
                    }else{
                        continue;
                    }
                }
                // The head of each list is compared with the current minimum. The first non-empty
                // list becomes the initial minimum.
                ELTMessage curr = messageLists[i].elementAt(lists_index[i]);
                if(nmin_index == -1){
                    nmin_index = i;
                }else{
                    ELTMessage min = messageLists[nmin_index].elementAt(lists_index[nmin_index]);
                    ELTValue acrualLastRoutedTimestampMin = min.getFieldValue(timeFieldTag);
                    ELTValue acrualLastRoutedTimestampCurr = curr.getFieldValue(timeFieldTag);
                    // A head whose key is below the last emitted key is logged as an error and not
                    // chosen in that comparison.
                    if(acrualLastRoutedTimestampCurr.longValue() < lastValue){
                        String errorMsg = "Invalid " + timeFieldname + " encountered. Current= ";
                        ELTSystem.getLogFacility().error().write(0, new Object[]{errorMsg,
                            new Long(acrualLastRoutedTimestampCurr.longValue()),
                            ", last " + timeFieldname + " = ", new Long(lastValue)});
                    } else if(acrualLastRoutedTimestampCurr.longValue() < acrualLastRoutedTimestampMin.longValue()){
                        // A strictly smaller key takes over as the minimum.
                        nmin_index = i;
                    }else if(acrualLastRoutedTimestampCurr.longValue() == acrualLastRoutedTimestampMin.longValue()){
                        //equal values: an order message goes before a non-order one
                        ELTMessage newValue = messageLists[nmin_index].elementAt(lists_index[nmin_index]);
                        ELTMessage oldValue = curr;
                        // On equal keys, if both are application messages and the current head is
                        // an order while the current minimum is not, the order becomes the
                        // minimum. Any other pairing keeps the earlier list.
                        if((newValue instanceof ELTAppMessage) && oldValue instanceof ELTAppMessage){
                            if(ELTAppMessage.isOrder((ELTAppMessage)oldValue) && (!ELTAppMessage.isOrder((ELTAppMessage)newValue))){
                                nmin_index = i;
                            }
                        }
                    }
                }
            }
            // With no candidate, every list is exhausted and the merge is finished.
            if(nmin_index == -1) {
                break;
            }
            ELTMessage etalon = messageLists[nmin_index].elementAt(lists_index[nmin_index]);
            // Moving the index, rather than removing the element, keeps lists intact during a full
            // merge. Trimming happens only on the early-return path.
            lists_index[nmin_index]++;

            result.add(etalon);

            lastValue = etalon.getFieldValue(timeFieldTag).longValue();
        }
        return result;
    }

    /**
     * Executes a custom query on the message log table
     *
     * @param cn connection name
     * @param sentReceivedFlag 0 - sent, 1 - received, 2 - sent and received
     * @param selectPart
     * @param conditionPart
     * @param sqlSuffix
     * @return query result rows
     */
    @Override
    public Object[][] executeAdvancedQuery(ELTConnectionName cn, int sentReceivedFlag,
                                       String selectPart, String conditionPart, String sqlSuffix)
            throws PersistentStorageException {
        if(!isActive()){
            return new Object[0][0];
        }
        // A mixed-direction query is allowed only when sent and received share one table object.
        if(sentReceivedFlag == 2){
            ELTMessageLogTable logTable1 = getMessageLogTable( cn, true, -1);
            ELTMessageLogTable logTable2 = getMessageLogTable(false);

            if(logTable2 != logTable1){
                throw new IllegalArgumentException("One advanced query cannot be executed for both sent and received messages at the same time, when they are stored in separate tables");
            }
        }
        try {
            // Flag 0 queries the sent side (pending on queue connections), and flags 1 and 2 query
            // the incoming table.
            ELTMessageLogTable logTable = getMessageLogTable( cn, sentReceivedFlag == 0, -1);
            String query = logTable.buildAdvancedQuery(cn, sentReceivedFlag,
                                       selectPart, conditionPart, sqlSuffix);
            return  logTable.executeAdvancedQuery(query);
        } catch (SQLException e) {
            ELTSystem.getLogFacility().error().write(0, e);
            throw new PersistentStorageException(cn.getName(), e);
        }
    }

    @Override
    public IELTMessageLogIterator getMessagesToResend(IELTConnectionConfig config, Date fromDate, int fromId, int toId)
            throws PersistentStorageException
    {
        if(!isActive())
        {
            return IELTMessageLogIterator.EMPTY_ITERATOR;
        }
        try
        {
                // Resends are always read from the outgoing table. The statement stays open inside
                // the returned iterator until finish is called.
                Statement statement = outgoingMessageLogTable_.createStatement(
                        ELTLogFacilityUtil.getMessageLogFacilityBatchSize(), true
                );
                ResultSet resultSet = statement.executeQuery(
                        outgoingMessageLogTable_.buildQueryToReadMessagesToResend(config.getConnectionName(), fromDate, fromId, toId)
                );

                return new ResultSetMessageLogIterator(config, outgoingMessageLogTable_, statement, resultSet);
        }
        catch (SQLException e)
        {
            throw new PersistentStorageException(e);
        }
    }

    @Override
    public IELTMessageLogIterator getPendingAppMessagesToRelease(IELTConnectionConfig config, Date fromTime, int fromId, int toId)
            throws PersistentStorageException
    {
        if(!isActive())
        {
            return IELTMessageLogIterator.EMPTY_ITERATOR;
        }
        // Release reads pending messages from the pending table on queue connections and from the
        // outgoing table otherwise.
        ELTMessageLogTable  table = config.getUseSendingQueue() ? pendingMessageLogTable_ : outgoingMessageLogTable_;
        String query = table.buildQueryToReadPendingMessages(config.getConnectionName(), fromTime, fromId, toId);
        try {
            Statement statement = table.createStatement(ELTLogFacilityUtil.getMessageLogFacilityBatchSize(), true);
            ResultSet resultSet = statement.executeQuery(query);

            return new ResultSetMessageLogIterator(config, table,statement, resultSet);
        } catch (SQLException e) {
            throw new PersistentStorageException(e);
        }
    }

    @Override
    public IELTMessageLogIterator getMessages(IELTConnectionConfig config,
                                                            int[] fromIds, String filter)
            throws PersistentStorageException {
        // A limit of 0 means unlimited, because the merging code turns non-positive limits into
        // Integer.MAX_VALUE.
        return getMessages(config,fromIds, filter, 0);
    }

    @Override
    public IELTMessageLogIterator getMessages(IELTConnectionConfig config,
                                                            int[] fromIds, String filter, int maxMessageCount)
            throws PersistentStorageException
    {
        // This overload merges per-table results with no in-memory filter and with publishingOrder
        // off.
        return getMessagesForPublishing(config, fromIds, null, filter, false, maxMessageCount);
    }

    @Override
    public IELTMessageLogIterator getMessages(IELTConnectionConfig config, int[] fromIds, String filter, String inMemoryFilter, int maxMessageCount) throws PersistentStorageException {
        // Same as above, but each row is also checked against the in-memory filter before it
        // counts toward the limit.
        return getMergedMessages(config, fromIds, null, filter, inMemoryFilter, false, maxMessageCount);
    }

    @Override
    public IELTMessageLogIterator getMessages(IELTConnectionConfig config,
                                              int[] fromIds,
                                              String filter,
                                              String inMemoryFilter,
                                              int maxMessageCount,
                                              boolean preferDBSortOverInMemorySort) throws PersistentStorageException {
        // This overload reads with a single database query and no controller. The DB-sort
        // preference decides whether released pending rows are excluded.
        return getMessagesWithController(config, fromIds, null, filter, inMemoryFilter, false, maxMessageCount, preferDBSortOverInMemorySort, null);
    }

    @Override
    public IELTMessageLogIterator getFillMessages(IELTConnectionConfig config,
                                                  int[] fromIdsConfig,
                                                  String filterStr,
                                                  String inMemoryFilterStr,
                                                  long timeFromAsGmtMillis,
                                                  long timeToAsGmtMillis,
                                                  int maxMessageCount,
                                                  boolean allowOnlyActiveFills,
                                                  int activeFillFieldId) throws PersistentStorageException {

        // The controller adds a fills and time-range condition to the database query and, for a
        // non-negative field id, an active-fill flag on each message.
        IGetMessagesController getFillMessagesController =
                new GetFillMessagesController(config, timeFromAsGmtMillis, timeToAsGmtMillis, allowOnlyActiveFills, activeFillFieldId);

        // Fill messages always use the single-query path with the DB-sort preference set, so
        // released pending rows are excluded when the configuration calls for it.
        return getMessagesWithController(config,
                fromIdsConfig,
                null,
                filterStr,
                inMemoryFilterStr,
                false,
                maxMessageCount,
                true,
                getFillMessagesController
        );
    }


    @Override
    public IELTMessageLogIterator getMessagesInPublishingOrder(IELTConnectionConfig config,
                                                                                  int[] startMsgIds,
                                                                                  int[] endMsgIds,
                                                                                  String filter) throws PersistentStorageException
    {
        // Publishing order includes outgoing and pending rows only when the configuration
        // publishes them, and applies no limit.
        return getMessagesForPublishing(config, startMsgIds, endMsgIds, filter, true, 0);
    }

    private IELTMessageLogIterator getMessagesForPublishing(final IELTConnectionConfig config,
                                                                                 final int[] startMsgIds,
                                                                                 final int endMsgIds[],
                                                                                 final String filter,
                                                                                 final boolean publishingOrder,
                                                 int maxMessageCount) throws PersistentStorageException {

        // Only forwards: it merges per-table results with no in-memory filter.
        return getMergedMessages(config, startMsgIds, endMsgIds, filter, null, publishingOrder, maxMessageCount);
    }

    /**
     * Reads messages from each of the related tables and merges them by the 16589 field value
     */
    private IELTMessageLogIterator getMergedMessages(final IELTConnectionConfig config,
                                                                          final int[] startMsgIds,
                                                                          final int endMsgIds[],
                                                                          final String dbFilter,
                                                                          String inMemoryFilter,
                                                                          final boolean publishingOrder,
                                                 final int maxMessageCount)
            throws PersistentStorageException
    {
        // A non-positive limit becomes Integer.MAX_VALUE, so the limit check never stops the
        // iterator.
        final int cutoff = maxMessageCount > 0 ? maxMessageCount : Integer.MAX_VALUE;
        final ELTMessageBoolExpr filterExpr;
        // The in-memory filter is parsed once. A parse error becomes a PersistentStorageException
        // before any query is made.
        if(inMemoryFilter == null || inMemoryFilter.isEmpty()) {
            filterExpr = null;
        } else {
            try {
                filterExpr = new ELTMessageBoolExpr(inMemoryFilter);
            } catch(Exception e) {
                throw new PersistentStorageException("Cannot convert in memory filter to boolean expression. Filter: \"" + inMemoryFilter + "\"", e);
            }
        }
        final StringBuilder messageIdFilter = new StringBuilder();
        // Each id range from processMessageIds becomes an inclusive comparison pair on the message
        // id column, and the pairs are joined with OR. For example, ranges 1-10 and 20-30 give two
        // bracketed pairs, and the whole filter is then wrapped in an outer pair of brackets.
        ELTLogFacilityUtil.processMessageIds(startMsgIds, endMsgIds, new ELTLogFacilityUtil.IMessageTypeProcessor(){
            @Override
            public void process(int firstId, int lastId){
                if(messageIdFilter.length() > 0){
                    messageIdFilter.append(" ").append(" OR ").append(" ");
                }
                messageIdFilter.append("( ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_MESSAGE_ID]).append(" ").append(" >= ").append(" ").
                    append(firstId).append(" ").append(" AND ").append(" ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_MESSAGE_ID]).append(" ").append(" <= ").append(" ").append(
                        lastId).append(") ");
            }
        });
        // Outer brackets are added only if some range was written, so an empty id filter stays
        // empty.
        if(messageIdFilter.length() > 0){
            messageIdFilter.insert(0, "( ").append(" )");
        }
        // The template names its table through the key TABLE_NAME. Each table's query is made by
        // formatting the template with a provider that returns that table's name for the key.
        String TABLE_NAME_BY_DOLLARS = "TABLE_NAME";
        String queryTemplate = ELTMessageLogTable.buildTemplateToReadPublishedMessages(TABLE_NAME_BY_DOLLARS, config.getConnectionName(),
            messageIdFilter.toString(),
                dbFilter);


        // Keying by table name removes shared tables: if incoming and outgoing share a name, only
        // one query runs for it.
        Map<String, ELTMessageLogTable> tableNameToTable = new HashMap<String, ELTMessageLogTable>();
        tableNameToTable.put(incomingMessageLogTable_.tableName(), incomingMessageLogTable_);
        // The outgoing table is skipped only in publishing order when sent application messages
        // are not published.
        if(!publishingOrder || (config.getPublishSentAppMessages())) {
            tableNameToTable.put(outgoingMessageLogTable_.tableName(), outgoingMessageLogTable_);
        }
        // The pending table is included only for queue connections, and in publishing order only
        // when pending application messages are published.
        if(config.getUseSendingQueue() && (!publishingOrder || (config.getPublishPendingAppMessages()))) {
           tableNameToTable.put(pendingMessageLogTable_.tableName(), pendingMessageLogTable_);
        }
        final int size = tableNameToTable.size();
        // The overall fetch size is split across the tables. For example, 1000 over 3 tables gives
        // 333 each.
        int bsize = ELTLogFacilityUtil.getMessageLogFacilityBatchSize() / size;
        final List<ResultSetMessageLogIterator> iterators = new ArrayList<ResultSetMessageLogIterator>(size);
        final List<ELTMessage> buffer = new ArrayList<ELTMessage>(size);
        try
        {
            // iterators and buffer are filled in parallel, so index i in both refers to the same
            // table.
            for(Map.Entry<String,ELTMessageLogTable> item : tableNameToTable.entrySet()) {
                ELTMessageLogTable logTable = item.getValue();
                Statement statement = logTable.createStatement(bsize, true);
                ResultSet resultSet = statement.executeQuery(
                        TextFormatter.defaultFormat(queryTemplate, new TableNameProvider(logTable, TABLE_NAME_BY_DOLLARS))
                );

                iterators.add(new ResultSetMessageLogIterator(config, logTable, statement, resultSet));
                // A null buffer slot means no message from that table is waiting to be returned.
                buffer.add(null);
            }
            return new IELTMessageLogIterator(){
                // Counts the messages accepted into the buffer, including ones not returned yet.
                // Once it reaches the cutoff, no more rows are read.
                private int returnedCount = 0;
                @Override
                public boolean hasNext()
                        throws PersistentStorageException
                {
                    try {
                        boolean hasNext = false;
                        for(int i = 0; i < size; i++) {
                            ResultSetMessageLogIterator iterator = iterators.get(i);
                            ELTMessage message = buffer.get(i);
                            if(message == null) {
                                // Refills an empty slot with the next row that passes the
                                // in-memory filter, skipping the rows that fail it.
                                while(iterator.hasNext() && returnedCount < cutoff) {
                                    message = iterator.next();
                                    if(filterExpr == null
                                            || filterExpr.evaluate(message))
                                    {
                                        buffer.set(i, message);
                                        returnedCount++;
                                        hasNext = true;
                                        break;
                                    }
                                }
                            } else {
                                hasNext = true;
                            }
                        }
                        // True when at least one slot holds a message. hasNext must run before
                        // each next, because only hasNext fills the slots.
                        return hasNext;
                    }
                    catch (Exception e) {
                        throw new PersistentStorageException(e);
                    }
                }

                @Override
                public ELTMessage next()
                        throws PersistentStorageException
                {
                    // Picks the buffered message with the smallest integer value of field 16589.
                    // On equal values, the lower slot index wins.
                    int idx = -1;
                    for(int i = 0; i < size; i++) {
                        ELTMessage message = buffer.get(i);
                        if(message != null) {
                            if(idx == -1) {
                                idx = i;
                            } else {
                                ELTMessage canidate = buffer.get(idx);
                                if(message.getFieldValue(16589).intValue() < canidate.getFieldValue(16589).intValue()) {
                                    idx = i;
                                }
                            }
                        }
                    }
                    // List.set returns the previous element, so the chosen message is returned and
                    // its slot cleared in one step.
                    return buffer.set(idx, null);
                }

                @Override
                public void finish() {
                    // Closes every per-table statement. Callers must call it to release them.
                    for(ResultSetMessageLogIterator iterator : iterators) {
                        iterator.finish();
                    }
                }
            };
        } catch (SQLException e) {
            throw new PersistentStorageException(e);
        }
    }


    /**
     * Reads messages with a single query over the related tables, using the optional controller
     * to extend the query and to postprocess the read messages
     */
    private IELTMessageLogIterator getMessagesWithController(
            final IELTConnectionConfig config,
            final int[] startMsgIds,
            final int endMsgIds[],
            final String dbFilter,
            final String inMemoryFilter,
            final boolean publishingOrder,
            final int maxMessageCount,
            final boolean preferDBSortOverInMemorySort,
            final IGetMessagesController getMessagesController
    ) throws PersistentStorageException
    {

        final ELTMessageBoolExpr filterExpr;

        if(inMemoryFilter == null || inMemoryFilter.isEmpty()) {
            filterExpr = null;
        } else {
            try {
                filterExpr = new ELTMessageBoolExpr(inMemoryFilter);
            } catch(Exception e) {
                throw new PersistentStorageException("Cannot convert in memory filter to boolean expression. Filter: \"" + inMemoryFilter + "\"", e);
            }
        }

        // A non-positive limit becomes Integer.MAX_VALUE, so the limit check never stops the
        // iterator.
        final int maxReturnedCount = maxMessageCount > 0 ? maxMessageCount : Integer.MAX_VALUE;

        // The message id filter is built the same way as in getMergedMessages: inclusive ranges
        // joined by OR inside outer brackets.
        final StringBuilder messageIdFilter = new StringBuilder();
        ELTLogFacilityUtil.processMessageIds(startMsgIds, endMsgIds, new ELTLogFacilityUtil.IMessageTypeProcessor(){
            @Override
            public void process(int firstId, int lastId){
                if(messageIdFilter.length() > 0){
                    messageIdFilter.append(" ").append(" OR ").append(" ");
                }
                messageIdFilter.append("( ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_MESSAGE_ID]).append(" ").append(" >= ").append(" ").
                    append(firstId).append(" ").append(" AND ").append(" ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_MESSAGE_ID]).append(" ").append(" <= ").append(" ").append(
                        lastId).append(") ");
            }
        });
        if(messageIdFilter.length() > 0){
            messageIdFilter.insert(0, "( ").append(" )");
        }


        final ELTConnectionName connectionName = config.getConnectionName();

        ELTMessageLogTable  table;

        Map<String, ELTMessageLogTable> tableNameToTable = new HashMap<String, ELTMessageLogTable>();
        // The tables are included under the same rules as in getMergedMessages, keyed by name so
        // shared tables appear once.
        tableNameToTable.put(incomingMessageLogTable_.tableName(), incomingMessageLogTable_);
        if(!publishingOrder || (config.getPublishSentAppMessages())) {
            tableNameToTable.put(outgoingMessageLogTable_.tableName(), outgoingMessageLogTable_);
        }
        if(config.getUseSendingQueue() && (!publishingOrder || (config.getPublishPendingAppMessages()))) {
           tableNameToTable.put(pendingMessageLogTable_.tableName(), pendingMessageLogTable_);
        }

        String dbFilterInternal = dbFilter; // let's keep parameters immutable
        ELTMessageLogTable.IExtraField[] exrtaFields = null;

        // ask getMessagesController for pre-query instructions
        if(getMessagesController != null)
        {
            // The controller's condition is joined to the caller's filter with AND. For example,
            // filter X and controller condition Y give X AND Y.
            String controllerDbQuery = getMessagesController.getDbQuery();
            if (controllerDbQuery != null) {
                if(dbFilterInternal != null && !dbFilterInternal.trim().isEmpty()) {
                    dbFilterInternal = dbFilterInternal + " AND " + controllerDbQuery;
                } else {
                    dbFilterInternal = controllerDbQuery;
                }
            }

            // Extra select columns from the controller. They may be null, as
            // GetFillMessagesController returns for a negative field id.
            exrtaFields = getMessagesController.getExtraFields();
        }


        Statement statement = null;
        String query = null;
        // Released pending rows are excluded only when DB sorting is preferred and the connection
        // uses a sending queue or releases pending messages on connect.
        boolean excludeReleasedPending = preferDBSortOverInMemorySort
                && (config.getUseSendingQueue() || config.getReleasePendingAppMessagesOnConnect());
        if(excludeReleasedPending) {
            // With three tables, the builder gets the outgoing, pending and incoming table names.
            if(tableNameToTable.size() == 3) {
                query = incomingMessageLogTable_.buildQueryToReadPublishedMessagesExcludingReleasedPending(
                        outgoingMessageLogTable_.tableName(),
                        pendingMessageLogTable_.tableName(),
                        incomingMessageLogTable_.tableName(),
                        connectionName,
                        messageIdFilter.toString(),
                        dbFilterInternal,
                        exrtaFields,
                        maxMessageCount
                );
            } else if(tableNameToTable.size() == 1) {
                // With one table, for example when all roles share a name, the builder gets only
                // that name and a null second name.
                ELTMessageLogTable t = tableNameToTable.values().iterator().next();
                query = t.buildQueryToReadPublishedMessagesExcludingReleasedPending(
                        t.tableName(),
                        null,
                        connectionName,
                        messageIdFilter.toString(),
                        dbFilterInternal,
                        exrtaFields,
                        maxMessageCount
                );
            } else if(!outgoingMessageLogTable_.tableName().equals(pendingMessageLogTable_.tableName()) && config.getUseSendingQueue()) {
                // With two tables on a queue connection whose outgoing and pending names differ,
                // both names come from the map and the incoming slot is null.
                Iterator<ELTMessageLogTable> it = tableNameToTable.values().iterator();
                ELTMessageLogTable t1 = it.next();
                ELTMessageLogTable t2 = it.next();
                query = incomingMessageLogTable_.buildQueryToReadPublishedMessagesExcludingReleasedPending(
                        t1.tableName(),
                        t2.tableName(),
                        null,
                        connectionName,
                        messageIdFilter.toString(),
                        dbFilterInternal,
                        exrtaFields,
                        maxMessageCount
                );

            } else {
                // The remaining two-table case passes the outgoing and incoming names.
                query = incomingMessageLogTable_.buildQueryToReadPublishedMessagesExcludingReleasedPending(
                        outgoingMessageLogTable_.tableName(),
                        incomingMessageLogTable_.tableName(),
                        connectionName,
                        messageIdFilter.toString(),
                        dbFilterInternal,
                        exrtaFields,
                        maxMessageCount
                );
            }

        } else {
            // Without exclusion, every table name is passed in one array. The builder is called on
            // the last table visited.
            int idx = 0;
            table = null;
            String[] tables = new String[tableNameToTable.size()];
            for(Object o : tableNameToTable.values()) {
                table = (ELTMessageLogTable)o;
                tables[idx++] = table.tableName();
            }
            query = table.buildQueryToReadPublishedMessages(
                    tables,
                    connectionName,
                    messageIdFilter.toString(),
                    dbFilterInternal,
                    exrtaFields,
                    maxMessageCount
            );
        }
        int batchSize = ELTLogFacilityUtil.getMessageLogFacilityBatchSize();
        try
        {
            // The query runs on a statement from the incoming table, whichever tables it names.
            table = incomingMessageLogTable_;
            statement = table.createStatement(batchSize, true);

            ResultSet resultSet = statement.executeQuery(query);

            // The controller's processor, when present, sees each row's result set right after the
            // message is decoded.
            final ResultSetMessageLogIterator messageIterator = new ResultSetMessageLogIterator(
                    config,
                    table,
                    statement,
                    resultSet,
                    getMessagesController != null ? getMessagesController.getMessageProcessor() : null);

            return new IELTMessageLogIterator(){

                private int returnedCount = 0;
                // Holds one filtered message between hasNext and next.
                private ELTMessage pendingMessage = null;
                @Override
                public boolean hasNext()
                        throws PersistentStorageException
                {
                    try {
                        if(pendingMessage != null) {
                            return true;
                        }
                        // The limit counts accepted messages. Filtered-out rows do not use up the
                        // limit.
                        while(messageIterator.hasNext() && returnedCount < maxReturnedCount) {
                            ELTMessage message = messageIterator.next();
                            if(filterExpr == null
                                    || filterExpr.evaluate(message))
                            {
                                pendingMessage = message;
                                returnedCount++;
                                return true;
                            }
                        }
                        return false;
                    }
                    catch (Exception e) {
                        throw new PersistentStorageException(e);
                    }
                }

                @Override
                public ELTMessage next()
                        throws PersistentStorageException
                {
                    // Returns null when hasNext has not filled the slot first.
                    ELTMessage tmp = pendingMessage;
                    pendingMessage = null;
                    return tmp;
                }

                @Override
                public void finish() {
                    // Closes the statement behind the single query.
                    messageIterator.finish();

                }
            };
        }
        catch (SQLException e) {
            throw new PersistentStorageException(e);
        }

    }

    private static class TableNameProvider implements IValueProvider<Object, Object>{
        private final String tableNameKey;
        private final ELTMessageLogTable table;

        TableNameProvider(ELTMessageLogTable table, String tableNameKey) {
            this.table = table;
            this.tableNameKey = tableNameKey;
        }
        @Override
        public Object getValue(Object key) {
            // Answers only the configured key. Any other key gets null.
            return tableNameKey.equals(key) ? table.tableName() : null;
        }
    }

    /**
     * Hooks that let a caller add a WHERE condition and extra select columns to the single-query
     * read, and post-process each decoded message.
     */
    private static interface IGetMessagesController
    {
        public String getDbQuery();

        public ELTMessageLogTable.IExtraField[] getExtraFields();

        public IMessageProcessor getMessageProcessor();

    }


    private class GetFillMessagesController implements IGetMessagesController
    {
        private final long fromTime;
        private final long toTime;
        private final boolean fillsOnly;
        private final int activeFillFieldTag;

        private final String[] tableNames;

        public GetFillMessagesController(IELTConnectionConfig config, long fromTime, long toTime, boolean fillsOnly, int activeFillFieldTag) {
            this.fromTime = fromTime;
            this.toTime = toTime;
            this.fillsOnly = fillsOnly;
            this.activeFillFieldTag = activeFillFieldTag;

            Set<String> tablesNamesSet = new HashSet<String>();

            // A set is used, so when outgoing and pending share a name, the name is listed once.
            tablesNamesSet.add(getOutTableName());
            if(config.getUseSendingQueue()) {
                tablesNamesSet.add(getPendingTableName());
            }
            tableNames = tablesNamesSet.toArray(new String[tablesNamesSet.size()]);

        }

        @Override
        public String getDbQuery() {
            // The fills subclause always comes first. The time condition is appended with AND only
            // when it is not null.
            String result = ELTMessageLogTable.createFillsOnlySubclause(tableNames, fillsOnly);
            String timeCondition = ELTMessageLogTable.createTimeConditionSubclause(fromTime, toTime);
            if (timeCondition != null) {
                result += " AND " + timeCondition;
            }

            return result;
        }

        @Override
        public ELTMessageLogTable.IExtraField[] getExtraFields() {
            final String fieldName = "Field4IsActiveFill";
            // With fillsOnly, the condition is simply 1=1, so the CASE yields 1 for every row.
            // Otherwise the active-fill subclause decides.
            final  String isActiveFillSubclause = fillsOnly
                    ? "1=1"
                    : ELTMessageLogTable.createIsActiveFillSubclause(tableNames);

            // A negative tag means no extra column is added. getMessageProcessor also returns null
            // in that case, so no column 4 is read.
            return activeFillFieldTag < 0 ? null : new ELTMessageLogTable.IExtraField[] {
                    new ELTMessageLogTable.IExtraField() {
                        @Override
                        public String getFieldExpression() {
                            return new StringBuilder()
                                    .append("CASE WHEN ")
                                    .append(isActiveFillSubclause)
                                    .append(" THEN 1 ELSE 0 END AS ")
                                    .append(fieldName).toString();
                        }

                        @Override
                        public String getFieldAlias() {
                            return fieldName;
                        }
                    },
            };
        }

        @Override
        public IMessageProcessor getMessageProcessor() {
            return activeFillFieldTag < 0 ? null : new IMessageProcessor() {
                @Override
                public void postprocessMessage(ELTMessage message, ResultSet resultSet) throws SQLException {
                    // Reads column 4, the position after the three columns that
                    // ResultSetMessageLogIterator.next reads. Any non-zero value is stored as true
                    // in the configured field.
                    boolean isActiveFill = resultSet.getInt(4) != 0;
                    message.setFieldValue(activeFillFieldTag, isActiveFill);
                }
            };
        }
    }

    private interface IMessageProcessor
    {
        void postprocessMessage(ELTMessage message, ResultSet resultSet) throws SQLException;
    }

    static class ResultSetMessageLogIterator implements IELTMessageLogIterator
    {
        final IELTConnectionConfig connectionConfig_;
        final ELTMessageLogTable table_;
        final Statement stmnt_;
        final ResultSet resultSet_;
        final IMessageProcessor messageProcessor_;


        public ResultSetMessageLogIterator(
                IELTConnectionConfig connectionConfig,
                ELTMessageLogTable table,
                Statement statement,
                ResultSet resultSet
        )
        {
            this(connectionConfig, table, statement, resultSet, null);
        }

        public ResultSetMessageLogIterator(
                IELTConnectionConfig connectionConfig,
                ELTMessageLogTable table,
                Statement statement,
                ResultSet resultSet,
                IMessageProcessor messageProcessor
        ) {
            connectionConfig_ = connectionConfig;
            table_ = table;
            stmnt_ = statement;
            resultSet_ = resultSet;
            messageProcessor_ = messageProcessor;
        }

        @Override
        public boolean hasNext() throws PersistentStorageException {
            try {
                // Each call moves the cursor one row. So each hasNext must be paired with exactly
                // one next, or rows are skipped.
                return resultSet_.next();
            }
            catch (SQLException e) {
                throw new PersistentStorageException(e);
            }
        }

        @Override
        public ELTMessage next() throws PersistentStorageException {
            try {
                // Columns 1 and 2 are read through the table's getString and column 3 directly.
                // The message is decoded with the connection's protocol version.
                ELTMessage message = table_.convertStringToMessage(table_.getString(resultSet_, 1),
                        table_.getString(resultSet_, 2),
                        resultSet_.getString(3),
                        connectionConfig_.getProtocolVersion());
                if(messageProcessor_ != null) {
                    messageProcessor_.postprocessMessage(message, resultSet_);
                }
                return message;
            }
            catch (SQLException e) {
                throw new PersistentStorageException(e);
            }
        }

        @Override
        public void finish() {
            try {
                // Per JDBC, closing the statement also closes its result set. A failure is only
                // logged as a warning.
                stmnt_.close();
            }
            catch (SQLException e) {
                ELTSystem.getLogFacility().warning().write(2, e);
            }
        }
    }

    /**
     * Gets the map of the maximum 16579 field value per 16578 field value
     *
     * @param name
     * @return
     * @throws PersistentStorageException
     */
    @Override
    public Map<String, Integer> getLastRoutedMessageIdPerConnectionMap(ELTConnectionName name)
           throws PersistentStorageException
    {
        Map<String, Integer> result = new HashMap<String, Integer>();
        String omFieldType = ELTUtilityFunctions.getFieldByTag(16578);
        String field = ELTUtilityFunctions.getFieldByTag(16579);
        // Sent-side rows are grouped by the column of field 16578 and take the maximum of field
        // 16579. Column 0 is that maximum and column 1 the group key.
        Object[][] data = executeAdvancedQuery(name, 0, "MAX(" + field + "), " + omFieldType, omFieldType + " IS NOT NULL" , "GROUP BY " + omFieldType);
        if(data != null && data.length > 0){
            for(int k = 0; k<data.length; k++){
                String max = data[k][0].toString();
                // The key is the text of column 1 and the value is parsed from the text of column
                // 0. For example, a row of 42 and A puts A mapped to 42.
                result.put(data[k][1].toString(), Integer.valueOf(max));
            }

        }
        return result;
    }

    @Override
    public IntToIntHashMap getLastRoutedMessageIdPerOrderManagerId(ELTConnectionName name) throws PersistentStorageException {
        String omFieldType = ELTUtilityFunctions.getFieldByTag(16570);
        String field = ELTUtilityFunctions.getFieldByTag(16579);

        // Groups by the column of field 16570, keeping only rows where it is above 0. Here column
        // 0 is the key and column 1 the maximum.
        Object[][] data = executeAdvancedQuery(name, 0, omFieldType + ", MAX(" + field + ")", "0 < " + omFieldType , "GROUP BY " + omFieldType);
        IntToIntHashMap result = new IntToIntHashMap();

        if(null == data || 0 >= data.length){
            return result;
        }

        for(int k = 0; k<data.length; ++k){
            Object value0 = data[k][0];
            Object value1 = data[k][1];

            // Drivers may return non-Integer numbers, so other types go through their string form.
            // For example, a Long 7 is parsed from the text 7.
            result.put( ((value0 instanceof Integer) ? ((Integer)value0).intValue() : Integer.valueOf(value0.toString()).intValue()),
                    ((value1 instanceof Integer) ? ((Integer)value1).intValue() : Integer.valueOf(value1.toString()).intValue()));
        }

        return result;
    }

    /**
     *  Counts messages per HFOrdTrnId for the given order manager, from both read modes 0 and 1.
     *
     *  @param connectionName    the engine connection name
     *  @param orderManagerId Id of order manager
     *  @param upToRouterMsgId Border Id to stop (including)
     *
     *  @return map HFOrdTrnId -> messages count
     */
    @Override
    public LongToIntHashMap getMessageCountPerOrderMap(ELTConnectionName connectionName,
                                                       int orderManagerId,
                                                       int upToRouterMsgId)
            throws PersistentStorageException
    {
        // Sent counts are added first and received counts are then added to them, so each order's
        // total covers both directions.
        LongToIntHashMap result = new LongToIntHashMap(10000);

        countMessagesPerOrder(connectionName, orderManagerId, upToRouterMsgId, result, 0);

        countMessagesPerOrder(connectionName, orderManagerId, upToRouterMsgId, result, 1);

        return result;
    }

    private void countMessagesPerOrder(ELTConnectionName connectionName,
                                        int orderManagerId, int upToRouterMsgId,
                                        LongToIntHashMap result,
                                        int receivedIsSentFlag)
        throws PersistentStorageException
    {
        String messageId = ELTUtilityFunctions.getFieldByTag(16589);
        String messageType = ELTUtilityFunctions.getFieldByTag(34);
        String appTransactionType = ELTUtilityFunctions.getFieldByTag(16591);

        // The column names HFOrdTrnId and OrderManagerID are written as literal text rather than
        // looked up by tag.
        String selectPart = "Count(*), HFOrdTrnId";
        // Limits rows to the order manager and to field 16589 up to the bound. It also drops rows
        // where field 34 is above 0 while field 16591 is below 0.
        String conditionPart = "OrderManagerID = " + orderManagerId + " AND " +
                messageId + " <= " + upToRouterMsgId + " AND NOT (" +
                messageType + " > 0 AND " + appTransactionType + " < 0 )";
        String sqlSuffix = "GROUP BY HFOrdTrnId";

        Object[][] data = executeAdvancedQuery(connectionName, receivedIsSentFlag, selectPart, conditionPart, sqlSuffix);
        if(data != null && data.length > 0){
            for(int k = 0; k<data.length; k++){
                String count = data[k][0].toString();
                Object privateOrdTrnField = data[k][1];
                // Rows with a null order id are skipped.
                if (privateOrdTrnField != null) {
                    String privateOrderTransactionId = privateOrdTrnField.toString();
                    int cnt = Integer.parseInt(count);
                    long orderId = Long.parseLong(privateOrderTransactionId);
                    int oldValue = result.get(orderId);
                    // Integer.MIN_VALUE is treated as the marker for a missing key. For example, a
                    // sent count of 3 and a received count of 2 for one order give 5.
                    if (oldValue == Integer.MIN_VALUE) {
                        result.put(orderId, cnt);
                    } else {
                        result.put(orderId, (cnt + oldValue));
                    }
                }
            }
        }
    }


    @Override
    public void populateClOrdIDtoTransactionIdMap(ELTConnectionName connectionName,
                                                  int sentReceivedFlag,
                                                  ObjectToLongHashMap<String> clOrdIdToTransactionIdMap,
                                                  ILongCollection addedOrderIds
                                                  )
            throws PersistentStorageException
    {
        IELTMessageLogIterator iterator = null;
        // The finally block closes the iterator's statements even when reading fails.
        try {
            ELTSystem.getLogFacility().info().write(this.getClass().getSimpleName()+": Started recovery of ClOrdID to HFOrdTrnID mapping");

            IELTConnectionConfig cfg = ELTEngineUtil.getConnectionConfig(connectionName);
            // The tag is looked up by field name. A negative result means the protocol does not
            // know the field, and the method stops.
            int ordTrnIdTag = ELTSystem.protocol().getFieldsMetaData().getFieldTag("HFOrdTrnId");
            if (ordTrnIdTag < 0) {
                throw new IllegalStateException("Field \"HFOrdTrnId\" not found in message data");
            }
            int[] messageTypes;
            // Flag 1 reads application messages from the counterparty and flag 0 those sent to it.
            // Any other flag is rejected.
            if(sentReceivedFlag == 1) {
                messageTypes = new int[] {ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID};
            } else {
                if (sentReceivedFlag != 0) {
                    throw new IllegalArgumentException("Incorrect value for sentReceivedFlag = " + sentReceivedFlag);
                }
                messageTypes = new int[] {ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID};
            }
            iterator = getMessages(cfg, messageTypes, null);
            while(iterator.hasNext()) {
                ELTMessage message = iterator.next();
                // Only messages carrying field 11 and the order field are used. Orders already in
                // addedOrderIds are left out, and a later message overwrites an earlier mapping
                // for the same key.
                ELTValue clOrdIdValue = message.getFieldValueIfSet(11);
                if(clOrdIdValue != null) {
                    ELTValue oTrnIdValue = message.getFieldValueIfSet(ordTrnIdTag);
                    if(oTrnIdValue != null && !addedOrderIds.contains(oTrnIdValue.longValue())) {
                        clOrdIdToTransactionIdMap.put(clOrdIdValue.stringValue(), oTrnIdValue.longValue());
                    }
                }
            }
            ELTSystem.getLogFacility().info().write(this.getClass().getSimpleName()+": Finished recovery of ClOrdID to HFOrdTrnID mapping");
        } finally {
            if(iterator != null){
                iterator.finish();
            }
        }
    }

    /**
     * Does nothing in this implementation.
     *
     * @param connectionName        current connection name
     * @param orderManagerId        order manager id to read cleaned messages for
     * @param deletedOrderIds       the resulting collection
     * @throws PersistentStorageException
     */
    @Override
    public void populateCleanedOrderIds(ELTConnectionName connectionName,
                                        int orderManagerId,
                                        @Nonnull ILongCollection deletedOrderIds)
            throws PersistentStorageException
    {
    }

    @Override
    public int replaceMessage(ELTConnectionName connectionName, ELTMessage newMessage, boolean retainOriginalMessage)
            throws PersistentStorageException
    {
        int sentReceived;

        // The direction decides which side the old row is deleted from: 1 for messages from the
        // counterparty, 0 otherwise.
        if(ELTUtilityFunctions.isMessageFromCounterParty(newMessage)){
            sentReceived = 1;
        } else {
            sentReceived = 0;
        }

        int connMsgId = newMessage.connectionMsgId();

        FieldsMetaData metadata = ELTSystem.protocol().getFieldsMetaData();
        AbstractFieldMetaData connMsgIdFieldMetaData = metadata.getFieldMetaData(16580);
        // An SQL condition on the column of field 16580, equal to the new message's connection
        // message id.
        String sqlConnMsgId =  connMsgIdFieldMetaData.getName() +  " = " +
                connMsgId;
        ELTMessage oldMsg = null;
        //read both sent and received messages, the old message might be stored as pending
        Vector<ELTMessage> messagesFromDB = readMessages(connectionName, 2, connMsgId, connMsgId, null);

        // The old message is looked up in both directions by its connection message id. The first
        // match found is used.
        if(messagesFromDB != null && messagesFromDB.size() > 0){
            ELTEngineUtil.preprocessMessagesFromDB(connectionName, messagesFromDB);
            oldMsg = messagesFromDB.get(0);
        }
        // The delete runs even when no old message was found. The new row is then inserted.
        executeDelete(connectionName, sentReceived, sqlConnMsgId);
        if(oldMsg != null){
            //copy already existing values from the previous message
            newMessage.setFieldValue(16589, oldMsg.getFieldValue(16589));
            // Fields 16589 and 16577 are copied from the old message, so the replacement keeps
            // those values.
            newMessage.setFieldValue(16577, oldMsg.getFieldValue(16577));
        }

        //then insert a new one
        executeInsert(connectionName, newMessage);

        //then store the old message in the replaced table under a changed connection name
        if(oldMsg != null && retainOriginalMessage){
            // The old copy is written to the replaced table in its own direction, taken from field
            // 16575.
            boolean isReceived = oldMsg.getFieldValue(16575).booleanValue();
            IELTConnectionConfig config = ELTEngineUtil.getConnectionConfig(connectionName);
            replacedMessageLogTable_.writeMessage(config, oldMsg, 0, !isReceived, null, 0, 0, null, 0, 0);

            String newTimeString = format(System.currentTimeMillis());

            String engineConnNameNewValue = createReplacedConnectionName(connectionName.getName(), newTimeString);
            AbstractFieldMetaData engineConnNameFieldMetadata = metadata.getFieldMetaData(16576);
            // The update renames rows still bearing the plain connection name to the name with a
            // double colon and a timestamp. Copies from earlier replacements already carry a
            // suffix, so they do not match.
            String newValuePair = engineConnNameFieldMetadata.getName() + " = '" + engineConnNameNewValue + "'";
            String oldValuePair = engineConnNameFieldMetadata.getName() + " = '" + connectionName.getName() + "'";
            // The update query is built with the new message's direction, using the new name as
            // the SET part and the old name as the WHERE part.
            String updateQuery = replacedMessageLogTable_.buildUpdateQuery(connectionName, sentReceived,
                    newValuePair, oldValuePair);
            try {
                replacedMessageLogTable_.executeUpdate(updateQuery);
            } catch (SQLException e) {
                ELTSystem.getLogFacility().error().write(0, e);
                throw new PersistentStorageException(connectionName.getName(), e);
            }
        }
        // Returns 1 whenever no exception is thrown, whether or not an old message was found.
        return 1;
    }

}
