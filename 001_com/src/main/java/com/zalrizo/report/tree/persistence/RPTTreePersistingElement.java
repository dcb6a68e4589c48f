/*
 * Mirrors a report tree into database tables, one table per tree level, driven by the tree events
 * that flow through this element. The first event whose source is a tree element fixes the tree to
 * mirror and builds each level's table along with its insert, update and delete contexts. Each
 * tree event becomes insert, update or delete query objects queued in a pending list. That list is
 * handed to the query executor after the event, or held while persisting is paused. The query
 * classes can merge a later query for the same node id into an earlier one. After the first SQL
 * failure nothing more is persisted, but events are still forwarded.
 */
package com.zalrizo.report.tree.persistence;

import com.zalrizo.collections.set.BitSet;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.report.persistence.RPTReportPersistenceException;
import com.zalrizo.report.persistence.query.IRPTReportPersistingMergeableQuery;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryExecutor;
import com.zalrizo.report.persistence.query.RPTReportPersistingAbstractPreparedQuery;
import com.zalrizo.report.persistence.query.RPTReportPersistingPreparedQuery;
import com.zalrizo.report.persistence.query.RPTReportPersistingSQLQuery;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.tree.IRPTNodeUpdate;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.LongArrayList;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.value.Value;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RPTTreePersistingElement<Spec extends RPTTreePersistingElementSpec> extends RPTAbstractElement<Spec> implements IDiagnosable {
    /**
     * Single WHERE column, the node id column, paired with SQL_WHERE_OPERS to build "node id =
     * value" conditions for both updates and deletes.
     */
    protected static final String[] SQL_WHERE_KEYS = new String[] { RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId("NODE_ID") };
    protected static final String[] SQL_WHERE_OPERS = new String[] { "=" };

    /**
     * Action codes understood by persistNodeUpdate; CHANGE_NODE_ACTION and MOVE_NODE_ACTION take
     * the same branch there.
     */
    protected static final int ADD_NODE_ACTION = 0;
    protected static final int REMOVE_NODE_ACTION = 1;
    protected static final int CHANGE_NODE_ACTION = 2;
    protected static final int MOVE_NODE_ACTION = 3;

    /**
     * Lookup table for performance optimizations
     */
    private LongToIntHashMap nodeLevelByNodeId = new LongToIntHashMap();

    /**
     * Null until the first event whose source is a tree element arrives; after that it is never
     * replaced, and requestState delegates to it.
     */
    protected RPTTreeElement treeElementToPersist_;
    /**
     * Must be set through setQueryExecutor before a tree event is processed while not paused,
     * because the pending queries are handed to it directly.
     */
    protected IRPTReportPersistingQueryExecutor queryExecutor_;
    /**
     * Single connection with auto-commit off, shared by every prepared statement of every level.
     */
    protected Connection connection_;
    /**
     * Plain statement shared by all update queries for their unprepared SQL-string path.
     */
    protected Statement statement_;
    /**
     * Resolved from the spec's table alias in applySpec.
     */
    protected SQLdb db_;
    /**
     * Set to true as soon as db error happened, event processing stops after this flag is set, except fireRPTEvent
     */
    protected boolean dbErrorHappened_;

    /**
     * These four arrays are indexed by level index (node level minus one) and are sized to the
     * tree's level count in initializeDatabaseTables; they stay null until a tree element is seen.
     */
    protected RPTBasicSQLTable[] dbTableList_;
    protected InsertQuery.Context[] insertQueryContexts_;
    protected UpdatePreparedQuery.Context[] updateQueryContexts_;
    protected PreparedStatement[] deletePrepareStatements_;

    // if paused then pending queries are queued for later execution
    protected boolean paused_ = false;
    /**
     * Filled only by executeQuery; emptied after each tree event unless paused, and by
     * resumePersisting.
     */
    private Collection<IRPTReportPersistingQuery> pendingQueries = new ArrayList<IRPTReportPersistingQuery>();

    // metrics for performance monitoring
    private long totalProcessingTimeMillis = 0;
    /**
     * Counts only tree events, which are also the only events whose time goes into
     * totalProcessingTimeMillis.
     */
    private int eventCount = 0;

    /**
     * Starts with no database error; the database itself is set up later in applySpec.
     */
    public RPTTreePersistingElement() {
        super();
        dbErrorHappened_ = false;
    }

    /**
     * Resolves the database for the spec alias and opens one connection, throwing
     * IllegalArgumentException if either is missing. A failure to switch off auto-commit or to
     * create the statement does not throw: it is logged, reported to the spec's error handler, and
     * sets dbErrorHappened_, so no event is ever persisted while events are still forwarded.
     */
    @Override
    protected void applySpec(Spec spec) {
        db_ = RPTTreePersistingUtilities.getDbForAlias(spec.getDBTableAlias());
        if (db_ == null)
            throw new IllegalArgumentException("Database configuration for alias: " + spec_.getDBTableAlias() + " is either absent or incorrect");

        connection_ = db_.createConnection();
        if (connection_ == null)
            throw new IllegalArgumentException("Could not connect to database " + getSpec().getDBTableAlias());

        try {
            // With auto-commit off, the rollback in processSingleEvent can undo the statements not
            // yet committed when a later query fails.
            connection_.setAutoCommit(false);
            statement_ = connection_.createStatement();
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write("DB error while initialization of tree persistent element:" + e);
            dbErrorHappened_ = true;
            if (spec.getErrorHandler() != null)
                spec.getErrorHandler().onPersistenceExceptionHappened(new RPTReportPersistenceException(e));
        }

        // Registration is skipped when no diagnostics center exists.
        if (GlobalSystem.getDiagnosticsCenter() != null)
            GlobalSystem.getDiagnosticsCenter().registerDiagnosable(this); // report total processing time
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * With checkTrouble set it returns null, so it never reports trouble; otherwise it reports the
     * accumulated time, e.g. 2500 ms appears as "2.5 sec". The prepared query count is static and
     * therefore summed over all instances.
     */
    @Override
    public String getDiagnosticMessage(boolean checkTrouble) {
        // converting from ms to seconds
        return checkTrouble ? null : "Total processing time: " + (totalProcessingTimeMillis / 1000.0) + " sec, events: " + eventCount + ", prepared update queries: " + UpdatePreparedQuery.preparedQueryCount;
    }

    public void setQueryExecutor(IRPTReportPersistingQueryExecutor queryExecutor) {
        queryExecutor_ = queryExecutor;
    }

    public IRPTReportPersistingQueryExecutor getQueryExecutor() {
        return queryExecutor_;
    }

    /**
     * While paused, queries keep accumulating in pendingQueries and nothing reaches the executor.
     */
    public void pausePersisting() {
        paused_ = true;
    }

    /**
     * Hands the whole backlog to the executor in one call and clears it; with an empty backlog the
     * executor is not called.
     */
    public void resumePersisting() {
        paused_ = false;
        if (!pendingQueries.isEmpty()) {
            queryExecutor_.execute(pendingQueries);
            pendingQueries.clear();
        }
    }

    @Override
    protected void clearState() {
        //empty element contract
    }

    /**
     * A SQLException from persisting sets dbErrorHappened_, is logged, rolls the connection back
     * and is reported to the error handler; a failing rollback is only logged. Other exceptions
     * are not caught here. The event is forwarded in every case where no exception escapes,
     * including after a database error.
     */
    @Override
    protected void processSingleEvent(RPTEvent event) {
        if (!dbErrorHappened_) {
            try {
                persistEvent(event);
            } catch (SQLException e) {
                dbErrorHappened_ = true;
                GlobalSystem.getLogFacility().error().write("Persistence element cannot persist, exception is:");
                GlobalSystem.getLogFacility().error().write(e);

                try {
                    connection_.rollback();
                } catch (SQLException e1) {
                    GlobalSystem.getLogFacility().error().write("Persistence element cannot rollback transaction, exception is:");
                    GlobalSystem.getLogFacility().error().write(e1);
                }

                if (spec_.getErrorHandler() != null)
                    spec_.getErrorHandler().onPersistenceExceptionHappened(new RPTReportPersistenceException(e));
            }
        }

        fireRPTEvent(event);
    }

    /**
     * Only tree events produce SQL; other events pass through without effect apart from possibly
     * fixing the tree to persist.
     */
    protected void persistEvent(RPTEvent event) throws SQLException {

        //1. Create table
        if (treeElementToPersist_ == null && event.getSource() instanceof RPTTreeElement) {
            treeElementToPersist_ = (RPTTreeElement) event.getSource();
            initializeDatabaseTables();
        }

        // Timing covers queuing and, when not paused, the executor run started inside
        // persistTreeEvent.
        if (event instanceof RPTTreeEvent) {
            long startTime = System.currentTimeMillis();
            persistTreeEvent((RPTTreeEvent) event);
            totalProcessingTimeMillis += System.currentTimeMillis() - startTime;
            eventCount++;
        }

    }

    /**
     * Queues only; the SQL runs when persistTreeEvent or resumePersisting passes the list to the
     * executor.
     */
    protected void executeQuery(IRPTReportPersistingQuery query) {
        pendingQueries.add(query);
    }

    /**
     * Parent updates are queued before the node's own action, and null entries in the parent array
     * are skipped. An unsupported action throws IllegalStateException, which processSingleEvent
     * does not catch. When not paused, everything queued for this event is then executed in one
     * executor call.
     */
    protected void persistTreeEvent(RPTTreeEvent event) throws SQLException {
        //Update parents
        IRPTNodeUpdate[] parentUpdates = event.getParentNodeUpdates();
        for (IRPTNodeUpdate parentUpdate : parentUpdates) {
            if (parentUpdate != null)
                persistNodeUpdate(parentUpdate, CHANGE_NODE_ACTION);
        }

        //Now persist node changes
        switch (event.getAction()) {
        // Inserts the whole subtree, each parent queued before its children.
        case RPTTreeEvent.EVENT_SUBTREE_ADDED:
            persistSubtree(event.getSubtreeRoot(), ADD_NODE_ACTION);
            break;

        // Removal also walks the subtree, so every descendant gets its own delete and leaves the
        // level cache.
        case RPTTreeEvent.EVENT_SUBTREE_REMOVED:
            persistSubtree(event.getSubtreeRoot(), REMOVE_NODE_ACTION);
            break;

        // Both actions persist only the root's own update, not its descendants.
        case RPTTreeEvent.EVENT_SUBTREE_CHANGED:
        case RPTTreeEvent.EVENT_NODE_UPDATED:
            persistNodeUpdate(event.getSubtreeRootUpdate(), CHANGE_NODE_ACTION);
            break;

        // A move is stored as a field update of the root, the same way persistNodeUpdate handles a
        // change.
        case RPTTreeEvent.EVENT_SUBTREE_MOVED:
            persistNodeUpdate(event.getSubtreeRootUpdate(), MOVE_NODE_ACTION);
            break;

        default:
            throw new IllegalStateException("Unsupported kind of event cannot be persisted, event=" + event);
        }
        if (!paused_) {
            queryExecutor_.execute(pendingQueries);
            pendingQueries.clear();
        }
    }

    /**
     * Recurses depth-first in pre-order, passing each node itself as its update. For a root with
     * children A and B, where A has child C, the queue order is root, A, C, B. Recursion depth
     * equals the subtree height.
     */
    protected void persistSubtree(RPTNode subtreeRoot, int action) throws SQLException {

        persistNodeUpdate(subtreeRoot, action);
        for (int i = 0; i < subtreeRoot.getChildCount(); i++) {
            RPTNode child = (RPTNode) subtreeRoot.getChildAt(i);
            persistSubtree(child, action);
        }
    }

    /**
     * The level index is looked up first for every action, so every node that passes through here
     * gets cached. Change and move updates are queued only when they carry at least one numeric or
     * string field. A remove queues the delete and then drops the node from the level cache, so
     * the delete query must use the level read beforehand.
     */
    protected void persistNodeUpdate(IRPTNodeUpdate nodeUpdate, int action) throws SQLException {
        RPTNode sourceNode = nodeUpdate.getSourceNode();
        long nodeId = sourceNode.getIdentifier();
        int levelIndex = getNodeLevelIndex(sourceNode, nodeId);

        switch (action) {
        case ADD_NODE_ACTION:
            executeQuery(createInsertNodeQuery(sourceNode));
            break;

        case CHANGE_NODE_ACTION:
        case MOVE_NODE_ACTION:
            // Updates that touch only non-persistable fields still pass this check; for them the
            // prepared update's execute returns without SQL.
            if ((nodeUpdate.getUpdatedNumericFieldCount() != 0) || (nodeUpdate.getUpdatedStringFieldCount() != 0)) {
                executeQuery(createUpdateNodeQuery(nodeUpdate));
            }
            break;

        case REMOVE_NODE_ACTION:
            executeQuery(createDeleteNodeQuery(sourceNode, levelIndex));
            onNodeRemove(nodeId);
            break;

        default:
            throw new IllegalArgumentException("Unknown node action = " + action);
        }
    }

    /**
     * Level 1 nodes map to index 0, i.e. the first table. Field values, node id, parent id and
     * group value are read from the node when the query is built, not when it runs.
     */
    protected InsertQuery createInsertNodeQuery(RPTNode nodeToPersist) {
        int levelIndex = nodeToPersist.getLevel() - 1;
        RPTBasicSQLTable dbTableToPersist = dbTableList_[levelIndex];
        InsertQuery.Context insertQueryContext = insertQueryContexts_[levelIndex];
        return new InsertQuery(dbTableToPersist, insertQueryContext, insertQueryContext.preparedStatement_, nodeToPersist);
    }

    /**
     * The table and context come from the node's current level, not from the cached level.
     */
    protected UpdateQuery createUpdateNodeQuery(IRPTNodeUpdate nodeUpdate) {
        RPTNode nodeToPersist = nodeUpdate.getSourceNode();
        int levelIndex = nodeToPersist.getLevel() - 1;
        UpdatePreparedQuery.Context updateQueryContext = updateQueryContexts_[levelIndex];
        RPTBasicSQLTable dbTableToPersist = dbTableList_[levelIndex];
        return new UpdatePreparedQuery(statement_, dbTableToPersist, nodeUpdate, updateQueryContext);
    }

    /**
     * Unlike insert and update, the table is chosen by the level index passed in, which
     * persistNodeUpdate reads from the cache before removing the entry.
     */
    protected DeleteQuery createDeleteNodeQuery(RPTNode sourceNode, int levelIndex) {
        PreparedStatement deleteStatement = deletePrepareStatements_[levelIndex];
        return new DeleteQuery(deleteStatement, sourceNode.getIdentifier());
    }

    /**
     * For every level it decides which fields are persisted, builds the level table, and creates,
     * recreates or checks it. It then builds that level's insert context (which prepares the
     * insert statement), update context and delete statement. Any SQLException propagates up to
     * processSingleEvent and disables persisting.
     */
    protected void initializeDatabaseTables() throws SQLException {
        int treeHeight = treeElementToPersist_.getTreeSpec().getLevelCount();
        dbTableList_ = new RPTBasicSQLTable[treeHeight];
        insertQueryContexts_ = new InsertQuery.Context[treeHeight];
        updateQueryContexts_ = new UpdatePreparedQuery.Context[treeHeight];
        deletePrepareStatements_ = new PreparedStatement[treeHeight];
        for (int levelIndex = 0; levelIndex < treeHeight; levelIndex++) {
            RPTTreeLevelData levelData = treeElementToPersist_.getTree().getLevelDataAt(levelIndex);
            // Indexed by record field index; the same array is passed to the level table, the
            // insert context and the update context of this level.
            boolean[] isFieldPersistable = new boolean[levelData.getFieldCount()];
            int persistableFieldCount = 0;
            for (int fieldIndex = 0; fieldIndex < levelData.getFieldCount(); fieldIndex++) {
                IRPTTreeField field = levelData.getFieldAt(fieldIndex);
                boolean persistable = spec_.isFieldPersistable(levelData, field, false);
                if (persistable)
                    persistableFieldCount++;
                isFieldPersistable[fieldIndex] = persistable;
            }

            GlobalSystem.getLogFacility().debug().write(getClass().getSimpleName() + ", level " + levelData.getLevelIdentifier() + ": " + "Will persist " + persistableFieldCount + " fields of " + levelData.getFieldCount());
            RPTBasicSQLTable dbTable = createLevelDataTable(levelIndex, levelData, isFieldPersistable);

            dbTableList_[levelIndex] = dbTable;
            // When clearing is requested, an existing table is dropped here so that the next check
            // creates it afresh with its primary key.
            if (spec_.isClearTablesBeforePersisting() && db_.tableExists(dbTable.name()))
                dbTable.drop();
            // A new table gets a primary key; an existing one only has its structure checked.
            if (!db_.tableExists(dbTable.name())) {
                dbTable.create();
                dbTable.createPrimaryKey();
            } else {
                dbTable.checkStructure();
            }

            insertQueryContexts_[levelIndex] = InsertQuery.createContext(connection_, levelData, dbTable, isFieldPersistable);
            updateQueryContexts_[levelIndex] = UpdatePreparedQuery.createContext(isFieldPersistable, levelData, spec_.getPreparedQueryThreshold(), dbTable);
            deletePrepareStatements_[levelIndex] = DeleteQuery.createPreparedStatement(connection_, dbTable);
        }
        // Runs once, after every level has been set up.
        spec_.checkFieldFiltersForActuality();
    }

    /**
     * Overridable hook; the table receives the level's field metadata from the tree spec and the
     * same persistable flags used by the query contexts.
     */
    protected RPTBasicSQLTable createLevelDataTable(int levelIndex, RPTTreeLevelData levelData, boolean[] isFieldPersistable) throws SQLException {
        return new RPTLevelSQLTable(db_, spec_, treeElementToPersist_.getTreeSpec().getFieldsMetaData(levelData.getLevelIdentifier()), levelData, isFieldPersistable);
    }

    /**
     * Once a tree is known, state requests go to that tree while holding both this element's
     * monitor and the tree's; before that the base class answers them.
     */
    @Override
    public synchronized void requestState(IRPTEventListener l, IRPTStateQuery stateQuery) throws RPTIllegalListenerException, RPTAccessException {
        if (treeElementToPersist_ != null)
            synchronized (treeElementToPersist_) {
                treeElementToPersist_.requestState(l, stateQuery);
            }
        else
            super.requestState(l, stateQuery);
    }

    /**
     * Package-private way to store a node's level index in the same cache that getNodeLevelIndex
     * reads.
     */
    void saveNodeLevel(long nodeId, int nodeLevelIndex) {
        nodeLevelByNodeId.put(nodeId, nodeLevelIndex);
    }

    /**
     * Removed nodes must leave the cache so that a reused id is looked up again.
     */
    protected void onNodeRemove(long nodeId) {
        nodeLevelByNodeId.remove(nodeId);
    }

    /**
     * Clears only the level cache; tables and pending queries are untouched.
     */
    public void reset() {
        nodeLevelByNodeId.clear();
    }

    /**
     * A negative value from the map is treated as no entry: the level is then taken from the node
     * and cached, e.g. a node at level 3 gets index 2. A node reporting level 0 yields -1, which
     * is cached, logged as an error and still returned.
     */
    protected int getNodeLevelIndex(RPTNode node, long nodeId) {
        int levelIndex = nodeLevelByNodeId.get(nodeId);
        if (levelIndex < 0) {
            levelIndex = node.getLevel() - 1;
            nodeLevelByNodeId.put(nodeId, levelIndex);
        }
        if (levelIndex < 0)
            GlobalSystem.getLogFacility().error().write("Node level: " + levelIndex);
        return levelIndex;
    }

    @Override
    protected IRPTEventContext createEventContext() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Insert of one node through the level's shared prepared statement. Parameters follow the
     * column order of createContext: numeric, nanos and string field values, then node id, parent
     * id and group value. It can absorb later updates of the same node and turns into a NoopQuery
     * when the node is deleted.
     */
    protected static class InsertQuery extends RPTReportPersistingAbstractPreparedQuery implements IRPTReportPersistingMergeableQuery {
        protected Context context_;
        protected long nodeId_;
        /**
         * Parent id is -1 for a node without a parent.
         */
        protected long parentId_;
        protected Object groupValue_;

        /**
         * Built once per level; maps each record field index to its position inside the numeric,
         * nanos or string value group, and keeps the SQL types of each group in parameter order.
         */
        public static class Context {
            public PreparedStatement preparedStatement_;
            private boolean[] isFieldPersistable;
            /**
             * These counters are incremented while the lookups are built, so at the end each holds
             * the size of its group.
             */
            private int numericFieldCount = 0;
            private int nanosFieldCount = 0;
            private int stringFieldCount = 0;
            //Lookup tables for performance optimization
            private int[] numericIndexByField;
            private int[] nanosIndexByField;
            /**
             * Position within the string value array per record field index, -2 for fields outside
             * the string group.
             */
            public int[] stringFieldPositions_;
            //Type-related parameters, are calculated once on creation
            private int[] stringSqlTypes;
            private int[] numericSqlTypes;
            private int[] nanosSqlTypes;
            private int[] stringSqlPrecisions;

            /**
             * Walks the record fields once, in the same order as createContext and
             * fillFieldValues, so positions line up. Example with persistable fields [numeric,
             * string, nanos, numeric]: numericIndexByField becomes [0,-2,-2,1], nanosIndexByField
             * [-2,-2,0,-2], stringFieldPositions_ [-2,0,-2,-2], and the counts are 2, 1 and 1.
             */
            public Context(PreparedStatement preparedStatement_, IRPTRecordContext recordContext, boolean[] isFieldPersistable, RPTBasicSQLTable dbTable) {
                this.preparedStatement_ = preparedStatement_;
                this.isFieldPersistable = isFieldPersistable;
                int recordFieldCount = recordContext.getFieldCount();
                numericIndexByField = new int[recordFieldCount];
                nanosIndexByField = new int[recordFieldCount];
                stringFieldPositions_ = new int[recordFieldCount];
                IntArrayList stringSqlTypes = new IntArrayList();
                IntArrayList nanosSqlTypes = new IntArrayList();
                IntArrayList numericSqlTypes = new IntArrayList();
                IntArrayList stringFieldPrecisions = new IntArrayList();

                //Initialize lookup tables for performance optimization
                for (int fieldIndex = 0; fieldIndex < recordFieldCount; fieldIndex++) {
                    stringFieldPositions_[fieldIndex] = -2;//-2 marks a field without a position in this group
                    numericIndexByField[fieldIndex] = -2;
                    nanosIndexByField[fieldIndex] = -2;
                    // Non-persistable fields keep -2 in all three lookups.
                    if (this.isFieldPersistable[fieldIndex]) {
                        String fieldId = recordContext.getFieldIdentifierAt(fieldIndex).toString();
                        if (recordContext.isFieldNumericAt(fieldIndex)) {
                            String sqlType = dbTable.getSqlType(fieldId);
                            int normalizedType = dbTable.getDb().getNormalizedSqlType(sqlType);
                            SQL.getTypePrecision(sqlType);
                            // Numeric fields whose type uses the nanos representation form their
                            // own group, bound as nanos-since-epoch longs rather than doubles.
                            if (Value.isNanosRepresentation(recordContext.getFieldTypeAt(fieldIndex))) {
                                nanosSqlTypes.add(normalizedType);
                                nanosIndexByField[fieldIndex] = nanosFieldCount++;
                            } else {
                                numericSqlTypes.add(normalizedType);
                                numericIndexByField[fieldIndex] = numericFieldCount++;
                            }
                        } else {
                            // String fields also record their type precision, kept alongside their
                            // SQL type.
                            String sqlType = dbTable.getSqlType(fieldId);
                            stringSqlTypes.add(dbTable.getDb().getNormalizedSqlType(sqlType));
                            int precision = SQL.getTypePrecision(sqlType);
                            stringFieldPrecisions.add(precision);
                            stringFieldPositions_[fieldIndex] = stringFieldCount++;
                        }
                    }
                }
                this.stringSqlTypes = stringSqlTypes.toArray();
                this.numericSqlTypes = numericSqlTypes.toArray();
                this.nanosSqlTypes = nanosSqlTypes.toArray();
                this.stringSqlPrecisions = stringFieldPrecisions.toArray();
            }
        }

        /**
         * Builds the INSERT column list in group order and one "?" per column, then prepares the
         * statement on the given connection. The record field count is taken here as the numeric
         * plus string field count of the record context.
         */
        public static Context createContext(Connection connection, IRPTRecordContext recordContext, RPTBasicSQLTable table, boolean[] isFieldPersistable) throws SQLException {
            int fieldCount = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();
            List<String> allColumns = new ArrayList<String>();
            List<String> nanosColumns = new ArrayList<String>();
            List<String> stringColumns = new ArrayList<String>();
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                if (isFieldPersistable[fieldIndex]) {
                    String dbFieldId = RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId(recordContext.getFieldIdentifierAt(fieldIndex));
                    if (recordContext.isFieldNumericAt(fieldIndex)) {
                        (Value.isNanosRepresentation(recordContext.getFieldTypeAt(fieldIndex)) ? nanosColumns : allColumns).add(dbFieldId);
                    } else {
                        stringColumns.add(dbFieldId);
                    }
                }
            }
            // The three node columns go last, after every field column, which is where
            // fillCustomParameters binds them.
            stringColumns.add("NODE_ID");
            stringColumns.add("PARENT_ID");
            stringColumns.add("GROUP_VALUE");

            // Final order is numeric columns, nanos columns, then string columns followed by the
            // node columns; fillFieldValues fills its value groups in the same order.
            List<String> dbColumns = new ArrayList<String>(allColumns.size() + nanosColumns.size() + stringColumns.size());
            dbColumns.addAll(allColumns);
            dbColumns.addAll(nanosColumns);
            dbColumns.addAll(stringColumns);
            String[] values = new String[dbColumns.size()];
            // E.g. two numeric, one nanos and one string persisted field give seven placeholders,
            // the last three for node id, parent id and group value.
            Arrays.fill(values, "?");
            String sql = table.makeINSERT_INTO(dbColumns.toArray(new String[dbColumns.size()]), values);
            PreparedStatement stm = connection.prepareStatement(sql);
            return new Context(stm, recordContext, isFieldPersistable, table);
        }

        /**
         * Takes the types from the level context and captures the node's ids, group value and
         * persisted field values immediately.
         */
        public InsertQuery(RPTBasicSQLTable table, Context context_, PreparedStatement preparedInsertStatement, RPTNode nodeToPersist) {
            super(table, preparedInsertStatement);
            setFieldTypes(context_.numericSqlTypes, context_.nanosSqlTypes, context_.stringSqlTypes, context_.stringSqlPrecisions);
            this.context_ = context_;
            nodeId_ = nodeToPersist.getIdentifier();
            parentId_ = nodeToPersist.getParent() != null ? ((RPTNode) nodeToPersist.getParent()).getIdentifier() : -1;
            groupValue_ = nodeToPersist.getGroupValue();
            fillFieldValues(nodeToPersist);
        }

        /**
         * Builds an insert from another insert's captured value arrays and node ids, using the
         * given context's statement and SQL types.
         */
        protected InsertQuery(RPTBasicSQLTable table, Context context, InsertQuery sourceQuery) {
            super(table, context.preparedStatement_, context.numericSqlTypes, context.nanosSqlTypes, context.stringSqlTypes, context.stringSqlPrecisions, sourceQuery.numericFieldValues_, sourceQuery.nanosFieldValues_, sourceQuery.stringFieldValues_);
            this.context_ = context;
            groupValue_ = sourceQuery.groupValue_;
            nodeId_ = sourceQuery.nodeId_;
            parentId_ = sourceQuery.parentId_;
        }

        /**
         * Splits persisted field values into numeric, nanos and string groups, in record field
         * order, so that each group matches its column order and the context's position lookups.
         */
        private void fillFieldValues(IRPTRecord record) {
            IRPTRecordContext recordContext = record.getRecordContext();
            int recordFieldCount = recordContext.getFieldCount();
            DoubleArrayList numericFieldValuesDbg = new DoubleArrayList();
            LongArrayList nanosFieldValues = new LongArrayList();
            // Sized from the context's string count; stringFieldIndex advances only on persisted
            // string fields, so it fills the array from 0 without gaps.
            String[] stringFieldValues = new String[this.context_.stringFieldCount];
            for (int fieldIndex = 0, stringFieldIndex = 0; fieldIndex < recordFieldCount; fieldIndex++) {
                if (context_.isFieldPersistable[fieldIndex]) {
                    if (recordContext.isFieldNumericAt(fieldIndex)) {
                        boolean isNanos = Value.isNanosRepresentation(recordContext.getFieldTypeAt(fieldIndex));
                        if (isNanos) {
                            nanosFieldValues.add(record.getNanosSinceEpochAt(fieldIndex));
                        }
                        else {
                            numericFieldValuesDbg.add(record.getNumericFieldValueAt(fieldIndex));
                        }
                        
                    } else {
                        stringFieldValues[stringFieldIndex++] = record.getStringFieldValueAt(fieldIndex);
                    }
                }
            }
            setFieldValues(numericFieldValuesDbg.toArray(), nanosFieldValues.toArray(), stringFieldValues);
        }

        /**
         * The base class binds the field values first; the node columns follow them.
         */
        @Override
        protected void fillParameters(PreparedStatement preparedStatement) throws SQLException {
            super.fillParameters(preparedStatement);
            fillCustomParameters(preparedStatement);
        }

        /**
         * Parameters continue after the field values: with 3 field parameters, node id is bound at
         * 4, parent id at 5 and group value at 6. The group value is bound as its string form, so
         * it must be non-null when the query runs.
         */
        protected void fillCustomParameters(PreparedStatement preparedStatement) throws SQLException {
            int customParameterIndex = getFieldsCount() + 1;
            preparedStatement.setLong(customParameterIndex++, nodeId_);
            preparedStatement.setLong(customParameterIndex++, parentId_);
            preparedStatement.setString(customParameterIndex, groupValue_.toString());
        }

        /**
         * Node id, the same id that update and delete queries for this node return.
         */
        @Override
        public Object getRecordId() {
            return nodeId_;
        }

        /**
         * A later update is folded into this insert's captured values, so one insert writes the
         * newest data: an insert capturing 5 followed by an update to 7 inserts 7. A later delete
         * turns the pair into a NoopQuery, since the row was never written. Any other query
         * returns null, meaning no merge.
         */
        @Override
        public IRPTReportPersistingMergeableQuery merge(IRPTReportPersistingMergeableQuery mergeable) {
            if (mergeable instanceof UpdateQuery) {
                UpdateQuery updateQuery = (UpdateQuery) mergeable;
                RPTDefaultRecordUpdate nodeUpdate = updateQuery.update_;
                // Non-persistable updated fields are skipped; the others are written into the
                // value slot found through the context's lookup for that group.
                int totalFieldCount = nodeUpdate.getUpdatedFieldCount();
                for (int fieldIndex = 0; fieldIndex < totalFieldCount; fieldIndex++) {
                    int recordFieldIndex = nodeUpdate.getUpdatedFieldIndexInRecord(fieldIndex);
                    if (context_.isFieldPersistable[recordFieldIndex]) {
                        if(nodeUpdate.isUpdatedFieldNumericAt(fieldIndex)) {
                            if(Value.isNanosRepresentation(nodeUpdate.getUpdatedFieldTypeAt(fieldIndex))) {
                                nanosFieldValues_[context_.nanosIndexByField[recordFieldIndex]] = nodeUpdate.getUpdatedNanosSinceEpochAt(fieldIndex);    
                            }
                            else {
                                numericFieldValues_[context_.numericIndexByField[recordFieldIndex]] = nodeUpdate.getUpdatedNumericFieldValueAt(fieldIndex);
                            }
                        } else {
                            stringFieldValues_[context_.stringFieldPositions_[recordFieldIndex]] = nodeUpdate.getUpdatedStringFieldValueAt(fieldIndex);
                        }
                    }
                }
                return this;
            } else if (mergeable instanceof DeleteQuery) {
                try {
                    // If the connection cannot be obtained, the error is logged and null is
                    // returned, i.e. no merge.
                    return new NoopQuery(getConnection(), nodeId_); //Inserted node is deleted, nothing to persist
                } catch (SQLException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Update of one node as a plain SQL string executed through the shared statement, with values
     * inlined after conversion to SQL literals. Later updates of the same node merge into it, and
     * a later delete replaces it.
     */
    protected static class UpdateQuery extends RPTReportPersistingSQLQuery implements IRPTReportPersistingMergeableQuery {
        protected Context context_;
        protected RPTBasicSQLTable table_;
        /**
         * Copy of the node update made at construction; later merges accumulate into this copy.
         */
        protected RPTDefaultRecordUpdate update_;
        protected long nodeId_;

        /**
         * Per-level SQL types and precisions indexed by record field index; entries of
         * non-persistable fields stay 0.
         */
        public static class Context {
            protected boolean[] isFieldPersistable_;
            protected int[] sqlTypes_;
            protected int[] sqlTypePrecisions_;

            public Context(boolean[] isFieldPersistable_, int[] sqlTypes_, int[] sqlTypePrecisions_) {
                this.isFieldPersistable_ = isFieldPersistable_;
                this.sqlTypes_ = sqlTypes_;
                this.sqlTypePrecisions_ = sqlTypePrecisions_;
            }

            /**
             * Builds the WHERE clause on the node id column; passing "?" yields a placeholder for
             * prepared statements.
             */
            protected String makeWhere(String nodeId) {
                return SQLTable.makeWHERE(SQL_WHERE_KEYS, SQL_WHERE_OPERS, new String[] { nodeId });
            }
        }

        public UpdateQuery(Statement statement, RPTBasicSQLTable table, IRPTNodeUpdate update, Context context) {
            super(statement);
            table_ = table;
            context_ = context;
            nodeId_ = update.getSourceNode().getIdentifier();
            update_ = createUpdate(update);
        }

        //For overriding
        protected RPTDefaultRecordUpdate createUpdate(IRPTNodeUpdate update) {
            // Subclasses can override this to change the update copy that later merges accumulate
            // into.
            return update.createDefaultUpdate();
        }

        /**
         * Produces e.g. "UPDATE t SET A=1,B='x' WHERE node id = 42" from the persisted updated
         * fields only, taking types from the per-record-field tables. It returns null when none of
         * the updated fields is persisted.
         */
        @Override
        public String toSQLString() {
            StringBuilder sql = new StringBuilder(64);
            sql.append("UPDATE ").append(table_.name()).append(" SET ");
            int totalFieldCount = update_.getUpdatedNumericFieldCount() + update_.getUpdatedStringFieldCount();
            IRPTRecordContext recordContext = update_.getRecordContext();
            // Stays true until the first persisted field is written; it both decides where a comma
            // goes and signals an empty SET clause.
            boolean sqlStringDoesNotContainFields = true;
            for (int totalFieldIndex = 0; totalFieldIndex < totalFieldCount; totalFieldIndex++) {
                int recordFieldIndex = update_.getUpdatedFieldIndexInRecord(totalFieldIndex);
                if (context_.isFieldPersistable_[recordFieldIndex]) {
                    if (!sqlStringDoesNotContainFields)
                        sql.append(",");
                    sqlStringDoesNotContainFields = false;
                    sql.append(SQL.adjustName(recordContext.getFieldIdentifierAt(recordFieldIndex).toString())).append("=");
                    // Indexed by record field index here, unlike PreparedStatementContext, which
                    // indexes its types by parameter position.
                    int sqlType = context_.sqlTypes_[recordFieldIndex];
                    int precision = context_.sqlTypePrecisions_[recordFieldIndex];
                    String fieldValue;
                    if (update_.isUpdatedFieldNumericAt(totalFieldIndex)) {
                        double numericValue = update_.getUpdatedNumericFieldValueAt(totalFieldIndex);
                        // A NaN value of a nanos-typed field takes the double path instead of the
                        // nanos-since-epoch conversion.
                        if ((!Double.isNaN(numericValue)) && Value.isNanosRepresentation(update_.getUpdatedFieldTypeAt(totalFieldIndex))) {
                            fieldValue = SQLdb.convertFieldValueToDBValue(update_.getUpdatedNanosSinceEpochAt(totalFieldIndex), sqlType, precision);
                            
                        } else {
                            fieldValue = SQLdb.convertFieldValueToDBValue(numericValue, sqlType, precision);
                        }
                    } else {
                        // String values are converted first and then escaped and quoted as SQL
                        // text.
                        fieldValue = SQLdb.convertFieldValueToDBValue(update_.getUpdatedStringFieldValueAt(totalFieldIndex), sqlType, precision);
                        if (fieldValue != "NULL")
                            fieldValue = Database.inquote(table_.getDb().convertToSQLString(fieldValue));
                    }
                    sql.append(fieldValue);
                }
            }

            if (sqlStringDoesNotContainFields)
                return null; //don't update if no fields to set
            sql.append(context_.makeWhere(String.valueOf(nodeId_)));
            return sql.toString();
        }

        @Override
        public Object getRecordId() {
            return nodeId_;
        }

        /**
         * A later update merges into this one, keeping one statement per node; a later delete
         * replaces this query entirely, since the row is going away; anything else returns null.
         */
        @Override
        public IRPTReportPersistingMergeableQuery merge(IRPTReportPersistingMergeableQuery mergeable) {
            if (mergeable instanceof UpdateQuery) {
                UpdateQuery updateQuery = (UpdateQuery) mergeable;
                update_.merge(updateQuery.update_);
                return this;
            } else if (mergeable instanceof DeleteQuery) {
                return mergeable; //No need to update deleted node
            } else {
                return null;
            }
        }

    }

    /**
     * Counts how often each exact set of persisted updated fields occurs per level. Below the
     * threshold the plain SQL string runs; once reached, a prepared statement is built for that
     * field set and reused from then on.
     */
    protected static class UpdatePreparedQuery extends UpdateQuery {
        /**
         * Static, so it counts statements prepared across all instances and levels; incremented
         * each time a field set gets its statement.
         */
        private static int preparedQueryCount = 0;

        public static class Context extends UpdateQuery.Context {
            /** There may be many different field sets updated in the table, each field set is
             * associated with its own prepared statement context, which holds the prepared
             * statement itself, the parameter index lookup table and the usage count.
             */
            private Map<BitSet, PreparedStatementContext> preparedStatementContexts = new HashMap<BitSet, PreparedStatementContext>();
            private int[] fieldTypes;
            /**
             * With threshold 3 the first two uses of a field set run plain SQL and the third
             * prepares the statement; a threshold of 0 or 1 prepares on first use.
             */
            private int preparedQueryThreshold;

            protected Context(boolean[] isFieldPersistable_, int[] sqlTypes_, int[] sqlTypePrecisions_, IRPTRecordContext recordContext, int preparedQueryThreshold) {
                super(isFieldPersistable_, sqlTypes_, sqlTypePrecisions_);
                int fieldCount = recordContext.getFieldCount();
                fieldTypes = new int[fieldCount];
                for (int fieldIdx = 0; fieldIdx < fieldTypes.length; fieldIdx++)
                    fieldTypes[fieldIdx] = recordContext.getFieldTypeAt(fieldIdx);
                this.preparedQueryThreshold = preparedQueryThreshold;
            }

            /**
             * Returns null when the update touches no persisted field. Each call counts one use of
             * the field set, including uses that then run as plain SQL, and creates the context on
             * first sight of the set.
             */
            public PreparedStatementContext getPreparedStatementContext(IRPTRecordUpdate recordUpdate) {
                BitSet fieldSet = createFieldSet(recordUpdate);
                if (fieldSet == null)
                    return null;

                PreparedStatementContext statementContext = preparedStatementContexts.get(fieldSet);
                if (statementContext == null)
                    preparedStatementContexts.put(fieldSet, statementContext = new PreparedStatementContext(fieldSet));

                statementContext.useCount++;
                return statementContext;
            }

            /**
             * Sets one bit per persisted updated field, at its record field index; non-persistable
             * fields never enter the set.
             */
            private BitSet createFieldSet(IRPTRecordUpdate recordUpdate) {
                BitSet fieldSet = new BitSet(recordUpdate.getRecordContext().getFieldCount());
                int updatedFieldCount = recordUpdate.getUpdatedNumericFieldCount() + recordUpdate.getUpdatedStringFieldCount();
                boolean statementIsRequired = false;
                for (int updateFieldIndex = 0; updateFieldIndex < updatedFieldCount; updateFieldIndex++) {
                    int recordFieldIndex = recordUpdate.getUpdatedFieldIndexInRecord(updateFieldIndex);
                    if (!isFieldPersistable_[recordFieldIndex])
                        continue;

                    fieldSet.set(recordFieldIndex);
                    statementIsRequired = true;
                }
                return statementIsRequired ? fieldSet : null;
            }

            /**
             *  Holds the prepared update statement for one set of updated fields, together
             *  with the lookup between record field indexes and parameter indexes of its
             *  SET clause. The node id is the last parameter, in the WHERE clause.
             */
            private class PreparedStatementContext {
                private BitSet fieldSet;
                /**
                 * Incremented on every lookup of this field set; compared against
                 * preparedQueryThreshold.
                 */
                private int useCount = 0;
                private PreparedStatement preparedStatement;
                private IntToIntHashMap parameterIndexByField;
                private int whereParameterIndex;
                private int[] sqlTypes;
                private int[] sqlTypePrecisions;

                public PreparedStatementContext(BitSet fieldSet) {
                    this.fieldSet = fieldSet;
                }

                /**
                 * Only a context without a statement is checked; once prepared, the statement is
                 * reused regardless of the count.
                 */
                public boolean isReadyForPreparedStatement() {
                    return useCount >= preparedQueryThreshold;
                }

                public PreparedStatement getPreparedStatement() {
                    return preparedStatement;
                }

                /**
                 * Numbers parameters from 1 in ascending record field index, with the node id
                 * placeholder last. For field set {2,5}: field 2 becomes parameter 1, field 5
                 * parameter 2, and the WHERE placeholder parameter 3, giving "UPDATE t SET
                 * F2=?,F5=? WHERE node id = ?". Types and precisions are stored by parameter
                 * position minus one.
                 */
                public PreparedStatement createPreparedStatement(Connection connection, RPTBasicSQLTable table, IRPTRecordContext recordContext) throws SQLException {
                    int recordFieldCount = recordContext.getFieldCount();

                    //Fill field identifiers by parameter index lookup table
                    List<String> dbFieldIdsToSetByParameterIndex = new ArrayList<String>();
                    parameterIndexByField = new IntToIntHashMap();
                    int parameterFieldIndex = 1;
                    for (int recordFieldIndex = 0; recordFieldIndex < recordFieldCount; recordFieldIndex++) {
                        if (!fieldSet.get(recordFieldIndex))
                            continue;

                        parameterIndexByField.put(recordFieldIndex, parameterFieldIndex++);

                        String fieldId = recordContext.getFieldIdentifierAt(recordFieldIndex).toString();
                        dbFieldIdsToSetByParameterIndex.add(fieldId);
                    }

                    //Get where parameter index, fill types and precision
                    whereParameterIndex = parameterFieldIndex;
                    sqlTypes = new int[dbFieldIdsToSetByParameterIndex.size()];
                    sqlTypePrecisions = new int[dbFieldIdsToSetByParameterIndex.size()];

                    //Create sql string
                    StringBuilder querySetPart = new StringBuilder(64);
                    querySetPart.append(" SET ");
                    for (int dbFieldIdIndex = 0; dbFieldIdIndex < dbFieldIdsToSetByParameterIndex.size(); dbFieldIdIndex++) {
                        if (dbFieldIdIndex > 0)
                            querySetPart.append(",");

                        String dbFieldId = dbFieldIdsToSetByParameterIndex.get(dbFieldIdIndex);
                        querySetPart.append(SQL.adjustName(dbFieldId)).append("=").append("?");

                        String fieldSqlType = table.getSqlType(dbFieldId);
                        sqlTypes[dbFieldIdIndex] = table.getDb().getNormalizedSqlType(fieldSqlType);
                        sqlTypePrecisions[dbFieldIdIndex] = SQL.getTypePrecision(fieldSqlType);
                    }

                    //Create statement
                    String queryWherePart = makeWhere("?");
                    String queryString = "UPDATE " + table.name() + querySetPart.toString() + queryWherePart;
                    preparedStatement = connection.prepareStatement(queryString);
                    return preparedStatement;
                }

                /**
                 * Binds each updated field that belongs to this statement's field set, treating a
                 * non-positive lookup result as not in the set, then binds the node id. The
                 * context was picked from this same update's field set, so every SET parameter
                 * gets a value.
                 */
                public void fillParameters(RPTDefaultRecordUpdate nodeUpdate, long nodeId) throws SQLException {
                    int numericFieldCount = nodeUpdate.getUpdatedNumericFieldCount();
                    int stringFieldCount = nodeUpdate.getUpdatedStringFieldCount();
                    int totalFieldCount = numericFieldCount + stringFieldCount;

                    for (int fieldIndex = 0; fieldIndex < totalFieldCount; fieldIndex++) {
                        int recordFieldIndex = nodeUpdate.getUpdatedFieldIndexInRecord(fieldIndex);
                        int parameterIndex = parameterIndexByField.get(recordFieldIndex);
                        if (parameterIndex <= 0)
                            continue;

                        if(nodeUpdate.isUpdatedFieldNumericAt(fieldIndex)) {
                            if(Value.isNanosRepresentation(nodeUpdate.getUpdatedFieldTypeAt(fieldIndex))) {
                                SQLdb.fillPreparedStatementSlot(preparedStatement, parameterIndex, nodeUpdate.getUpdatedNanosSinceEpochAt(fieldIndex), sqlTypes[parameterIndex - 1]);    
                            }
                            else {
                                SQLdb.fillPreparedStatementSlot(preparedStatement, parameterIndex, nodeUpdate.getUpdatedNumericFieldValueAt(fieldIndex), sqlTypes[parameterIndex - 1]);
                            }
                        } else {
                            SQLdb.fillPreparedStatementSlot(preparedStatement, parameterIndex, nodeUpdate.getUpdatedStringFieldValueAt(fieldIndex), sqlTypes[parameterIndex - 1], sqlTypePrecisions[parameterIndex - 1]);
                        }
                    }
                    // Node id goes into the WHERE placeholder, always the last parameter.
                    preparedStatement.setLong(whereParameterIndex, nodeId);
                }
            }

        }

        /**
         * Resolves per-level SQL types and precisions by record field index once; fields that are
         * not persisted keep 0 in both arrays.
         */
        public static UpdatePreparedQuery.Context createContext(boolean[] isFieldPersistable_, IRPTRecordContext recordContext, int preparedQueryThreshold, RPTBasicSQLTable table) throws SQLException {
            int recordFieldCount = recordContext.getFieldCount();
            int[] sqlTypes_ = new int[recordFieldCount];
            int[] sqlTypePrecisions_ = new int[recordFieldCount];
            for (int recordFieldIndex = 0; recordFieldIndex < recordFieldCount; recordFieldIndex++) {
                if (isFieldPersistable_[recordFieldIndex]) {
                    String fieldId = recordContext.getFieldIdentifierAt(recordFieldIndex).toString();
                    String fieldSqlType = table.getSqlType(fieldId);
                    sqlTypes_[recordFieldIndex] = table.getDb().getNormalizedSqlType(fieldSqlType);
                    sqlTypePrecisions_[recordFieldIndex] = SQL.getTypePrecision(fieldSqlType);
                }
            }
            return new UpdatePreparedQuery.Context(isFieldPersistable_, sqlTypes_, sqlTypePrecisions_, recordContext, preparedQueryThreshold);
        }

        /**
         * Same as UpdateQuery, but typed to take the prepared-statement-aware context.
         */
        public UpdatePreparedQuery(Statement statement, RPTBasicSQLTable table, IRPTNodeUpdate update, UpdatePreparedQuery.Context context) {
            super(statement, table, update, context);
        }

        /**
         * Returns 1 without SQL when no persisted field is updated. Below the threshold it runs
         * the plain SQL string; otherwise it prepares the statement on first need, binds this
         * update and returns the row count of executeUpdate.
         */
        @Override
        public int execute() throws SQLException {
            UpdatePreparedQuery.Context.PreparedStatementContext statementContext = ((UpdatePreparedQuery.Context)context_).getPreparedStatementContext(update_);
            if (statementContext == null)
                return 1;

            PreparedStatement preparedStatement = statementContext.getPreparedStatement();
            if (preparedStatement == null && !statementContext.isReadyForPreparedStatement())
                return super.execute();

            if (preparedStatement == null) {
                // The statement is prepared on the query's own connection and kept in the shared
                // context for later updates with the same field set.
                preparedStatement = statementContext.createPreparedStatement(getConnection(), table_, update_.getRecordContext());
                preparedQueryCount++;
            }

            statementContext.fillParameters(update_, nodeId_);
            return preparedStatement.executeUpdate();
        }
    }

    /**
     * Delete of one node through the level's shared prepared statement, with only the node id
     * bound per execution.
     */
    public static class DeleteQuery extends RPTReportPersistingPreparedQuery implements IRPTReportPersistingMergeableQuery {
        protected long nodeId_;

        /**
         * Prepares "DELETE ... WHERE node id = ?" once per level in initializeDatabaseTables.
         */
        public static PreparedStatement createPreparedStatement(Connection connection, SQLTable table) throws SQLException {
            return connection.prepareStatement(table.makeDELETE_WHERE(SQL_WHERE_KEYS, SQL_WHERE_OPERS, new String[] { "?" }));
        }

        public DeleteQuery(PreparedStatement deletePreparedStatement, long nodeId) {
            super(deletePreparedStatement);
            nodeId_ = nodeId;
        }

        //node id as parameter 1
        @Override
        protected void fillParameters(PreparedStatement preparedStatement) throws SQLException {
            preparedStatement.setLong(1, nodeId_);
        }

        @Override
        public Object getRecordId() {
            return nodeId_;
        }

        /**
         * Nothing can follow a delete of the same node: the attempt is logged with an exception,
         * for its stack trace, and null is returned.
         */
        @Override
        public IRPTReportPersistingMergeableQuery merge(IRPTReportPersistingMergeableQuery mergeable) {
            GlobalSystem.getLogFacility().error().write(new Exception("Delete query for node " + nodeId_ + " cannot be merged"));
            return null;
        }
    }

    /**
     * Fake query used as placeholder on queue.
     */
    private static final class NoopQuery implements IRPTReportPersistingMergeableQuery {
        /**
         * Keeps the connection and node id so it can stand in the queue for the node as any other
         * query; executing it runs no SQL and reports one row.
         */
        private Connection connection;
        private long nodeId;

        public NoopQuery(Connection connection, long nodeId) {
            this.connection = connection;
            this.nodeId = nodeId;
        }

        @Override
        public int execute() throws SQLException {
            return 1;
        }

        @Override
        public Connection getConnection() throws SQLException {
            return connection;
        }

        @Override
        public Object getRecordId() {
            return nodeId;
        }

        /**
         * A placeholder absorbs nothing: it logs and returns null.
         */
        @Override
        public IRPTReportPersistingMergeableQuery merge(IRPTReportPersistingMergeableQuery mergeable) {
            GlobalSystem.getLogFacility().error().write("Noop query for node " + nodeId + " is not mergeable");
            return null;
        }

    }
}
