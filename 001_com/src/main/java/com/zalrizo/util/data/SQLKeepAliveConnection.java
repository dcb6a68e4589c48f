package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.data.behaviour.PostgresDbBehaviour;
import com.zalrizo.util.data.behaviour.SQLdbBehaviourFactory;
import com.zalrizo.util.data.failoverdb.SQLFailoverConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Wrapper that allows keeping connection to a DB alive, keeping it from moving into idle state on the server.
 */
public class SQLKeepAliveConnection extends ConnectionWrapper {
	private static final String KEEP_ALIVE_PROPERTY = "DBKeepAlivePeriodSec";
	// Keep-alive period in milliseconds; 0 if the property is not set.
	private static final long keepAlivePeriodMs = System.getProperty(KEEP_ALIVE_PROPERTY) != null
			? 1000L * Long.valueOf(System.getProperty(KEEP_ALIVE_PROPERTY)).longValue() : 0L;

	// A single daemon timer shared by all connections.
	private static Timer keepAliveTimer = new Timer("DB keep connection alive timer", true);
	private final TimerTask keepAliveTask = new KeepConnectionAliveTimerTask();

	/**
	 * Creates the wrapper the specified connection.
	 * @param parent Connection to be wrapped.
	 */
	public SQLKeepAliveConnection(Connection parent) {
		super(parent);
		// The timer rejects a period of zero, so callers must check isApplicable() before creating
		// this wrapper.
		keepAliveTimer.scheduleAtFixedRate(keepAliveTask, keepAlivePeriodMs, keepAlivePeriodMs);
	}

	@Override
	public void close() throws SQLException {
		super.close();
		// Cancelling only stops the task; the shared daemon timer keeps running for the other
		// connections.
		keepAliveTask.cancel();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		keepAliveTask.cancel();
		super.abort(executor);
	}

	/**
	 * Whether this implementation is applied or not in the given state.
	 * @param connection A connection.
	 * @return Whether to use a connection that is checking the source connection to be alive periodically.
	 * @throws SQLException If case of any DB error.
	 */
	public static boolean isApplicable(Connection connection) throws SQLException {
		if (keepAlivePeriodMs <= 0) {
			return false;
		}
		String productName = connection.getMetaData().getDatabaseProductName();
		boolean postgres = SQLdbBehaviourFactory.getInstance().getSQLBehaviour(productName) instanceof PostgresDbBehaviour;
		if (postgres) {
			GlobalSystem.getLogFacility().error().write("-D" + KEEP_ALIVE_PROPERTY + " parameter is not applicable for PostgreSQL");
			return false;
		}
		return true;
	}

	private SQLFailoverConnection getFailoverConnection() throws SQLException {
		Connection last = this;
		Connection connection = last;
		// Follows the wrapper chain down to the innermost connection, which is the only one
		// checked for a failover connection.
		while (connection != null && connection instanceof ConnectionWrapper) {
			last = connection;
			connection = ((ConnectionWrapper) connection).getParent();
		}
		if (!last.isWrapperFor(SQLFailoverConnection.class)) {
			return null;
		}
		return last.unwrap(SQLFailoverConnection.class);
	}

	private class KeepConnectionAliveTimerTask extends TimerTask {
		@Override
		protected void onTimerEvent() {
			try {
				if (!SQLKeepAliveConnection.this.isValid(0)) {
					GlobalSystem.getLogFacility().error().write("Connection " + SQLKeepAliveConnection.this.toString() + " is not valid");
					// Stops checking a dead connection, so the error is logged once instead of on
					// every tick.
					cancel();
					SQLFailoverConnection failoverConnection = SQLKeepAliveConnection.this.getFailoverConnection();
					if (failoverConnection != null) {
						failoverConnection.markAsInvalid();
					}
				}
			} catch (SQLException e) {
				GlobalSystem.getLogFacility().error().write("Error while connection keep-alive timer task", e);
			}
		}
	}
}
