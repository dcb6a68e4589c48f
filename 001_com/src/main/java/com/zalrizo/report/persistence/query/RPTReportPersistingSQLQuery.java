/*
 * Runs the SQL text a subclass builds as an update. It uses either a statement given at
 * construction or, otherwise, a fresh statement from the given connection that is closed after
 * each run.
 */
package com.zalrizo.report.persistence.query;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class RPTReportPersistingSQLQuery implements IRPTReportPersistingQuery {

	private Statement statement;
	private Connection connection;
	
	public RPTReportPersistingSQLQuery(Statement statement) {
		this.statement = statement;
	}

	public RPTReportPersistingSQLQuery(Connection connection) throws SQLException {
		this.connection = connection;
	}

	@Override
	public int execute() throws SQLException {
		String sql = toSQLString();
		if (sql == null) {
			// When the subclass returns no SQL, nothing runs and one affected row is reported.
			return 1;
		}
		if (statement != null) {
			return statement.executeUpdate(sql);
		}
		// try-with-resources closes the statement created here even when executeUpdate throws.
		try (Statement ownStatement = connection.createStatement()) {
			return ownStatement.executeUpdate(sql);
		}
	}

	protected abstract String toSQLString();

	@Override
	public Connection getConnection() throws SQLException {
		return statement != null ? statement.getConnection() : connection;
	}
	
	@Override
	public String toString() {
		// Returns whatever toSQLString yields, which may be null.
		return toSQLString();
	}
	
}
