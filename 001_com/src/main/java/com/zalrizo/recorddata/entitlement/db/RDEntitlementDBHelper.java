package com.zalrizo.recorddata.entitlement.db;

import com.zalrizo.recorddata.entitlement.RDAbstractEntitlementLoader;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class implements a helper for a sql-backed database. The schema looks as
 * follows:
 * <p>
 * <code>
 * Entitlements:
 *          userId VARCHAR(128),
 *          entitlementEntity VARCHAR(128),
 *          PRIMARY KEY (userId, entitlementEntity)
 * <p>
 * EntitlementsHistory:
 *          id BIGINT,
 *          moment BIGINT,
 *          userId VARCHAR(128),
 *          entitlementEntity VARCHAR(128),
 *          action CHAR,
 *          PRIMARY KEY (id)    
 * </code>
 * <p>
 * id is taken from an in-memory counter that starts at {@link #loadImprint()}, moment is the imprint
 * passed with the batch, add/delete flag ('A'/'D') is stored in action column
 * 
 */
public class RDEntitlementDBHelper extends RDAbstractEntitlementLoader implements IRDEntitlementDBHelper, IRDEntitlementDBHelperForBatch {
    // Constants
    /**
     * This attribute specifies which alias we are using. XML value is "alias".
     */
    public static final String ATTR_ALIAS = "alias";
    /**
     * This attribute specifies whether the failover database is used. XML value is "useFailoverDb".
     */
    public static final String ATTR_USE_FAILOVER_DB = "useFailoverDb";
    /**
     * This attribute specifies whether table names are adjusted. XML value is "adjustTablenames".
     */
    public static final String ATTR_ADJUST_TABLENAMES = "adjustTablenames";
    
    /**
     * The default alias to use, if not specified
     */
    public static final String DEFAULT_ALIAS = "current";   

    /**
     * Entitlements table name, without prefix
     */
    public static final String TABLENAME_ENTITLEMENTS = "Entitlements";
    /**
     * Entitlements history table name, without prefix
     */
    public static final String TABLENAME_ENTITLEMENTS_HISTORY = "EntitlementsHistory";

    // Fields
    private final SQLdb database;
    private final EntitlementsTable entitlementsTable;
    private final EntitlementsHistoryTable historyTable;
    private final String entitlementsTableName;
    private final String historyTableName;
    /**
     * This counter is shared by all batches of this helper and is advanced with getAndIncrement.
     * Concurrent commits in this JVM therefore never reuse a history id. Other processes writing
     * the same table are not coordinated with it.
     */
    private final AtomicLong imprintCounter;

    /**
     * This xml constructor
     * @param props properties to pass into
     * @throws SQLException in case of failure to connect or create table
     */
    public RDEntitlementDBHelper(XMLData props) throws SQLException {
        // Missing attributes fall back to the "current" alias, the failover database and adjusted
        // table names.
        this(props.getAttributeStringValue(ATTR_ALIAS, DEFAULT_ALIAS),
                props.getAttributeBooleanValue(ATTR_USE_FAILOVER_DB, true),
                props.getAttributeBooleanValue(ATTR_ADJUST_TABLENAMES, true));
    }

    /**
     * This is a constructor with explicit params
     * @param alias an alias to obtain database
     * @param useFailoverDb true to obtain the database as failover database, false to obtain it directly
     * @param adjustTablenames true if table names should be adjusted, false to use the exact table names
     * @throws SQLException in case of failure to connect or create table
     */
    public RDEntitlementDBHelper(String alias, boolean useFailoverDb, boolean adjustTablenames) throws SQLException {
        // The table names below depend on adjustTablenames, so every statement builder must use
        // the resolved names, never the constants.
        database = useFailoverDb ? Database.getFailoverDB(alias) : Database.getDB(alias);
        entitlementsTable = new EntitlementsTable(database, adjustTablenames);
        historyTable = new EntitlementsHistoryTable(database, adjustTablenames);
        entitlementsTableName = entitlementsTable.tableName();
        historyTableName = historyTable.tableName();
        // Both tables are created before the imprint is read, because the max(id) query needs the
        // history table to exist.
        entitlementsTable.createAll();
        historyTable.createAll();
        // History ids continue after the highest id already stored, so restarts do not collide
        // with existing rows.
        imprintCounter = new AtomicLong(readImprint());        
    }

    /**
     * @return history imprint statement
     */
    String makeImprintStatement() {
        return "select max(id) from " + historyTableName;
    }
    
    /**
     * @return the next history id to be used
     */
    @Override
    public long getImprint() {
        return imprintCounter.get();
    }
    
    /**
     * Preload imprint from database
     * 
     * @return maximal stored history id plus one
     */
    @Override
    public long loadImprint() {
        try {
            return readImprint();
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        // On an SQL error the error is logged, so this also returns 1.
        return 1;
    }

    /**
     * Read imprint from database, passing SQL errors to the caller
     * 
     * @return maximal stored history id plus one
     * @throws SQLException on database error
     */
    private long readImprint() throws SQLException {
        long ret = 0;
        PreparedStatement stmt = getConnection().prepareStatement(makeImprintStatement());
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                // An aggregate always returns one row. On an empty table max(id) is SQL NULL,
                // which getLong reads as 0, so the first id is 1.
                rs.next();
                ret = rs.getLong(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return ret + 1;
    }

    /**
     * @return check-entitlement statement
     */
    String makeCheckerStatement() {
        // This is used for loadEntities. The entity path argument there plays no part in the
        // query.
        return "select entitlementEntity" + " from " + entitlementsTableName + " where userId = ?";
    }

    @Override
    public <T extends Collection<String>> T loadEntities(String userId, String requestedServiceName, T target) {
        return loadUsersOrEntities(makeCheckerStatement(), userId, target);
    }
    
    /**
     * @return users-by-entity statement
     */
    String makeUsersByEntityStatement() {
        return "select userId from " + entitlementsTableName + " where entitlementEntity = ?";
    }

    @Override
    public <T extends Collection<String>> T loadUsers(String targetEntity, T target) {
        return loadUsersOrEntities(makeUsersByEntityStatement(), targetEntity, target);
    }

    /**
     * Helper to find users by either entitlements or entitlement by users, just to implement {@link #loadUsers(String, Collection)} 
     * and {@link #loadEntities(String, String, Collection)}
     * 
     * @param sql
     *            a statement to use
     * @param key
     *            a key to get
     * @param original
     *            a collection to return to
     * @return {@code original}
     */
    <T extends Collection<String>> T loadUsersOrEntities(String sql, String key, T original) {
        try {
            PreparedStatement stmt = getConnection().prepareStatement(sql);
            try {
                stmt.setString(1, key);
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        original.add(rs.getString(1));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return original;
    }

    /**
     * @return select-all-entities statement
     */
    String makeAllEntitiesStatement() {
        // "group by" is used to return each entity once, even though many users share it.
        return "select entitlementEntity from " + entitlementsTableName + " group by entitlementEntity";
    }
    
    @Override
    public <T extends Collection<String>> T loadAllEntities(T target) {
        return loadAllUsersOrEntities(makeAllEntitiesStatement(), target);
    }

    /**
     * @return select-all-users statement
     */
    String makeAllUsersStatement() {
        return "select userId from " + entitlementsTableName + " group by userId";
    }
    
    @Override
    public <T extends Collection<String>> T loadAllUsers(T targetCollection) {
        return loadAllUsersOrEntities(makeAllUsersStatement(), targetCollection);
    }
    
    /**
     * Helper to find either all users or all entitlement entities, just to implement {@link #loadAllUsers(Collection)} 
     * and {@link #loadAllEntities(Collection)}
     * 
     * @param sql
     *            a statement to use
     * @param targetCollection
     *            a collection to return to
     * @return {@code targetCollection}
     */
    <T extends Collection<String>> T loadAllUsersOrEntities(String sql, T targetCollection) {
        try {
            PreparedStatement stmt = getConnection().prepareStatement(sql);
            try {
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        targetCollection.add(rs.getString(1));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return targetCollection;
    }
    
    /**
     * @return updates-history statement
     */
    String makeEntitlementsHistoryInsert() {
        return "insert into " + historyTableName + "(id, moment, userId, entitlementEntity, action) values (?, ?, ?, ?, ?)";
    }
    
    /**
     * @return entitlements insert statement
     */
    String makeEntitlementsInsert() {
        return "insert into " + entitlementsTableName + "(userId, entitlementEntity) values (?, ?)";
    }   
    
    /**
     * @return entitlements delete statement
     */
    String makeEntitlementsDelete() {
        return "delete from " + entitlementsTableName + " where userId = ? and entitlementEntity = ?";
    }   

    /**
     * @return entitlements exist statement
     */
    String makeEntitlementsExists() {
        return "select 1 from " + entitlementsTableName + " where userId = ? and entitlementEntity = ?";
    }   
    
    /**
     * The batch and every history row use one dedicated connection and one transaction. Either all
     * rows are committed, or none are.
     */
    @Override
    public boolean executeEntitlementChangeBatch(Map<EntitlementEntry, Boolean> batch, long imprint) {
        try {
            // A fresh connection with auto-commit off is taken, so this transaction does not
            // affect the shared default connection.
            Connection con = newConnection();
            try {
                PreparedStatement insertHistoryStatement = con.prepareStatement(makeEntitlementsHistoryInsert());
                try {
                    PreparedStatement insertStatement = con.prepareStatement(makeEntitlementsInsert());
                    try {
                        PreparedStatement deleteStatement = con.prepareStatement(makeEntitlementsDelete());
                        try {
                            PreparedStatement existsStatement = con.prepareStatement(makeEntitlementsExists());
                            try {
                                for (Map.Entry<EntitlementEntry, Boolean> batchEntry : batch.entrySet()) {
                                    EntitlementEntry entry = batchEntry.getKey();
                                    String userId = entry.getUserId();
                                    String entitleEntity = entry.getEntitlementEntity();
                                    boolean add = batchEntry.getValue();
                                    // The database is checked again row by row, because it may
                                    // have changed since the batch took its snapshot.
                                    boolean exists = checkExistance(existsStatement, userId, entitleEntity);
                                    // Only real transitions are written. An add for an existing
                                    // link, or a remove for a missing one, leaves both tables
                                    // untouched and writes no history row.
                                    if (add != exists) {
                                        PreparedStatement updateStatemnet = add ? insertStatement : deleteStatement;
                                        updateStatemnet.setString(1, userId);
                                        updateStatemnet.setString(2, entitleEntity);
                                        updateStatemnet.executeUpdate();
                                        
                                        // The counter is taken even if the transaction later
                                        // fails. Ids are then skipped, but never reused.
                                        insertHistoryStatement.setLong(1, imprintCounter.getAndIncrement());
                                        // The caller's imprint is stored as the moment, so all
                                        // rows of one batch share it. revertChanges(imprint) later
                                        // removes them together.
                                        insertHistoryStatement.setLong(2, imprint);
                                        insertHistoryStatement.setString(3, userId);
                                        insertHistoryStatement.setString(4, entitleEntity);
                                        insertHistoryStatement.setString(5, add ? "A" : "D");
                                        insertHistoryStatement.executeUpdate();
                                    }
                                }
                                // Only the commit makes the changes visible. Any earlier
                                // SQLException leaves them uncommitted when the connection closes.
                                con.commit();
                                return true;
                            } finally {
                                existsStatement.close();
                            }
                        } finally {
                            deleteStatement.close();
                        }
                    } finally {
                        insertStatement.close();
                    }
                } finally {
                    insertHistoryStatement.close();
                }
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            // On any failure false is returned, so the change batch keeps its pending state.
            GlobalSystem.getLogFacility().error().write(e);
            return false;
        }
    }

    /**
     * Check whether specified entitlement exists for specified user
     * 
     * @param checkStatement
     *            a statement to use
     * @param userId
     *            a user to check
     * @param entitlementEntity
     *            an entity to check
     * @return true if this link exist, false otherwise
     * @throws SQLException 
     *                      on database error
     */
    boolean checkExistance(PreparedStatement checkStatement, String userId, String entitlementEntity) throws SQLException {
        checkStatement.setString(1, userId);
        checkStatement.setString(2, entitlementEntity);
        ResultSet rs = checkStatement.executeQuery();
        try {
            // One matching row is enough. The primary key allows at most one.
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /**
     * @return new instance of {@link RDEntitlementDBChangeBatch}
     */
    @Override
    public RDEntitlementDBChangeBatch newEntitlementChangeBatch() {
        return new RDEntitlementDBChangeBatch(this);
    }

    /**
     * @param upper true if the upper bound is specified
     * @return history select statement
     */
    String makeActionHistoryStatement(boolean upper) {
        // Rows are ordered by moment, then pair, then id, so events within one imprint keep their
        // insertion order.
        return "select userId, entitlementEntity, moment, action from " + historyTableName 
          + " where moment >= ?" + (upper ? " and moment < ?" : "")
          + " order by moment, userId, entitlementEntity, id";
    }
    
    @Override
    public <T extends Collection<ActionHistoryEntry>> T loadActionHistory(long fromDate, long toDate, T targetCollection) {
        // Long.MAX_VALUE means "no upper bound". The clause is left out, rather than compared
        // against the maximum value.
        boolean upper = toDate != Long.MAX_VALUE;
        try {
            PreparedStatement stmt = getConnection().prepareStatement(makeActionHistoryStatement(upper));
            try {
                stmt.setLong(1, fromDate);
                if (upper) {
                    stmt.setLong(2, toDate);
                }
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        targetCollection.add(new ActionHistoryEntry(rs.getString("userId"), rs.getString("entitlementEntity"), 
                                rs.getLong("moment"), rs.getString("action").equals("A")));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return targetCollection;
    }

    /**
     * @param lessThan true if the upper bound is specified
     * @return where clause for max id's
     */
    String whereIdInSelectMax(boolean lessThan) {
        // For each pair, this picks the latest history row (optionally only before the bound). The
        // pair is kept only if that row is an add, meaning the link was active at that point.
        return " where id in (select max(id) from " + historyTableName + (lessThan ? " where moment < ?" : "") + " group by userId, entitlementEntity)"
                + " and action = 'A'";
    }
    
    /**
     * @return select-userId-entitlement statement from history table
     */
    String selectUserIdAndEntitlementEntityFromHistory() {
        return "select userId, entitlementEntity from " + historyTableName;
    }
    
    /**
     * @return used-entitlements statement
     */
    String makeUsedEntitlementsStatement(boolean upper) {
        // The first part gives links active just before fromDate. The second gives links touched
        // within [fromDate, toDate). The union removes duplicates between them.
        return selectUserIdAndEntitlementEntityFromHistory() + whereIdInSelectMax(true) + 
            "union " + selectUserIdAndEntitlementEntityFromHistory() + " where moment >= ?" + (upper ? " and moment < ?" : "")
            + " group by userId, entitlementEntity";
    }
    
    @Override
    public <T extends Collection<EntitlementEntry>> T loadUsedEntitlements(long fromDate, long toDate, T targetCollection) {
        boolean upper = toDate != Long.MAX_VALUE;
        try {            
            PreparedStatement stmt = getConnection().prepareStatement(makeUsedEntitlementsStatement(upper));
            try {
                // The first placeholder is the "moment < ?" inside the max-id subquery, and the
                // second is the ">= ?" of the second part. Both take fromDate.
                stmt.setLong(1, fromDate);
                stmt.setLong(2, fromDate);
                if (upper) {
                    stmt.setLong(3, toDate);
                }
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        targetCollection.add(new EntitlementEntry(rs.getString("userId"), rs.getString("entitlementEntity")));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return targetCollection;
    }

    /**
     * @return current-entitlements statement
     */
    String makeCurrentEntitlementsStatement() {
        return "select userId, entitlementEntity from " + entitlementsTableName;
    }

    /**
     * Load current entitlements from the database
     * 
     * @param targetCollection
     *            a collection to accumulate values to (must not be null)
     * @return the same reference as {@code targetCollection}, for chaining
     */        
    @Override
    public <T extends Collection<EntitlementEntry>> T loadCurrentEntitlements(T targetCollection) {
        try {
            PreparedStatement stmt = getConnection().prepareStatement(makeCurrentEntitlementsStatement());
            try {
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        targetCollection.add(new EntitlementEntry(rs.getString("userId"), rs.getString("entitlementEntity")));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch(SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return targetCollection;
    }

    /**
     * @return select ids of latest added entries before the date statement
     */
    String makeTruncateHistorySelectStatement() {
        // This selects the latest add row, before the date, for each pair that was still active at
        // that point.
        return "select id from " + historyTableName + whereIdInSelectMax(true);
    }
    
    /**
     * @return update old statement
     */
    String makeTruncateHistoryUpdateStatement() {
        return "update " + historyTableName + " set moment = ? where id = ?";
    }
    
    /**
     * @return delete all old statement
     */
    String makeTruncateHistoryDeleteStatement() {
        return "delete from " + historyTableName + " where moment < ?";
    }
    
    @Override
    public boolean truncateHistory(long beforeDate) {
        try {
            Connection con = newConnection();
            try {
                PreparedStatement selectStmt = con.prepareStatement(makeTruncateHistorySelectStatement());
                try {
                    PreparedStatement updateStmt = con.prepareStatement(makeTruncateHistoryUpdateStatement());
                    try {
                        // Each surviving row is moved to beforeDate, so the delete below ("moment
                        // < ?") does not remove it. That keeps one row per active link.
                        updateStmt.setLong(1, beforeDate);
                        selectStmt.setLong(1, beforeDate);
                        ResultSet rs = selectStmt.executeQuery();
                        try {
                            while (rs.next()) {
                                updateStmt.setLong(2, rs.getLong("id"));
                                updateStmt.addBatch();
                            }
                        } finally {
                            rs.close();
                        }
                        // The updates must run before the delete, or the rows that mark the active
                        // links would be deleted too.
                        updateStmt.executeBatch();
                    } finally {
                        updateStmt.close();
                    }
                } finally {
                    selectStmt.close();
                }
                
                // This delete removes all older history, including remove rows and earlier adds,
                // on the same connection and in the same transaction.
                PreparedStatement deleteStmt = con.prepareStatement(makeTruncateHistoryDeleteStatement());
                try {
                    deleteStmt.setLong(1, beforeDate);
                    deleteStmt.executeUpdate();
                } finally {
                    deleteStmt.close();
                }
                // Only this commit applies both the updates and the delete. On an error neither is
                // applied.
                con.commit();
                return true;
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
            return false;
        }
    }

    /**
     * @return truncate history by imprint statement
     */
    String makeRevertChangesDeleteHistoryStatement() {
        return "delete from " + historyTableName + " where moment >= ?";
    }
    
    /**
     * @return truncate entitlements statement
     */
    String makeRevertChangesDeleteStatement() {
        return "delete from " + entitlementsTableName;
    }    
    /**
     * @return fill entitlements statement
     */
    String makeRevertChangesInsertStatement() {
        return "insert into " + entitlementsTableName + "(userId, entitlementEntity) " + selectUserIdAndEntitlementEntityFromHistory() + whereIdInSelectMax(false);
    }
        
    @Override
    public boolean revertChanges(long fromImprint) {
        try {
            Connection con = newConnection();
            try {  
                // History at or after the imprint is deleted first, so the rebuild below sees only
                // the remaining events.
                PreparedStatement truncate1 = con.prepareStatement(makeRevertChangesDeleteHistoryStatement());
                try {
                    truncate1.setLong(1, fromImprint);
                    truncate1.executeUpdate();
                } finally {
                    truncate1.close();
                }
                
                // The whole entitlements table is cleared, then rebuilt from history. It must not
                // be merged with the current rows.
                PreparedStatement truncate2 = con.prepareStatement(makeRevertChangesDeleteStatement());
                try {
                    truncate2.executeUpdate();
                } finally {
                    truncate2.close();
                }
                
                // Each pair whose latest remaining history row is an add is inserted again.
                PreparedStatement fill = con.prepareStatement(makeRevertChangesInsertStatement());
                try {
                    fill.executeUpdate();
                } finally {
                    fill.close();
                }
                
                // The delete, clear and rebuild are committed together, so readers never see the
                // table cleared but not yet rebuilt.
                con.commit();
                return true;
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
            return false;
        }
    }
    
    /**
     * Get a default connection from the {@link SQLdb}
     * 
     * @return a connection to get
     */
    Connection getConnection() throws SQLException {
        return database.getConnection();
    }

    /**
     * Get brand-new connection from the {@link SQLdb}, with commit disabled,
     * so all operations for connections should be committed manually
     * 
     * @return a connection to get
     */
    Connection newConnection() throws SQLException {
        Connection con = database.createConnection();
        // With auto-commit off, every caller must commit explicitly. Work that is not committed is
        // not applied when the connection is closed.
        con.setAutoCommit(false);
        return con;
    }

    /**
     * This table is used to address table in the db
     * 
     */
    static class EntitlementsTable extends SQLTable<Object> {
        private final static String TABLE_NAME = TABLENAME_ENTITLEMENTS;
        private final static String INDEX_NAME = "EntitlementsIndex";
        private final static String[] COLUMNS = { "userId", "entitlementEntity" };
        private final static String[] COLUMN_TYPES = { "VARCHAR(128)", "VARCHAR(128)" };
        
        EntitlementsTable(SQLdb db, boolean adjustTablenames) throws SQLException {
            super(db, TABLE_NAME, COLUMNS, COLUMN_TYPES, INDEX_NAME, COLUMNS, adjustTablenames);
        }
        
        void createAll() throws SQLException {
            // The table is created only when missing. An existing table is used as it is, without
            // checking its columns or keys.
            if (!getDb().tableExists(tableName())) {
                create();
                createPrimaryKey();
            }            
        }
        
        @Override
        public Object createRecordData(ResultSet rs) throws SQLException {
            return null;
        }
    }

    /**
     * This table is used to address table in the db
     * 
     */
    static class EntitlementsHistoryTable extends SQLTable<Object> {
        private final static String TABLE_NAME = TABLENAME_ENTITLEMENTS_HISTORY;
        private final static String INDEX_NAME = "EntitlementsHistoryIndex";
        private final static String[] COLUMNS = {"id", "moment", "userId", "entitlementEntity", "action"};
        private final static String[] COLUMN_TYPES = {"BIGINT", "BIGINT", "VARCHAR(128)", "VARCHAR(128)", "CHAR"};
        
        EntitlementsHistoryTable(SQLdb db, boolean adjustTablenames) throws SQLException {
            // Only id is passed as the key columns, and the (userId, entitlementEntity, moment)
            // lookup gets a separate index below.
            super(db, TABLE_NAME, COLUMNS, COLUMN_TYPES, INDEX_NAME, new String[] { COLUMNS[0] }, adjustTablenames);
        }
        
        void createAll() throws SQLException {
            if (!getDb().tableExists(tableName())) {
                create();
                createPrimaryKey();
                // This index serves the per-pair max(id) and moment range queries.
                createIndex(TABLE_NAME + "_0_idx", new String[] { "userId", "entitlementEntity", "moment" });
            }            
        }
        
        @Override
        public Object createRecordData(ResultSet rs) throws SQLException {
            return null;
        }
    }
}
