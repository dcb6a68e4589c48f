/*
 * Wraps a driver Statement so that every execute, executeUpdate, executeQuery and executeBatch
 * call runs through executeWithFailover. That method locks the owning connection, rebuilds the
 * underlying statement if it was marked invalid, and can log and time the call. On an SQLException
 * it asks the connection's owner whether to fail over, reconnect or replay the transaction, and
 * then retries once. Batched SQL is kept in a local list so that a new driver statement can be
 * refilled. Static state, read from system properties and changeable at runtime through a global
 * variable and a console command, controls call logging, per-query statistics and a slow-query
 * timer for all instances.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.DebugGroupCmdHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.IInitializer;
import com.zalrizo.util.INamed;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.StatementWrapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SQLFailoverStatement extends StatementWrapper {
	/**
	 * If the <code>logDBCalls</code> property is true, all DB calls are logged at debug level
	 */
	private static final String logCallsProperty = "logDBCalls";

	/**
	 * Name of the system property read by loadDiagnoseLevel, and also of the global variable whose
	 * changes reset the level at runtime through the listener below.
	 */
	private static final String diagnoseLevelProperty = "DBDiagnoseLevel";

	private static final String queryThresholdProperty = "DBQueryExecutionThreshold";

	private static final String insertKeyword = "insert";

	/**
	 * Cached length used by isItInsert to compare only the leading characters of a query.
	 */
	private static final int insertKeywordLength = insertKeyword.length();

	/**
	 * Shared by all statements. It is filled only while diagnoseLevel is not NONE and is printed
	 * by the dbCallStats command.
	 */
	static private SQLQueryStatCollection queryStats = new SQLQueryStatCollection();

	/** only used if query execution timing enabled */
	private static Timer timer;

	/**
	 * NONE collects nothing. MIN adds all durations to one "ALL" row, MED keeps one row per query,
	 * and MAX also logs every call and its duration at debug level.
	 */
	private static DBDiagnoseLevel diagnoseLevel;

	/**
	 * Queries taking longer than queryThreshold milliseconds are reported as warnings; queryThreshold==0 disables checking
	 */
	private static final long queryThreshold = TimeUnitUtil.valueWithDefaultUnit(System.getProperty(queryThresholdProperty, "0"),
			TimeUnit.MILLISECONDS, TimeUnit.SECONDS);

	/**
	 * True when either statistics or the slow-query check need durations. When false,
	 * executeWithFailover skips System.nanoTime and records a duration of 0.
	 */
	private static boolean timingEnabled;

	/**
	 * Recomputed by setDiagnoseLevel: forced on at MAX, otherwise taken from the logDBCalls
	 * property.
	 */
	private static boolean logCalls;

	/**
	 * Non-null only while setDiagnoseLevel has the dbCallStats command registered; it keeps
	 * repeated non-NONE levels from registering the command twice.
	 */
	private static IInitializer callStatsInitializer;

	static {
		// The daemon timer is created only for a positive threshold, and executeWithFailover
		// schedules on it only under the same condition, so a null timer is never used.
		if (queryThreshold > 0) {
			timer = new Timer("Check DB query execution time", true);
		}
		// This local shadows the static field, which setDiagnoseLevel sets right away.
		DBDiagnoseLevel diagnoseLevel = loadDiagnoseLevel();
		setDiagnoseLevel(diagnoseLevel);

		// Publishes the starting level so that "diagnoseLevel get" has a value before any set.
		GlobalVariableRegistry.getInstance().setVariable(diagnoseLevelProperty, diagnoseLevel.name());
		GlobalVariableRegistry.getInstance().addListener(diagnoseLevelProperty,
				new GlobalVariableRegistry.IGlobalVariableListener() {
					@Override public void onEvent(GlobalVariableRegistry.GlobalVariableEvent evt) {
						String value = evt.getValue();
						try {
							// A null value reloads the level from system properties. An unknown
							// name makes valueOf throw, which is logged, and the previous level
							// stays in force.
							setDiagnoseLevel(value != null ? DBDiagnoseLevel.valueOf(value) : loadDiagnoseLevel());
						} catch (IllegalArgumentException e) {
							GlobalSystem.getLogFacility().error().write("Invalid " + diagnoseLevelProperty + " \"" + value + "\".", e);
						}
					}
				});

		// The diagnoseLevel command is handed to GlobalSystem as an initializer from a separate
		// thread rather than from the static initializer itself.
		new Thread(new Runnable() {

			@Override public void run() {
				GlobalSystem.registerInitializer(new IInitializer() {
					// Casts the handler registered as "database" to CmdGroupHandler, so that
					// handler must be a group handler when the initializer runs.
					@Override public void initialize() {
						((CmdGroupHandler)GlobalSystem.getCmdInterpreter().getCmdHandler("database"))
								.registerCmdHandler(DBDiagnoseLevelCmd.COMMAND, new DBDiagnoseLevelCmd(), DBDiagnoseLevelCmd.DESCRIPTION,
										DBDiagnoseLevelCmd.ALIASES);
					}
				});
			}
		}, "SQLFailoverStatement static initialization thread").start();
	}

	/**
	 * Also refreshes logCalls as a side effect. profileDBCalls=true gives MED, but an explicit
	 * DBDiagnoseLevel property overrides it; an unknown name there makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static DBDiagnoseLevel loadDiagnoseLevel() {
		logCalls = Boolean.getBoolean(logCallsProperty);
		DBDiagnoseLevel diagnoseLevel = DBDiagnoseLevel.NONE;
		if (Boolean.getBoolean("profileDBCalls")) {
			diagnoseLevel = DBDiagnoseLevel.MED;
		}
		if (System.getProperties().containsKey(diagnoseLevelProperty)) { // precedence if this one is set, too
			diagnoseLevel = DBDiagnoseLevel.valueOf(System.getProperty(diagnoseLevelProperty));
		}
		return diagnoseLevel;
	}

	/**
	 * Moving to any level other than NONE registers dbCallStats once. Moving back to NONE
	 * unregisters it and drops the initializer, so a later non-NONE level registers it again.
	 */
	public static void setDiagnoseLevel(DBDiagnoseLevel diagnoseLevel) {
		SQLFailoverStatement.diagnoseLevel = diagnoseLevel;
		if (SQLFailoverStatement.diagnoseLevel == DBDiagnoseLevel.MAX) {
			logCalls = true;
		} else {
			logCalls = Boolean.getBoolean(logCallsProperty);
		}
		if (SQLFailoverStatement.diagnoseLevel != DBDiagnoseLevel.NONE) {
			if (callStatsInitializer == null) {
				callStatsInitializer = new IInitializer() {
					@Override public void initialize() {
						DebugGroupCmdHandler.getDefaultInstance().registerCmdHandler(DiagnoseDBCallsCmd.commandName, new DiagnoseDBCallsCmd(),
								DiagnoseDBCallsCmd.description, DiagnoseDBCallsCmd.aliases);
					}
				};
				GlobalSystem.registerInitializer(callStatsInitializer);
			}
		} else if (callStatsInitializer != null) {
			GlobalSystem.unregisterInitializer(callStatsInitializer);
			DebugGroupCmdHandler.getDefaultInstance().unregisterCmdHandler(DiagnoseDBCallsCmd.commandName);
			callStatsInitializer = null;
		}
		GlobalSystem.getLogFacility().debug()
				.write(logCallsProperty + " is turned " + (logCalls ? "on" : "off") + "; DbProfileLevel=" + SQLFailoverStatement.diagnoseLevel);
		// Set last so it reflects the new level; for example, NONE with a threshold of 0 disables
		// timing, while MIN with a threshold of 0 enables it.
		timingEnabled = SQLFailoverStatement.diagnoseLevel != DBDiagnoseLevel.NONE || queryThreshold > 0;
	}

	/**
	 * Its monitor serializes all calls made through executeWithFailover, and its owner_ decides
	 * between failover, reconnect and replay.
	 */
	protected SQLFailoverConnection con_;

	/**
	 * Cleared by markAsInvalid; the next call through invalidate replaces the driver statement
	 * before doing any work.
	 */
	protected boolean isValid_ = true;

	/**
	 * Mirrors the SQL added since the last clearBatch or executeBatch. initDeputy replays it into
	 * a new driver statement, and ExecuteBatchCall uses it for logging and for the transaction
	 * command.
	 */
	private final List<String> batchQueries = new ArrayList<String>();

	public SQLFailoverStatement(SQLFailoverConnection connection, Statement statement_) {
		super(statement_);
		this.con_ = connection;
	}

	void markAsInvalid() {
		isValid_ = false;
	}

	/**
	 * Closes the current driver statement through the superclass and swallows any Throwable, so
	 * that a broken statement cannot stop the rebuild that follows.
	 */
	void clearDeputy() {
		if (statement_ != null) {
			try {
				super.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Does nothing once the connection was closed explicitly. Otherwise it creates a new driver
	 * statement and re-adds every mirrored batch query, so a pending batch survives the switch.
	 */
	void initDeputy() throws SQLException {
		if (!con_.isClosedExplicitly()) {
			statement_ = con_.createDriverStatement();
			for (String query : batchQueries) {
				super.addBatch(query);
			}
		}
	}

	/**
	 * Acts only when isValid_ is false. If the connection was closed explicitly, the old statement
	 * is just closed and isValid_ stays false. If initDeputy throws, isValid_ also stays false, so
	 * the next call tries again.
	 */
	protected void invalidate() throws SQLException {
		if (!isValid_) {
			clearDeputy();
			if (!con_.isClosedExplicitly()) {
				GlobalSystem.getLogFacility().info().write(toString(), "Db statement was marked as invalid. Trying to connect to last valid DB ...");
				initDeputy();

				GlobalSystem.getLogFacility().info().write(toString(), "... reconnect OK.");

				isValid_ = true;
			}
		}
	}

	/**
	 * Marks the current database invalid but keeps using it; only the driver statement is rebuilt.
	 */
	protected void reconnect() throws SQLException {
		con_.owner_.markCurrentDbAsInvalid();
		clearDeputy();
		initDeputy();
	}

	/**
	 * Unlike reconnect, the owner switches to another database before the new driver statement is
	 * created.
	 */
	protected void failover() throws SQLException {
		con_.owner_.markCurrentDbAsInvalid();
		con_.owner_.failover();
		clearDeputy();
		initDeputy();
	}

	public String toString() {
		return "Failover statement for " + con_;
	}

	protected int getBatchSize() {
		return batchQueries.size();
	}

	protected <T, S extends Statement> T executeWithFailover(AbstractSQLCall<T, S> cb) throws SQLException {
		T result = null;
		synchronized (con_) {
			// Batch calls have no single query, so their name ("executeBatch") becomes the key for
			// logging, statistics and the timer warning.
			String query = cb.getQuery() != null ? cb.getQuery() : cb.getName();
			try {
				invalidate();
				// Runs before the call, so the connection is marked changed even if the call then
				// fails.
				con_.markAsChanged();
				if (logCalls) {
					String details = cb.getDetails();
					if (details != null) {
						query += ": " + details;
					}
					GlobalSystem.getLogFacility().debug().write(query);
				}
				TimerTask checkTask = null;
				if (queryThreshold > 0) {
					// If the call is still running after queryThreshold ms, the timer thread logs
					// a warning; the task is cancelled once the call returns.
					checkTask = new CheckQueryExecutionTimerTask(query);
					timer.schedule(checkTask, queryThreshold);
				}

				long startTime = timingEnabled ? System.nanoTime() : -1;
				result = (T)((AbstractSQLCall)cb).execute(statement_);
				long duration = 0;
				if (timingEnabled) {
					// Nanoseconds are truncated to milliseconds; for example, 2,700,000 ns gives 2
					// ms.
					duration = (System.nanoTime() - startTime) / 1000000L;
				}
				if (checkTask != null) {
					checkTask.cancel();
					// With a threshold of 1000 and a call taking 1200 ms, this warning is logged
					// in addition to the one the timer task may already have written.
					if (duration >= queryThreshold) {
						GlobalSystem.getLogFacility().warning().write("Query execution took " + duration + " millis (" + query + ")");
					}
				}
				if (diagnoseLevel != DBDiagnoseLevel.NONE) {
					queryStats.addStat(query, duration);
					if (diagnoseLevel == DBDiagnoseLevel.MAX) {
						GlobalSystem.getLogFacility().debug().write("query execution took " + duration + " millis");
					}
				}
				// The call is recorded for replay only after it succeeded, and only inside a
				// manual-commit transaction.
				if (!con_.getAutoCommit()) {
					con_.addCommand(cb.createTransactionCommand());
				}
			} catch (SQLException sqle) {
				// After an explicit close, no failover is tried and the original exception
				// propagates.
				if (con_.isClosedExplicitly()) {
					throw sqle;
				}

				// handleFirstFailure either rebuilds the statement, replays the transaction or
				// throws. Only when it returns normally is the call retried once on the possibly
				// new statement_.
				handleFirstFailure(cb.getName(), cb.getQuery(), sqle);
				try {
					// The retry runs without timing, logging or statistics; outside auto-commit, a
					// successful retry is recorded for replay.
					result = (T)((AbstractSQLCall)cb).execute(statement_);
					if (!con_.getAutoCommit()) {
						con_.addCommand(cb.createTransactionCommand());
					}
				} catch (SQLException sqle2) {
					if (con_.isClosedExplicitly()) {
						// After an explicit close, the first exception sqle is rethrown here, not
						// sqle2.
						throw sqle;
					}

					// handleSecondFailure may return normally, in which case result stays null.
					handleSecondFailure(cb.getName(), cb.getQuery(), sqle2);
				}
			}
			// Reached after success and after any failure that was not rethrown.
			logStatement(query);
		} //synchronized
		return result;
	}

	protected void logStatement(String query) {
		if (SQLFailoverDB.hasToBeLogged(query)) {
			con_.logStatement(query);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeQuery(java.lang.String) */
	@Override public ResultSet executeQuery(String sql) throws SQLException {
		return executeWithFailover(new ExecuteQueryCall(sql));
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String) */
	@Override public int executeUpdate(String sql) throws SQLException {
		return executeWithFailover(new ExecuteUpdateCall(sql));
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String, int) */
	@Override public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		// Variants that ask for generated keys are not supported and always throw.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String, int[]) */
	@Override public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String, java.lang.String[]) */
	@Override public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String) */
	@Override public boolean execute(String sql) throws SQLException {
		return executeWithFailover(new ExecuteCall(sql));
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String, int) */
	@Override public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String, int[]) */
	@Override public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String, java.lang.String[]) */
	@Override public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#addBatch(java.lang.String) */
	@Override public void addBatch(String sql) throws SQLException {
		// The statement is revalidated first so the SQL reaches the current driver statement. It
		// is mirrored only after the driver accepted it, so a rejected query is not replayed by
		// initDeputy.
		invalidate();
		super.addBatch(sql);
		batchQueries.add(sql);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#clearBatch() */
	@Override public void clearBatch() throws SQLException {
		invalidate();
		super.clearBatch();
		batchQueries.clear();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeBatch() */
	@Override public int[] executeBatch() throws SQLException {
		// The mirror is cleared only after executeWithFailover returns, so a rebuild during the
		// call can still refill the batch. The transaction command has already copied the queries
		// by then.
		int[] result = executeWithFailover(new ExecuteBatchCall());
		batchQueries.clear();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#close() */
	@Override public void close() throws SQLException {
		// After closing the driver statement, the connection is told that this statement is
		// closed.
		super.close();
		this.con_.onStatementClosed(this);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#getConnection() */
	@Override public Connection getConnection() throws SQLException {
		return con_;
	}

	/**
	 * "set" only writes the global variable; the listener in the static initializer applies it,
	 * and unknown level names are logged there, not reported here.
	 */
	private static final class DBDiagnoseLevelCmd implements ICmdHandler {

		public static final String COMMAND = "diagnoseLevel";
		public static final String DESCRIPTION = "";
		public static final String[] ALIASES = new String[] { "dl" };

		private static final String getKeyword = "get", setKeyword = "set";

		private static final String usageText = "Usage:\n\t" + COMMAND + " " + setKeyword
				+ " " + UtilityFunctions.objectArrayToString(DBDiagnoseLevel.values(), "|", "<>") + "\n\t" + COMMAND + " " + getKeyword;

		@Override public int commandEntered(Writer out, String cmdLine, String[] params) throws IllegalArgumentException {
			// Any argument count or keyword other than "set <level>" or "get" prints the usage
			// text.
			if (params.length == 2 && setKeyword.equals(params[0])) {
				GlobalVariableRegistry.getInstance().setVariable(diagnoseLevelProperty, params[1]);
			} else if (params.length == 1 && getKeyword.equals(params[0])) {
				UtilityFunctions.writeln(out, GlobalVariableRegistry.getInstance().getVariable(diagnoseLevelProperty));
			} else {
				UtilityFunctions.writeln(out, usageText);
			}
			return 0;
		}
	}

	/**
	 * With no argument it prints the statistics table. With one argument it writes the table to
	 * the file of that name; IO errors are printed to standard error, and it returns 0 either way.
	 */
	private static class DiagnoseDBCallsCmd implements ICmdHandler {

		private static final String commandName = "dbCallStats";
		private static final String description = "Print DB call statistics";
		private static final String[] aliases = new String[] { "dbc" };

		/**
		 * @see com.zalrizo.util.ICmdHandler#commandEntered(java.io.Writer, java.lang.String, java.lang.String[])
		 */
		@Override public int commandEntered(Writer out, String cmdLine, String[] params) {
			String logStr = queryStats.toString(0);
			if (params.length == 0) {
				UtilityFunctions.writeln(out, logStr);
			} else {
				Writer fileWriter = null;
				try {
					fileWriter = new BufferedWriter(new FileWriter(params[0]));
					fileWriter.write(logStr);
					fileWriter.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return 0;
		}
	}

	/**
	 * The map is guarded by its own monitor, and each row by its own, so concurrent statements can
	 * add durations to different rows.
	 */
	static class SQLQueryStatCollection implements IDebugStringProvider {
		private final Map<String, SQLQueryStat> stats;

		public SQLQueryStatCollection() {
			this.stats = new HashMap<String, SQLQueryStat>();
		}

		public void addStat(String query, long executionTime) {
			// At MIN every query shares one row: two calls of 3 ms and 5 ms give "ALL 2 8".
			SQLQueryStat stat = getOrCreateStat(diagnoseLevel == DBDiagnoseLevel.MIN ? "ALL" : query);
			synchronized(stat) {
				stat.addToStat(executionTime);
			}
		}

		public String toString(int indentLevel) {
			synchronized(stats) {
				// Produces a tab-separated table with one line per row, in the map's iteration
				// order.
				StringBuffer result = new StringBuffer("Query\tCount\tTotal Time\n");
				for (SQLQueryStat stat : stats.values()) {
					result.append(stat.toString()).append("\n");
				}

				return result.toString();
			}
		}

		private SQLQueryStat getOrCreateStat(String query) {
			synchronized(stats) {
				SQLQueryStat stat = stats.get(query);
				if (stat == null) {
					stat = new SQLQueryStat(query);
					stats.put(query, stat);
				}
				return stat;
			}
		}
	}

	/**
	 * Holds a call count and a total duration in milliseconds; SQLQueryStatCollection.addStat
	 * synchronizes on the instance before updating it.
	 */
	private static class SQLQueryStat {
		private String query;
		private long totalTime;

		private int count;

		public SQLQueryStat(String query) {
			this.query = query;
		}

		public void addToStat(long executionTime) {
			totalTime += executionTime;
			count++;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override public String toString() {
			return query + " \t" + count + "\t" + totalTime;
		}
	}

	/**
	 * An inner, non-static class because it reads the enclosing statement's batchQueries. It
	 * passes a null query, so its name serves as the key.
	 */
	protected class ExecuteBatchCall extends AbstractFailoverSQLCall<int[]> {
		/**
		 * Purpose: Constructor
		 */
		ExecuteBatchCall() {
			super(null);
		}

		@Override public String getName() {
			return "executeBatch";
		}

		@Override public int[] execute(Statement statement) throws SQLException {
			return statement.executeBatch();
		}

		@Override public String getDetails() {
			return getBatchSize() + " queries\n" + getBatchQueries();
		}

		/**
		 * Purpose: This method gets the batched queries, one per line
		 *
		 * @return the batched queries
		 */
		protected String getBatchQueries() {
			StringBuilder result = new StringBuilder();
			for (String query : batchQueries) {
				result.append(query).append('\n');
			}
			return result.toString();
		}

		@Override public ISQLCommand createTransactionCommand() {
			// Copies the list into an array so that executeBatch clearing the list afterwards does
			// not empty the recorded command.
			String[] queries = batchQueries.toArray(new String[batchQueries.size()]);
			return new SQLBatchCommand(queries);
		}
	}

	private static class ExecuteCall extends AbstractFailoverSQLCall<Boolean> {
		/**
		 * Purpose: Constructor
		 *
		 * @param sql
		 */
		ExecuteCall(String sql) {
			super(sql);
		}

		@Override public String getName() {
			return "execute";
		}

		@Override public Boolean execute(Statement statement) throws SQLException {
			return statement.execute(getQuery());
		}
	}

	private static class ExecuteUpdateCall extends AbstractFailoverSQLCall<Integer> {

		/**
		 * Purpose: Constructor
		 *
		 * @param sql
		 */
		ExecuteUpdateCall(String sql) {
			super(sql);
		}

		@Override public String getName() {
			return "executeUpdate";
		}

		@Override public Integer execute(Statement statement) throws SQLException {
			return statement.executeUpdate(getQuery());
		}
	}

	private static class ExecuteQueryCall extends AbstractFailoverSQLCall<ResultSet> {
		/**
		 * Purpose: Constructor
		 *
		 * @param sql
		 */
		ExecuteQueryCall(String sql) {
			super(sql);
		}

		@Override public String getName() {
			return "executeQuery";
		}

		@Override public ResultSet execute(Statement statement) throws SQLException {
			return statement.executeQuery(getQuery());
		}
	}

	/**
	 * SQL Call interface representing a particular SQL statement execution
	 * with transactional support.
	 * Each call defines, executes and makes itself transactional.
	 *
	 * @param <T>
	 *            Defines the type of result to be returned by the statement execution.
	 */
	protected static abstract class AbstractSQLCall<T, S extends Statement> implements INamed {
		private final String query;

		/**
		 * Purpose: Constructor
		 *
		 * @param query
		 */
		AbstractSQLCall(String query) {
			this.query = query;
		}

		public String getQuery() {
			return query;
		}

		public String getDetails() {
			return null;
		}

		abstract T execute(S statement) throws SQLException;

		abstract ISQLCommand createTransactionCommand();
	}

	private static abstract class AbstractFailoverSQLCall<T> extends AbstractSQLCall<T, Statement> {

		/**
		 * Purpose: Constructor
		 *
		 * @param query
		 */
		AbstractFailoverSQLCall(String query) {
			super(query);
		}

		/**
		 * The replay command runs this same call again on whatever statement it is given, using
		 * the stored query.
		 */
		@Override public ISQLCommand createTransactionCommand() {
			return new SQLAbstractCommand(getQuery()) {
				@Override protected void executeImpl(Statement stmt) throws SQLException {
					AbstractFailoverSQLCall.this.execute(stmt);
				}
			};
		}
	}

	/**
	 * Runs on the timer thread. Its message reports the threshold, not the actual elapsed time.
	 */
	private static class CheckQueryExecutionTimerTask extends TimerTask {

		private final String query;

		/**
		 * Purpose: Constructor
		 *
		 * @param query
		 */
		public CheckQueryExecutionTimerTask(String query) {
			this.query = query;
		}

		/**
		 * @see java.util.TimerTask#run()
		 */
		@Override public void run() {
			GlobalSystem.getLogFacility().warning().write("Query execution already took " + queryThreshold + " millis (" + query + ")");
		}
	}

	@Override public void setPoolable(boolean poolable) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The checks run in a fixed order: failover, then reconnect, then deadlock replay. Any other
	 * error is rethrown. A deadlock replays the whole transaction from its start before the caller
	 * retries the current call, and a failed replay is rethrown.
	 */
	protected void handleFirstFailure(String callName, String query, SQLException sqle) throws SQLException {
		if (con_.owner_.isErrorRequiringFailover(sqle)) {
			GlobalSystem.getLogFacility().debug().write(toString(), 0, new Object[]{"\n", callName, "\nSQLException: ", sqle,
					"\nVendor Code = " + sqle.getErrorCode(), "\nSQL State = " + sqle.getSQLState(), "\nTrying to failover.............."});
			failover();
		} else if (con_.owner_.isErrorRequiringReconnect(sqle)) {
			GlobalSystem.getLogFacility().debug().write(toString(), 0, new Object[]{"\n'", callName, "' failed", "\nSQLException: ", sqle,
					"\nVendor Code = " + sqle.getErrorCode(), "\nSQL State = " + sqle.getSQLState(), "\nTrying to reconnect.............."});
			reconnect();
		} else if (con_.owner_.getBehaviour().isDeadLockError(sqle)) {
			GlobalSystem.getLogFacility().debug().write(toString(), 0,
					new Object[]{"\nSQLException: ", sqle,
							"\nVendor Code = " + sqle.getErrorCode(),
							"\nSQL State = " + sqle.getSQLState(),
							"\nTrying to replay transaction.............."});
			try {
				con_.replayTransactionFromStart(true);
				GlobalSystem.getLogFacility().debug().write(toString(), 0, "\nTransaction replayed successfully.");
			} catch (SQLException sqlEx) {
				GlobalSystem.getLogFacility().warning().write(toString(), 0, "\nTransaction replaying failed.");
				throw sqlEx;
			}
		} else {
			// doNotLogFailed suppresses only this error log line; the exception is still thrown.
			if(!doNotLogFailed) {
				GlobalSystem.getLogFacility().error().write(toString(), 0, new Object[]{"'", callName, "': ", "failed: ", query, getAdditionalInfo()});
			}
			throw sqle;
		}
	}

	private boolean doNotLogFailed = false;

	public void setDoNotLogFailed(boolean doNotLogFailed) {
		this.doNotLogFailed = doNotLogFailed;
	}

	/**
	 * Case-insensitive prefix test on the trimmed query: "  INSERT INTO t" and "insertion" both
	 * match, while null, empty, or anything shorter than six characters after trimming does not.
	 */
	protected boolean isItInsert(String query) {
		boolean result = false;
		if (query != null && query.length() > 0) {
			result = query.trim().regionMatches(true, 0, insertKeyword, 0, insertKeywordLength);
		}
		return result;
	}

	/**
	 * A duplicate-key error on a retried insert is logged as a warning and swallowed. The query is
	 * taken to have succeeded on the first attempt. Every other second failure is rethrown.
	 */
	protected void handleSecondFailure(String callName, String query, SQLException sqle2) throws SQLException {
		if (isItInsert(query) && con_.owner_.isDuplicateKeyError(sqle2)) { // on execution statement failed again duplicate error - that means that last update processed prevously and error appeared due reconnection - assume that everything is fine
			GlobalSystem.getLogFacility().warning().write(toString(), 0, new Object[]{"'", callName, "': ",
					"insert failed after reconnect. Check the statement for correctness: ", query, getAdditionalInfo(),
					"\nIf SQL is correct then it could be OK and previous insert was successful.", sqle2});
		} else {
			GlobalSystem.getLogFacility().warning().write(toString(), 0, new Object[]{"'", callName, "': ",
					"exception was caught even after reconnect. Check the statement for correctness: ", query, getAdditionalInfo()});
			throw sqle2;
		}
	}

	/**
	 * Protected hook whose text is appended to the failure log lines; this class contributes
	 * nothing.
	 */
	protected String getAdditionalInfo() {
		return "";
	}

	/**
	 * Levels in ascending order of detail; see diagnoseLevel for what each one collects.
	 */
	enum DBDiagnoseLevel {
		NONE, MIN, MED, MAX
	}
}
