/*
 * Base for queries backed by one reusable prepared statement: execute has the subclass fill its
 * parameters, then runs executeUpdate and returns the affected row count.
 */
package com.zalrizo.report.persistence.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class RPTReportPersistingPreparedQuery implements IRPTReportPersistingQuery {
	private PreparedStatement statement;

	protected RPTReportPersistingPreparedQuery(PreparedStatement statement) {
		this.statement = statement;
	}

	public int execute() throws SQLException {
        fillParameters(statement);
		return statement.executeUpdate();
	}

	/**
	 * Returns the statement's own connection, which executors use to commit the batch.
	 */
	public Connection getConnection() throws SQLException {
		return statement.getConnection();
	}

	protected abstract void fillParameters(PreparedStatement statement) throws SQLException;

	public String toString() {
		return getClass().getSimpleName() + ": " + statement.toString();
	}
}
