package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.RunningProfile;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Implementation of a connection which is not supposed to be closed or commited/rolledback.
 * Such attempts fail when code checking is on and are logged as errors otherwise.
 */
public class SQLSharedConnection extends ConnectionWrapper {

	/**
	 * @param unwrapped
	 */
	public SQLSharedConnection(Connection unwrapped) {
		super(unwrapped);
	}

	/**
	 * Only switching autocommit off is restricted; setting it to true always passes through.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (!autoCommit) {
			reportRestriction("Shared connection cannot be non-autocommiting");
		}
		super.setAutoCommit(autoCommit);
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.ConnectionWrapper#commit()
	 */
	@Override
	public void commit() throws SQLException {
		// When code checking is off, the restriction is only logged and the commit still runs on
		// the wrapped connection. The rollback methods below work the same way.
		reportRestriction("Commit operation is not allowed for shared connection");
		super.commit();
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.ConnectionWrapper#rollback()
	 */
	@Override
	public void rollback() throws SQLException {
		reportRestriction("Rollback operation is not allowed for shared connection");
		super.rollback();
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.ConnectionWrapper#rollback(java.sql.Savepoint)
	 */
	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		reportRestriction("Rollback operation is not allowed for shared connection");
		super.rollback(savepoint);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.ConnectionWrapper#close()
	 */
	@Override
	public void close() throws SQLException {
		// While the system is uninitializing, closing is expected and goes through without a
		// report.
		if (!GlobalSystem.isUninitializing())
			reportRestriction("Shared connection cannot be closed");
		super.close();
	}
	
	/**
	 * Throws the message as an exception when code checking is on, otherwise logs it as an error.
	 * 
	 * @param message
	 * @throws SQLException
	 */
	private static void reportRestriction(String message) throws SQLException {
		// In checking mode the exception is thrown before the super call, so the restricted
		// operation never reaches the wrapped connection.
		if (RunningProfile.isCodeChecked())  {
			throw new SQLException(message);
		} else {
			GlobalSystem.getLogFacility().error().write(message);
		}
	}

}
