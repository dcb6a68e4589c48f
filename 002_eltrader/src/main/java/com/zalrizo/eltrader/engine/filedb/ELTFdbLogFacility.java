/*
 * Stores protocol messages in indexed file tables and reads them back for recovery, resend, replay
 * and queries. Incoming messages go to the in table and outgoing ones to the out table or, when a
 * sending queue is used, to a separate pending table; a session-info table keeps sequence numbers,
 * ids and reset times alongside them. Opening fixes the indexed field names, opens every table and
 * registers an uninitializer that closes them; stopping logging clears the active flag and runs
 * it. Iterator-based reads open one table iterator per table and merge them by ascending field
 * 16589. Filter strings become AND-only boolean expressions, which a visitor and per-type
 * converters turn into native table filters.
 */
package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTLogTimestampFormat;
import com.zalrizo.eltrader.engine.ELTMessageLogCustomLevelController;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTMessageLogIterator;
import com.zalrizo.eltrader.engine.data.ELTMessageLogTable;
import com.zalrizo.eltrader.engine.filedb.xml.XMLFdbLogFacilityConfig;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTIndexedLogFacilityHelper;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IQueuePersister;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.LongSetToRangesAlt;
import com.zalrizo.util.Pair;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.behaviour.ISQLdbBehaviour;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.operations.AndBooleanOperation;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.visitor.RecursiveExprVisitor;
import com.zalrizo.util.map.ILongCollection;
import com.zalrizo.util.map.IntHashSet;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.mutabletypes.MutableLong;
import com.zalrizo.util.time.SystemTime;
import com.zalrizo.util.value.PackageFriend;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * Besides logging, it acts as a queue persister: retrieve reloads pages of outgoing messages that
 * follow a given message, and persistObject stores nothing.
 */
public class ELTFdbLogFacility implements IELTMessageLogFacility, IQueuePersister
{
    /**
     * Configuration keys, each followed by its default value kept as a string, such as "false" for
     * the sync-to-disk switch and "0" for its timeout and for its write count.
     */
    public static final String CFG_DO_SYNC_TO_DISK = "filedb.DoSyncToDisk";
    public static final String DFLT_DO_SYNC_TO_DISK = "false";
    public static final String CFG_DO_SYNC_TO_DISK_TIMEOUT = "filedb.DoSyncToDiskTimeout";
    public static final String DFLT_DO_SYNC_TO_DISK_TIMEOUT = "0";
    public static final String CFG_DO_SYNC_TO_DISK_EVERY_N_WRITES = "filedb.DoSyncToDiskEveryNWrites";
    public static final String DFLT_DO_SYNC_TO_DISK_EVERY_N_WRITES = "0";
    public static final String CFG_USE_JAVA_LOGGER = "filedb.UseJavaLogger";
    public static final String DFLT_USE_JAVA_LOGGER = "false";

    /**
     * Timestamp is the indexed numeric field that LogTimestamp filters are redirected to;
     * LogTimestamp is the left-hand field name that makes getConverter pick that redirecting
     * converter.
     */
    private static final String timestampFieldName = "Timestamp";
    private static final String logTimestampFieldName = "LogTimestamp";
    /**
     * Used to turn Date millis into stored nanos and back; for example 1,500 ms becomes
     * 1,500,000,000 ns, and 1,500,999,999 ns divides back to 1,500 ms.
     */
    private static final long nanosPerMillis = 1000000L; // nanoseconds in a millisecond

    // per-thread buffer for extra numeric field values
    private static final ThreadLocal<IELTFdbMessageTable.NumericFields> numericFieldsHolder = new ThreadLocal<IELTFdbMessageTable.NumericFields>()
    {
        // Each thread gets its own buffer on first use, so concurrent writers never share numeric
        // values; getExtraNumericFieldValues refills and returns this buffer on every call, so a
        // caller has to finish with the result before its thread calls again.
        @Override
        protected IELTFdbMessageTable.NumericFields initialValue()
        {
            return new IELTFdbMessageTable.NumericFields();
        }
    };

    /**
     * Sorted names of the indexed string and numeric fields; the filter converters binary-search
     * these arrays, so they must stay sorted after open.
     */
    protected String[] stringFieldsNames_;
    protected String[] numericFieldsNames_;
    /**
     * Converters chosen per filter element by getConverter; they are built in open after the table
     * loop because they resolve field ids against the in table.
     */
    private BoolExprElementToNativeFileDbFilterNumericConverter numericFilterConverter;
    private BoolExprElementToNativeFileDbFilterStringConverter stringFilterConverter;
    private BoolExprElementToNativeFileDbFilterTimestampConverter logTimestampFilterConverter;
    private BoolExprElementToNativeFileDbFilterTimestampConverter timestampFilterConverter;

    /**
     * When no sending queue is used, pendingTable_ is the same object as outTable_, so code that
     * walks the tables has to avoid handling that object twice.
     */
    protected IELTFdbMessageTable inTable_;
    protected IELTFdbMessageTable outTable_;
    protected IELTFdbMessageTable pendingTable_;
    protected IELTFdbSessionInfoTable sessionInfoTable_;

    protected IELTFdbLogFacilityConfig config_;

    protected boolean active_;
    /**
     * Level 2 means the custom controller decides which messages are logged; any other level is
     * passed to the protocol's own rule in isMessageForLog.
     */
    protected int logLevel_;
    protected boolean useSendingQueue_;
    protected SubSecondPrecision subSecondPrecision_;
    protected ELTMessageLogCustomLevelController customLevelController_;

    /**
     * Closes the tables either at global shutdown or from stopLoggingFrom; it is registered at the
     * end of open.
     */
    protected IUninitializer uninitializer_;

    /**
     * Set when open mode 0 had to create a missing table; the message iterator in
     * createMessageIterator then warns when it finds nothing at all.
     */
    protected boolean filesWereCreatedByThisReadOnlyFacility_ = false;

    /**
     * Builds the XML-based configuration with no connection name.
     */
    public ELTFdbLogFacility( XMLData config )
    {
        this( config, null );
    }

    /**
     * Config parsing and table opening failures are wrapped in BadConfigInfoException, which needs
     * no throws clause here because it is unchecked.
     */
    public ELTFdbLogFacility( XMLData config, String connectionName )
    {
        super();

        try
        {
            initialize( new XMLFdbLogFacilityConfig( config, connectionName ) );
        }
        catch( XMLBadDataException | ELTFdbException e )
        {
            throw new BadConfigInfoException( e );
        }
    }

    public ELTFdbLogFacility( IELTFdbLogFacilityConfig config ) throws ELTFdbException
    {
        super();
        initialize( config );
    }

    /**
     * Opens with the given mode directly and skips the connection-type check that initialize
     * performs.
     */
    private ELTFdbLogFacility( IELTFdbLogFacilityConfig config, int openMode )
        throws ELTFdbException
    {
        open( config, openMode );
    }

    /**
     * Shares this facility's config but opens its own table objects in mode 0, where missing
     * tables are created first; the new instance registers its own uninitializer and must be
     * stopped on its own.
     */
    public ELTFdbLogFacility newReadOnlyInstance() throws ELTFdbException
    {
        return new ELTFdbLogFacility( config_, 0 );
    }

    /**
     * Chooses the open mode before opening: testing connection names keep mode 0; other
     * connections get mode 1 when their connection type is 0 or 2, and mode 0 for any other type.
     */
    private void initialize( IELTFdbLogFacilityConfig config ) throws ELTFdbException
    {
        int openMode = 0;

        if( !ELTFdbDataUtil.isConnectionNameForTesting( config.getConnectionName() ) )
        {
            int cType = ELTEngineUtil.getConnectionType( config.getConnectionName() );
            if( cType == 0 || cType == 2 )
                openMode = 1;
        }

        open( config, openMode );
    }

    /**
     * Copies config settings, builds the sorted field name lists, creates and opens the tables,
     * then registers the uninitializer and marks the facility active. A table failure closes the
     * tables already opened and rethrows, so no registration happens and active_ stays false.
     */
    private void open( IELTFdbLogFacilityConfig config, int openMode ) throws ELTFdbException
    {
        config_ = config;
        logLevel_ = config.getLogLevel();
        useSendingQueue_ = config.getUseSendingQueue();
        subSecondPrecision_ = config.getSubSecondPrecision();

        // Only level 2 builds the custom controller, and isMessageForLog dereferences it only in
        // that case, so the two checks must stay in step.
        if( 2 == logLevel_ )
            customLevelController_ = new ELTMessageLogCustomLevelController(
                config.getExcludedMsgTypes(), config.ignoreTestReqId() );

        // Testing connections take the protocol's default version, others the version registered
        // for the connection; that version selects the metadata that names the fields below.
        String protocolVersion =
            ELTFdbDataUtil.isConnectionNameForTesting( config.getConnectionName() ) ? ELTSystem
                .protocol().getDefaultVersion() : ELTEngineUtil
                .getProtocolVersion( new ELTConnectionName( config.getConnectionName() ) );
        FieldsMetaData fieldsMetaData =
            ELTSystem.protocol().getFieldsMetaData( protocolVersion );

        // Three fields named by tags 11, 17 and 35 are always indexed as strings; names from the
        // in table config are added to them.
        stringFieldsNames_ =
            new String[]{
                fieldsMetaData.getFieldName( 11 ),
                fieldsMetaData.getFieldName( 17 ),
                fieldsMetaData.getFieldName( 35 )};
        String[] stringFieldsNamesConf = config_.getInTableConfig().getStringFieldsNames();
        if( stringFieldsNamesConf != null )
            stringFieldsNames_ = UtilityFunctions.uniteArrays( stringFieldsNames_,
                stringFieldsNamesConf );
        // Sorting a private clone leaves every array it was built from unchanged, and the sorted
        // order is what the binary search in checkFieldKnown needs.
        stringFieldsNames_ = stringFieldsNames_.clone();
        Arrays.sort( stringFieldsNames_ );

        // The defaults include Timestamp, whose numeric id the LogTimestamp converter uses for
        // every LogTimestamp filter.
        numericFieldsNames_ =
            new String[]{"ConnectionMessageId",
                "ConnectionUniformMessageId", "MsgSeqNum", timestampFieldName};//add defaults
        String[] numericFieldsNamesConf =
            config_.getInTableConfig().getNumericFieldsNames();
        if( numericFieldsNamesConf != null )
            numericFieldsNames_ = UtilityFunctions.uniteArrays(
                numericFieldsNames_, numericFieldsNamesConf );
        numericFieldsNames_ = numericFieldsNames_.clone();
        Arrays.sort( numericFieldsNames_ );

        // Pending gets its own table only with a sending queue; otherwise it aliases the out table
        // and receives no configuration of its own.
        inTable_ = ELTFdbTableFactory.getInstance().createMessageTable();
        outTable_ = ELTFdbTableFactory.getInstance().createMessageTable();
        pendingTable_ = useSendingQueue_ ? ELTFdbTableFactory.getInstance()
            .createMessageTable() : outTable_;
        sessionInfoTable_ = ELTFdbTableFactory.getInstance().createSessionInfoTable();

        // A null in the pending slot makes the loop skip it when it aliases the out table, while
        // keeping the tables and the four configs aligned by index.
        IELTFdbTable[] tables =
            {inTable_, outTable_, useSendingQueue_ ? pendingTable_ : null, sessionInfoTable_};
        IELTFdbTableConfig[] tableConfigs =
            {config.getInTableConfig(), config.getOutTableConfig(),
                config.getPendingTableConfig(), config.getSessionInfoTableConfig()};

        for( int i = 0; i < tables.length; ++i )
        {
            IELTFdbTable table = tables[i];
            if( table == null )
                continue;

            table.setConfig( tableConfigs[i] );
            try
            {
                // In mode 0 a missing table is created and closed, then opened below in the same
                // mode like any existing table.
                if( !table.doesExist() && openMode == 0 )
                {
                    table.create();
                    table.close();
                    filesWereCreatedByThisReadOnlyFacility_ = true;
                }

                table.open( openMode );
            }
            catch( ELTFdbException e )
            {
                // Closes the tables opened before index i, skipping the null pending slot, before
                // the error propagates.
                for( int j = 0; j < i; ++j )
                    if( tables[j] != null )
                        tables[j].close();
                throw e;
            }
        }

        // Runs from shutdown or stopLoggingFrom; each close failure is logged and the remaining
        // tables are still closed.
        uninitializer_ = new IUninitializer()
        {
            @Override
            public void uninitialize()
            {
                // A set keeps a table from being closed twice even if two fields ever point at the
                // same object.
                Set<IELTFdbTable> tables = new HashSet<IELTFdbTable>();
                tables.add( inTable_ );
                tables.add( outTable_ );
                if( useSendingQueue_ )
                    tables.add( pendingTable_ );
                tables.add( sessionInfoTable_ );

                for( IELTFdbTable table : tables )
                {
                    try
                    {
                        table.close();
                    }
                    catch( Exception e )
                    {
                        ELTSystem.getLogFacility().error().write( e );
                    }
                }
            }
        };

        // Converters need the opened in table to resolve field ids, so they are created after the
        // table loop.
        createBoolExprElementConverters();

        GlobalSystem.registerUninitializer( uninitializer_ );

        active_ = true;
    }

    /**
     * Creates BoolExprElementToNativeFileDbFilter converters
     */
    void createBoolExprElementConverters()
    {
        // String filters are checked against stringFieldsNames_, while the numeric and timestamp
        // converters share numericFieldsNames_; all three resolve field ids in the in table.
        stringFilterConverter = new BoolExprElementToNativeFileDbFilterStringConverter(
            stringFieldsNames_, inTable_ );

        numericFilterConverter = new BoolExprElementToNativeFileDbFilterNumericConverter(
            numericFieldsNames_, inTable_ );

        timestampFilterConverter = new BoolExprElementToNativeFileDbFilterTimestampConverter(
            numericFieldsNames_, inTable_ );

        // This converter has no name list, so checkFieldKnown accepts the field; every
        // LogTimestamp condition targets the Timestamp numeric field and compares nanoseconds
        // since epoch.
        logTimestampFilterConverter =
            new BoolExprElementToNativeFileDbFilterTimestampConverter()
            {
                @Override
                protected int getFieldId( String fieldName )
                {
                    // Ignores the given name and always returns the id of the Timestamp numeric
                    // field.
                    return inTable_.getNumericFieldId( timestampFieldName );
                }

                @Override
                protected long getLongValue( Value value )
                {
                    long timeStampNanos = 0;

                    try
                    {
                        // Single quotes are removed before parsing, so a quoted literal and a bare
                        // one give the same nanos; a parse error is logged and the comparison then
                        // uses 0.
                        timeStampNanos =
                            ELTMessageLogFacility.parseNanosSinceEpoch( value.stringValue()
                                .replace( "'", "" ) );
                    }
                    catch( ParseException e )
                    {
                        ELTSystem
                            .getLogFacility()
                            .error()
                            .write( new Object[]{
                                "Failed to set ELT.fieldTimestamp on msg converting \"LogTimestamp\", timeStmp = ",
                                value.stringValue()} );
                    }

                    return timeStampNanos;
                }
            };

    }

    /**
     * Always null here; callers must allow for that.
     */
    @Override
    public ISQLdbBehaviour getDbBehaviour()
    {
        return null;
    }

    /**
     * These three table-name getters are not supported and throw UnsupportedOperationException.
     */
    @Override
    public String getInTableName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getOutTableName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPendingTableName()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Shorthand with no pre-formatted header or body, so the full overload formats the message
     * itself.
     */
    @Override
    public void writeMessage( IELTConnectionConfig config, ELTMessage msg, int processMode,
        boolean isOutgoingDirection ) throws PersistentStorageException
    {
        writeMessage( config, msg, processMode, isOutgoingDirection, null, 0, 0, null, 0, 0 );
    }

    /**
     * Logs one message. An inactive facility drops it, a message outside the log level only
     * updates session info, and a logged message gets a timestamp and its process mode before
     * being formatted and written with its indexed values. Any failure is logged and rethrown as
     * PersistentStorageException carrying the connection name.
     */
    @Override
    public void writeMessage( IELTConnectionConfig config, ELTMessage msg, int processMode,
        boolean isOutgoingDirection, byte[] aHeader, int aHeaderOffset, int aHeaderSize,
        byte aBody[], int aBodyOffset, int aBodySize ) throws PersistentStorageException
    {
        ELTConnectionName connName = config.getConnectionName();

        try
        {
            // Returns silently with nothing written once stopLogging has run.
            if( !isActive() )
                return;
            // A message outside the log level still advances stored state: unless field 16585 is
            // true, its tag 34 value, fields 16589 and 16580, the direction and the current time
            // go to the session-info table.
            if( !isMessageForLog( msg ) )
            {
                if( !msg.getFieldValue( 16585 ).booleanValue() )
                {
                    long nanos = SystemTime.getSystemTimeService().currentTimeNanos();
                    sessionInfoTable_.writeSeqNumAndMessageIds(
                        msg.getFieldValue( 34 ).integerValue(), nanos,
                        msg.getFieldValue( 16589 ).integerValue(),
                        msg.getFieldValue( 16580 ).integerValue(),
                        isOutgoingDirection );
                }
                return;
            }

            // A missing or null field 16577 is filled by populateTimestamp, so the row written
            // below always has a timestamp in nanoseconds.
            ELTValue timeStampValue = msg.getFieldValueIfSet( 16577 );
            if( timeStampValue == null || timeStampValue.isNull() )
            {
                msg.populateTimestamp();
                timeStampValue = msg.getFieldValue( 16577 );
            }

            long timestampNanos = timeStampValue.getNanosSinceEpoch();

            // Records the process mode on the caller's message itself, so the change stays visible
            // after the call returns.
            msg.setFieldValue( 16591, processMode );

            // The message's sequence number picks the table: for outgoing traffic a value of 0 or
            // less goes to the pending table when a sending queue is used, any other value to the
            // out table; incoming traffic goes to the in table.
            IELTFdbMessageTable outputTable =
                getMessageLogTable( isOutgoingDirection, msg.msgSeqNum() );

            ELTIndexedLogFacilityHelper helper = outputTable.getHelper();

            // Without a caller header the helper formats the whole message and its header and body
            // buffers are written; with one, only the non-metadata fields are formatted and the
            // caller's bytes are stored as given.
            if( aHeader == null )
            {
                helper.formatMessageWithNonMetaDataFields( msg, subSecondPrecision_,
                    ELTEngineUtil.getTimePrecisionSchema( msg ) );
                aHeader = helper.getHeader();
                aHeaderSize = helper.getHeaderSize();
                aBody = helper.getBody();
                aBodyOffset = 0;
                aBodySize = helper.getBodySize();
            }
            else
                helper.formatNonMetaDataFields( msg, subSecondPrecision_ );

            // Either null or the thread's reused buffer; it is consumed by the write below, before
            // this thread can refill it.
            IELTFdbMessageTable.NumericFields numericFields =
                getExtraNumericFieldValues( outputTable, msg );

            // Arguments in the table's order: field 16589, tag 34, process mode, field 16580,
            // timestamp nanos, tag 35, flags from tag 43 and field 16585, tags 11 and 17, then the
            // raw bytes and the extra index values.
            outputTable.writeMessage( msg.getFieldValue( 16589 ).integerValue(),
                msg.getFieldValue( 34 ).integerValue(),
                processMode,
                msg.getFieldValue( 16580 ).integerValue(), timestampNanos,
                msg.getFieldValue( 35 ).stringValue(), msg
                    .getFieldValue( 43 ).booleanValue(), msg
                    .getFieldValue( 16585 ).booleanValue(),
                msg.getFieldValue( 11 ).stringValue(),
                msg.getFieldValue( 17 ).stringValue(), aHeader, aHeaderOffset,
                aHeaderSize, aBody, aBodyOffset, aBodySize, helper.getNonMetaDataFields(), 0,
                helper.getNonMetaDataFieldsSize(),
                getExtraStringFieldValues( outputTable, msg ),
                numericFields != null ? numericFields.valueIndices_ : null,
                numericFields != null ? numericFields.longValues_ : null,
                numericFields != null ? numericFields.doubleValues_ : null );
        }
        catch( Exception e )
        {
            ELTSystem.getLogFacility().error()
                .write( new Object[]{"Failed to log the message: ", msg} );
            ELTSystem.getLogFacility().error().write( 0, e );
            throw new PersistentStorageException( connName.getName(), e );
        }

    }

    /**
     * Reads by time window and sequence range; a null date becomes 0 nanos. The end sequence
     * number also selects the table as in getMessageLogTable, so a value of 0 or less with a
     * sending queue reads the pending table.
     */
    @Override
    public Vector<ELTMessage> readMessages( boolean isOutgoing, ELTConnectionName connName,
        Date startDate, Date endDate, int startSeqNum, int endSeqNum, String protocolVer )
        throws PersistentStorageException
    {
        if( !isActive() )
            return new Vector<ELTMessage>( 0 );

        if( protocolVer == null || protocolVer.length() < 1 )
            protocolVer = ELTEngineUtil.getProtocolVersion( connName );

        // A date at 1,000 ms becomes 1,000,000,000 ns here.
        long startNanos =
            null != startDate ? startDate.getTime() * nanosPerMillis : 0;
        long endNanos =
            null != endDate ? endDate.getTime() * nanosPerMillis : 0;

        IELTFdbMessageTable outputTable =
            getMessageLogTable( isOutgoing, endSeqNum );

        ELTFdbMessagesData msgData =
            outputTable.readMessages( startNanos, endNanos, startSeqNum, endSeqNum );

        Vector<ELTMessage> vResult = convertToMsgs( outputTable, msgData, protocolVer );

        // Outgoing reads with a negative start and a connection without a sending queue fold
        // pending entries into their sent counterparts; this check uses the connection's
        // registered setting, not useSendingQueue_.
        if( isOutgoing && startSeqNum < 0 && !ELTEngineUtil.getUseSendingQueue( connName ) )
        {
            LinkedList<ELTMessage> llResult = new LinkedList<ELTMessage>( vResult );
            ELTLogFacilityUtil.mergePendingAndSentMessages( llResult );
            vResult = new Vector<ELTMessage>( llResult );
        }

        return vResult;
    }

    /**
     * Reads by time window for direction 0 (outgoing), 2 (both) or any other value (incoming).
     * Both dates are dereferenced, so both must be set.
     */
    @Override
    public Vector<ELTMessage> readMessages( ELTConnectionName connName, int direction,
        Date startDate, Date endDate, String protocolVer ) throws PersistentStorageException
    {
        if( protocolVer == null || protocolVer.length() < 1 )
            protocolVer = ELTEngineUtil.getProtocolVersion( connName );

        Vector<ELTMessage> vResult;

        if( !isActive() )
            vResult = new Vector<ELTMessage>( 0 );
        else if( direction == 2 )
        {
            // Direction 2 returns every outgoing row first and then every incoming row, without
            // interleaving them by time.
            IELTFdbMessageTable outputOutTable = getMessageLogTable( true, -1 );
            IELTFdbMessageTable outputInTable = getMessageLogTable( false, -1 );

            try
            {
                ELTFdbMessagesData outMsgData = outputOutTable.readMessages(
                    startDate.getTime() * nanosPerMillis, endDate.getTime()
                        * nanosPerMillis );

                ELTFdbMessagesData inMsgData = outputInTable.readMessages(
                    startDate.getTime() * nanosPerMillis, endDate.getTime()
                        * nanosPerMillis );

                vResult = convertToMsgs( outputOutTable, outMsgData, protocolVer );
                vResult.addAll( convertToMsgs( outputInTable, inMsgData, protocolVer ) );
            }
            catch( Exception e )
            {
                ELTSystem.getLogFacility().error().write( 0, e );
                throw new PersistentStorageException( connName.getName(), e );
            }

        }
        else
        {
            IELTFdbMessageTable outputTable = getMessageLogTable( direction == 0, -1 );
            ELTFdbMessagesData msgData =
                outputTable.readMessages( startDate.getTime() * nanosPerMillis, endDate
                    .getTime()
                    * nanosPerMillis );
            vResult = convertToMsgs( outputTable, msgData, protocolVer );
        }
        // Outgoing results are merged when this facility has no sending queue; this also runs when
        // the facility is inactive, on the empty result.
        if( direction == 0 && !useSendingQueue_ )
        {
            LinkedList<ELTMessage> llResult = new LinkedList<ELTMessage>( vResult );
            ELTLogFacilityUtil.mergePendingAndSentMessages( llResult );
            vResult = new Vector<ELTMessage>( llResult );
        }
        return vResult;
    }

    @Override
    public Vector<ELTMessage> readMessages( ELTConnectionName connName, int direction,
        int startMsgId, int endMsgId, String protocolVer )
        throws PersistentStorageException
    {
        // A null filter means only the id bounds apply.
        return readMessages( connName, direction, startMsgId, endMsgId, null,
            protocolVer );
    }

    /**
     * Collects every match; limit 0 makes readMessagesBounded unbounded.
     */
    @Override
    public Vector<ELTMessage> readMessages( ELTConnectionName connName, int direction,
        int startMsgId, int endMsgId, String filters, String protocolVer )
        throws PersistentStorageException
    {

        Vector<ELTMessage> resultSet = new Vector<ELTMessage>();
        readMessagesBounded( connName, direction, startMsgId, endMsgId, filters,
            protocolVer, resultSet, 0 );
        return resultSet;
    }

    /**
     * Reads messages whose ids fall between the bounds, optionally narrowed by a filter
     * expression, into resultSet in ascending field 16589 order. With a limit above 0 it stops
     * after that many messages and returns true when at least one more was available; otherwise it
     * returns false.
     */
    private boolean readMessagesBounded( ELTConnectionName connName, int direction,
        int startMsgId, int endMsgId, String filters, String protocolVer,
        Collection<ELTMessage> resultSet, int limit ) throws PersistentStorageException
    {
        if( protocolVer == null || protocolVer.length() < 1 )
            protocolVer = ELTEngineUtil.getProtocolVersion( connName );

        // Set up filter to pass to FileDB
        ELTFdbMessageTableFilter tableFilter = new ELTFdbMessageTableFilter();
        // The id bounds are passed as single-element id arrays, one start and one end.
        tableFilter.setStartMessageIds( new int[]{startMsgId} );
        tableFilter.setEndMessageIds( new int[]{endMsgId} );

        // convert the expression filter if given
        if( filters != null && !filters.isEmpty() )
        {
            // Any parse or conversion error, such as an OR, a NOT or an unknown field, surfaces as
            // PersistentStorageException quoting the expression.
            try
            {
                BoolExpr filter = new ELTMessageBoolExpr( filters );

                convertBoolExprToNativeFileDbFilter( filter, tableFilter );
            }
            catch( Exception e )
            {
                throw new PersistentStorageException(
                    "Cannot convert expression filter to fileDB filter. Expression: \""
                        + filters + "\"", e );
            }

        }

        // Build table list
        ArrayList<IELTFdbMessageTable> tables = new ArrayList<IELTFdbMessageTable>( 3 );
        ArrayList<IELTFdbMessageTableIterator> iterators =
            new ArrayList<IELTFdbMessageTableIterator>( 3 );

        // Direction 2 merges the outgoing table (pending with a sending queue, otherwise out) with
        // the in table; direction 0 reads only the outgoing one, any other value only the in
        // table.
        if( direction == 2 )
        {
            IELTFdbMessageTable outputOutTable = getMessageLogTable( true, -1 );

            tables.add( outputOutTable );
            iterators.add( outputOutTable.getMessages( tableFilter ) );

            IELTFdbMessageTable outputInTable = getMessageLogTable( false, -1 );

            tables.add( outputInTable );
            iterators.add( outputInTable.getMessages( tableFilter ) );
        }
        else
        {
            IELTFdbMessageTable outputTable = getMessageLogTable( direction == 0, -1 );

            tables.add( outputTable );
            iterators.add( outputTable.getMessages( tableFilter ) );
        }

        // Create iterator
        final String protocolVersion = protocolVer;
        // Same merge as MessageLogIterator: one buffered message per table, with the lowest field
        // 16589 handed out first.
        IELTMessageLogIterator iterator = new IELTMessageLogIterator()
        {

            ELTMessage[] readMessages = new ELTMessage[iterators.size()];

            @Override
            public void finish()
            {
                for( IELTFdbMessageTableIterator tableIterator : iterators ) {
                    try
                    {
                        tableIterator.close();
                    }
                    catch( Exception e )
                    {
                        ELTSystem.getLogFacility().warning().write( e );
                    }
                }
            }

            @Override
            public boolean hasNext() throws PersistentStorageException
            {
                try
                {
                    // iterate through all underlying iterators, return true if at least one has data
                    boolean hasNext = false;
                    int iteratorsSize = iterators.size();
                    for( int i = 0; i < iteratorsSize; ++i )
                    {
                        if( readMessages[i] == null )
                        {
                            IELTFdbMessageTableIterator iterator = iterators.get( i );
                            if( iterator.next() )
                            {
                                ELTMessage msg =
                                    convertToMsg( tables.get( i ), protocolVersion,
                                        iterator.getTimestamp(),
                                        iterator.getWireMessage(),
                                        iterator.getNonMetadataFields() );

                                readMessages[i] = msg;
                                hasNext = true;
                            }
                        }
                        else
                            hasNext = true;
                    }
                    return hasNext;
                }
                catch( Exception e )
                {
                    if( e instanceof PersistentStorageException )
                        throw (PersistentStorageException)e;

                    throw new PersistentStorageException( e );
                }
            }

            @Override
            public ELTMessage next() throws PersistentStorageException
            {
                // merge data from underlying iterators, lowest id first
                int msgToReturnIndex = -1;
                for( int i = 0; i < tables.size(); ++i )
                {
                    ELTMessage msg = readMessages[i];
                    if( msg != null ) // we can advance
                    {
                        if( msgToReturnIndex == -1 )
                            msgToReturnIndex = i;
                        else
                        {
                            ELTMessage readyMsg = readMessages[msgToReturnIndex];
                            if( msg.getFieldValue( 16589 ).intValue() < readyMsg
                                .getFieldValue( 16589 ).intValue() )
                                msgToReturnIndex = i;
                        }
                    }
                }

                // return message to caller
                ELTMessage readyMsg = readMessages[msgToReturnIndex];
                readMessages[msgToReturnIndex] = null;

                return readyMsg;
            }
        };

        // while iterator has messages add them to resultSet
        int counter = 0;
        // Worked example with limit 3: for five matches, three are added, then hasNext is true and
        // the failed test 3 < 3 still raises counter to 4, so the method returns true. For exactly
        // three matches hasNext is false first, counter stays 3, and it returns false.
        while( iterator.hasNext() && (limit < 1 || counter++ < limit) )
            resultSet.add( iterator.next() );
        // close iterator
        iterator.finish();

        // An unbounded read never reports that more messages remain.
        if( limit < 1 )
            return false;

        return counter > limit;
    }

    /**
     * Fetches the given ids; direction 2 appends incoming results after outgoing ones, and
     * outgoing results are merged when this facility has no sending queue.
     */
    @Override
    public Vector<ELTMessage> readMessages( ELTConnectionName connName, int direction,
        int[] msgIds, String protocolVer ) throws PersistentStorageException
    {
        if( protocolVer == null || protocolVer.length() < 1 )
            protocolVer = ELTEngineUtil.getProtocolVersion( connName );

        Vector<ELTMessage> vResult;
        if( !isActive() )
            vResult = new Vector<ELTMessage>( 0 );
        else if( direction == 2 )
        {
            IELTFdbMessageTable outputOutTable = getMessageLogTable( true, -1 );
            IELTFdbMessageTable outputInTable = getMessageLogTable( false, -1 );

            try
            {
                ELTFdbMessagesData outMsgData = outputOutTable.readMessages( msgIds );
                ELTFdbMessagesData inMsgData = outputInTable.readMessages( msgIds );

                vResult = convertToMsgs( outputOutTable, outMsgData, protocolVer );
                vResult.addAll( convertToMsgs( outputInTable, inMsgData, protocolVer ) );
            }
            catch( Exception e )
            {
                ELTSystem.getLogFacility().error().write( 0, e );
                throw new PersistentStorageException( connName.getName(), e );
            }
        }
        else
        {
            IELTFdbMessageTable outputTable = getMessageLogTable( direction == 0, -1 );
            ELTFdbMessagesData msgData = outputTable.readMessages( msgIds );
            vResult = convertToMsgs( outputTable, msgData, protocolVer );
        }
        if( direction == 0 && !useSendingQueue_ )
        {
            LinkedList<ELTMessage> llResult = new LinkedList<ELTMessage>( vResult );
            ELTLogFacilityUtil.mergePendingAndSentMessages( llResult );
            vResult = new Vector<ELTMessage>( llResult );
        }
        return vResult;
    }

    /**
     * Turns the direction flag into a read mode and reads by filter alone, with no id bounds.
     */
    @Override
    public Vector<ELTMessage> readMessages( ELTConnectionName connName, int direction,
        String filters, String protocolVer ) throws PersistentStorageException
    {
        return readMessages( connName, filters, protocolVer,
            ELTLogFacilityUtil.convertSentReceivedFlagToReadMode( direction ) );
    }

    /**
     * Reads every message matching the filter from the tables the read mode selects, merged by
     * ascending field 16589; unlike the other reads this one does not check the active flag.
     */
    @Override
    public Vector<ELTMessage> readMessages( ELTConnectionName connName, String filters,
        String protocolVer, int readMode ) throws PersistentStorageException
    {
        if( protocolVer == null || protocolVer.length() < 1 )
            protocolVer = ELTEngineUtil.getProtocolVersion( connName );

        // Set up filter to pass to FileDB
        ELTFdbMessageTableFilter tableFilter = new ELTFdbMessageTableFilter();

        // convert the expression filter if given
        if( filters != null && !filters.isEmpty() )
        {
            try
            {
                BoolExpr filter = new ELTMessageBoolExpr( filters );
                convertBoolExprToNativeFileDbFilter( filter, tableFilter );
            }
            catch( Exception e )
            {
                throw new PersistentStorageException(
                    "Cannot convert expression filter to fileDB filter. Expression: \""
                        + filters + "\"", e );
            }

        }
        // Both lists come from iterating the same unchanged set, so position i in iterators lines
        // up with position i in iteratorTables, which the merging iterator relies on.
        Set<IELTFdbMessageTable> tables = getTablesForFlags( readMode );
        List<IELTFdbMessageTable> iteratorTables = new ArrayList<IELTFdbMessageTable>( tables );
        ArrayList<IELTFdbMessageTableIterator> iterators =
            new ArrayList<IELTFdbMessageTableIterator>( iteratorTables.size() );
        for( IELTFdbMessageTable table : tables )
        {
            iterators.add( table.getMessages( tableFilter ) );
        }
        IELTMessageLogIterator itr =
            new MessageLogIterator( iterators, iteratorTables, protocolVer );
        Vector<ELTMessage> vResult = new Vector<ELTMessage>();
        while( itr.hasNext() )
        {
            vResult.add( itr.next() );
        }
        itr.finish();

        return vResult;
    }

    /**
     * Collects the messages linked through shared values of the source fields, starting from
     * startValues, and returns them sorted by timestamp and then by connection message id.
     */
    @Override
    public ELTMessage[] readMessageChain( ELTConnectionName connName, int[] sourceFieldTags,
        String[] startValues, String filters ) throws PersistentStorageException
    {
        String protocolVer = ELTEngineUtil.getProtocolVersion( connName );
        FieldsMetaData metaData = ELTSystem.protocol().getFieldsMetaData( protocolVer );

        // processed holds every value already queried, pending the values for this round and found
        // the values seen in this round's results; a value is queried at most once, so the loop
        // ends after a round that yields no new value.
        Set<String> found = new HashSet<String>();
        Set<String> processed = new HashSet<String>( ArrayUtilityFunctions.asList( startValues ) );
        Set<String> pending = new HashSet<String>( ArrayUtilityFunctions.asList( startValues ) );
        List<ELTMessage> chain = new ArrayList<ELTMessage>();
        IntHashSet chainedIds = new IntHashSet();

        while( !pending.isEmpty() )
        {
            found.clear();
            // The filter is rebuilt for each tag in each round because every pass sets its IN
            // condition on a different field.
            for( int sourceFieldTag : sourceFieldTags )
            {
                ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
                if( filters != null && !filters.isEmpty() )
                {
                    try
                    {
                        BoolExpr expr = new ELTMessageBoolExpr( filters );
                        convertBoolExprToNativeFileDbFilter( expr, filter );
                    }
                    catch( Exception e )
                    {
                        throw new PersistentStorageException(
                            "Cannot convert expression filter to fileDB filter. Expression: \""
                                + filters + "\"", e );
                    }

                }

                String sourceFieldName = metaData.getFieldMetaData( sourceFieldTag ).getName();
                // The field index is taken from the in table and applied to the filter used for
                // every table.
                int fieldIdx = inTable_.getStringFieldId( sourceFieldName );
                if( fieldIdx < 0 ) // sanity check
                    throw new PersistentStorageException(
                        "Required for the chain query field \"" + sourceFieldName
                            + "\" is not indexed by FileDB" );

                ( (ELTFdbMessageTableFilter.FilterBuilderBase)filter.getStringFilterBuilder( fieldIdx ) )
                    .setInValues( pending );

                // Flags 8 set none of the bits getTablesForFlags tests, so every table is
                // searched.
                Set<IELTFdbMessageTable> tables = getTablesForFlags( 8 );

                List<IELTFdbMessageTable> iteratorTables =
                    new ArrayList<IELTFdbMessageTable>( tables );
                ArrayList<IELTFdbMessageTableIterator> iterators =
                    new ArrayList<IELTFdbMessageTableIterator>( iteratorTables.size() );
                for( IELTFdbMessageTable table : tables )
                    iterators.add( table.getMessages( filter ) );

                IELTMessageLogIterator itr =
                    new MessageLogIterator( iterators, iteratorTables, protocolVer );
                ELTMessage msg = null;
                while( itr.hasNext() )
                {
                    msg = itr.next();
                    // A message matched through several tags or rounds is added once, keyed by its
                    // connection message id.
                    if( chainedIds.add( msg.connectionMsgId() ) )
                        chain.add( msg );
                    // Values of all source tags feed the next round, not only the tag that
                    // matched; unset, null or empty values are ignored.
                    for( int tag : sourceFieldTags )
                    {
                        ELTValue fieldValue = msg.getFieldValueIfSet( tag );
                        if( fieldValue == null || fieldValue.isNull()
                            || fieldValue.stringValue().isEmpty() )
                            continue;
                        String fieldValueStr = fieldValue.stringValue();
                        found.add( fieldValueStr );
                    }
                }

                itr.finish();
            }
            pending.clear();
            // Example: starting from {A}, a match carrying A and B gives found {A, B}; A is
            // already processed, so the next round queries only {B}.
            for( String value : found )
            {
                if( processed.contains( value ) )
                    continue;
                processed.add( value );
                pending.add( value );
            }
        }
        ELTLogFacilityUtil.sortMessagesByTimestampeAndConnectionMessageId( chain, chain );
        return chain.toArray( new ELTMessage[chain.size()] );
    }

    /**
     * Advanced queries and direct updates, inserts and deletes are not supported here and throw
     * UnsupportedOperationException.
     */
    @Override
    public Object[][] executeAdvancedQuery( ELTConnectionName connName, int direction,
        String selectExpr, String whereExpr, String orderExpr ) throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int executeUpdate( ELTConnectionName connName, int direction, String setClause,
        String whereClause ) throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int executeInsert( ELTConnectionName connName, ELTMessage msg )
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int executeDelete( ELTConnectionName connName, int direction, String filters )
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Union of the ids recorded for the sequence number in the pending table (the out table
     * without a sending queue) and in the in table, sorted ascending; errors are logged and
     * rethrown with the connection name.
     */
    @Override
    public int[] getMessageIds( ELTConnectionName connName, int msgSeqNum,
        boolean isOutgoingDirection ) throws PersistentStorageException
    {
        try
        {
            int[] result =
                UtilityFunctions.uniteArrays(
                    pendingTable_.getMessageIds( msgSeqNum, isOutgoingDirection ),
                    inTable_.getMessageIds( msgSeqNum, isOutgoingDirection ) );
            Arrays.sort( result );
            return result;
        }
        catch( Exception e )
        {
            ELTSystem.getLogFacility().error().write( 0, e );
            throw new PersistentStorageException( connName.getName(), e );
        }
    }

    /**
     * Picks the table that owns the id range named by messageIdBase and returns the larger of its
     * last id and the one kept in session info; an unknown base throws IllegalArgumentException.
     */
    @Override
    public int getLastMessageId( ELTConnectionName connName, int messageIdBase )
        throws PersistentStorageException
    {
        int localNumber;
        switch( messageIdBase )
        {
            case ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID :
                localNumber =
                    ( useSendingQueue_ ? pendingTable_ : outTable_
                        ).getLastMessageId( messageIdBase );
                break;

            case ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID :
            case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID :
                localNumber = inTable_.getLastMessageId( messageIdBase );
                break;

            case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID :
                localNumber = outTable_.getLastMessageId( messageIdBase );
                break;

            // Resent ids: with a sending queue only the out table counts and session info is not
            // consulted. Without one pendingTable_ is the out table, so both reads come from the
            // same table.
            case ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID :
            {
                int outMax = outTable_.getLastMessageId( messageIdBase );
                if( useSendingQueue_ )
                    return outMax;
                int pendingMax = pendingTable_.getLastMessageId( messageIdBase );
                localNumber = pendingMax > outMax ? pendingMax : outMax;
                break;
            }

            default :
                throw new IllegalArgumentException( messageIdBase
                    + " is an invalid messageId base offset." );
        }
        // Example: a table's last id of 120 and a saved session id of 125 give 125.
        return Math.max( localNumber,
            sessionInfoTable_.readLastMessageId( messageIdBase ) );
    }

    @Override
    public int getLastRoutedMessageId( ELTConnectionName connectionName, int messageIdBase )
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLastSentAppMessageId( ELTConnectionName sourceName,
        String origConnName ) throws PersistentStorageException
    {
        return ( useSendingQueue_ ? pendingTable_ : outTable_ ).getLastSentAppMessageId( origConnName );
    }

    /**
     * Level 2 defers to the custom controller; every other level goes to the protocol rule for
     * that level.
     */
    @Override
    public final boolean isMessageForLog( ELTMessage msg )
    {
        if( 2 == logLevel_ )
            return customLevelController_.isMessageForLog( msg );

        return ELTSystem.protocol().isMessageForLog( msg, logLevel_ );
    }

    /**
     * Compares the sequence number kept in session info with the last good one found in the table.
     * When both report a date the newer source wins, otherwise the larger number is returned.
     */
    @Override
    public int getLastGoodMsgSeqNum( boolean isOutgoing, ELTConnectionName connName, Date date )
        throws PersistentStorageException
    {
        if( !isActive() )
            return 0;

        long startNanos = date == null ? 0 : date.getTime() * nanosPerMillis;
        MutableLong dateNanos = new MutableLong( 0 );

        int fromSession = isOutgoing ? sessionInfoTable_.readOutSeqNum( dateNanos )
            : sessionInfoTable_.readInSeqNum( dateNanos );
        long sessionDate = dateNanos.getValue();
        // Reset so that a table read which sets no date leaves 0 instead of the session date.
        dateNanos.setValue( 0 );
        int fromData = isOutgoing ? outTable_.getLastGoodMsgSeqNum( startNanos, dateNanos )
            : inTable_.getLastGoodMsgSeqNum( startNanos, dateNanos );
        long dataDate = dateNanos.getValue();

        // Example: session 10 at date 200 and table 12 at date 150 gives 10; if either date is 0
        // the result is 12.
        if( sessionDate != 0 && dataDate != 0 )
            return sessionDate > dataDate ? fromSession : fromData;

        return Math.max( fromSession, fromData );
    }

    /**
     * range[0] comes from the pending table (the out table without a sending queue) and range[1]
     * from the out table, both from startDate onward; a null startDate means 0.
     */
    @Override
    public int[] getSeqNumRangeOfPendingMessages( ELTConnectionName connectionName,
        Date startDate ) throws PersistentStorageException
    {
        int[] range = new int[2];
        long startNanos = startDate == null ? 0 : startDate.getTime() * nanosPerMillis;
        range[0] = pendingTable_.getLastPendingMsgSeqNum( startNanos );
        range[1] = outTable_.getFirstPendingMsgSeqNum( startNanos );
        return range;
    }

    @Override
    public void stopLogging()
    {
        stopLoggingFrom( new ELTConnectionName( config_.getConnectionName() ) );
    }

    /**
     * Clears the active flag first so writes and guarded reads return early, unregisters the
     * uninitializer and then runs it, which closes the tables.
     */
    @Override
    public void stopLoggingFrom( ELTConnectionName connName )
    {
        active_ = false;

        GlobalSystem.unregisterUninitializer( uninitializer_ );
        uninitializer_.uninitialize();

        ELTSystem.getLogFacility().info()
            .write( 2,
                "Stop logging messages from '" + connName + "' " + this.getClass().getName() );
    }

    @Override
    public void setSessionInfo( ELTConnectionName connName, int msgSeqNum, boolean isOutgoing,
        boolean priorityOverLog ) throws PersistentStorageException
    {
        long nanos = SystemTime.getSystemTimeService().currentTimeNanos();

        if( isOutgoing )
            sessionInfoTable_.writeOutMsgSeqNum( msgSeqNum, nanos );
        else
            sessionInfoTable_.writeInMsgSeqNum( msgSeqNum, nanos );
    }

    /**
     * An unparsable date is ignored, and the sequence number is stored with 0 nanos.
     */
    @Override
    public void setSessionInfo( String date, ELTConnectionName connName, int msgSeqNum,
        boolean isOutgoing, boolean priorityOverLog ) throws PersistentStorageException
    {
        long nanos = 0;
        try
        {
            nanos = ELTLogTimestampFormat.parseNanosSinceEpochLocal( date );
        }
        catch( Exception e )
        {
        }
        if( isOutgoing )
            sessionInfoTable_.writeOutMsgSeqNum( msgSeqNum, nanos );
        else
            sessionInfoTable_.writeInMsgSeqNum( msgSeqNum, nanos );
    }

    /**
     * Stores the reset time in nanos and logs it as GMT text; resetTime is dereferenced, so it
     * must not be null.
     */
    @Override
    public void setResetConnectionTime( ELTConnectionName name, Date resetTime )
        throws PersistentStorageException
    {
        sessionInfoTable_.writeLastResetTimestamp( resetTime.getTime() * nanosPerMillis );
        String localDateStr =
            ELTLogTimestampFormat.formatGMT( resetTime.getTime() );
        ELTSystem.getLogFacility().info()
            .write( "Setting time of reset to GMT time: " + localDateStr );
    }

    /**
     * Converts the stored nanos back to millis by integer division, dropping the sub-millisecond
     * digits.
     */
    @Override
    public Date getLastResetTime( ELTConnectionName name ) throws PersistentStorageException
    {
        long nanos = sessionInfoTable_.readLastResetTimestamp();
        return new Date( nanos / nanosPerMillis );
    }

    /**
     * Largest uniform id among session info and the in, out and pending tables; without a sending
     * queue the pending read repeats the out table.
     */
    @Override
    public int getLastConnectionUniformMessageId( ELTConnectionName name )
        throws PersistentStorageException
    {
        int maxConnectionMessageId =
            sessionInfoTable_.readUniformMessageId();

        int maxInFileConnectionMessageId =
            inTable_.getLastUniformMessageId();
        return Math.max( Math.max( outTable_.getLastUniformMessageId(),
            pendingTable_ == null ? 0 : pendingTable_.getLastUniformMessageId() ), Math.max(
            maxInFileConnectionMessageId, maxConnectionMessageId ) );
    }

    /**
     * Holds all four table monitors, in the order in, out, pending, session info, while the six
     * reads run. Without a sending queue pending is out and Java monitors are reentrant, so that
     * lock is simply taken again. Code that locks several of these tables should keep the same
     * order to avoid deadlock.
     */
    @Override
    public Pair<Integer, ELTConnectionMessageIds> getLastMessageIds( ELTConnectionName connName )
        throws PersistentStorageException
    {
        synchronized( inTable_ )
        {
            synchronized( outTable_ )
            {
                synchronized( pendingTable_ )
                {
                    synchronized( sessionInfoTable_ )
                    {
                        return new Pair<Integer, ELTConnectionMessageIds>(
                            getLastConnectionUniformMessageId( connName ),
                            new ELTConnectionMessageIds(
                                getLastMessageId( connName, ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID ),
                                getLastMessageId( connName, ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID ),
                                getLastMessageId( connName, ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID ),
                                getLastMessageId( connName, ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID ),
                                getLastMessageId( connName, ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID ) ) );
                    }
                }
            }
        }
    }

    @Override
    public int getLastInConnectionUniformMessageId( ELTConnectionName connName )
        throws PersistentStorageException
    {
        return inTable_.getLastUniformMessageId();
    }

    /**
     * Returns -1 when the config says the table is not used.
     */
    @Override
    public int getLastOutConnectionUniformMessageId( ELTConnectionName connName )
        throws PersistentStorageException
    {
        return config_.useOutTable() ? outTable_.getLastUniformMessageId() : -1;
    }

    @Override
    public int getLastPendConnectionUniformMessageId( ELTConnectionName connName )
        throws PersistentStorageException
    {
        return config_.usePendingTable() ? pendingTable_.getLastUniformMessageId() : -1;
    }

    @Override
    public int getLastSessionConnectionUniformMessageId( ELTConnectionName connName )
        throws PersistentStorageException
    {
        return sessionInfoTable_.readUniformMessageId();
    }

    @Override
    public Vector<ELTMessage> readPendingMessagesForRelease( ELTConnectionName connName,
        Date startDate, int startSeqNum, int endSeqNum, String protocolVer )
        throws PersistentStorageException
    {
        // Uses a positive-or-negative end number as given. With a non-positive one and a
        // sending queue this reads the pending table.
        return readMessages( true, connName, startDate, null, startSeqNum, endSeqNum,
            protocolVer );
    }

    @Override
    public Vector<ELTMessage> readMessagesForResend( ELTConnectionName connName, Date startDate,
        int startSeqNum, int endSeqNum, String protocolVer ) throws PersistentStorageException
    {
        // The end sequence number goes into the end slot of readMessages, which also selects the
        // table.
        return readMessages( true, connName, startDate, null, startSeqNum, endSeqNum,
            protocolVer );
    }

    /**
     * Iterator over out-table rows for the start time and sequence range that keeps messages that
     * are not admin messages or are rejects, and of those only the ones not marked as possible
     * duplicates.
     */
    @Override
    public IELTMessageLogIterator getMessagesToResend( final IELTConnectionConfig connectionConfig,
        Date startDate, int fromSeqNum, int toSeqNum ) throws PersistentStorageException
    {
        if( !isActive() )
            return IELTMessageLogIterator.EMPTY_ITERATOR;

        IELTFdbMessageTableIterator rawIterator =
            outTable_.getMessagesToResend(
                startDate == null ? 0 : startDate.getTime() * nanosPerMillis, fromSeqNum,
                toSeqNum );

        return new IELTMessageLogIterator()
        {
            ELTMessage next = null;

            @Override
            public void finish()
            {
                try
                {
                    rawIterator.close();
                }
                catch( Exception e )
                {
                    ELTSystem.getLogFacility().warning().write( e );
                }
            }

            @Override
            public boolean hasNext() throws PersistentStorageException
            {
                // Skips rows until one qualifies and parks it in next; next() returns that message
                // and returns the same one if called again before hasNext.
                while( rawIterator.next() )
                {
                    next =
                        convertToMsg( outTable_, connectionConfig.getProtocolVersion(),
                            rawIterator.getTimestamp(), rawIterator.getWireMessage(),
                            rawIterator.getNonMetadataFields() );
                    if( !next.isAdminType()
                        || ELT.MSGTYPE_REJECT.equals( next.msgType() ) )
                        if( !next.isPossibleDup() )
                            return true;
                }
                return false;
            }

            @Override
            public ELTMessage next() throws PersistentStorageException
            {
                return next;
            }
        };

    }

    /**
     * Rows come from the pending table with a sending queue, otherwise from the out table, but
     * they are parsed with the out table's helper; every row is returned, one per hasNext call.
     */
    @Override
    public IELTMessageLogIterator getPendingAppMessagesToRelease( final IELTConnectionConfig connectionConfig,
        Date startDate, int fromSeqNum, int toSeqNum ) throws PersistentStorageException
    {
        if( !isActive() )
            return IELTMessageLogIterator.EMPTY_ITERATOR;

        IELTFdbMessageTableIterator rawIterator =
            ( useSendingQueue_ ? pendingTable_ : outTable_ ).getPendingMessages(
                startDate == null ? 0 : startDate.getTime() * nanosPerMillis, fromSeqNum,
                toSeqNum );

        return new IELTMessageLogIterator()
        {
            ELTMessage next = null;

            @Override
            public void finish()
            {
                try
                {
                    rawIterator.close();
                }
                catch( Exception e )
                {
                    ELTSystem.getLogFacility().warning().write( e );
                }
            }

            @Override
            public boolean hasNext() throws PersistentStorageException
            {
                if( rawIterator.next() )
                {
                    next =
                        convertToMsg( outTable_, connectionConfig.getProtocolVersion(),
                            rawIterator.getTimestamp(), rawIterator.getWireMessage(),
                            rawIterator.getNonMetadataFields() );
                    return true;
                }
                return false;
            }

            @Override
            public ELTMessage next() throws PersistentStorageException
            {
                return next;
            }
        };
    }

    @Override
    public IELTMessageLogIterator getMessages( IELTConnectionConfig connName, int[] msgIds, String filters )
        throws PersistentStorageException
    {
        return getMessages( connName, msgIds, filters, 0 );
    }

    /**
     * maxMsgCount 0 or less means no cap.
     */
    @Override
    public IELTMessageLogIterator getMessages( IELTConnectionConfig connName, int[] msgIds, String filters,
        int maxMsgCount ) throws PersistentStorageException
    {
        // Empty end ids: only the start ids bound the read.
        return getMessagesFiltered( connName, msgIds, EmptyArrays.INT_ARRAY, filters,
            false, maxMsgCount );
    }

    @Override
    public IELTMessageLogIterator getMessages( IELTConnectionConfig connName, int[] msgIds,
        String filters, String memoryFilters, int maxMsgCount )
        throws PersistentStorageException
    {
        return createMessageIterator( connName, msgIds, EmptyArrays.INT_ARRAY,
            filters, memoryFilters, false, maxMsgCount, false, null );
    }

    /**
     * Publishing order leaves out the out or pending table unless the connection publishes sent or
     * pending messages.
     */
    @Override
    public IELTMessageLogIterator getMessagesInPublishingOrder( IELTConnectionConfig connName,
        int[] startMsgIds, int[] endMsgIds, String filters )
        throws PersistentStorageException
    {
        return getMessagesFiltered( connName, startMsgIds, endMsgIds, filters, true, 0 );
    }

    /**
     * filterReleasedMessages skips any id that is not above the last id already seen for its id
     * type.
     */
    @Override
    public IELTMessageLogIterator getMessages( IELTConnectionConfig connName, int[] msgIds,
        String filters, String memoryFilters, int maxMsgCount, boolean filterReleasedMessages )
        throws PersistentStorageException
    {
        return createMessageIterator( connName, msgIds, null, filters, memoryFilters, false,
            maxMsgCount, filterReleasedMessages, null );
    }

    /**
     * Limits the read to fill executions through GetFillMessagesController and always skips
     * already released ids.
     */
    @Override
    public IELTMessageLogIterator getFillMessages( IELTConnectionConfig connName, int[] msgIds, String filters,
        String memoryFilters, long startTime, long endTime, int maxMsgCount, boolean allowOnlyActiveFills,
        int fillFlagTag ) throws PersistentStorageException
    {
        IGetMessagesController controller =
            new GetFillMessagesController( startTime, endTime, allowOnlyActiveFills, fillFlagTag );
        return createMessageIterator( connName, msgIds, null, filters, memoryFilters, false,
            maxMsgCount, true, controller );
    }

    private IELTMessageLogIterator getMessagesFiltered( IELTConnectionConfig connName, int[] startMsgIds,
        int[] endMsgIds, String filters, boolean publishingOrder, int maxMsgCount )
        throws PersistentStorageException
    {
        return createMessageIterator( connName, startMsgIds, endMsgIds, filters, null,
            publishingOrder, maxMsgCount, false, null );
    }

    /**
     * Builds the native filter from start and end ids, an excluded-type list and the filter
     * expression, parses the optional in-memory expression and picks the tables. A controller may
     * narrow the filter and pre-scan the tables. The returned merging iterator applies the
     * released-id check, the controller, the in-memory filter and the count cap.
     */
    private IELTMessageLogIterator createMessageIterator( final IELTConnectionConfig connectionConfig,
        int[] startMsgIds, int[] endMsgIds, String filters, String memoryFilters,
        boolean publishingOrder, int maxMsgCount, final boolean filterReleasedMessages,
        IGetMessagesController controller ) throws PersistentStorageException
    {
        ELTFdbMessageTableFilter tableFilter = new ELTFdbMessageTableFilter();
        tableFilter.setStartMessageIds( startMsgIds );
        tableFilter.setEndMessageIds( endMsgIds );
        // Rows with message type "0" or "1" are excluded from this iterator.
        tableFilter.setExcludeMsgTypes( new String[]{"0", "1"} );

        // convert the expression filter if given
        if( filters != null && !filters.isEmpty() )
        {
            try
            {
                BoolExpr filter = new ELTMessageBoolExpr( filters );
                convertBoolExprToNativeFileDbFilter( filter, tableFilter );
            }
            catch( Exception e )
            {
                throw new PersistentStorageException(
                    "Cannot convert expression filter to fileDB filter. Expression: \""
                        + filters + "\"", e );
            }

        }

        // The in-memory expression is checked on parsed messages, so it can use conditions the
        // native filter cannot express.
        final ELTMessageBoolExpr inMemoryFilterExpr;
        if( memoryFilters == null || memoryFilters.isEmpty() )
            inMemoryFilterExpr = null;
        else
        {
            try
            {
                inMemoryFilterExpr = new ELTMessageBoolExpr( memoryFilters );
            }
            catch( Exception e )
            {
                throw new PersistentStorageException(
                    "Cannot convert in memory filter to boolean expression. Filter: \""
                        + memoryFilters + "\"", e );
            }

        }

        ArrayList<IELTFdbMessageTable> tables =
            new ArrayList<IELTFdbMessageTable>( 3 );

        // The in table is always added first; GetFillMessagesController reads tables.get(0) as the
        // in table.
        tables.add( inTable_ );
        if( !publishingOrder || connectionConfig.getPublishSentAppMessages() )
            tables.add( outTable_ );
        // Uses the connection config's sending-queue setting rather than useSendingQueue_.
        if( connectionConfig.getUseSendingQueue()
            && ( !publishingOrder || connectionConfig.getPublishPendingAppMessages() ) )
            tables.add( pendingTable_ );

        // Adjust filters
        IMessageProcessor processor = null;
        // The controller adjusts the filter before the iterators below are created with it.
        if( controller != null )
        {
            controller.adjustFileDbFilter( tables, tableFilter );
            processor = controller.getMessageProcessor( tables );
        }

        // Open an iterator per table
        ArrayList<IELTFdbMessageTableIterator> iterators =
            new ArrayList<IELTFdbMessageTableIterator>( tables.size() );

        for( IELTFdbMessageTable table : tables )
            iterators.add( table.getMessages( tableFilter ) );

        // One last-seen id per id type, starting at -1 so that the first id of each type passes;
        // shared by every table of this iterator.
        final int[] lastReceivedMessageId =
            new int[ELTConnectionMessageIdType.values().length];
        for( int i = 0; i < lastReceivedMessageId.length; ++i )
            lastReceivedMessageId[i] = -1;

        final IMessageProcessor finalMessageProcessor = processor;
        // A maxMsgCount of 0 or less becomes Integer.MAX_VALUE, in effect no cap.
        final int adjustedMaxMsgCount = maxMsgCount > 0 ? maxMsgCount : Integer.MAX_VALUE;
        return new IELTMessageLogIterator()
        {
            // Slot i holds the next message already read from table i, or null when that table has
            // to be read again.
            ELTMessage[] readMessages = new ELTMessage[iterators.size()];
            private int returnedCount = 0;

            @Override
            public void finish()
            {
                for( IELTFdbMessageTableIterator iterator : iterators )
                {
                    try
                    {
                        iterator.close();
                    }
                    catch( Exception e )
                    {
                        ELTSystem.getLogFacility().warning().write( e );
                    }
                }
            }

            @Override
            public boolean hasNext() throws PersistentStorageException
            {
                try
                {
                    boolean hasNext = false;
                    int iteratorsSize = iterators.size();

                    for( int i = 0; i < iteratorsSize; ++i )
                    {
                        if( readMessages[i] != null )
                        {
                            hasNext = true;
                            continue;
                        }

                        IELTFdbMessageTableIterator iterator = iterators.get( i );
                        // Reads rows from table i until one passes every check or the cap is
                        // reached; the cap counts messages buffered so far across all tables.
                        while( iterator.next() && returnedCount < adjustedMaxMsgCount )
                        {
                            // The id and row checks run on the raw row before parsing; only the
                            // in-memory filter needs the parsed message.
                            if( filterReleasedMessages
                                && isAlreadyReleased( iterator.getConnectionMsgId() ) )
                                continue;

                            if( finalMessageProcessor != null
                                && !finalMessageProcessor.accept( iterator ) )
                                continue;

                            ELTMessage msg =
                                convertToMsg( tables.get( i ),
                                    connectionConfig.getProtocolVersion(),
                                    iterator.getTimestamp(), iterator.getWireMessage(),
                                    iterator.getNonMetadataFields() );

                            if( inMemoryFilterExpr != null
                                && !inMemoryFilterExpr.evaluate( msg ) )
                                continue;

                            if( finalMessageProcessor != null )
                                finalMessageProcessor.postprocessMessage( msg, iterator );

                            readMessages[i] = msg;

                            ++returnedCount;
                            hasNext = true;
                            break;
                        }
                    }

                    // When this instance created the files itself and found nothing, the warning
                    // names the process handle so an operator can check whether it should be
                    // fetching the data itself.
                    if( filesWereCreatedByThisReadOnlyFacility_
                        && returnedCount == 0
                        && !hasNext )
                        ELTSystem
                            .getLogFacility()
                            .warning()
                            .write(
                                "Cannot find messages in filedb. Check whether "
                                    + GlobalSystem.getProcessHandle()
                                    + " is supposed to get filedb data by itself" );

                    return hasNext;
                }
                catch( Exception e )
                {
                    if( e instanceof PersistentStorageException )
                        throw (PersistentStorageException)e;

                    throw new PersistentStorageException( e );
                }
            }

            @Override
            public ELTMessage next() throws PersistentStorageException
            {
                // Callers must get true from hasNext first: with every slot empty the index stays
                // -1 and the array access throws. On equal field 16589 values the earlier table
                // wins.
                int msgToReturnIndex = -1;
                for( int i = 0; i < tables.size(); ++i )
                {
                    ELTMessage msg = readMessages[i];
                    if( msg != null )
                        if( msgToReturnIndex == -1 )
                            msgToReturnIndex = i;
                        else
                        {
                            ELTMessage readyMsg = readMessages[msgToReturnIndex];
                            if( msg.getFieldValue( 16589 ).intValue() < readyMsg
                                .getFieldValue( 16589 ).intValue() )
                                msgToReturnIndex = i;
                        }
                }
                ELTMessage msg = readMessages[msgToReturnIndex];
                readMessages[msgToReturnIndex] = null;

                return msg;
            }

            // Example for one id type: ids 5, 7, 6 in that order give false, false, true, since 6
            // is not above 7. A failed type lookup counts as not released.
            private boolean isAlreadyReleased( int connMsgId )
            {
                try
                {
                    ELTConnectionMessageIdType msgIdType =
                        ELTConnectionMessageIdType.getMessageIdType( connMsgId );

                    int typeIdx = msgIdType.ordinal();
                    if( connMsgId <= lastReceivedMessageId[typeIdx] )
                        return true;

                    lastReceivedMessageId[typeIdx] = connMsgId;
                }
                catch( Exception e )
                {
                }

                return false;
            }
        };
    }

    /**
     * Walks the expression and adds one condition per element to tableFilter; unsupported shapes
     * throw IllegalArgumentException.
     */
    protected void convertBoolExprToNativeFileDbFilter( BoolExpr filter,
        final ELTFdbMessageTableFilter tableFilter )
    {
        filter.accept( new BoolExprToNativeFileDbFilterVisitor( tableFilter ) );
    }

    /**
     * Sends each matching message to the listener in field 16589 order; the iterator is finished
     * even when the listener throws.
     */
    @Override
    public void replayAppMessages( ELTConnectionName connectionName, int sentReceivedFlag,
        int sentFromId, int receivedFromId, String filters, String protocolVer,
        IEventListener<ELTMessage> listener ) throws PersistentStorageException
    {
        if( !isActive() )
            return;

        // Replay is supported only for mode 2 and needs a registered connection config. The sent and
        // received start ids are passed to getMessages as its start ids.
        if( sentReceivedFlag == 2 )
        {
            IELTConnectionConfig cfg = ELTEngineUtil.getConnectionConfig( connectionName );

            if( cfg != null )
            {
                IELTMessageLogIterator i =
                    getMessages( cfg, new int[]{sentFromId, receivedFromId}, filters );
                try
                {
                    while( i.hasNext() )
                    {
                        ELTMessage msg = i.next();

                        listener.onEvent( msg );
                    }
                }
                finally
                {
                    i.finish();
                }
            }
            else
            {
                throw new RuntimeException(
                    "Null connection config is returned for the connection name = "
                        + connectionName );
            }
        }
        else
        {
            throw new RuntimeException( "Only SENT_AND_RECEIVED flag is supported" );
        }
    }

    protected boolean isActive()
    {
        return active_;
    }

    /**
     * Incoming always maps to the in table. Outgoing maps to pending only when a sending queue is
     * used and the flag is 0 or less; for example flag -1 reads pending and flag 5 reads out.
     */
    protected final IELTFdbMessageTable getMessageLogTable( boolean isOutgoingMessages,
        int uniformOrTypeFlag )
    {
        return isOutgoingMessages ?
            ( uniformOrTypeFlag <= 0 && useSendingQueue_ ? pendingTable_ : outTable_ )
            : inTable_;
    }

    /**
     * The three arrays are parallel, one entry per row, and each row becomes one message in the
     * same order.
     */
    static final Vector<ELTMessage> convertToMsgs( IELTFdbMessageTable outputTable,
        ELTFdbMessagesData msgData, String protocolVer )
    {

        byte[][] rawMessages = msgData.getMessages();
        byte[][] rawMessagesNonMetaDataFields = msgData.getMessagesNonMetadataFields();
        long[] timestamps = msgData.getTimestamps();
        Vector<ELTMessage> vResult = new Vector<ELTMessage>( rawMessages.length );
        for( int i = 0, len = rawMessages.length; i < len; ++i )
            vResult.add( convertToMsg( outputTable, protocolVer, timestamps[i], rawMessages[i],
                rawMessagesNonMetaDataFields[i] ) );

        return vResult;
    }

    /**
     * Parses a stored message and restores its log timestamp.
     */
    static final ELTMessage convertToMsg( IELTFdbMessageTable outputTable,
        String protocolVersion, long timestampNanos, byte[] wireMessage, byte[] nonMetadataFields )
    {
        // A null parse result is returned as is. Otherwise the non-metadata fields and the
        // protocol version are restored, and both timestamp fields are set from the stored nanos:
        // field 16582 as local text and field 16577 as nanos.
        try
        {
            ELTIndexedLogFacilityHelper helper = outputTable.getHelper();
            ELTMessage msg = helper.readFromByteArray( wireMessage, protocolVersion );
            if( null != msg )
            {
                helper.setNonMetadataFields( msg, nonMetadataFields );
                msg.setAppProtocolVersion( protocolVersion );

                msg.setFieldValue(
                    16582,
                    ELTLogTimestampFormat.formatNanosSinceEpochLocal( timestampNanos ) );
                msg.getFieldValue( 16577 ).setNanosSinceEpoch( timestampNanos );
            }
            return msg;
        }
        catch( Exception e )
        {
            // Logs both byte arrays, then rethrows unchecked exceptions unchanged and wraps
            // checked ones in IllegalStateException.
            ELTSystem
                .getLogFacility()
                .error()
                .write(
                    0,
                    new Object[]{"Cannot parse message from DB. Wire message: [", wireMessage,
                        "]. Non metadata fields: [", nonMetadataFields, "]. Reason: ", e} );
            if( e instanceof RuntimeException )
                throw (RuntimeException)e;

            throw new IllegalStateException( e );
        }
    }

    /**
     * Returns values of extra fields if any
     * 
     * @param table
     *          table to format message for
     * @param msg
     *          message to format
     * @return array with extra fields or null. Null values inside array represent fields that are missing
     * @throws ELTFdbException
     */
    static String[] getExtraStringFieldValues( IELTFdbTable table, ELTMessage msg )
        throws ELTFdbException
    {
        int[] extraStringFieldTags = table.getConfig().getStringFieldsTags();
        if( extraStringFieldTags == null || extraStringFieldTags.length < 1 )
            return null;

        // Position i of the result matches tag i of the table config.
        String[] extraStringFieldValues = new String[extraStringFieldTags.length];
        for( int i = 0, len = extraStringFieldTags.length; i < len; ++i )
        {
            ELTValue value = msg.getFieldValueIfSet( extraStringFieldTags[i] );
            extraStringFieldValues[i] = value == null ? null : value.stringValue();
        }

        return extraStringFieldValues;
    }

    /**
     * Returns values of extra fields if any
     * 
     * @param table
     *          table to format message for
     * @param msg
     *          message to format
     * @return array with extra fields or null. Null values inside array represent fields that are missing
     * @throws ELTFdbException
     */
    static IELTFdbMessageTable.NumericFields getExtraNumericFieldValues(
        IELTFdbTable table, ELTMessage msg ) throws ELTFdbException
    {
        int[] extraNumericFieldTags = table.getConfig().getNumericFieldsTags();
        if( extraNumericFieldTags == null || extraNumericFieldTags.length < 1 )
            return null;

        // Returns the calling thread's shared buffer, refilled on each call, so its earlier
        // contents are overwritten.
        IELTFdbMessageTable.NumericFields result = numericFieldsHolder.get();
        result.ensureCapacity( extraNumericFieldTags.length );
        for( int i = 0, len = extraNumericFieldTags.length; i < len; ++i )
        {
            ELTValue value = msg.getFieldValueIfSet( extraNumericFieldTags[i] );
            // Date and time values are stored as long nanos, other set values as doubles and unset
            // tags as null.
            if( value != null )
                if( Value.isNanosRepresentation( value.type() ) )
                    result.setLong( i, value.getNanosSinceEpoch() );
                else
                    result.setDouble( i, value.doubleValue() );
            else
                result.setNull( i );
        }

        return result;
    }

    /**
     * Reads from the pending table with a sending queue, otherwise from the out table.
     */
    @Override
    public Map<String, Integer> getLastRoutedMessageIdPerConnectionMap(
        ELTConnectionName orderConnectionName ) throws PersistentStorageException
    {
        return ( useSendingQueue_ ? pendingTable_ : outTable_ )
            .getLastRoutedMessageIdPerConnectionMap();
    }

    @Override
    public IntToIntHashMap getLastRoutedMessageIdPerOrderManagerId(
        ELTConnectionName orderConnectionName ) throws PersistentStorageException
    {
        return ( useSendingQueue_ ? pendingTable_ : outTable_ )
            .getLastRoutedMessageIdPerOrderManagerId();
    }

    @Override
    public LongToIntHashMap getMessageCountPerOrderMap(
        ELTConnectionName orderConnectionName, int orderManagerId, int upToRouterMsgId )
        throws PersistentStorageException
    {
        final int MAP_SIZE = 10000;//estimation
        LongToIntHashMap result = new LongToIntHashMap( MAP_SIZE );

        // Counts from the in table and from the pending or out table are added into one map.
        inTable_.populateMessageCountPerOrderMap( result, orderManagerId, upToRouterMsgId );
        ( useSendingQueue_ ? pendingTable_ : outTable_ ).populateMessageCountPerOrderMap(
            result, orderManagerId, upToRouterMsgId );

        return result;
    }

    /**
     * The result is always a new array, empty when the table reports no rejects, and each entry is
     * parsed with the connection's protocol version.
     */
    @Nonnull
    public ELTMessage[] getNonProcessedSystemRejectMessages(
        IELTConnectionConfig connectionConfig, int messageIdBase )
        throws PersistentStorageException
    {
        ELTFdbMessageData[] rejects =
            inTable_.getNonProcessedSystemRejectMessages( messageIdBase );
        ELTMessage[] result = new ELTMessage[rejects.length];
        for( int i = 0; i < result.length; i++ )
        {
            ELTFdbMessageData data = rejects[i];
            result[i] =
                convertToMsg( inTable_, connectionConfig.getProtocolVersion(),
                    data.getTimestamp(), data.getWireMessage(), data.getNonMetadataFields() );
        }
        return result;
    }

    @Override
    public int replaceMessage( ELTConnectionName connName, ELTMessage newMessage, boolean retainOriginalMessage )
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Vector<ELTMessage> readReplacedMessages( ELTConnectionName name, String filter,
        String protocolVersion ) throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Flag 1 reads the in table, 0 the pending table with a sending queue or else the out table;
     * any other value throws.
     */
    @Override
    public void populateClOrdIDtoTransactionIdMap( ELTConnectionName connectionName,
        int sentReceivedFlag, ObjectToLongHashMap<String> result, ILongCollection outKnownTransactionIds )
        throws PersistentStorageException
    {
        if( sentReceivedFlag == 1 )
        {
            inTable_.populateClOrdIDtoTransactionIdMap( outKnownTransactionIds, result );
        }
        else if( sentReceivedFlag == 0 )
        {
            ( useSendingQueue_ ? pendingTable_ : outTable_ ).populateClOrdIDtoTransactionIdMap(
                outKnownTransactionIds, result );
        }
        else
        {
            throw new IllegalArgumentException( "Incorrect value for sentReceivedFlag = "
                + sentReceivedFlag );
        }
    }


    /**
     * Each cleaned-order message carries a range string in HIFREQ_CLEANING_RANGES_FIELD_TAG, and
     * every id in those ranges is added to the output collection.
     */
    @Override
    public void populateCleanedOrderIds( ELTConnectionName name, int orderManagerId,
        @Nonnull ILongCollection outKnownTransactionIds ) throws PersistentStorageException
    {
        ELTFdbMessageData[] cleanedMessages = inTable_.getCleanedOrderIdMessages( orderManagerId );
        String protocolVersion = ELTEngineUtil.getProtocolVersion( name );

        for( int i = 0; i < cleanedMessages.length; i++ )
        {
            ELTFdbMessageData data = cleanedMessages[i];
            ELTMessage msg =
                convertToMsg( inTable_, protocolVersion, data.getTimestamp(),
                    data.getWireMessage(), data.getNonMetadataFields() );
            LongSetToRangesAlt.fromString(
                msg.getStringFieldValue( ELTEngineDefs.HIFREQ_CLEANING_RANGES_FIELD_TAG ) ).fillLongCollection(
                outKnownTransactionIds );
        }
    }

    /**
     * Starts from every table and removes some by flag bits. The in table goes when 0x80 and 0x200
     * are both set. With a sending queue, pending goes on 0x40 and out on 0x10 plus 0x20; without
     * one, out goes only on 0x10, 0x20 and 0x100 together. Example: 0x30 with a queue leaves in
     * and pending, without a queue all tables stay.
     */
    private Set<IELTFdbMessageTable> getTablesForFlags( int flags )
    {
        Set<IELTFdbMessageTable> tables = new HashSet<IELTFdbMessageTable>();
        tables.add( inTable_ );
        tables.add( outTable_ );
        if( useSendingQueue_ )
            tables.add( pendingTable_ );

        if( ( flags & 0x80 ) == 0x80
            && ( flags & 0x200 ) == 0x200 )
            tables.remove( inTable_ );
        if( useSendingQueue_ )
        {
            if( ( flags & 0x40 ) == 0x40 )
                tables.remove( pendingTable_ );
            if( ( flags & 0x10 ) == 0x10
                && ( flags & 0x20 ) == 0x20 )
                tables.remove( outTable_ );
        }
        else
        if( ( flags & 0x10 ) == 0x10
            && ( flags & 0x20 ) == 0x20
            && ( flags & 0x100 ) == 0x100 )
            tables.remove( outTable_ );
        return tables;
    }

    /**
     * Merges several table iterators into one stream ordered by field 16589: hasNext keeps one
     * parsed message per table and next hands out the smallest, emptying its slot. tables and
     * iterators must be aligned by index.
     */
    private static class MessageLogIterator implements IELTMessageLogIterator
    {
        private final ArrayList<IELTFdbMessageTableIterator> iterators;
        private final List<IELTFdbMessageTable> tables;
        private final String protocolVersion;
        ELTMessage[] readMessages;

        public MessageLogIterator( ArrayList<IELTFdbMessageTableIterator> iterators,
            List<IELTFdbMessageTable> tables, String protocolVersion )
        {
            this.iterators = iterators;
            this.tables = tables;
            this.protocolVersion = protocolVersion;
            readMessages = new ELTMessage[this.iterators.size()];
        }

        /**
         * Close failures are logged as warnings so that every iterator still gets closed.
         */
        @Override
        public void finish()
        {
            for( IELTFdbMessageTableIterator iterator : iterators )
            {
                try
                {
                    iterator.close();
                }
                catch( Exception e )
                {
                    ELTSystem.getLogFacility().warning().write( e );
                }
            }
        }

        /**
         * Fills only empty slots, so a buffered message is not lost when hasNext is called twice
         * in a row.
         */
        @Override
        public boolean hasNext() throws PersistentStorageException
        {
            try
            {
                // return true if at least one underlying iterator has data
                boolean hasNext = false;
                int iteratorsSize = iterators.size();
                for( int i = 0; i < iteratorsSize; ++i )
                {
                    if( readMessages[i] == null )
                    {
                        IELTFdbMessageTableIterator iterator = iterators.get( i );
                        if( iterator.next() )
                        {
                            ELTMessage msg =
                                convertToMsg( tables.get( i ), protocolVersion,
                                    iterator.getTimestamp(), iterator.getWireMessage(),
                                    iterator.getNonMetadataFields() );
                            readMessages[i] = msg;
                            hasNext = true;
                        }
                    }
                    else
                        hasNext = true;
                }
                return hasNext;
            }
            catch( Exception e )
            {
                if( e instanceof PersistentStorageException )
                    throw (PersistentStorageException)e;

                throw new PersistentStorageException( e );
            }
        }

        /**
         * Callers must get true from hasNext first, or the index stays -1 and the access throws;
         * ties keep the earlier table.
         */
        @Override
        public ELTMessage next() throws PersistentStorageException
        {
            // pick the buffered message with the lowest id
            int msgToReturnIndex = -1;
            for( int i = 0; i < tables.size(); ++i )
            {
                ELTMessage msg = readMessages[i];
                if( msg != null )
                {
                    if( msgToReturnIndex == -1 )
                        msgToReturnIndex = i;
                    else
                    {
                        ELTMessage readyMsg = readMessages[msgToReturnIndex];
                        if( msg.getFieldValue( 16589 ).intValue() < readyMsg
                            .getFieldValue( 16589 ).intValue() )
                            msgToReturnIndex = i;
                    }
                }
            }
            ELTMessage msg = readMessages[msgToReturnIndex];
            readMessages[msgToReturnIndex] = null;
            return msg;
        }
    }

    /**
     * Hook used by createMessageIterator: accept runs on raw rows before parsing, and
     * postprocessMessage on each message that is kept.
     */
    private static interface IMessageProcessor
    {
        boolean accept( IELTFdbMessageTableIterator iterator );

        void postprocessMessage( ELTMessage msg, IELTFdbMessageTableIterator original );
    }

    /**
     * Lets a read narrow the native filter and supply a row processor, given the chosen tables
     * with the in table first.
     */
    private static interface IGetMessagesController
    {
        void adjustFileDbFilter( List<IELTFdbMessageTable> tables,
            ELTFdbMessageTableFilter tableFilter ) throws PersistentStorageException;

        IMessageProcessor getMessageProcessor( List<IELTFdbMessageTable> tables )
            throws PersistentStorageException;
    }

    /**
     * Turns an expression into filter conditions: only AND joins are allowed, NOT only for one
     * operation code, and each element goes to the converter for its field type.
     */
    private class BoolExprToNativeFileDbFilterVisitor extends RecursiveExprVisitor
    {

        private final ELTFdbMessageTableFilter tableFilter;

        public BoolExprToNativeFileDbFilterVisitor( ELTFdbMessageTableFilter tableFilter )
        {
            this.tableFilter = tableFilter;
        }

        /**
         * Only AND is passed on to the recursive walk; any other boolean operation throws.
         */
        @Override
        public void visit( IBooleanOperation operation )
        {
            if( operation instanceof AndBooleanOperation )
                super.visit( operation );
            else
                throw new IllegalArgumentException( "OR operation is not supported" );

        }

        @Override
        public void visit( BoolExpr boolExpr )
        {
            // A negated sub-expression throws before its children are visited.
            if( boolExpr.getHasNotOperation() )
                throw new IllegalArgumentException( "NOT operation is not supported" );
            super.visit( boolExpr );
        }

        public void visit( BoolExprElement element )
        {
            // NOT passes only for the operation code tested here; the IN case below is the only
            // branch that reads the NOT flag, using it to choose a not-in filter.
            if( element.getHasNotOperation() && element.getOperation()
                != '\u8712' )
                throw new IllegalArgumentException( "NOT operation is not supported" );

            IField fieldLhs = element.getLeftArgAsField();

            //find appropriate converter
            BoolExprElementToNativeFileDbFilterConverter converter =
                getConverter( element, fieldLhs );

            // The field's identifier is used as its name for the known-name check and the field id
            // lookup.
            String fieldName = (String)fieldLhs.getIdentifier();

            switch( element.getOperation() )
            {
                case BoolExpr.EQ_OP :
                    converter
                        .convertEqBoolExprElement( element.getRightArg(), tableFilter, fieldName );
                    break;
                case BoolExpr.LT_OP :
                    converter
                        .convertLtBoolExprElement( element.getRightArg(), tableFilter, fieldName );
                    break;
                case BoolExpr.GT_OP :
                    converter
                        .convertGtBoolExprElement( element.getRightArg(), tableFilter, fieldName );
                    break;
                case BoolExpr.NE_OP :
                    converter
                        .convertNeBoolExprElement( element.getRightArg(), tableFilter, fieldName );
                    break;
                case BoolExpr.EQ_IC_OP :
                    converter
                        .convertEqICBoolExprElement( element.getRightArg(), tableFilter,
                            fieldName );
                    break;
                case BoolExpr.IN_OP :
                    if( element.getHasNotOperation() )
                        converter.convertNotInBoolExprElement(
                            element.getRightArgAsList(), tableFilter, fieldName );
                    else
                        converter.convertInBoolExprElement( element.getRightArgAsList(),
                            tableFilter, fieldName );
                    break;
                case BoolExpr.GT_EQ_OP :
                    converter
                        .convertGteBoolExprElement( element.getRightArg(), tableFilter, fieldName );
                    break;
                case BoolExpr.LT_EQ_OP :
                    converter
                        .convertLteBoolExprElement( element.getRightArg(), tableFilter, fieldName );
                    break;
                case BoolExpr.IS_NULL_OP :
                    converter.convertIsNullBoolExprElement( tableFilter, fieldName );
                    break;
                default :
                    throw new IllegalArgumentException( BoolExpr
                        .getOperationString( element.getOperation() )
                        + " operation is not supported" );
            }
        }

        /**
         * LogTimestamp is matched by name first, then date-typed fields, then numeric ones, and
         * any other field uses the string converter; a field without metadata counts as a string.
         */
        private BoolExprElementToNativeFileDbFilterConverter getConverter(
            BoolExprElement element, Object lhs )
        {
            BoolExprElementToNativeFileDbFilterConverter converter;
            if( !IField.class.isInstance( lhs ) )
            {
                // only field references are supported on the left side
                throw new IllegalArgumentException();
            }

            boolean numeric = false;
            boolean date = false;
            IField fld = (IField)lhs;
            IFieldMetaData fieldMetaData = element.getLeftFieldMetaData();
            if( fieldMetaData != null )
            {
                numeric = ELTValue.canHaveNumericRepresentation( fieldMetaData.getType() );
                date = Value.isNanosRepresentation( fieldMetaData.getType() );
            }

            if( logTimestampFieldName.equals( (String)fld.getIdentifier() ) )
            {
                converter = logTimestampFilterConverter;
            }
            else if( date )
            {
                converter = timestampFilterConverter;
            }
            else if( numeric )
            {
                converter = numericFilterConverter;
            }
            else
            {
                converter = stringFilterConverter;
            }
            return converter;
        }

    }

    /**
     * Holds one handler per operation, set by the subclass constructor; each handler checks the
     * field name, resolves the field id through getFieldId and sets the condition on the filter.
     */
    private static abstract class BoolExprElementToNativeFileDbFilterConverter
    {
        private String[] fieldNames;

        protected SimpleArgOperationHandler eqOperationHandler_;
        protected SimpleArgOperationHandler neOperationHandler_;
        protected SimpleArgOperationHandler eqICOperationHandler_;
        protected SimpleArgOperationHandler gtOperationHandler_;
        protected SimpleArgOperationHandler gteOperationHandler_;
        protected SimpleArgOperationHandler ltOperationHandler_;
        protected SimpleArgOperationHandler lteOperationHandler_;
        protected ListArgOperationHandler inOperationHandler_;
        protected ListArgOperationHandler notInOperationHandler_;
        protected NoArgOperationHandler isNullOperationHandler_;

        /**
         * fieldNamePrefixes must be sorted, since checkFieldKnown binary-searches it.
         */
        protected BoolExprElementToNativeFileDbFilterConverter( String[] fieldNamePrefixes )
        {
            this.fieldNames = fieldNamePrefixes;

        }

        /**
         * Leaves the name list null, so checkFieldKnown accepts any field name.
         */
        protected BoolExprElementToNativeFileDbFilterConverter()
        {
        }

        /**
         * Throws for a name missing from the list; without a list every name passes.
         */
        private void checkFieldKnown( String fieldName ) throws IllegalArgumentException
        {
            if( fieldNames != null )
            {
                // fieldNames is sorted, so binary search is valid
                if( Arrays.binarySearch( fieldNames, fieldName ) < 0 )
                    throw new IllegalArgumentException( "Unknown field " + fieldName );
            }
        }

        /**
         * Generates FileDB table filter for equals query
         */
        public final void convertEqBoolExprElement( Object rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            eqOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        public final void convertNeBoolExprElement( Object rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            neOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        /**
         * Only the string converter assigns this handler; the numeric and timestamp converters
         * leave it null.
         */
        public final void convertEqICBoolExprElement( Object rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            eqICOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        public final void convertGtBoolExprElement( Object rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            gtOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        public final void convertGteBoolExprElement( Object rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            gteOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        public final void convertLtBoolExprElement( Object rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            ltOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        public final void convertLteBoolExprElement( Object rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            lteOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        /**
         * Generates FileDB table filter for in query
         */
        public void convertInBoolExprElement( @SuppressWarnings( "rawtypes" ) List rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            inOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        public void convertNotInBoolExprElement( @SuppressWarnings( "rawtypes" ) List rhs,
            ELTFdbMessageTableFilter tableFilter, String fieldName )
        {
            notInOperationHandler_.convert( rhs, tableFilter, fieldName );
        }

        public final void convertIsNullBoolExprElement( ELTFdbMessageTableFilter tableFilter,
            String fieldName )
        {
            isNullOperationHandler_.convert( tableFilter, fieldName );
        }

        /**
         * Maps a field name to its id in the table; subclasses read string or numeric ids.
         */
        protected abstract int getFieldId( String fieldName );

        /**
         * For IN and NOT IN lists; the name check runs before the list is converted.
         */
        protected abstract class ListArgOperationHandler
        {
            public void convert( @SuppressWarnings( "rawtypes" ) List rhs,
                ELTFdbMessageTableFilter tableFilter, String fieldName )
            {
                checkFieldKnown( fieldName );
                convertImpl( rhs, tableFilter, fieldName );
            }

            abstract void convertImpl( @SuppressWarnings( "rawtypes" ) List rhs,
                ELTFdbMessageTableFilter tableFilter, String fn ) throws IllegalArgumentException;
        }

        /**
         * For IS NULL, which has no operand.
         */
        protected abstract class NoArgOperationHandler
        {
            public void convert( ELTFdbMessageTableFilter tableFilter, String fieldName )
            {
                checkFieldKnown( fieldName );
                convertImpl( tableFilter, fieldName );
            }

            protected abstract void convertImpl( ELTFdbMessageTableFilter tableFilter, String fn )
                throws IllegalArgumentException;
        }

        /**
         * For single-operand operations: the operand must be a constant Value, and the name check
         * runs only after that test.
         */
        protected abstract class SimpleArgOperationHandler
        {
            public void convert( Object rhs, ELTFdbMessageTableFilter tableFilter, String fieldName )
            {
                if( Value.class.isInstance( rhs ) )
                {
                    //it's a constant
                    Value value = (Value)rhs;
                    checkFieldKnown( fieldName );
                    convertImpl( value, tableFilter, fieldName );
                }
                else
                {
                    //not a constant
                    throw new IllegalArgumentException( "Argument " + rhs + " is not constant" );
                }
            }

            protected abstract void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                String fn ) throws IllegalArgumentException;
        }
    }

    /**
     * Compares string fields using the toString text of each constant.
     */
    private static class BoolExprElementToNativeFileDbFilterStringConverter extends
        BoolExprElementToNativeFileDbFilterConverter
    {
        private IELTFdbMessageTable table;

        //for string field
        protected BoolExprElementToNativeFileDbFilterStringConverter( String[] fieldNamePrefixes,
            IELTFdbMessageTable table )
        {
            super( fieldNamePrefixes );

            eqOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) )
                        .setInValues( new String[]{rhs.toString()} );
                }
            };

            neOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) )
                        .setNotInValues( new String[]{rhs.toString()} );
                }
            };

            eqICOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) )
                        .setEqualsIgnoreCase( rhs.toString() );
                }
            };

            gtOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThan( rhs.toString() );
                }
            };

            gteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThanOrEqualTo( rhs.toString() );
                }
            };

            ltOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) )
                        .setLessThan( rhs.toString() );
                }
            };

            lteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) )
                        .setLessThanOrEqualTo( rhs.toString() );
                }
            };

            inOperationHandler_ = new ConstListArgOperationHandler()
            {
                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    String[] value )
                {
                    tableFilter.getStringFilterBuilder( fieldId ).setInValues( value );
                }
            };

            notInOperationHandler_ = new ConstListArgOperationHandler()
            {
                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    String[] value )
                {
                    tableFilter.getStringFilterBuilder( fieldId ).setNotInValues( value );
                }
            };

            isNullOperationHandler_ = new NoArgOperationHandler()
            {
                @Override
                protected void convertImpl( ELTFdbMessageTableFilter tableFilter, String fieldName )
                    throws IllegalArgumentException
                {
                    tableFilter.getStringFilterBuilder( getFieldId( fieldName ) ).setIsNull();
                }
            };
            // The table is assigned after the handlers, which call getFieldId only later, when a
            // filter is converted.
            this.table = table;
        }

        /**
         * Returns the string-field id from the in table passed in at construction.
         */
        @Override
        protected int getFieldId( String fn )
        {
            return table.getStringFieldId( fn );
        }

        /**
         * Turns a list of constants into a string array. Example: a two-constant list becomes a
         * two-element array of their texts; a non-constant entry throws.
         */
        private abstract class ConstListArgOperationHandler extends
            BoolExprElementToNativeFileDbFilterConverter.ListArgOperationHandler
        {
            @Override
            protected void convertImpl( @SuppressWarnings( "rawtypes" ) List rhs,
                ELTFdbMessageTableFilter tableFilter, String fieldName )
                throws IllegalArgumentException
            {
                String[] value = new String[rhs.size()];
                for( int i = 0; i < value.length; i++ )
                {
                    Object e = rhs.get( i );
                    if( !( e instanceof Value ) )
                        throw new IllegalArgumentException();

                    Value c = (Value)e;
                    value[i] = c.toString();
                }
                setFilterImpl( tableFilter, BoolExprElementToNativeFileDbFilterStringConverter.this
                    .getFieldId( fieldName ), value );
            }

            protected abstract void setFilterImpl( ELTFdbMessageTableFilter tableFilter,
                int fieldId, String[] vals );
        }

    }

    /**
     * Compares numeric fields as doubles, using the doubleValue of each constant.
     */
    private static class BoolExprElementToNativeFileDbFilterNumericConverter extends
        BoolExprElementToNativeFileDbFilterConverter
    {
        private IELTFdbMessageTable table;

        protected BoolExprElementToNativeFileDbFilterNumericConverter(
            String[] fieldNamePrefixes, IELTFdbMessageTable table )
        {
            super( fieldNamePrefixes );

            eqOperationHandler_ = new SimpleArgOperationHandler()
            {

                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setInValues( new double[]{getDoubleValue( rhs )} );
                }
            };

            neOperationHandler_ = new SimpleArgOperationHandler()
            {

                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setNotInValues( new double[]{getDoubleValue( rhs )} );
                }
            };

            gtOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThan( getDoubleValue( rhs ) );
                }
            };

            gteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThanOrEqualTo( getDoubleValue( rhs ) );
                }
            };

            ltOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThan( getDoubleValue( rhs ) );
                }
            };

            lteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThanOrEqualTo( getDoubleValue( rhs ) );
                }
            };

            inOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    double[] value )
                {
                    tableFilter.getDoubleNumericFilterBuilder( fieldId ).setInValues( value );
                }
            };

            notInOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    double[] value )
                {
                    tableFilter.getDoubleNumericFilterBuilder( fieldId ).setNotInValues( value );
                }
            };

            isNullOperationHandler_ = new NoArgOperationHandler()
            {
                @Override
                protected void convertImpl( ELTFdbMessageTableFilter tableFilter, String fieldName )
                    throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) ).setIsNull();
                }
            };
            this.table = table;
        }

        /**
         * Leaves table unset, so a subclass using this constructor must override getFieldId; no
         * name list is checked.
         */
        protected BoolExprElementToNativeFileDbFilterNumericConverter()
        {
            eqOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setInValues( new double[]{getDoubleValue( rhs )} );
                }
            };

            neOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setNotInValues( new double[]{getDoubleValue( rhs )} );
                }
            };

            gtOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThan( getDoubleValue( rhs ) );
                }
            };

            gteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThanOrEqualTo( getDoubleValue( rhs ) );
                }
            };

            ltOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThan( getDoubleValue( rhs ) );
                }
            };

            lteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThanOrEqualTo( getDoubleValue( rhs ) );
                }
            };

            inOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    double[] value )
                {
                    tableFilter.getDoubleNumericFilterBuilder( fieldId ).setInValues( value );
                }
            };

            notInOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    double[] value )
                {
                    tableFilter.getDoubleNumericFilterBuilder( fieldId ).setNotInValues( value );
                }
            };

            isNullOperationHandler_ = new NoArgOperationHandler()
            {
                @Override
                protected void convertImpl( ELTFdbMessageTableFilter tableFilter, String fieldName )
                    throws IllegalArgumentException
                {
                    tableFilter.getDoubleNumericFilterBuilder( getFieldId( fieldName ) ).setIsNull();
                }
            };
        }

        /**
         * Subclasses can override this to change how constants become doubles, both single
         * operands and IN list entries.
         */
        protected double getDoubleValue( Value rhs )
        {
            return rhs.doubleValue();
        }

        @Override
        protected int getFieldId( String fn )
        {
            return table.getNumericFieldId( fn );
        }

        private abstract class ConstListArgOperationHandler extends
            BoolExprElementToNativeFileDbFilterConverter.ListArgOperationHandler
        {
            @Override
            protected void convertImpl( @SuppressWarnings( "rawtypes" ) List rhs,
                ELTFdbMessageTableFilter tableFilter, String fieldName )
                throws IllegalArgumentException
            {
                double[] value = new double[rhs.size()];
                for( int i = 0; i < value.length; i++ )
                {
                    Object e = rhs.get( i );
                    if( !( e instanceof Value ) )
                        throw new IllegalArgumentException( "Argument " + e + " is not constant" );

                    value[i] = getDoubleValue( (Value)e );
                }
                setFilterImpl( tableFilter, BoolExprElementToNativeFileDbFilterNumericConverter.this
                    .getFieldId( fieldName ), value );
            }

            protected abstract void setFilterImpl( ELTFdbMessageTableFilter tableFilter,
                int fieldId, double[] vals );
        }
    }

    /**
     * Limits a fill read to rows of type ELT.MSGTYPE_EXECUTION_REPORT with a positive value in the
     * field named by tag 32, inside optional time bounds. Rows that are cancels, or whose id
     * another row references, are then dropped or flagged.
     */
    private static class GetFillMessagesController implements IGetMessagesController
    {
        private final long startTime;
        private final long endTime;
        /**
         * From allowOnlyActiveFills: when true non-candidates are dropped, when false they are
         * kept and flagged.
         */
        private final boolean useExecFilter;
        /**
         * Tag set on each returned message with the candidate result; a negative value skips
         * flagging.
         */
        private final int fillFlagFieldId;

        public GetFillMessagesController( long startTime, long endTime, boolean useExecFilter,
            int fillFlagFieldId )
        {
            this.startTime = startTime;
            this.endTime = endTime;
            this.useExecFilter = useExecFilter;
            this.fillFlagFieldId = fillFlagFieldId;
        }

        @Override
        public void adjustFileDbFilter( List<IELTFdbMessageTable> tables,
            ELTFdbMessageTableFilter tableFilter ) throws PersistentStorageException
        {
            // Field indexes come from the in table, which createMessageIterator puts at position
            // 0.
            String msgTypeField = ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_MESSAGE_TYPE];
            String lastQtyField = ELTUtilityFunctions.getFieldByTag( 32 );

            IELTFdbMessageTable inTable = tables.get( 0 );
            int msgTypeFieldIdx = getStringFieldIndex( inTable, msgTypeField ); // string
            int lastQtyFieldIdx = getNumericFieldIndex( inTable, lastQtyField ); // numerical

            tableFilter.setStringFieldFilter( msgTypeFieldIdx,
                new String[]{ELT.MSGTYPE_EXECUTION_REPORT} );
            tableFilter.getDoubleNumericFilterBuilder( lastQtyFieldIdx ).setGreaterThan( 0.0 );
            // A time of 0 or less leaves that side of the window open.
            if( startTime > 0 )
                tableFilter.setStartingTime( startTime );
            if( endTime > 0 )
                tableFilter.setEndingTime( endTime );
        }

        /**
         * Builds the processor after a full pre-scan of every chosen table, so the reference set
         * is complete before the first row is judged.
         */
        @Override
        public IMessageProcessor getMessageProcessor(
            List<IELTFdbMessageTable> tables ) throws PersistentStorageException
        {
            String execIdField = ELTMessageLogTable.TBL_FINDFILLS_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_FINDFILLS_EXEC_ID];
            String execRefIDField = ELTMessageLogTable.TBL_FINDFILLS_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_FINDFILLS_EXEC_REF_ID]; // exec ref id
            String execTransTypeField = ELTMessageLogTable.TBL_FINDFILLS_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_FINDFILLS_EXEC_TRANS_TYPE];
            String execTypeField = ELTMessageLogTable.TBL_FINDFILLS_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_FINDFILLS_EXEC_TYPE];

            // Every non-null ref id found in the chosen tables.
            Set<String> execRefIDs = new HashSet<String>();

            for( IELTFdbMessageTable table : tables )
            {
                int execRefIdFieldIdx = getStringFieldIndex( table, execRefIDField ); // string
                // This pass uses getMessages without the filter built for the read.
                IELTFdbMessageTableIterator itr = table.getMessages();

                try
                {
                    while( itr.next() )
                    {
                        String execRefId = itr.getStringField( execRefIdFieldIdx );

                        if( execRefId != null )
                            execRefIDs.add( execRefId );
                    }
                }
                finally
                {
                    itr.close();
                }
            }

            IELTFdbMessageTable inTable = tables.get( 0 );
            // The exec id and the two type fields are resolved in the in table only.
            final int execIdFieldIdx = getStringFieldIndex( inTable, execIdField ); // string
            final int eTransTypeFieldIdx = getNumericFieldIndex( inTable, execTransTypeField ); // numerical
            final int execTypeFieldIdx = getNumericFieldIndex( inTable, execTypeField ); // numerical

            return new IMessageProcessor()
            {
                @Override
                public boolean accept( IELTFdbMessageTableIterator iterator )
                {
                    // With the exec filter off every row is accepted and only flagged later.
                    return useExecFilter ? isFillCandidate( iterator ) : true;
                }

                @Override
                public void postprocessMessage( ELTMessage msg,
                    IELTFdbMessageTableIterator original )
                {
                    if( fillFlagFieldId >= 0 )
                    {
                        // With the exec filter on, only candidates reach this point, so the flag
                        // is simply true.
                        boolean isAFill = useExecFilter ? true : isFillCandidate( original );
                        msg.setFieldValue( fillFlagFieldId, isAFill );
                    }
                }

                private boolean isFillCandidate( IELTFdbMessageTableIterator iterator )
                {
                    // Numeric fields come back as doubles and are cast to char to compare with the
                    // char constants.
                    char origExecTransType =
                        (char)iterator.getNumericFieldAsDouble( eTransTypeFieldIdx );
                    char origExecType =
                        (char)iterator.getNumericFieldAsDouble( execTypeFieldIdx );
                    // A row is a candidate unless its transaction type equals
                    // ELT.EXECTRANSTYPE_CANCEL or its exec type is a trade cancel, and its id must
                    // not be referenced by another message. A missing id keeps the row.
                    boolean isCandidate =
                        ELT.EXECTRANSTYPE_CANCEL != origExecTransType
                            && ELT.EXECTYPE_TRADE_CANCEL != origExecType;

                    if( isCandidate )
                    {
                        String execID = iterator.getStringField( execIdFieldIdx );
                        // Example: a row with exec id X2 is dropped or flagged false when any
                        // scanned row has ref id X2.
                        isCandidate =
                            null == execID || !execRefIDs.contains( execID );
                    }

                    return isCandidate;
                }
            };
        }

        /**
         * A negative id means the table does not index the field, which becomes a
         * PersistentStorageException naming it.
         */
        private static int getStringFieldIndex( IELTFdbMessageTable table, String fieldName )
            throws PersistentStorageException
        {
            int idx = table.getStringFieldId( fieldName );
            if( idx < 0 )
                throw new PersistentStorageException(
                    "FileDB is not configured to have indexed string field " + fieldName );

            return idx;
        }

        private static int getNumericFieldIndex( IELTFdbMessageTable table, String fieldName )
            throws PersistentStorageException
        {
            int idx = table.getNumericFieldId( fieldName );
            if( idx < 0 )
                throw new PersistentStorageException(
                    "FileDB is not configured to have indexed numeric field " + fieldName );

            return idx;
        }
    }

    /**
     * Compares date and time fields as long nanoseconds since epoch.
     */
    private static class BoolExprElementToNativeFileDbFilterTimestampConverter extends
        BoolExprElementToNativeFileDbFilterConverter
    {
        private IELTFdbMessageTable table;

        protected BoolExprElementToNativeFileDbFilterTimestampConverter(
            String[] fieldNamePrefixes, IELTFdbMessageTable table )
        {
            super( fieldNamePrefixes );

            eqOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setInValues( new long[]{getLongValue( rhs )} );
                }
            };

            neOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setNotInValues( new long[]{getLongValue( rhs )} );
                }
            };

            gtOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThan( getLongValue( rhs ) );
                }
            };

            gteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThanOrEqualTo( getLongValue( rhs ) );
                }
            };

            ltOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThan( getLongValue( rhs ) );
                }
            };

            lteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThanOrEqualTo( getLongValue( rhs ) );
                }
            };

            inOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    long[] value )
                {
                    tableFilter.getLongNumericFilterBuilder( fieldId ).setInValues( value );
                }
            };

            notInOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    long[] value )
                {
                    tableFilter.getLongNumericFilterBuilder( fieldId ).setNotInValues( value );
                }
            };

            isNullOperationHandler_ = new NoArgOperationHandler()
            {
                @Override
                protected void convertImpl( ELTFdbMessageTableFilter tableFilter, String fieldName )
                    throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) ).setIsNull();
                }
            };
            this.table = table;
        }

        /**
         * Used by subclasses that resolve field ids themselves
         */
        protected BoolExprElementToNativeFileDbFilterTimestampConverter()
        {
            // Same handlers as the other constructor; field ids and values come from methods a
            // subclass may override.
            eqOperationHandler_ = new SimpleArgOperationHandler()
            {

                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setInValues( new long[]{getLongValue( rhs )} );
                }
            };

            neOperationHandler_ = new SimpleArgOperationHandler()
            {

                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setNotInValues( new long[]{getLongValue( rhs )} );
                }
            };

            gtOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThan( getLongValue( rhs ) );
                }
            };

            gteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setGreaterThanOrEqualTo( getLongValue( rhs ) );
                }
            };

            ltOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThan( getLongValue( rhs ) );
                }
            };

            lteOperationHandler_ = new SimpleArgOperationHandler()
            {
                @Override
                protected void convertImpl( Value rhs, ELTFdbMessageTableFilter tableFilter,
                    String fieldName ) throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) )
                        .setLessThanOrEqualTo( getLongValue( rhs ) );
                }
            };

            inOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    long[] value )
                {
                    tableFilter.getLongNumericFilterBuilder( fieldId ).setInValues( value );
                }
            };

            notInOperationHandler_ = new ConstListArgOperationHandler()
            {

                @Override
                protected void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                    long[] value )
                {
                    tableFilter.getLongNumericFilterBuilder( fieldId ).setNotInValues( value );
                }
            };

            isNullOperationHandler_ = new NoArgOperationHandler()
            {
                @Override
                protected void convertImpl( ELTFdbMessageTableFilter tableFilter, String fieldName )
                    throws IllegalArgumentException
                {
                    tableFilter.getLongNumericFilterBuilder( getFieldId( fieldName ) ).setIsNull();
                }
            };
        }

        /**
         * The LogTimestamp converter overrides this to parse the value's text instead.
         */
        protected long getLongValue( Value rhs )
        {
            return PackageFriend.Value_getNanosSinceEpoch( rhs );
        }

        @Override
        protected int getFieldId( String s )
        {
            return table.getNumericFieldId( s );
        }

        /**
         * A non-constant list entry throws; the others become nanos through getLongValue.
         */
        private abstract class ConstListArgOperationHandler extends
            BoolExprElementToNativeFileDbFilterConverter.ListArgOperationHandler
        {
            @Override
            protected void convertImpl( @SuppressWarnings( "rawtypes" ) List rhs,
                ELTFdbMessageTableFilter tableFilter, String fieldName )
                throws IllegalArgumentException
            {
                long[] value = new long[rhs.size()];
                for( int i = 0; i < value.length; i++ )
                {
                    Object timeValue = rhs.get( i );
                    if( !( timeValue instanceof Value ) )
                        throw new IllegalArgumentException( "Argument " + timeValue
                            + " is not constant" );

                    value[i] = getLongValue( (Value)timeValue );
                }
                setFilterImpl( tableFilter, BoolExprElementToNativeFileDbFilterTimestampConverter.this
                    .getFieldId( fieldName ), value );
            }

            protected abstract void setFilterImpl( ELTFdbMessageTableFilter tableFilter, int fieldId,
                long[] vals );
        }
    }

    /**
     * Loads the next page of outgoing messages after the given message: ids from its own id plus
     * one up to ELTEngineUtil.getMaxMessageId of that id, at most partialLoadPageSize per call.
     * Returns 1 when more remain, else 0; field 16576 of the message names the connection.
     */
    public final int retrieve( Object obj, Collection collection, int partialLoadPageSize )
        throws PersistentStorageException
    {
        ELTMessage msg = (ELTMessage)obj;
        ELTConnectionName connectionName =
            new ELTConnectionName( msg.getFieldValue( 16576 ).stringValue() );
        boolean hasMoreMessages =
            readMessagesBounded( connectionName, 0,
                msg.connectionMsgId() + 1, ELTEngineUtil.getMaxMessageId( msg
                    .connectionMsgId() ), null, msg.protocolVersion(), collection,
                partialLoadPageSize );
        // The merge runs over the whole collection after the page is added, using the connection's
        // own sending-queue setting.
        if( !ELTEngineUtil.getUseSendingQueue( connectionName ) )
            ELTLogFacilityUtil.mergePendingAndSentMessages( collection );

        return hasMoreMessages ? 1 : 0;
    }

    /**
     * Nothing is stored by this call.
     */
    public final void persistObject( Object obj )
    {
        //do nothing
    }
}
