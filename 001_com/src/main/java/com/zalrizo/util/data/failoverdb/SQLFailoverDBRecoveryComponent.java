/*
 * Replays a logged stream of SQL statements and transaction markers into a failover database, with
 * one instance per pair of statement-registry and log files. performRecovery first loads the
 * registry, which maps a (time, number) key to prepared SQL text. It then reads log records of a
 * time, a number and a flag until end of file, running standalone statements at once and buffering
 * transaction bodies until their commit or rollback record arrives. Transactions are applied
 * strictly in the order they started: the oldest open one is held as current and later ones wait
 * in a queue, so a finished later transaction runs only once every earlier one has finished.
 * Statement and transaction holders are recycled through pools. main builds one instance and one
 * thread per matching file pair found in the configured folders, and can register a console
 * command that calls readUntilEOFAndStop on each instance.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.FIFOQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.map.LongToObjectHashMap;
import com.zalrizo.util.thread.ThreadGroupExecutor;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class SQLFailoverDBRecoveryComponent
{
    /**
     * True only when the system property VERBOSE is set to "true", ignoring case; it gates the
     * debug output for each statement and transaction step.
     */
    public static boolean VERBOSE = Boolean.getBoolean("VERBOSE");
    /**
     * Name of the optional Database attribute that holds a comma-separated list of process names;
     * when it is set, only stmt files of those processes are replayed for that database.
     */
    public static final String CFG_PROCESS_LIST = "processList";
    /**
     * Every instance created by main, shared with FinishDBRestoreCmdHandler so that the finish
     * command can reach each running replay.
     */
    private static ArrayList recoveryComponents=new ArrayList(3);

    /**
     * Maps (registration time, statement number) to SQL text read from the stmt file; the int
     * number is widened to the long second key.
     */
    private final Registry statementRegistry_ = new Registry();
    /**
     * Cache of prepared statements under the same keys as statementRegistry_, filled on first use
     * by getPrepStmtFromRegistry.
     */
    private final Registry preparedStatementRegistry_ = new Registry();
    /**
     * Open and queued transactions keyed by (transactionTime, transactionGlobalNumber), so that
     * body, commit and rollback records can find their holder.
     */
    private final Registry transactionRegistry_ = new Registry();

    /**
     * Recycled StatementData objects; pop returns null when the pool is empty, and callers then
     * allocate a new object.
     */
    private final FIFOQueue statementDataPool_;
    /**
     * Recycled TransactionData objects, refilled whenever a transaction is run or rolled back.
     */
    private final FIFOQueue transactionDataPool_;
    /**
     * Transactions started after currentTransaction_, in start order; each one is promoted to
     * current once all earlier ones are complete.
     */
    private final FIFOQueue incompleteTransactionPool_;

    private final String dbAlias_;
    private final String stmtFileName_;
    private final String logFileName_;

    /**
     * The failover database, its single connection, and one Statement that runs every inline SQL
     * record; prepared statements come from the same connection.
     */
    private final SQLdb failoverDB_;
    private final Statement statement_;
    private final Connection connection_ ;

    /**
     * Mirrors the connection's auto-commit mode; it starts true and is cleared for good by the
     * first transaction record.
     */
    private boolean autoCommit_ = true;

    /**
     * Source of log records; it must be set before performRecovery, which reads it without a null
     * check.
     */
    ISQLDBRecoveryInputStream logInputStream_;

    /**
     * Source of registry records (time, number, SQL text); it must also be set before
     * performRecovery, and it is read again whenever a prepared-statement key is missing.
     */
    ISQLDBRecoveryInputStream statementRegistryInputStream_;

    public void setLogInputStream(ISQLDBRecoveryInputStream is)
    {
        logInputStream_ = is;
    }

    public void setStatementRegistryInputStream(ISQLDBRecoveryInputStream is)
    {
        statementRegistryInputStream_ = is;
    }




    /**
     * Count of statements run, including those whose errors were only logged; it feeds the
     * progress log and the final summary.
     */
    private long executedStatementCount_ = 0;
    /**
     * Oldest transaction not yet complete, or null when none is open; after each processed record
     * it is null or an incomplete transaction, because completing the current one runs it and
     * moves on.
     */
    private TransactionData currentTransaction_ = null;

    /**
     * Looks up the failover database by alias and opens its connection and statement at once, so a
     * connection failure surfaces here as SQLException before any file is read.
     */
    public SQLFailoverDBRecoveryComponent(String dbAlias, String stmtFileName, String logFileName)
        throws SQLException
    {
        dbAlias_ = dbAlias;
        stmtFileName_ = stmtFileName;
        logFileName_ = logFileName;

        failoverDB_ = Database.getFailoverDB(dbAlias);

        connection_ = failoverDB_.createConnection();
        statement_ = connection_.createStatement();
        statementDataPool_ = new FIFOQueue(dbAlias_ + " reusable statement data pool.");
        transactionDataPool_ = new FIFOQueue(dbAlias_ + " reusable transaction data pool.");
        incompleteTransactionPool_ = new FIFOQueue(dbAlias_ + " incomplete transaction data pool.");
    }

    public String getDbAlias()
    {
        return dbAlias_;
    }

    public String getStmtFileName()
    {
        return stmtFileName_;
    }

    public String getLogFileName()
    {
        return logFileName_;
    }

    /**
     * Delegates to the log stream's closeStream; for a StaticDataInputStream this does nothing,
     * and for other stream types the effect depends on that stream.
     */
    public void readUntilEOFAndStop()
    {
        logInputStream_.closeStream();
    }
    /**
     * Loads the registry, then replays log records until an EOFException ends the stream. Any
     * other IOException is logged and stops this replay, while an SQLException not caught below
     * propagates to the caller.
     */
    public void performRecovery()
        throws SQLException
    {
        try {
            // The registry must be loaded first because restoreStatement resolves
            // prepared-statement keys through it; keys that are still missing are reloaded on
            // demand.
            initializeStatementRegistry(stmtFileName_,failoverDB_);

            while (true)
            {
                try
                {
                    GlobalSystem.getLogFacility().info().write("Started.");
                    while (true)
                    {
                        // Every record starts with this header: transaction time, transaction
                        // number, and a flag that decides how the rest of the record is read.
                        long transactionTime      = logInputStream_.readLong();
                        long transactionGlobalNumber  = logInputStream_.readLong();
                        int statementFlag_        = logInputStream_.readInt();

                        // A zero time marks a record outside any transaction: either a process
                        // restart marker or a standalone statement.
                        if (transactionTime == 0)
                        {
                            // process restart
                            if (statementFlag_ == SQLFailoverDB.MARKER_PROCESS_RESTART)
                            {
                                if (VERBOSE)
                                    GlobalSystem.getLogFacility().debug().write( "Process restart: rolling back all transaction" );

                                // A restart record rolls back the current transaction and every
                                // queued one still open, in arrival order, until the incomplete
                                // queue is empty; queued committed ones are executed in turn.
                                // Rolled back statements go back to the statement pool.
                                while (currentTransaction_ != null)
                                {
                                    TransactionData rolledBackTransaction = currentTransaction_;
                                    currentTransaction_.markRolledback();
                                    transactionDataPool_.push(currentTransaction_);

                                    // Promotes the next queued transaction. If it has already
                                    // received its commit or rollback, executeTransaction runs it
                                    // and any complete ones behind it, which leaves current at the
                                    // next open transaction, or null, for the loop to roll back.
                                    currentTransaction_ = (TransactionData) incompleteTransactionPool_.pop();
                                    if (currentTransaction_ != null && currentTransaction_.isComplete())
                                        executeTransaction(currentTransaction_);
                                    if (VERBOSE)
                                        GlobalSystem.getLogFacility().debug().write("Transaction [transactionTime: " + rolledBackTransaction.transactionTime_ +
                                            ", transactionGlobalNumber: " + rolledBackTransaction.transactionGlobalNumber_ + "+]: rolled back.");
                                }
                            }
                            else
                            {
                                // A standalone statement runs at once only when no transaction is
                                // open; otherwise it is wrapped as a committed zero-time
                                // transaction, so it runs after the transactions that started
                                // before it.
                                StatementData statementData = restoreStatement(logInputStream_);
                                // the following record header is read and discarded
                                logInputStream_.readLong();
                                logInputStream_.readLong();
                                logInputStream_.readInt();
                                if (currentTransaction_ == null)
                                {
                                    if (VERBOSE)
                                        GlobalSystem.getLogFacility().debug().write("Executing: " + statementData.sql_);
                                    executeStatement(statementData);
                                    // an auto-commit connection has committed it already
                                    if (!autoCommit_)
                                        connection_.commit();
                                    statementDataPool_.push(statementData);
                                }
                                else
                                {
                                    // The wrapped statement is registered under time zero and the
                                    // record's number, and it is marked committed right away
                                    // because no end record follows for it.
                                    TransactionData transactionData = beginTransaction(transactionTime,transactionGlobalNumber,statementData);
                                    transactionData.markCommited();
                                }
                            }
                            // Skips the transaction handling below, so zero-time records never
                            // change the auto-commit mode.
                            continue;
                        }

                        // The first record that belongs to a transaction switches the connection
                        // to manual commit, and it never switches back.
                        if (autoCommit_)
                        {
                            autoCommit_ = false;
                            connection_.setAutoCommit(autoCommit_);
                        }

                        // beginning of transaction
                        if (statementFlag_ == SQLFailoverDB.MARKER_TRANSACTION_START)
                        {
                            if (VERBOSE)
                                GlobalSystem.getLogFacility().debug().write("Transaction [transactionTime: " + transactionTime +
                                       ", transactionGlobalNumber: " + transactionGlobalNumber + "+]: started.");
                            // A start record carries the transaction's first statement, so the
                            // holder from beginTransaction already holds one statement.
                            StatementData statementData = restoreStatement(logInputStream_);
                            beginTransaction(transactionTime,transactionGlobalNumber,statementData);
                        }
                        // commit
                        else if (statementFlag_ == SQLFailoverDB.MARKER_TRANSACTION_END)
                        {
                            // A commit removes the holder from the registry, marks it committed,
                            // and runs it now if it is current; otherwise it waits in the queue
                            // until earlier transactions complete.
                            TransactionData transaction = (TransactionData) transactionRegistry_.remove(transactionTime, transactionGlobalNumber);
                            transaction.markCommited();
                            executeTransaction(transaction);
                            if (VERBOSE)
                                GlobalSystem.getLogFacility().debug().write( "Transaction [transactionTime: " + transactionTime +
                                ", transactionGlobalNumber: " + transactionGlobalNumber + "+]: ended." );

                        }
                        // rollback
                        else if (statementFlag_ == SQLFailoverDB.MARKER_TRANSACTION_ROLLBACK)
                        {
                            // A rollback marks the holder rolled back, which returns its buffered
                            // statements to the pool; executeTransaction then only moves the queue
                            // forward when the holder is current, since executeStatments skips
                            // rolled-back holders.
                            TransactionData transaction = (TransactionData) transactionRegistry_.get(transactionTime, transactionGlobalNumber);
                            transaction.markRolledback();
                            executeTransaction(transaction);
                            if (VERBOSE)
                                GlobalSystem.getLogFacility().debug().write( "Transaction [transactionTime: " + transactionTime +
                                        ", transactionGlobalNumber: " + transactionGlobalNumber + "+]: rolled back." );
                        }
                        // statement in the body of a transaction
                        else if (statementFlag_ == SQLFailoverDB.MARKER_TRANSACTION_BODY)
                        {
                            if (VERBOSE)
                                GlobalSystem.getLogFacility().debug().write( "Transaction [transactionTime: " + transactionTime +
                                        ", transactionGlobalNumber: " + transactionGlobalNumber + "+]: body." );
                            // Body records are appended to the buffered transaction; nothing runs
                            // until that transaction completes and reaches the front of the queue.
                            StatementData statementData = restoreStatement(logInputStream_);
                            TransactionData transactionData = (TransactionData) transactionRegistry_.get(transactionTime, transactionGlobalNumber);
                            transactionData.addStatementData(statementData);
                        }
                    }
                }
                catch (EOFException ioe)
                {
                    // End of file ends the replay normally and falls through to the summary log.
                    break;
                }
            }

            GlobalSystem.getLogFacility().info().write("Ended." + " " + executedStatementCount_ + " statements executed.");

        } catch (IOException ioe) {
        // Other read errors are logged and end this component's replay without being rethrown.
        GlobalSystem.getLogFacility().error().write(0, ioe);
    }
    }


    /**
     * Takes a holder from the pool or allocates one, resets it to the started state with its first
     * statement, and registers it for later body, commit and rollback records. It becomes current
     * when none is open and is queued otherwise. Example: starting T1 and then T2 leaves T1
     * current and T2 first in the queue.
     */
    private TransactionData beginTransaction(long transactionTime, long transactionGlobalNumber, StatementData statementData)
    {
        TransactionData transactionData = (TransactionData) transactionDataPool_.pop();
        if (null == transactionData)
        {
            transactionData = new TransactionData();
        }

        transactionData.markStarted();
        transactionData.transactionTime_ = transactionTime;
        transactionData.transactionGlobalNumber_ = transactionGlobalNumber;
        transactionData.addStatementData(statementData);
        if (currentTransaction_ != null)
        {
            incompleteTransactionPool_.push(transactionData);
        }
        else
        {
            currentTransaction_ = transactionData;
        }
        transactionRegistry_.put(transactionTime, transactionGlobalNumber, transactionData);

        return transactionData;
    }

    /**
     * Acts only when the given transaction is current: it runs that transaction, recycles it, then
     * keeps promoting and running queued transactions while each one is already complete. Example:
     * with T1 current, T2 and T3 queued, and T2 committed early, committing T1 runs T1 and T2 and
     * stops at the still-open T3, which becomes current.
     */
    private void executeTransaction(TransactionData transaction)
        throws SQLException
    {
        if (currentTransaction_ == transaction)
        {
            while (true)
            {
                currentTransaction_.executeStatments();
                transactionDataPool_.push(currentTransaction_);

                currentTransaction_ = (TransactionData) incompleteTransactionPool_.pop();

                if (currentTransaction_ == null || !currentTransaction_.isComplete())
                    break;
            }
        }
    }

    /**
     * Reads one statement body after a record header. A statement time of -1 means inline SQL text
     * follows; any other time is followed by an int statement number and then the parameters,
     * which the cached prepared statement reads itself through restore.
     */
    protected StatementData restoreStatement(ISQLDBRecoveryInputStream bis)
            throws IOException,SQLException
    {
        StatementData ret = (StatementData) statementDataPool_.pop();
        if (null == ret)
        {
            ret = new StatementData();
        }
        ret.statementTime_ = bis.readLong();

        if (-1 == ret.statementTime_)
        {
            ret.sql_ = bis.readUTF();
        }
        else
        {
            ret.statementGlobalNumber_ = bis.readInt();
            SQLFailoverPreparedStatement ps = getPrepStmtFromRegistry(ret.statementTime_, ret.statementGlobalNumber_);
            ps.restore(bis);
            // Only a shallow copy of the parameter list is kept, because one cached
            // prepared-statement object serves every record with the same key.
            ret.preparedParameters_ = (ArrayList) ps.setParameters_.clone();
        }
        return ret;
    }

    /**
     * Reads (time, number, SQL text) records until EOFException. A later call continues from where
     * the stream stopped and adds whatever records follow; a repeated key replaces the earlier
     * text.
     */
    protected void initializeStatementRegistry(String srcFileName,SQLdb db)
        throws IOException
    {
        try
        {

            while (true)
            {
                long registrationTime_ = statementRegistryInputStream_.readLong();
                int stmtNumber = statementRegistryInputStream_.readInt();
                String sqlStatement_ = statementRegistryInputStream_.readUTF();
                statementRegistry_.put(registrationTime_, stmtNumber, sqlStatement_);
            }
        }
        catch (EOFException ioe)
        {
            // end of the registry reached
            ;
        }
    }

    /**
     * Returns null when the key has not been read from the registry.
     */
    protected String getPrepStmtSqlFromRegistry(long time, int globalNumber)
    {
        return (String) statementRegistry_.get(time, globalNumber);
    }

    /**
     * Prepared statements are created lazily and cached per key. If preparation fails, the error
     * is logged and thrown and nothing is cached, so a later lookup for that key prepares again.
     */
    protected SQLFailoverPreparedStatement getPrepStmtFromRegistry(long time, int globalNumber)
        throws SQLException
    {
        // Reuses the statement prepared earlier for this key, if there is one.
        SQLFailoverPreparedStatement preparedStatement = (SQLFailoverPreparedStatement)preparedStatementRegistry_.get(time, globalNumber);
        if (preparedStatement == null)
        {
            String sql = getPrepStmtSqlFromRegistry(time, globalNumber);

            // An unknown key triggers one reread of the registry stream to pick up entries added
            // since the last read; read errors are only logged.
            if(sql == null)
            {
                try
                {
                        GlobalSystem.getLogFacility().info().write( "Rereading registry......" );
                    initializeStatementRegistry(stmtFileName_,failoverDB_);
                }
                catch(IOException e)
                {
                    GlobalSystem.getLogFacility().error().write( e );
                }

                sql = getPrepStmtSqlFromRegistry(time, globalNumber);
            }

            try
            {
                // The cast expects the failover connection to return SQLFailoverPreparedStatement
                // objects; any other type raises ClassCastException here.
                preparedStatement = (SQLFailoverPreparedStatement) connection_.prepareStatement(sql);
            }
            catch (SQLException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                throw e;
            }
            preparedStatementRegistry_.put(time, globalNumber, preparedStatement);
        }
        return preparedStatement;
    }

    /**
     * Counts every executed statement and logs progress at each multiple of 1000, for example at
     * the 1000th and the 2000th statement.
     */
    private void countExecutedStatement()
    {
        executedStatementCount_ += 1;
        if (executedStatementCount_ % 1000 == 0)
        {
            GlobalSystem.getLogFacility().info().write( "Executed: " + executedStatementCount_ + " statements" );
        }
    }

    /**
     * One replayed statement: either time -1 with inline SQL, or a prepared-statement key with its
     * own copy of the bound parameters. Instances are recycled, so fields not set by the latest
     * restore keep their earlier values.
     */
    class StatementData
    {
        long statementTime_;
        int statementGlobalNumber_;
        String sql_;
        ArrayList preparedParameters_;

        /**
         * For a prepared statement, binds this record's parameters to the shared cached statement
         * and uses that statement's text, which changes the cached statement's parameters. If the
         * lookup fails, the error is logged and the result shows null.
         */
        public String toString()
        {
            if (statementTime_ == -1)
                return sql_;

            SQLFailoverPreparedStatement ps = null;
            try
            {
                ps = getPrepStmtFromRegistry(statementTime_, statementGlobalNumber_);
                ps.setParameters_ = preparedParameters_;
                ps.resetStatementParameters();
            }
            catch (SQLException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
            return "Statement time: " + statementTime_ + " StatementGlobalNumber:" + statementGlobalNumber_ + " " + ps;
        }
    }

    /**
     * Two-level map from a pair of long keys to a value, built on LongToObjectHashMap; a
     * second-level map is created on first put and is not removed when it becomes empty.
     */
    private static class Registry
    {
        LongToObjectHashMap firstLevelMap_ = new LongToObjectHashMap();

        /**
         * Returns null when either key is absent.
         */
        public Object get(long key1, long key2)
        {
            LongToObjectHashMap secondLevelMap = (LongToObjectHashMap) firstLevelMap_.get(key1);
            if (null != secondLevelMap)
                return secondLevelMap.get(key2);
            return (null);
        }

        public void put(long key1, long key2, Object object)
        {
            LongToObjectHashMap secondLevelMap = (LongToObjectHashMap) firstLevelMap_.get(key1);
            if (null == secondLevelMap)
            {
                secondLevelMap = new LongToObjectHashMap();
                firstLevelMap_.put(key1, secondLevelMap);
            }
            secondLevelMap.put(key2, object);
        }

        public Object remove(long key1, long key2)
        {
            LongToObjectHashMap secondLevelMap = (LongToObjectHashMap) firstLevelMap_.get(key1);
            if (null != secondLevelMap)
            {
                return (secondLevelMap.remove(key2));
            }
            return (null);
        }
    }

    /**
     * Buffered statements of one transaction plus its state, which is 0 after markStarted, 1 after
     * markCommited and 2 after markRolledback. As an inner class it returns statements to the
     * enclosing component's pool and runs them through that component's connection.
     */
    class TransactionData
    {
        public long transactionTime_;
        public long transactionGlobalNumber_;
        private int state;
        private FIFOQueue statements;

        {
            statements = new FIFOQueue("Reusable transaction data.");
        }

        public final void addStatementData(StatementData statementData)
        {
            statements.push(statementData);
        }

        /**
         * Committed and rolled-back holders both count as complete, and only complete ones are run
         * when they reach the front of the queue.
         */
        public final boolean isComplete()
        {
            return state != 0;
        }

        /**
         * Leaves the statement queue untouched, so a recycled holder relies on having been drained
         * before it went back to the pool.
         */
        public final void markStarted()
        {
            state = 0;

        }

        public final void markCommited()
        {
            state = 1;
        }

        /**
         * Moves the buffered statements to the shared pool at once, so a rolled-back holder keeps
         * nothing to run.
         */
        public final void markRolledback()
        {
            state = 2;
            while (statements.getSize() > 0)
            {
                StatementData statementData = (StatementData) statements.pop();
                statementDataPool_.push(statementData);
            }
        }

        /**
         * Does nothing unless the holder is committed.
         */
        public void executeStatments()
            throws SQLException
        {
            if (state != 1)
                return;

            StatementData statementData = null;
            // Time zero marks a wrapped standalone statement: exactly one statement, errors logged
            // but not thrown, and committed unless the connection commits by itself.
            if (0L == transactionTime_)
            {
                statementData = (StatementData) statements.pop();
                executeStatement(statementData);
                statementDataPool_.push(statementData);
                if (!autoCommit_)
                    connection_.commit();
            }
            else
            {
                // Otherwise the statements run in order on the manual-commit connection and are
                // committed together; the first failure throws out of the loop.
                SQLException execError = null;
                try
                {
                    while (statements.getSize() > 0)
                    {
                        statementData = (StatementData) statements.pop();
                        executeStatement(statementData,true);
                        statementDataPool_.push(statementData);
                        statementData = null;
                    }

                    connection_.commit();
                }
                catch (SQLException exc)
                {
                    // On failure the connection is rolled back, undoing the statements already run
                    // in this transaction. The statements not yet run are logged and recycled, and
                    // the exception is not rethrown, so replay goes on with the next record.
                    // statementData is non-null here only when a statement failed after being
                    // popped; a failing commit leaves it null.
                    connection_.rollback();
                    if (statements.getSize() > 0)
                    {
                        GlobalSystem.getLogFacility().error().write("" + statements.getSize() + " were not executed for transaction: transactionTime: " + transactionTime_ +
                                "; transactionGlobalNumber: " + transactionGlobalNumber_ + ":" );
                        while (statements.getSize() > 0)
                        {
                            StatementData pulledStatement = (StatementData) statements.pop();
                            GlobalSystem.getLogFacility().error().write(pulledStatement);
                            statementDataPool_.push(pulledStatement);
                        }
                    }
                    if (statementData != null)
                        statementDataPool_.push(statementData);
                }
            }
        }
    }

    /**
     * Runs a standalone statement; execution errors are logged and not thrown.
     */
    private void executeStatement(StatementData statement)
        throws SQLException
    {
        executeStatement(statement,false);
    }

    /**
     * Runs one record: inline SQL through the shared Statement, or the cached prepared statement
     * with this record's parameters bound by resetStatementParameters. Execution errors are logged
     * and rethrown only when rollbackOnError is set; a rethrown error skips the count, while an
     * error that is only logged still counts.
     */
    private void executeStatement(StatementData statement, boolean rollbackOnError)
        throws SQLException
    {
        if (statement.statementTime_ == -1)
        {
            if (VERBOSE)
                GlobalSystem.getLogFacility().debug().write("Executing: " + statement.sql_);
            try
            {
                statement_.execute(statement.sql_);
            }
            catch (SQLException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                if(rollbackOnError)
                    throw e;
            }
        }
        else
        {
            SQLFailoverPreparedStatement ps = getPrepStmtFromRegistry(statement.statementTime_, statement.statementGlobalNumber_);
            // The cached statement is shared, so its parameters are replaced with this record's
            // list before binding.
            ps.setParameters_ = statement.preparedParameters_;
            if (VERBOSE)
                GlobalSystem.getLogFacility().debug().write("Executing statementTime: "
                                                              + statement.statementTime_
                                                              + " statementGlobalNumber: "
                                                              + statement.statementGlobalNumber_
                                                              + " [" + ps
                                                              + "] "
                                                              + ps.getAdditionalInfo());
            try
            {
                ps.resetStatementParameters();
                ps.execute();
            }
            catch (SQLException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                if(rollbackOnError)
                    throw e;
            }
        }
        countExecutedStatement();
    }

    /**
     * Adapts a plain DataInputStream to the recovery stream type; closeStream does nothing, so the
     * finish command has no effect on these streams.
     */
    private static class StaticDataInputStream extends DataInputStream implements ISQLDBRecoveryInputStream
    {
        public StaticDataInputStream(InputStream in)
        {
            super(in);
        }

        public void closeStream()
        {
        }
    }
    /**
     * Declares the accepted options, each with a two-number descriptor passed to CmdArgParser, and
     * throws BadConfigFileException with the usage text when the arguments do not match. The h
     * option only prints usage; the parser is still returned and main carries on.
     */
    public static CmdArgParser createArgParser(String[] args)
        throws BadConfigFileException
    {
        CmdArgParser cmdArgParser = new CmdArgParser(args);
        // set up and check valid options
        HashMap optMetaData = new HashMap(5, 1f);
        optMetaData.put("bootstrapDataFile", new int[]{1, 1});
        optMetaData.put("type", new int[]{1, 1});
        optMetaData.put("name", new int[]{1, 0});
        optMetaData.put("h", new int[]{0, 0});

        cmdArgParser.setValidOptionMetaData(optMetaData);

        if (!cmdArgParser.isValid())
            throw new BadConfigFileException("Usage: java " + SQLFailoverDBRecoveryComponent.class.getName() + CmdArgParser.generateValidSyntax(optMetaData));

        if (cmdArgParser.isOptionSet("h"))
        {
            System.out.println("Usage: java " + SQLFailoverDBRecoveryComponent.class.getName() + CmdArgParser.generateValidSyntax(optMetaData));
        }
        return cmdArgParser;
    }

    /**
     * Initializes the global system from the bootstrap file and collects one recovery request per
     * configured Database section. It then creates one replay thread per matching stmt/log file
     * pair and runs them all through a ThreadGroupExecutor.
     */
    public static void main(String[] args)
    {
        try
        {
            // The system property isInContinuousMode selects live log streams and enables the
            // finishDBRestore command; otherwise each log is read as a fixed file.
            boolean isInContinuousMode = Boolean.getBoolean("isInContinuousMode");
            CmdArgParser p = createArgParser(args);
            if (p == null)
                return;
            XMLData bootstrapConfigData = new XMLData(p.getOptionValue("bootstrapDataFile"));
            GlobalSystem.initialize(bootstrapConfigData, p.getOptionValue("type", null), p.getOptionValue("name", null), null);

            if (isInContinuousMode)
            {
                GlobalSystem.getCmdInterpreter().registerCmdHandler("finishDBRestore" , new FinishDBRestoreCmdHandler(), "Read DB log files until EOF and exit", new String[] {"fin"});
            }

            GlobalSystem.getCmdInterpreter().start();
            GlobalSystem.getLogFacility().debug().write("\n" + GlobalSystem.getCmdInterpreter().getHelp());

            List recoveryRequest = new ArrayList();

            // Each Database element needs both statementLogPath and alias; if either is missing,
            // the element is logged and skipped.
            XMLData databaseListSection = GlobalSystem.getBootstrapConfigData().getDocumentPart("DatabaseList");
            if (databaseListSection != null)
            {
                Iterator it = databaseListSection.getDocumentPartsByTagName("Database");
                while (it.hasNext())
                {
                    XMLData dbBackupSection = (XMLData) it.next();
                    String statementLogPath = dbBackupSection.getAttributeStringValue("statementLogPath" , null);
                    if (statementLogPath != null)
                    {
                        String alias = dbBackupSection.getAttributeStringValue("alias" , null);
                        if (alias != null)
                        {
                            RecoveryRequest rr = new RecoveryRequest(statementLogPath, alias);
                            String list = dbBackupSection.getAttributeStringValue(CFG_PROCESS_LIST, null);
                            if (list != null)
                            {
                                // Process names are split on commas and trimmed, so "a, b" gives a
                                // and b.
                                StringTokenizer st = new StringTokenizer(list,",");
                                while (st.hasMoreTokens())
                                {
                                    rr.addProcess(st.nextToken().trim());
                                }
                            }
                            recoveryRequest.add(rr);
                        }
                        else
                        {
                            GlobalSystem.getLogFacility().error().write("Missing attribute alias in database recovery section. Ingoring statementLogPath = " + statementLogPath);
                        }
                    }
                    else
                    {
                        GlobalSystem.getLogFacility().error().write("Missing attribute statementLogPath in database recovery section. Ingoring.");
                    }
                }
            }

            ThreadGroupExecutor threadGroupExecutor = new ThreadGroupExecutor("Recovery executor");
            for (int i=0;i<recoveryRequest.size();i++)
            {
                RecoveryRequest rr = (RecoveryRequest) recoveryRequest.get(i);
                String folder = rr.logLocation_;
                if (folder != null)
                {
                    // A SQLException, such as a failed connection in the constructor, is logged
                    // and ends the scan of this folder only; later requests are still handled.
                    try
                    {
                        File[] recoveryFiles = (new File(folder)).listFiles();
                        if (recoveryFiles != null)
                        {
                            for (int j=0;j<recoveryFiles.length;j++)
                            {
                                if (UtilityFunctions.getFileExt(recoveryFiles[j].getName()).equals("stmt"))
                                {
                                    int len = recoveryFiles[j].getName().lastIndexOf("stmt");
                                    // Strips the dot and the extension: for "proc1.stmt",
                                    // lastIndexOf("stmt") is 6, so the process name is "proc1".
                                    String processName = recoveryFiles[j].getName().substring(0,len-1);
                                    if (rr.isRelevantProcess(processName))
                                    {
                                        String stmtFile = recoveryFiles[j].getPath();
                                        // The log file shares the base name, so "proc1.stmt" pairs
                                        // with "proc1.log" in the same folder.
                                        String stmtFileBase = stmtFile.substring(0, stmtFile.lastIndexOf("stmt"));
                                        String logFile = stmtFileBase + "log";
                                        if (!new File(logFile).exists())
                                        {
                                            GlobalSystem.getLogFacility().error().write("Log file '" + logFile + "' not found. Ignoring '" + stmtFile + "'.");
                                            continue;
                                        }
                                        final SQLFailoverDBRecoveryComponent dbRecoveryComponent = new SQLFailoverDBRecoveryComponent(rr.backupAlias_, stmtFile, logFile);
                                        // Registered before its thread starts, so the finish
                                        // command can reach it.
                                        recoveryComponents.add(dbRecoveryComponent);

                                        ISQLDBRecoveryInputStream logInStream;
                                        // Continuous mode wraps the log in
                                        // SQLLiveDBRecoveryInputStream; the registry file is
                                        // always read as a plain stream.
                                        if (isInContinuousMode)
                                        {
                                            logInStream = new SQLLiveDBRecoveryInputStream(new DataInputStream(new BufferedInputStream(new FileInputStream(logFile))));
                                        }
                                        else
                                        {
                                            logInStream = new StaticDataInputStream(new BufferedInputStream(new FileInputStream(logFile)));
                                        }
                                        dbRecoveryComponent.setLogInputStream(logInStream);
                                        dbRecoveryComponent.setStatementRegistryInputStream(new StaticDataInputStream(new BufferedInputStream(new FileInputStream(stmtFile))));
                                        GlobalSystem.getLogFacility().debug().write("Preparing for recovery of '" + rr.backupAlias_ + "' db from files: '" + stmtFile+"', '" + logFile + "'.");
                                        // Each thread is named after the alias and the log file
                                        // name, and it logs any SQLException that escapes
                                        // performRecovery.
                                        threadGroupExecutor.addTarget(new Thread(rr.backupAlias_ + ":" + UtilityFunctions.getFileName(logFile))
                                        {
                                            public void run()
                                            {
                                                try
                                                {
                                                    dbRecoveryComponent.performRecovery();
                                                }
                                                catch (SQLException exc)
                                                {
                                                    GlobalSystem.getLogFacility().error().write(exc);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                    catch (SQLException se)
                    {
                        GlobalSystem.getLogFacility().error().write(se);
                    }
                }
                else
                {
                   GlobalSystem.getLogFacility().error().write("Statement log folder for database " + rr.backupAlias_ + " is not specified. Ignoring.");
                }
            }
            threadGroupExecutor.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The global system is uninitialized on every exit path; the join that follows waits
            // on the current thread itself, so main stays blocked there.
            GlobalSystem.uninitialize();
            try
            {
                Thread.currentThread().join();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * One configured database: its log folder, its alias, and an optional set of process names to
     * replay.
     */
    static class RecoveryRequest
    {
        String logLocation_;
        String backupAlias_;
        HashMap processes_;

        public RecoveryRequest(String logLocation, String backupAlias)
        {
            logLocation_ = logLocation;
            backupAlias_ = backupAlias;
            processes_ = null;

        }

        public void addProcess(String processName)
        {
            if (processes_ == null)
            {
                processes_ = new HashMap(3);
            }
            // The map is used as a set; adding a name twice just stores it again.
            processes_.put(processName,processName);

        }
        /**
         * With no process list every process is relevant; otherwise only names added through
         * addProcess match, compared exactly.
         */
        public boolean isRelevantProcess(String processName)
        {
            if (processes_ != null)
            {
                if (processes_.get(processName) == null)
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Console command that calls readUntilEOFAndStop on every registered component; an exception
     * is printed to the command's output and stops the loop, and the method always returns 0.
     */
    static class FinishDBRestoreCmdHandler implements ICmdHandler
    {
        public int commandEntered(Writer out, String cmdLine, String[] tokens)
        {
            try
            {
                Iterator it = recoveryComponents.iterator();
                SQLFailoverDBRecoveryComponent dbRecoveryComponent;
                while (it.hasNext())
                {
                    dbRecoveryComponent = (SQLFailoverDBRecoveryComponent) it.next();
                    dbRecoveryComponent.readUntilEOFAndStop();
                }


            }
            catch (Exception e)
            {
                e.printStackTrace(new PrintWriter(out,true));
            }
            return 0;
        }
    }
}
