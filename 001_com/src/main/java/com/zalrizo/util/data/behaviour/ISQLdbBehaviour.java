/*
 * Declares the operations a database dialect must provide so callers can stay independent of the
 * database. Some methods take a Connection and query the catalog; most return SQL text or
 * fragments for the caller to embed or run; others classify SQLExceptions. The nested interfaces
 * describe the columns, primary keys and indexes that the metadata methods return.
 */
package com.zalrizo.util.data.behaviour;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface ISQLdbBehaviour
{
	public String[] listTables(Connection connection, String mask);
	public String[] listViews(Connection connection, String mask);
	public boolean tableExists(Connection connection, String tableName);
	public boolean viewExists(Connection connection, String viewName);
	public String getCollation(Connection connection);
	public int getMaxAllowedConnectionsNumber(Connection connection);
	/**
	 * Returns the query text rewritten so that at most limit rows come back; the HSQLDB form
	 * prefixes TOP.
	 */
	public String adjustSelectToRowLimit(String query, int limit);
	public String getDropPrimaryKeyQuery(String tableName, String primaryKeyName);
	public String getCreatePrimaryKeyQuery(String tableName, String primaryKeyName, String[] primaryKeyColumnNames);
	public String getCreateIndexQuery(String tableName, String indexName, String[] columnNames, boolean unique);
	public String getDropIndexQuery(String tableName, String indexName);
	public String getTruncateTableQuery(String tableName, boolean cascade);
	/**
	 * Builds one statement that copies updateFieldSources into updateFields of targetTable for
	 * rows joined to sourceTable; update sources and fields are paired by position.
	 */
	public String createUpdateQuery(String sourceTable, String[] sourceColumns, String[]	targetColumns, String targetTable, String[] updateFieldSources, String[] updateFields, String joinCondition, String rowIsDifferentCondition, String extraCondition);
	public String concat(String... list);
	public String substring(String value, String from, String length);
	/**
	 * Returns an SQL expression, not a computed value; in the HSQLDB form the position is 1-based
	 * and 0 means not found.
	 */
	public String indexOf(String string, String searched);
	public String indexOf(String string, String searched, String fromIndex);
	public String cast(String field, String type);
	public char getQuoteEscapingChar();
	public String characterLength(String column);
	public String secondsOfDate(String date, boolean millis);
	public IColumnMetaData[] getColumnsMetaData(Connection connection, String tableName) throws SQLException;
	public String getColumnTypeFromMetaData(String columnTypeName, Long characteMaxLength, Integer numericPresision, Integer numericScale);
	public IPrimaryKeyMetaData getPrimaryKeyMetaData(Connection connection, String tableName) throws SQLException;
	public IIndexMetaData[] getIndicesMetaData(Connection connection, String tableName) throws SQLException;
	public String mapValueTypeToSql(int valueType, int size);
	public int getNormalizedSqlType(String sqlType);
	public int getNormalizedSqlType(ResultSetMetaData metaData, int col) throws SQLException;
	/**
	 * These three let callers tell errors apart by kind: duplicate key, lost connection needing a
	 * reconnect, and deadlock.
	 */
	public boolean isDuplicateKeyError(SQLException e);
	public boolean isErrorRequiringReconnect(SQLException e);
	public boolean isDeadLockError(SQLException e);
	public boolean areIdentifiersFolded();
	public String getChangeColumnTypeQuery(String tableName, String columnName, String newType, boolean nullable);
	public void setTransactionIsolation(Connection connection, int transactionIsolationLevel) throws SQLException;
	public boolean isLobUsed();
	public String createFullJoinQuery(String columns, String leftTable, String rightTable, String joinCondition, String testColumn);
	public String changeDatabaseInUrl(String url, String dbName) throws SQLException;
	public String getTimeStampToDateTimeConversion(String db, String column, int hourToAdd);
	public String getDateTimeAdjusting(String db, String column, int hoursToAdd);
	
	/**
	 * Length, precision and scale are boxed so they can be null for columns that have none, which
	 * getColumnTypeFromMetaData checks before using a length.
	 */
	interface IColumnMetaData
	{
		public String getName();
		public int getOrdinalPosition();
		public Object getColumnDefault();
		public boolean isNullable();
		public String getDataType();
		public Long getCharachterMaxLength();
		public Integer getNumericPresision();
		public Integer getNumericScale();
	}
	
	interface IPrimaryKeyMetaData
	{
		public String getName();
		public String[] getColumnNames();
	}

	interface IIndexMetaData
	{
		public String getName();
		public String[] getColumnNames();
		public boolean isUnique();
	}

}
