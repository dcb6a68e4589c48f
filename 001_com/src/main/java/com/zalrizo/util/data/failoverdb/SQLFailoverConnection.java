/*
 * Wraps a JDBC driver connection so that work can go on over a replacement connection after a
 * failure. Commands recorded through addCommand form the open transaction. When the connection has
 * been marked invalid, the next statement request closes the old driver connection, gets a
 * replacement from the owning SQLFailoverDB, restores auto-commit and isolation, and replays the
 * recorded commands. Statement wrappers created here are tracked so that invalidation reaches
 * them. When the owner supplies a log stream, each logged statement is framed in binary
 * transaction start, body, commit or rollback records, and prepared SQL is written once to a
 * separate registry stream.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.ConnectionWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class SQLFailoverConnection extends ConnectionWrapper {
    /**
     * The owning database: it supplies replacement connections, the behaviour used for isolation
     * changes, the log streams and global transaction numbers.
     */
    SQLFailoverDB owner_;
    /**
     * Passed to owner_.reconnect on every reconnect.
     */
    private boolean failoverAllowed;
    /**
     * Becomes false after markAsInvalid or a failed replay; ensureConnected checks it before
     * handing out statements.
     */
    private boolean valid;
    /**
     * Open statement wrappers, guarded by synchronizing on the list itself; entries leave through
     * onStatementClosed, close or abort.
     */
    private final List<SQLFailoverStatement> statements = new ArrayList(5);
    /**
     * Commands of the current transaction, replayed in insertion order on a new connection; the
     * list is emptied on commit, rollback and close.
     */
    private List<ISQLCommand> commandLog = new ArrayList();
    /**
     * autoCommit and transactionIsolation are cached so that initDeputy can restore them on a
     * replacement connection.
     */
    private boolean autoCommit;
    private int transactionIsolation;
    /**
     * Set by markAsChanged or setAutoCommit; commit only reaches the driver while this is true.
     */
    private boolean changed;
    /**
     * Zero means no logged transaction is open in manual-commit mode; the first logged statement
     * sets it, together with transactionNumber.
     */
    private long transactionStartTime;
    private long transactionNumber;
    /**
     * True exactly when the owner returned a log stream at construction.
     */
    private boolean loggingEnabled;
    private final DataOutputStream logStream;
    private final DataOutputStream statementRegistryStream;
    /**
     * True once a manual-commit statement has been logged, so that commit or rollback knows to
     * write a closing record.
     */
    private boolean transactionLogged;
    /**
     * Set by close; initDeputy, ensureConnected and the statement-creation retry paths check it so
     * that a closed connection is not reopened.
     */
    private boolean closedExplicitly;

    /**
     * Reads the driver's current auto-commit and isolation as the baseline to restore later, and
     * registers with the owner before taking its streams.
     */
    public SQLFailoverConnection(SQLFailoverDB owner, Connection connection, boolean fo) throws SQLException {
        super(connection);
        failoverAllowed = fo;
        autoCommit = connection.getAutoCommit();
        transactionIsolation = connection.getTransactionIsolation();
        owner_ = owner;
        valid = true;
        owner_.registerConnection(this);
        logStream = owner.getLogOutputStream();
        loggingEnabled = (logStream != null);

        statementRegistryStream = owner.getStatementRegistryOutputStream();

        transactionLogged = false;
    }

    /**
     * Only flags the state, and each tracked statement is flagged as well; the actual reconnect
     * happens lazily on the next ensureConnected call.
     */
    public void markAsInvalid() {
        GlobalSystem.getLogFacility().info().write(this, "Db connection (0x" + Integer.toHexString(System.identityHashCode(this)) + ") was marked as invalid. ");
        valid = false;
        synchronized (statements) {
            for (SQLFailoverStatement stmt : statements) {
                stmt.markAsInvalid();
            }
        }
    }

    public void markAsChanged() {
        changed = true;
    }

    /**
     * Switching from manual to auto commit first forces a commit, with changed set so that the
     * commit reaches the driver even if nothing was marked. For example, with autoCommit false and
     * ac true, commit runs and then the driver flag becomes true. Other transitions only set the
     * driver flag, and changed is cleared either way.
     */
    public void setAutoCommit(boolean ac) throws SQLException {
        if (ac && !autoCommit) {
            changed = true;
            commit();
        }
        super.setAutoCommit(ac);
        changed = false;
        autoCommit = ac;
    }

    /**
     * Skipped when the level already matches. Otherwise the owner's behaviour applies it, and the
     * level the driver then reports is cached, which is the value initDeputy restores later.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        if (level != transactionIsolation) {
            owner_.getBehaviour().setTransactionIsolation(connection_, level);
            transactionIsolation = connection_.getTransactionIsolation();
        }
    }

    /**
     * Closes the current driver connection and ignores any error, since that connection is being
     * discarded.
     */
    void clearDeputy() {
        if (connection_ != null)
            try {
                connection_.close();
            } catch (Throwable th) {
            }
    }

    /**
     * Gets a replacement from the owner, reapplies the cached auto-commit and isolation, and
     * re-registers. After close it does nothing and leaves connection_ as it was.
     */
    void initDeputy() throws SQLException {
        if (!closedExplicitly) {
            setConnection(owner_.reconnect(failoverAllowed));
            connection_.setAutoCommit(autoCommit);
            owner_.getBehaviour().setTransactionIsolation(connection_, transactionIsolation);
            owner_.registerConnection(this);
        }
    }

    /**
     * Returns true only when this call reconnected and replayed successfully. It returns false
     * when the connection was already valid, or when it was invalid but closed explicitly; in that
     * case the old driver connection is still closed. Reconnect and replay failures propagate as
     * SQLException.
     */
    private boolean ensureConnected() throws SQLException {
        if (!valid) {
            clearDeputy();
            if (!closedExplicitly) {
                GlobalSystem.getLogFacility().info().write(this, "Db connection (0x" + Integer.toHexString(System.identityHashCode(this)) + ") was marked as invalid. " + "Trying to connect to last valid DB ...");

                initDeputy();
                GlobalSystem.getLogFacility().info().write(toString(), "... reconnect OK.");
                replayOnNewConnection();
            }
            return valid;
        }
        return false;
    }

    /**
     * Forced reconnect used by the retry paths: the owner's current database is marked invalid
     * before the old connection is closed and a new one is requested, and then the open
     * transaction is replayed.
     */
    void reconnect() throws SQLException {
        this.owner_.markCurrentDbAsInvalid();
        clearDeputy();
        initDeputy();
        replayOnNewConnection();
    }

    /**
     * Marks the new connection valid and replays the open transaction on it. If the replay fails,
     * the connection is marked invalid again so the next call retries.
     */
    private void replayOnNewConnection() throws SQLException {
        // valid must be true before the replay because each command gets its statement through
        // ensureConnected; leaving it false would start another reconnect inside the replay.
        valid = true;
        try {
            replayTransactionFromStart();
        } catch (SQLException ex) {
            valid = false;
            throw ex;
        }
    }

    public String toString() {
        return "DB connection to '" + owner_.getAlias() + "'";
    }

    /**
     * Raw driver statement for ISQLCommand implementations; it is neither wrapped nor tracked, so
     * invalidation does not reach it and the command closes it itself.
     */
    Statement createDriverStatement() throws SQLException {
        ensureConnected();
        return super.createStatement();
    }

    PreparedStatement prepareDriverStatement(String sql) throws SQLException {
        ensureConnected();
        return super.prepareStatement(sql);
    }

    void addCommand(ISQLCommand cmd) {
        commandLog.add(cmd);
    }

    void replayTransactionFromStart() throws SQLException {
        replayTransactionFromStart(false);
    }

    /**
     * With isRollbackNeeded, the driver transaction is rolled back first; each recorded command
     * then runs again in its original order.
     */
    void replayTransactionFromStart(boolean isRollbackNeeded) throws SQLException {
        if (isRollbackNeeded) {
            super.rollback();
        }
        for (ISQLCommand cmd : commandLog)
            cmd.execute(this);
    }

    /**
     * On a driver failure the connection is force-reconnected and the call is retried once, and a
     * second failure propagates. After close, the first error is rethrown.
     */
    public String nativeSQL(String sql) throws SQLException {
        ensureConnected();
        try {
            return super.nativeSQL(sql);
        } catch (SQLException ex) {
            if (!closedExplicitly) {
                GlobalSystem.getLogFacility().debug().write(this, 0, new Object[]{"\nnativeSQL call error", "\nSQLException: ", ex, "\nVendor Code = " + ex.getErrorCode(), "\nSQL State = " + ex.getSQLState(), "\nTrying to reconnect.............."});

                reconnect();
                return super.nativeSQL(sql);
            }
            throw ex;
        }
    }

    /**
     * Defaults to forward-only, read-only, going through the overload that wraps and tracks the
     * statement.
     */
    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Same single retry as nativeSQL; the retry calls the driver's no-argument createStatement.
     * The returned wrapper is added to statements so that markAsInvalid reaches it.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        ensureConnected();
        Statement driverStmt;
        try {
            driverStmt = super.createStatement(resultSetType, resultSetConcurrency);
        } catch (SQLException ex) {
            if (closedExplicitly) {
                throw ex;
            }
            GlobalSystem.getLogFacility().debug().write(this, 0, new Object[]{"\nCreate statement error", "\nSQLException: ", ex, "\nVendor Code = " + ex.getErrorCode(), "\nSQL State = " + ex.getSQLState(), "\nTrying to reconnect.............."});

            reconnect();
            driverStmt = super.createStatement();
        }

        SQLFailoverStatement stmt = new SQLFailoverStatement(this, driverStmt);
        synchronized (statements) {
            statements.add(stmt);
        }
        return stmt;
    }

    /**
     * Works like createStatement, and also registers the SQL text in the statement registry when
     * logging is on and SQLFailoverDB.hasToBeLogged accepts it, so that log records can refer to
     * it by time and global number.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        ensureConnected();
        PreparedStatement driverStmt;
        try {
            driverStmt = super.prepareStatement(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException ex) {
            if (closedExplicitly) {
                throw ex;
            }
            GlobalSystem.getLogFacility().debug().write(this, 0, new Object[]{"\nPrepare statement error", "\nSQLException: ", ex, "\nVendor Code = " + ex.getErrorCode(), "\nSQL State = " + ex.getSQLState(), "\nSQL Query = " + sql, "\nTrying to reconnect.............."});

            reconnect();
            driverStmt = super.prepareStatement(sql);
        }

        SQLFailoverPreparedStatement stmt = new SQLFailoverPreparedStatement(this, driverStmt, sql);
        synchronized (statements) {
            statements.add(stmt);
        }
        if ((loggingEnabled) && (SQLFailoverDB.hasToBeLogged(sql))) {
            registerPreparedStatement(stmt, sql);
        }
        return stmt;
    }

    /**
     * A registry record is the prepare time (long), the global statement number (int) and the SQL
     * text (UTF), flushed at once. Synchronizing on the stream keeps each record contiguous when
     * the stream is written concurrently.
     */
    private void registerPreparedStatement(SQLFailoverPreparedStatement stmt, String sql) {
        synchronized (statementRegistryStream) {
            try {
                statementRegistryStream.writeLong(stmt.getPreparedStatementTime());
                statementRegistryStream.writeInt(stmt.getPreparedStatementGlobalNumber());
                statementRegistryStream.writeUTF(sql);
                statementRegistryStream.flush();
            } catch (IOException ex) {
                GlobalSystem.getLogFacility().error().write("Cannot register prepared statement: " + sql);
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }
    }

    /**
     * Only reaches the driver when changed is set. The finally block clears changed and the
     * command log even when the commit fails. A failure also marks the connection invalid and
     * skips the logging. On success, a commit record closes any logged transaction and the
     * transaction fields reset to zero.
     */
    public void commit() throws SQLException {
        if (changed) {
            try {
                super.commit();
            } catch (SQLException ex) {
                markAsInvalid();
                throw ex;
            } finally {
                changed = false;
                clearCommands();
            }
            if (loggingEnabled) {
                synchronized (logStream) {
                    if (transactionLogged) {
                        try {
                            writeTransactionCommit();
                            logStream.flush();
                        } catch (IOException ex) {
                            GlobalSystem.getLogFacility().error().write("Cannot log transaction commit.");
                            GlobalSystem.getLogFacility().error().write(ex);
                        }
                        transactionStartTime = 0;
                        transactionNumber = 0;
                        transactionLogged = false;
                    }

                }
            }
        }
    }

    private void clearCommands() {
        commandLog.clear();
    }

    /**
     * Every transaction record is the start time (long), the transaction number (long) and a
     * marker (int); the four writers differ only in the marker.
     */
    private void writeTransactionStart() throws IOException {
        logStream.writeLong(transactionStartTime);
        logStream.writeLong(transactionNumber);
        logStream.writeInt(SQLFailoverDB.MARKER_TRANSACTION_START);
    }

    private void writeTransactionCommit() throws IOException {
        logStream.writeLong(transactionStartTime);
        logStream.writeLong(transactionNumber);
        logStream.writeInt(SQLFailoverDB.MARKER_TRANSACTION_END);
    }

    private void writeTransactionRollback() throws IOException {
        logStream.writeLong(transactionStartTime);
        logStream.writeLong(transactionNumber);
        logStream.writeInt(SQLFailoverDB.MARKER_TRANSACTION_ROLLBACK);
    }

    private void writeTransactionContinue() throws IOException {
        logStream.writeLong(transactionStartTime);
        logStream.writeLong(transactionNumber);
        logStream.writeInt(SQLFailoverDB.MARKER_TRANSACTION_BODY);
    }

    /**
     * A plain SQL entry carries -1 in place of the prepare time, followed by the SQL as UTF. In
     * auto-commit mode, each statement becomes a self-contained start, statement, commit group
     * with time and number zero. Otherwise the first statement takes the current time and the
     * owner's next global number and writes a start record, and later statements write a body
     * record. For example, three statements and a commit give START, stmt, BODY, stmt, BODY, stmt,
     * END.
     */
    public void logStatement(String sql) {
        if (!loggingEnabled) {
            return;
        }
        if (autoCommit) {
            synchronized (logStream) {
                try {
                    // Begin new transaction
                    transactionStartTime = 0;
                    transactionNumber = 0;
                    writeTransactionStart();

                    // Write statement
                    logStream.writeLong(-1);
                    logStream.writeUTF(sql);

                    writeTransactionCommit();
                    logStream.flush();
                } catch (IOException ex) {
                    GlobalSystem.getLogFacility().error().write("Cannot log DB statement " + sql);
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
        } else {
            synchronized (logStream) {
                try {
                    if (transactionStartTime == 0) {
                        transactionStartTime = System.currentTimeMillis();
                        transactionNumber = owner_.getNextTransactionGlobalNumber();
                        writeTransactionStart();
                    } else {
                        writeTransactionContinue();
                    }
                    // Write statement
                    logStream.writeLong(-1);
                    logStream.writeUTF(sql);
                    transactionLogged = true;
                } catch (IOException ex) {
                    GlobalSystem.getLogFacility().error().write("Cannot log DB statement " + sql);
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
        }
    }

    /**
     * Same framing as the string form, but the entry is the prepare time and global number that
     * match the registry record, followed by the statement's own logStatement output.
     */
    public void logStatement(SQLFailoverPreparedStatement sql) {
        if (!loggingEnabled) {
            return;
        }
        if (autoCommit) {
            synchronized (logStream) {
                try {
                    // Begin new transaction
                    transactionStartTime = 0;
                    transactionNumber = 0;
                    writeTransactionStart();

                    // Write statement
                    logStream.writeLong(sql.getPreparedStatementTime());
                    logStream.writeInt(sql.getPreparedStatementGlobalNumber());
                    sql.logStatement(logStream);

                    writeTransactionCommit();
                    logStream.flush();
                } catch (IOException ex) {
                    GlobalSystem.getLogFacility().error().write("Cannot log DB statement " + sql);
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
        } else {
            synchronized (logStream) {
                try {
                    if (transactionStartTime == 0) {
                        transactionStartTime = System.currentTimeMillis();
                        transactionNumber = owner_.getNextTransactionGlobalNumber();
                        writeTransactionStart();
                    } else {
                        writeTransactionContinue();
                    }
                    // Write statement
                    logStream.writeLong(sql.getPreparedStatementTime());
                    logStream.writeInt(sql.getPreparedStatementGlobalNumber());
                    sql.logStatement(logStream);
                    transactionLogged = true;
                } catch (IOException ex) {
                    GlobalSystem.getLogFacility().error().write("Cannot log DB statement " + sql);
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
        }
    }

    /**
     * Clears changed and the command log first. If ensureConnected reconnects now, the replay runs
     * no commands and it returns true, so the driver rollback is skipped. When the connection was
     * already valid, a failing driver rollback starts a forced reconnect instead of throwing. A
     * logged transaction then gets a rollback record, and its fields reset.
     */
    public void rollback() throws SQLException {
        changed = false;
        clearCommands();
        if (!ensureConnected())
            try {
                super.rollback();
            } catch (SQLException ex) {
                GlobalSystem.getLogFacility().debug().write(this, 0, new Object[]{"\nRollback error", "\nSQLException: ", ex, "\nVendor Code = " + ex.getErrorCode(), "\nSQL State = " + ex.getSQLState(), "\nTrying to reconnect.............."});

                reconnect();
            }
        if (loggingEnabled) {
            synchronized (logStream) {
                if (transactionLogged) {

                    try {
                        writeTransactionRollback();
                        logStream.flush();
                    } catch (IOException ex) {
                        GlobalSystem.getLogFacility().error().write("Cannot log transaction rollback.");
                        GlobalSystem.getLogFacility().error().write(ex);
                    }

                    transactionStartTime = 0;
                    transactionNumber = 0;
                    transactionLogged = false;
                }
            }
        }
    }

    /**
     * closedExplicitly is set before the driver connection closes so that no later call reopens
     * it; tracked wrappers are only removed from the list, and the recorded commands are dropped.
     */
    public void close() throws SQLException {
        closedExplicitly = true;
        super.close();
        synchronized (statements) {
            statements.clear();
        }
        clearCommands();
    }

    public boolean isClosedExplicitly() {
        return closedExplicitly;
    }

    /**
     * Unlike close, it neither sets closedExplicitly nor clears the command log.
     */
    public void abort(Executor executor) throws SQLException {
        super.abort(executor);
        synchronized (statements) {
            statements.clear();
        }
    }

    /**
     * Removes a closed wrapper from tracking; it has no effect if the wrapper was already removed.
     */
    void onStatementClosed(SQLFailoverStatement stmt) {
        synchronized (statements) {
            statements.remove(stmt);
        }
    }

    public SQLFailoverDB getOwner() {
        return owner_;
    }
}
