package com.zalrizo.report.external;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.IRPTStateQueryWrapper;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTErrorEvent;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.record.query.RPTRecordsStateQuery;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.CaseInsensitiveTreeSet;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Adapter that fetches and emits all records of a specified database table.
 * Tries to refresh periodically using the specified poll interval.
 *
 *
 * @see IRPTEventAdapter
 */
public class RPTDBTableAdapter extends RPTExternalAdapter {

    /**
     * Records are sent to the listener in batches of roughly this size. The database feed sends a
     * batch once the pending list holds more than this many records.
     */
    private static final int BATCH_SIZE = 1000;

    private boolean simulate = false;
    private SQLdb database;
    private String tableName;
    private SQLdb.BatchMappingContext mappingContext;
    private String whereClause;
    private String groupByClause;
    private String havingClause;
    private String orderByClause;
    private IFieldsMetaData fieldsMetaData;
    private IRPTRecordContext recordContext;
    private IRPTEventContext eventContext;
    /** Poll interval used to read data from the database table in milliseconds. */
    private int pollInterval;
    private String selectFields;
    private boolean allowNulls;
    private boolean useFieldNames;
    private String[] identifierFields;
    private long latencyMillis;


    /**
     * Creates simulating raw data database adapter.
     *
     * @param whereClause where clause
     * @param fieldsMetaData metadata describing the fields and their possible values
     * @exception RPTElementStructureException if the structure of the element to be
     *            created is not valid
     */
    public RPTDBTableAdapter(RPTExternalAdapterSpec spec, String whereClause,
            IFieldsMetaData fieldsMetaData)
            throws RPTElementStructureException {

        // Simulation mode has no database, table or poll interval. With pollInterval at 0,
        // checkSubscribed() is false, so the simulator sends every record whether or not the
        // listener is still added.
        super(spec);
        this.simulate = true;
        this.whereClause = whereClause;
        this.fieldsMetaData = fieldsMetaData;
        this.recordContext = createRecordContext(this.fieldsMetaData);
        this.eventContext = createEventContext();
        this.allowNulls = false;
        this.useFieldNames = false;
    }


    public RPTDBTableAdapter(RPTExternalAdapterSpec spec, SQLdb database,
            String selectFields, String tableName, String whereClause,
            String groupByClause, String havingClause, String orderByClause,
            int pollInterval, boolean allowNulls, boolean useFieldNames, String identifierFieldList,
            IFieldsMetaData fieldsMetaData)
            throws RPTElementStructureException {

        super(spec);

        this.database = database;
        this.tableName = UtilityFunctions.adjustForGlobalNameSpace(tableName);
        this.mappingContext = new SQLdb.BatchMappingContext();

        // Note: no checks of a function usage in where, group by and having
        // parameters are done.
        this.whereClause = whereClause;
        this.groupByClause = groupByClause;
        this.havingClause = havingClause;
        this.orderByClause = orderByClause;
        this.pollInterval = pollInterval;

        this.fieldsMetaData = fieldsMetaData;
        this.recordContext = createRecordContext(this.fieldsMetaData);
        this.eventContext = createEventContext();
        this.selectFields = selectFields;
        this.allowNulls = allowNulls;
        this.useFieldNames = useFieldNames;

        // A comma-separated list of column names whose values build each record identifier. When
        // it is null, identifierFields stays null and records keep their counter identifiers.
        if (identifierFieldList != null) {
            this.identifierFields = UtilityFunctions.getTokens(identifierFieldList, ",");
        }

        // Artificial delay before each database read, taken from the "uatDbAdapterLatency" system
        // property. It applies only when RunningProfile.isConfigurationChecked() is true.
        // Long.getLong gives null when the property is absent or not a number, and the delay is
        // then 0.
        Long latency = Long.getLong("uatDbAdapterLatency");
        this.latencyMillis =
            RunningProfile.isConfigurationChecked() && (latency != null) ?
                latency.longValue() : 0;
    }


    /**
     * Creates and returns a record context using the fields metadata
     * initialized by this adapter.
     */
    protected static IRPTRecordContext createRecordContext(IFieldsMetaData fmd) {
        // The order of the ids fixes the field order in the record context; types[i] always
        // belongs to ids[i].
        Object[] ids = fmd.getAllFieldIds();
        int[] types = new int[ids.length];

        for (int i = 0; i < ids.length; i++) {
            types[i] = fmd.getFieldMetaDataById(ids[i]).getType();
        }

        return new RPTRecordContext(ids, types);
    }


    protected IRPTEventContext createEventContext() {
        return new RPTRecordEventContext(getRecordContext());
    }


    /**
     * Returns the record context of this adapter.
     * Returned record context may be used by clients in their internal
     * record representation.
     *
     * @return the record context of this adapter
     */
    protected IRPTRecordContext getRecordContext() {
        return this.recordContext;
    }


    /* (non-Javadoc)
     * @see com.zalrizo.report.IRPTEventAdapter#getEventContext()
     */
    public IRPTEventContext getEventContext() {
        return this.eventContext;
    }


    /**
     * Adds the listener and starts sending records with the given query.
     * Note: the query should be checked for compatibility before this call.
     */
    public synchronized void requestState(IRPTEventListener listener,
            IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException {

        if (simulate) {
            new SimulatorDataFeed(listener, query).start();
        } else {
            Feed feed;
            // A null or empty select list reads the metadata fields ("*"-style). Any other value
            // is used verbatim as the SELECT list.
            if ((selectFields == null) || (selectFields.length() == 0)) { // * aka Table Feed
                feed = new DatabaseTableFeed(listener);
            } else { // Query Feed
                feed = new DatabaseTableQueryFeed(listener);
            }
            // init must come before startThread so that run() already sees the query.
            feed.init(query);
            startThread(feed);
            // The first read runs at once. Later reads are scheduled only for a positive poll
            // interval.
            if (pollInterval > 0) {
                scheduleFeed(feed);
            }
        }
    }


    /**
     * Returns true if this adapter is subscribed, meaning it will implicitly monitor for state refresh events.
     *
     * @return true if subscribed.
     */
    protected boolean checkSubscribed() {
        return pollInterval > 0;
    }


    /**
     * Starts the thread with the specified <code>Runnable</code> target.
     *
     * @param runnable the <code>Runnable</code> target
     */
    private void startThread(Runnable runnable) {
        new Thread(runnable, tableName).start();
    }


    /**
     * Schedules the specified <code>Feed</code> for re-execution at fixed poll interval.
     *
     * @param databaseTableFeed the feed
     */
    private void scheduleFeed(final Feed databaseTableFeed) {
        TimerTask task = new TimerTask() {
            protected void onTimerEvent() {
                // No need to continue pooling if the corresponding listener is no more added.
                if (!containsListener(databaseTableFeed.getListener())) {
                    cancel();
                    return;
                }
                // The feed is re-run with the query it was started with.
                startThread(databaseTableFeed);
            }
        };

        // The first repeat comes one interval after scheduling, then one every interval. Each tick
        // starts a new thread on the same feed. run() is synchronized on the feed, so a tick that
        // overlaps a slow read waits for it instead of running alongside it.
        GlobalSystem.getTimer().schedule(task, pollInterval, pollInterval);
    }


    /**
     * Throws when a configured identifier field is not among the result columns. The check is
     * skipped when no identifier fields are set.
     */
    protected synchronized void checkRecordIdFields(ResultSet rs,
            Set<String> columnNames) throws SQLException {
        if ((identifierFields == null) || (identifierFields.length <= 0)) {
            return;
        }
        Set<String> invalid = new HashSet<String>();
        for (int i = 0; i < identifierFields.length; i++) {
            String fieldName = identifierFields[i];
            // The caller passes a case-insensitive set, so "ID" matches a column labelled "id".
            if (!columnNames.contains(fieldName)) {
                invalid.add(fieldName);
            }
        }
        if (invalid.size() > 0) {
            // The configuration error is wrapped in SQLException so it travels the same path as
            // database errors and reaches the listener as an error event. Example message: Fields
            // are missing in "T" selected fields: a,b. The words "selected fields" are left out
            // when selectFields is null or "*".
            throw new SQLException(new BadConfigInfoException(
                    "Field" + ((invalid.size() == 1) ? " is" : "s are") +
                    " missing in \"" + tableName + "\"" +
                    ((selectFields == null) || selectFields.equals("*") ? "" : " selected fields") +
                    ": " + UtilityFunctions.listToString(invalid, ",")));
        }
    }


    /**
     * Raw data simulator thread of this adapter.
     */
    class SimulatorDataFeed extends Thread {

        private static final int RECORD_LIMIT = 10000;
        private IRPTEventListener listener;
        private IRPTStateQuery query;
        private long nextId = 0;
        private Random random = new Random();

        /**
         * Creates and initializes a simulator thread.
         *
         * @param listener state where all the readed data to be sent
         * @param query query for the state
         */
        public SimulatorDataFeed(IRPTEventListener listener, IRPTStateQuery query) {
            this.listener = listener;
            this.query = query;
        }

        /**
         * Simulator thread implementation here. Generates records and sends them in batches to the listener.
         */
        public void run() {
            // Worked numbers: 10000 records with batches of 1000 give batchCount 10 and remainder
            // 0. Progress is reported as 0.1, 0.2 … 1.0, and the tenth batch is marked last.
            int recordLimit = RECORD_LIMIT; // hardcoded limit
            int batchSize = BATCH_SIZE;
            // Clamping keeps batchCount at least 1, so a limit below BATCH_SIZE still becomes one
            // batch.
            batchSize = Math.min(batchSize, recordLimit);
            int batchCount = recordLimit / batchSize;
            int remainder = recordLimit % batchSize;
            // Kept as a double so (i + 1) / batchCountF is floating-point division rather than
            // integer division.
            double batchCountF = batchCount + ((remainder > 0) ? 1 : 0);

            // When polling is active, generation stops once the listener is removed. Without
            // polling, all batches are always sent.
            for (int i = 0; (i < batchCount) && (!checkSubscribed() || containsListener(listener)); i++) {
                sendBatch(batchSize, i == 0, (i == (batchCount - 1)) && (remainder == 0),
                        (i + 1) / batchCountF);
            }
            if ((remainder > 0) && (!checkSubscribed() || containsListener(listener))) {
                // The short final batch is always marked last with progress 1. It is marked first
                // only when there were no full batches.
                sendBatch(remainder, batchCount == 0, true, 1);
            }
        }

        /**
         * Sends a batch of records of specified size to wrapped state.
         *
         * @param recordNumber number of records to send in this batch
         * @param firstStateEvent if true, send start state event before first batch record
         * @param lastStateEvent if true, send end state event after last batch record
         * @param percentsComplete percents of total records sent
         */
        protected void sendBatch(int recordNumber, boolean firstStateEvent,
                boolean lastStateEvent, double percentsComplete) {
            RPTEvent[] batchEvents = new RPTEvent[recordNumber];
            for (int k = 0; k < batchEvents.length; k++) {
                batchEvents[k] = new RPTRecordEvent(RPTDBTableAdapter.this, getEventContext(), RPTRecordEvent.EVENT_RECORD_INSERTED,
                        generateRecord(new Long(nextId++)), false);
            }
            listener.processEvent(new RPTStateEvent(RPTDBTableAdapter.this,
                    batchEvents, query, firstStateEvent, lastStateEvent,
                    percentsComplete, false));
        }

        /**
         * Generates record with the specified ID, filling its fields with
         * random values.
         *
         * @param recordId ID of the record
         * @return record with the specified ID
         */
        protected IRPTRecord generateRecord(Object recordId) {
            AdjustableIdRecord record = new AdjustableIdRecord(recordId, getRecordContext());
            IRPTRecordContext rc = record.getRecordContext();
            // Visits every field, numeric and string, in record-context order.
            for (int i = 0, imax = rc.getNumericFieldCount() + rc.getStringFieldCount();
                    i < imax; i++) {
                // set to a "random" value here
                IFieldMetaData fmd = fieldsMetaData.getFieldMetaDataById(rc.getFieldIdentifierAt(i));
                int fieldType = rc.getFieldTypeAt(i);
                // Enumerated metadata values take precedence over the type-based rules below.
                if (fmd.hasValues()) {
                    Object[] values = fmd.getValueArray();
                    Value value = new Value(fieldType);
                    value.setValue(values[random.nextInt(values.length)]);
                    if (rc.isFieldNumericAt(i)) {
                        record.setNumericFieldValueAt(value.doubleValue(), i);
                    } else {
                        record.setStringFieldValueAt(value.stringValue(), i);
                    }
                } else if (Value.isCalendarRepresentation(fieldType)) {
                    // Add a random offset in time
                    long offset = (long) (random.nextDouble() * 30000000000L);
                    record.setNumericFieldValueAt(
                            random.nextBoolean() ?
                                    System.currentTimeMillis() - offset :
                                    System.currentTimeMillis() + offset,
                            i);
                } else if (Value.canHaveNumericRepresentation(fieldType)) {
                    // Values fall in [0, 100) or [0, 10000), or are integers 0 to 9999 for other
                    // numeric types.
                    if (fieldType == 14) {
                        record.setNumericFieldValueAt(100 * random.nextDouble(), i);
                    } else if (fieldType == 2) {
                        record.setNumericFieldValueAt(10000 * random.nextDouble(), i);
                    } else {
                        record.setNumericFieldValueAt(random.nextInt(10000), i);
                    }
                } else {
                    // Example: field id "name" and record id 7 give "name7".
                    record.setStringFieldValueAt(String.valueOf(rc.getFieldIdentifierAt(i)) + recordId, i);
                }

            } // for fields
            // This must run after all fields are filled, because the identifier is built from
            // field values.
            record.adjustIdentifier(identifierFields);
            return record;
        }

    } // simulator thread


    /**
     * A feed is a Runnable that is initialized once with its query and then may run repeatedly.
     */
    private interface Feed extends Runnable {
        void init(IRPTStateQuery query);
        IRPTEventListener getListener();
    }


    private abstract class BaseDatabaseFeed implements Feed {

        /**
         * Alias used only by the count form of the generated queries.
         */
        public static final String ROW_COUNT_COLUMN_NAME = "IRrowcount";

        private IRPTEventListener listener;
        private IRPTStateQuery query;


        /**
         * Creates and initializes database table reading thread.
         *
         * @param listener the state where all the readed data to be sent
         */
        public BaseDatabaseFeed(IRPTEventListener listener) {
            this.listener = listener;
        }


        /**
         * Executes database request in database for last request and sends data to listener.
         */
        public synchronized void run() {
            // A non-null excText marks a failed run. It skips the query and makes the end of run()
            // send an error event.
            String excText = null;

            // Both a table and a view are accepted. If neither exists, the run reports an error
            // without touching a connection.
            if (!database.tableExists(tableName) && !database.viewExists(tableName)) {
                excText = getName() + ": database table or view " + tableName + " not found";
                GlobalSystem.getLogFacility().error().write(new Exception(excText));
            } else {
                String where = null;
                String having = null;
                IRPTStateQuery query = getQuery();
                // Expression, record limit and parameters are read from the wrapped source query,
                // not from the wrapper.
                IRPTStateQuery referencedQuery = (query instanceof IRPTStateQueryWrapper)
                        ? ((IRPTStateQueryWrapper) query).getSourceQuery() : query;
                if ((referencedQuery instanceof RPTRecordsStateQuery)
                        && !((RPTRecordsStateQuery) referencedQuery).getExpression().isEmpty()) {
                    BoolExpr expr = ((RPTRecordsStateQuery) referencedQuery).getExpression();
                    try {
                        if (fieldsMetaData != null) {
                            // Rebuilds the expression against this adapter's field metadata by
                            // re-parsing its SQL form.
                            expr = new BoolExpr(fieldsMetaData, expr.toSQLString(true));
                        }

                        where = ExprUtils.toSQLString(expr, !useFieldNames, allowNulls);

                        // Both conditions are parenthesized so an OR inside either one keeps its
                        // meaning. Example: "a=1 OR b=2" with the configured "c=3" gives "(a=1 OR
                        // b=2) AND (c=3)".
                        if ((whereClause != null) && !whereClause.trim().isEmpty()) {
                            where = new StringBuilder()
                                    .append("(").append(where).append(")")
                                    .append(" AND ")
                                    .append("(").append(whereClause).append(")")
                                    .toString();
                        }
                    } catch (ExprException ex) {
                        // An expression that cannot be translated aborts the read and is reported
                        // to the listener.
                        excText = ex.getMessage();
                        GlobalSystem.getLogFacility().error().write(ex);
                    }
                } else {
                    // A blank configured clause is treated as no WHERE at all.
                    if ((whereClause != null) && !whereClause.trim().isEmpty()) {
                        where = whereClause;
                    }
                }

                // HAVING comes only from configuration; the query supplies no HAVING condition.
                if ((havingClause != null) && !havingClause.trim().isEmpty()) {
                    having = havingClause;
                }

                // Process parameter placeholders, if any
                if ((referencedQuery instanceof IRPTParametrizedQuery)
                        && ((where != null) || (having != null))) {
                    TextFormatter mapper = new TextFormatter();
                    IValueProvider vp = new IValueProvider() {
                        public Object getValue(Object id) {
                            return ((IRPTParametrizedQuery) referencedQuery).getParameterValue(id.toString());
                        }
                    };
                    if (where != null) {
                        where = mapper.format(where, vp);
                    }
                    if (having != null) {
                        having = mapper.format(having, vp);
                    }
                }

                if (excText == null) {
                    // A limit of 0 means no row limit. Only records queries carry a limit.
                    int nRequestRecordLimit = (referencedQuery instanceof RPTRecordsStateQuery)
                            ? ((RPTRecordsStateQuery) referencedQuery).getRecordsLimit() : 0;
                    Statement st = null;
                    Connection con = null;
                    try {
                        if (latencyMillis > 0) {
                            try {
                                Thread.sleep(latencyMillis);
                            } catch (InterruptedException ex) {
                                GlobalSystem.getLogFacility().error().write("Could not emulate DB latency");
                            }
                        }
                        // Create a separate connection so we won't have to wait or synchronize with other threads
                        con = database.createConnection();
                        con.setReadOnly(true);
                        // Read-uncommitted isolation lets the read include rows from transactions
                        // that have not committed yet.
                        database.getBehaviour().setTransactionIsolation(con, Connection.TRANSACTION_READ_UNCOMMITTED);
                        con.setAutoCommit(false);

                        // A scroll-insensitive result set is required. The row count comes from
                        // last() and getRow(), and beforeFirst() then rewinds for reading.
                        st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        st.setFetchSize(100);

                        // The count form of the query is not used here; rows are counted by
                        // scrolling instead.
                        final String sqlQueryPrefix = createSQLQuery(where, having, false);
                        String sqlQuery = sqlQueryPrefix;
                        if (nRequestRecordLimit > 0) {
                            sqlQuery = database.adjustSelectToRowLimit(sqlQuery, nRequestRecordLimit);
                        }
                        // A double, so recordCount / rowCount gives a fraction. Example: 2002 of
                        // 5000 rows gives 0.4004.
                        double rowCount = 0;
                        ResultSet rs;
                        try {
                            rs = database.executeQuery(st, sqlQuery);
                            rs.last();
                            // getRow() is 0 for an empty result. The finally block logs the SQL
                            // with the count even when execution fails, in which case the count is
                            // 0.
                            rowCount = rs.getRow();
                        } finally {
                            String rcs = "" + (int) rowCount;
                            GlobalSystem.getLogFacility().debug().write(2, rcs + ": " + sqlQuery);
                        }

                        rs.beforeFirst();

                        // Labels, so column aliases are matched. Matching ignores case.
                        Set<String> columnNames = new CaseInsensitiveTreeSet();
                        for (int i = 1, l = rs.getMetaData().getColumnCount(); i <= l; i++) {
                            columnNames.add(rs.getMetaData().getColumnLabel(i));
                        }

                        // An empty result still sends one state event, with no records, so the
                        // listener sees the request complete.
                        if (rowCount > 0) {
                            // Identifier fields are validated only when there are rows. A failure
                            // becomes an error event through the catch below.
                            checkRecordIdFields(rs, columnNames);
                            List<IRPTRecord> records = new ArrayList<IRPTRecord>();
                            int recordCount = 0;
                            boolean isFirstRecord = true;
                            boolean isSubscribedDuringLoop = true;
                            // When polling is active, reading stops early if the listener was
                            // removed. This is checked only after each batch is sent.
                            while (rs.next() && (!checkSubscribed() || isSubscribedDuringLoop)) {

                                // The full batch is sent before the current row is added. Only the
                                // first batch sent carries the start flag.
                                if (records.size() > BATCH_SIZE) {
                                    sendBatch(records, isFirstRecord, false, recordCount / rowCount);
                                    records.clear();
                                    isFirstRecord = false;
                                    isSubscribedDuringLoop = containsListener(getListener());
                                }
                                // The identifier is a running counter from 0. adjustIdentifier may
                                // replace it.
                                IRPTRecord record = readRecord(Long.valueOf(recordCount), getRecordContext(), rs, columnNames);
                                records.add(record);
                                recordCount++;

                            }
                            // The closing batch carries the end flag. When the listener has been
                            // removed, nothing more is sent.
                            if ((records.size() > 0) && (!checkSubscribed() || containsListener(getListener()))) {
                                sendBatch(records, isFirstRecord, true, recordCount / rowCount);
                            }
                        } else {
                            getListener().processEvent(new RPTStateEvent(
                                    RPTDBTableAdapter.this, getQuery()));
                        }
                        rs.close();
                    } catch (Exception ex) {
                        excText = ex.getMessage();
                        GlobalSystem.getLogFacility().error().write(ex);
                    } finally {
                        // Statement and connection are always closed, even after a failure. Errors
                        // while closing are ignored.
                        try {
                            if (st != null) {
                                st.close();
                            }
                        } catch (SQLException e) {
                            // ignore
                        }
                        try {
                            if (con != null) {
                                con.close();
                            }
                        } catch (SQLException e) {
                            // ignore
                        }
                    }
                }
            }
            // After an error event, a state event without records stands in for the end of the
            // read, so the listener still gets a completion.
            if (excText != null) {
                getListener().processEvent(new RPTErrorEvent(this,
                        "Error occurred while making request.", excText, null));
                // replacement for primary state event for errored poll
                getListener().processEvent(new RPTStateEvent(
                        RPTDBTableAdapter.this, getQuery()));
            }
        }


        /* (non-Javadoc)
     * @see com.zalrizo.report.external.RPTDBTableAdapter.Feed#getListener()
         */
        public IRPTEventListener getListener() {
            return listener;
        }


        /* (non-Javadoc)
         * @see com.zalrizo.report.external.RPTDBTableAdapter.Feed#init(
         *          com.zalrizo.report.IRPTStateQuery)
         */
        public void init(IRPTStateQuery query) {
            this.query = query;
        }


        /**
         * Creates and returns SQL query to execute in the database using the specified parameters.
         *
         * @param sqlWhere SQL translation of the where expression specified by the query
         * @param sqlHaving SQL translation of the having expression specified by the query
         * @param doCount if true, create query to count records selectable by this query
         * @return query to execute to retrieve data from the database
         */
        protected abstract String createSQLQuery(String sqlWhere, String sqlHaving, boolean doCount);


        /**
         * Reads the next data record from result set.
         *
         * @param recordId record ID, just a simple increment counter
         * @param newRecordContext execution context for new records creation
         * @param resultSet result set to read
         * @param fieldNames set of retrieved column names
         * @return newly created record
         * @exception SQLException if SQL error occurred
         */
        protected abstract IRPTRecord readRecord(Object recordId,
                IRPTRecordContext newRecordContext, ResultSet resultSet,
                Set<String> fieldNames)
                throws SQLException;


        /**
         * @return previously assigned query
         */
        protected IRPTStateQuery getQuery() {
            return query;
        }


        /**
         * Sends a batch of records to wrapped listener.
         *
         * @param records records to send
         * @param firstStateEvent if true, send start state event before first batch record
         * @param lastStateEvent if true, send end state event after last batch record
         * @param percentsComplete percents of total records sent
         */
        protected void sendBatch(List<IRPTRecord> records,
                boolean firstStateEvent, boolean lastStateEvent, double percentsComplete) {
            RPTEvent[] batchEvents = new RPTEvent[records.size()];
            for (int k = 0; k < batchEvents.length; k++) {
                batchEvents[k] = new RPTRecordEvent(RPTDBTableAdapter.this, getEventContext(), RPTRecordEvent.EVENT_RECORD_INSERTED,
                        records.get(k), false);
            }
            getListener().processEvent(new RPTStateEvent(RPTDBTableAdapter.this,
                    batchEvents, getQuery(), firstStateEvent, lastStateEvent,
                    percentsComplete, false));
        }


        /**
         * Sets specified numeric or string field of the record to the value, fetched from a column of a result set.
         *
         * @param rc record context we use and which specifies whether the field
         * is numeric
         * @param resultSet result set to read from
         * @param record record to fill the field of
         * @param indexInRecord index of field value to set
         * @param columnName name (or alias) of the column in a result set
         *             to read value from
         * @exception SQLException if SQL error occurred reading the value or setting a date
         */
        protected void setFieldValue(IRPTRecordContext rc, ResultSet resultSet,
                IRPTMutableRecord record, int indexInRecord,
                String columnName)
                throws SQLException {
            int type = rc.getFieldTypeAt(indexInRecord);
            Value value = database.getValue(columnName, resultSet, type, mappingContext);
            if (rc.isFieldNumericAt(indexInRecord)) {
                record.setNumericFieldValueAt(value.doubleValue(), indexInRecord);
            } else {
                record.setStringFieldValueAt(value.stringValue(), indexInRecord);
            }
        }


    } // BaseDatabaseFeed


    private class DatabaseTableFeed extends BaseDatabaseFeed {

        /**
         * Creates and initializes database table reading thread.
         *
         * @param listener listener where all the readed data to be sent
         */
        public DatabaseTableFeed(IRPTEventListener listener) {
            super(listener);
        }


        /**
         * Creates and returns query to execute in the database
         * using the specified parameters.
         *
         * @param sqlWhere SQL translation
         * @param doCount if true, create query to count records
         *        selectable by this query
         * @see BaseDatabaseFeed#createSQLQuery(String, String, boolean).
         * @return query to execute to retrieve data from the database
         */
        protected String createSQLQuery(String sqlWhere, String sqlHaving, boolean doCount) {
            // Example: "SELECT a,b FROM T WHERE w GROUP BY g HAVING h ORDER BY o". ORDER BY is
            // left out of the count form. The metadata must hold at least one field.
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");

            if (!doCount) {
                // Select all fields of the metadata
                Object[] fieldIds = fieldsMetaData.getAllFieldIds();
                sb.append(fieldIds[0]);
                for (int i = 1; i < fieldIds.length; i++) {
                    sb.append(',').append(SQL.adjustName(fieldIds[i].toString()));
                }
            } else {
                sb.append("COUNT(*) AS ").append(ROW_COUNT_COLUMN_NAME);
            }
            sb.append(" FROM ").append(tableName);
            if (sqlWhere != null) {
                sb.append(" WHERE ").append(sqlWhere);
            }
            if ((groupByClause != null) && !groupByClause.trim().isEmpty()) {
                sb.append(" GROUP BY ").append(groupByClause);
            }
            if (sqlHaving != null) {
                sb.append(" HAVING ").append(sqlHaving);
            }
            if (!doCount && (orderByClause != null) && (orderByClause.length() > 0)) {
                sb.append(" ORDER BY ").append(orderByClause);
            }
            return sb.toString();
        }


        /**
         * Reads and returns the next data record from result set.
         *
         * @param recordId record ID, just a simple increment counter
         * @param newRecordContext execution context for new records creation
         * @param resultSet result set to read
         * @param fieldNames set of retrieved column names
         * @exception SQLException if SQL error occurred
         * @see BaseDatabaseFeed#readRecord(Object, IRPTRecordContext, ResultSet, Set)
         * @return newly created record
         */
        protected IRPTRecord readRecord(Object recordId,
                IRPTRecordContext newRecordContext, ResultSet resultSet,
                Set<String> fieldNames)
                throws SQLException {

            // Every metadata field is read by its identifier as the column name. This matches the
            // SELECT list built above.
            AdjustableIdRecord newRecord = new AdjustableIdRecord(recordId, newRecordContext);

            for (int i = 0, imax = newRecordContext.getNumericFieldCount() +
                    newRecordContext.getStringFieldCount();
                    i < imax; i++) {
                setFieldValue(newRecordContext, resultSet,
                        newRecord, i,
                        newRecordContext.getFieldIdentifierAt(i).toString());
            }
            newRecord.adjustIdentifier(identifierFields);

            return newRecord;
        }


    } // DatabaseTableFeed


    private class DatabaseTableQueryFeed extends BaseDatabaseFeed {

        /**
         * Creates and initializes database table reading thread.
         *
         * @param listener state where all the readed data to be sent
         */
        public DatabaseTableQueryFeed(IRPTEventListener listener) {
            super(listener);
        }


        /**
         * Creates and returns SQL query to execute in the database using the specified parameters.
         *
         * @param sqlWhere SQL translation of the where expression specified by the query
         * @param sqlHaving SQL translation of the having expression specified by the query
         * @param doCount if true, create query to count records selectable by this query
         * @return query to execute to retrieve data from the database
         */
        protected String createSQLQuery(String sqlWhere, String sqlHaving, boolean doCount) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            // selectFields is inserted verbatim.
            if (!doCount) {
                sb.append(selectFields);
            } else {
                sb.append("COUNT(*) AS ").append(ROW_COUNT_COLUMN_NAME);
            }
            sb.append(" FROM ").append(tableName);
            if (sqlWhere != null) {
                sb.append(" WHERE ").append(sqlWhere);
            }
            if ((groupByClause != null) && !groupByClause.trim().isEmpty()) {
                sb.append(" GROUP BY ").append(groupByClause);
            }
            if (sqlHaving != null) {
                sb.append(" HAVING ").append(sqlHaving);
            }
            if (!doCount && (orderByClause != null) && (orderByClause.length() > 0)) {
                sb.append(" ORDER BY ").append(orderByClause);
            }
            return sb.toString();
        }


        /**
         * Reads and returns the next data record from result set.
         *
         * @param recordId record ID, just a simple increment counter
         * @param newRecordContext execution context for new records creation
         * @param resultSet result set to read
         * @param columnNames set of retrieved column names
         * @exception SQLException if SQL error occurred
         * @return newly created record
         */
        protected IRPTRecord readRecord(Object recordId,
                IRPTRecordContext newRecordContext, ResultSet resultSet,
                Set<String> columnNames)
                throws SQLException {
            AdjustableIdRecord record = new AdjustableIdRecord(recordId, newRecordContext);
            for (int i = 0, imax = newRecordContext.getNumericFieldCount() +
                    newRecordContext.getStringFieldCount();
                    i < imax; i++) {
                String columnName = newRecordContext.getFieldIdentifierAt(i).toString();
                // Fields with no matching result column are skipped and keep the record's initial
                // value.
                if (columnNames.contains(columnName)) {
                    setFieldValue(newRecordContext, resultSet, record, i, columnName);
                }
            }
            record.adjustIdentifier(identifierFields);
            return record;
        }


    } // DatabaseTableQueryFeed


    private static class AdjustableIdRecord extends RPTDefaultRecord {
        private static final long serialVersionUID = -2501462263668652472L;
        public AdjustableIdRecord(Object identifier, IRPTRecordContext rc) {
            super(identifier, rc);
        }

        /**
         * For deserialization
         */
        public AdjustableIdRecord() {
        }

        /**
         * Replaces the identifier with "name=value" pairs joined by commas, for example
         * "region=EU,site=A". Names missing from the record context are skipped. If none match,
         * the identifier becomes an empty string. A null or empty array leaves the identifier
         * unchanged.
         */
        public void adjustIdentifier(String[] fieldNames) {
            // Customize ID
            if ((fieldNames != null) && (fieldNames.length > 0)) {
                StringBuilder sb = new StringBuilder();
                for (String fieldName: fieldNames) {
                    if (getRecordContext().getFieldIndex(fieldName) > -1) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(fieldName).append("=");
                        sb.append(isFieldNumeric(fieldName)
                            ? getNumericFieldValue(fieldName)
                            : getStringFieldValue(fieldName));
                    }
                }
                setIdentifier(sb.toString());
            }
        }
    }


}
