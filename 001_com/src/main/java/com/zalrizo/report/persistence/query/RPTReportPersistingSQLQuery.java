package com.zalrizo.report.persistence.query;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class RPTReportPersistingSQLQuery implements IRPTReportPersistingQuery {

	private Statement statement;
	
	public RPTReportPersistingSQLQuery(Statement statement) {
		this.statement = statement;
	}

	public RPTReportPersistingSQLQuery(Connection connection) throws SQLException {
		this.statement = connection.createStatement();
	}

	@Override
	public int execute() throws SQLException {
		String sql = toSQLString();
		// A null SQL string counts as one affected row and runs nothing.
		return sql != null ? statement.executeUpdate(sql) : 1; 
	}

	protected abstract String toSQLString();

	@Override
	public Connection getConnection() throws SQLException {
		return statement.getConnection();
	}
	
	@Override
	public String toString() {
		return toSQLString();
	}
	
}
