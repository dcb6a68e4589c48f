/*
 * Generates Oracle dialect SQL text for the shared behaviour base class. Catalog, column, primary
 * key and index queries read the USER_* dictionary views, so they see only the connected user's
 * schema, and getCurrentSchema returns null. Updates become MERGE statements, row limits use
 * ROWNUM, and dates are computed as day fractions added to a 1970 timestamp literal.
 * setTransactionIsolation is the only override that acts on a connection, and it passes on every
 * level except read uncommitted.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDbBehaviour extends SQLdbBehaviour {

	@Override
	void initialize(XMLData config) {
		super.initialize(config);
	}
	
	@Override
	protected String getListTablesQuery() {
		return "SELECT TABLE_NAME FROM USER_TABLES";
	}

	@Override
	protected String getListViewsQuery() {
		return "SELECT VIEW_NAME FROM USER_VIEWS";
	}

	@Override
	protected String getTableExistsQuery(String tableName) {
		return "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME='"+tableName+"'";
	}

	@Override
	protected String getViewExistsQuery(String viewName) {
		return "SELECT VIEW_NAME FROM USER_VIEWS WHERE VIEW_NAME='"+viewName+"'";
	}

	@Override
	protected String getCollationQuery() {
		// Each inner subquery yields one value, but the outer query repeats it for every row of
		// NLS_DATABASE_PARAMETERS. DISTINCT collapses the result to a single
		// characterset.comparison row.
		return "SELECT DISTINCT (SELECT VALUE from NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET') || '.' || (SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_COMP') FROM NLS_DATABASE_PARAMETERS";
	}

	@Override
	protected String getAllowedConnectionsNumberQuery() {
		return "SELECT VALUE FROM V$PARAMETER WHERE NAME = 'sessions'";
	}

	@Override
	protected String adjustSelectToRowLimitImpl(String select, int maxRows) {
		// ROWNUM is filtered outside a subquery so that any ORDER BY inside select is applied
		// before rows are cut off.
		return "SELECT * FROM ("+select+") WHERE ROWNUM<="+maxRows;
	}

	protected String createUpdateQueryImpl(String sourceTable, String[] aggregateColumns, String[] primaryColumns, String updateTable, String[] sourceColumns, String[] updateColumns, String joinWhere, String updateWhere, String insertWhere) {
		String sname = "s";
		StringBuffer update = new StringBuffer();
		String source;
		// With aggregate columns, the source is grouped by the primary columns so each key yields
		// one row, since MERGE cannot update one target row from several source rows. For example,
		// aggregates [id, amount] with primary [id] give "(SELECT MAX(amount) AS amount,id FROM
		// src GROUP BY id)". Primary columns are skipped in the MAX list so they appear once.
		if (aggregateColumns == null || aggregateColumns.length == 0) {
			source = sourceTable;
		} else {
			String cols = "";
			for (String col : aggregateColumns) {
				if (UtilityFunctions.indexOfInArray(col, primaryColumns)< 0) {
					cols += "MAX("+col+") AS "+col+",";
				}
			}
			cols += UtilityFunctions.arrayToString(primaryColumns, ",");
			source = "(SELECT "+cols+" FROM "+sourceTable+" GROUP BY "+UtilityFunctions.arrayToString(primaryColumns, ",")+")";
		}
		// The source, a table or the grouped subquery, is aliased s, and the source table name in
		// joinWhere is text-replaced by s.
		update.append("MERGE INTO ").append(updateTable).append(" USING ").append(source).append(" ").append(sname).append(" ON (").append(joinWhere.replace(sourceTable, sname));
		update.append(") WHEN MATCHED THEN UPDATE SET ");
		for (int i =0; i < sourceColumns.length; i++) {
			if (i>0) update.append(",");
			update.append(updateTable).append(".").append(updateColumns[i]).append("=").append(addTableNameToField(sname,sourceColumns[i]));
		}
		// WHERE is written only when a filter is non-empty, and AND only when both are, so no
		// keyword is left dangling.
		if (updateWhere.length() > 0 || insertWhere.length() > 0) {
			update.append(" WHERE ");
		}
		if (updateWhere.length() > 0) update.append("(").append(updateWhere.replace(sourceTable, sname)).append(")");
		if (updateWhere.length() > 0 && insertWhere.length() > 0) update.append(" AND ");
		if (insertWhere.length() > 0) update.append("(").append(insertWhere).append(")");
		
		return update.toString();
	}

	@Override
	public String substring(String string, String index, String length) {
		return "SUBSTR("+string+","+index+","+length+")";
	}

	@Override
	public String indexOf(String string, String substring, String fromIndex) {
		return "INSTR("+string+","+substring+(fromIndex != null && fromIndex.length() > 0 ? ","+fromIndex : "")+")"; 
	}

	@Override
	protected String getColumnsMetaDataQuery(String tableName) {
		return "SELECT COLUMN_NAME,COLUMN_ID,NULLABLE,DATA_TYPE,CHAR_COL_DECL_LENGTH,DATA_PRECISION,DATA_SCALE,DATA_DEFAULT FROM USER_TAB_COLUMNS WHERE TABLE_NAME ='"+tableName+"' ORDER BY COLUMN_ID";
	}

	@Override
	protected String getMetaDataYes() {
		return "Y";
	}

	@Override
	public String getColumnTypeFromMetaData(String typeName, Long columnSize, Integer decimalDigits,
			Integer numPrecRadix) {
		if (typeName.equalsIgnoreCase("VARCHAR2") && columnSize != null) {
			return typeName+"("+columnSize.intValue()+")";
		}
		return super.getColumnTypeFromMetaData(typeName, columnSize, decimalDigits, numPrecRadix);
	}

	@Override
	protected String getCurrentSchema() {
		return null;
	}
	
	@Override
	protected String getPrimaryKeyMetaDataQuery(String tableName) {
		StringBuilder sqlBuilder = new StringBuilder();
		// POSITION is null for columns of non-key constraints, and the EXISTS keeps only
		// constraint type P. Ordering by POSITION lists the key columns in key order.
		sqlBuilder.append("SELECT CONSTRAINT_NAME,COLUMN_NAME FROM USER_CONS_COLUMNS WHERE TABLE_NAME='").append(tableName).append("' AND POSITION IS NOT NULL");
		sqlBuilder.append(" AND EXISTS (SELECT * FROM USER_CONSTRAINTS WHERE CONSTRAINT_NAME=USER_CONS_COLUMNS.CONSTRAINT_NAME AND CONSTRAINT_TYPE='P')");
		sqlBuilder.append(" ORDER BY CONSTRAINT_NAME,POSITION");
		return sqlBuilder.toString();
	}

	@Override
	protected String getIndicesMetaDataQuery(String tableName) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT c.INDEX_NAME,c.COLUMN_NAME,CASE WHEN i.UNIQUENESS='UNIQUE' THEN 1 ELSE 0 END FROM USER_IND_COLUMNS c JOIN USER_INDEXES i ");
		sqlBuilder.append("ON c.INDEX_NAME=i.INDEX_NAME AND c.TABLE_NAME=i.TABLE_NAME ");
		// Skips dropped and system-generated indexes. The third column is 1 for UNIQUE indexes.
		sqlBuilder.append("WHERE i.DROPPED='NO' AND i.GENERATED='N' AND i.TABLE_NAME='").append(tableName).append("' ");
		sqlBuilder.append("ORDER BY c.INDEX_NAME,c.COLUMN_POSITION");
		return sqlBuilder.toString();
	}

	public String getChangeColumnTypeQuery(String tableName, String column, String newType, boolean isNotNull) {
		return "ALTER TABLE "+tableName+" MODIFY ("+column+" "+newType+(isNotNull ? "" : " NOT")+" NULL)";
	}

	public void setTransactionIsolation(Connection connection, int isolationLevel) throws SQLException {
		// Oracle has no read-uncommitted level, so that request is ignored and the connection
		// keeps its current isolation.
		if (isolationLevel != Connection.TRANSACTION_READ_UNCOMMITTED) {
			super.setTransactionIsolation(connection, isolationLevel);
		}
	}

	@Override
	public String characterLength(String str) {
		return "LENGTH("+str+")";
	}

	@Override
	protected String getMaxVaracharSize() {
		return "4000";
	}

	@Override
	public String changeDatabaseInUrl(String url, String newDBName)
			throws SQLException {
			int i = url.indexOf("@");
			// A "//" after '@' marks the service-name form, where the name follows the last '/';
			// otherwise it follows the last ':'. "jdbc:oracle:thin:@h:1521:orcl" becomes
			// "...@h:1521:new", and "jdbc:oracle:thin:@//h:1521/svc" becomes "...@//h:1521/new".
			// If the separator lies before '@', the name follows '@' directly. Text after the old
			// name is dropped.
			int j = url.lastIndexOf(url.indexOf("//") > i ? "/" : ":");
			if (j < i) j = i;
			return url.substring(0, j+1)+newDBName;
	}

	@Override
	public String getTimeStampToDateTimeConversion(String converter,
			String dataField, int hours) {
		StringBuilder result = new StringBuilder();
		// Oracle date arithmetic counts in days, so hours/24 and milliseconds divided by 1000,
		// 3600 and 24 are day fractions: 86400000 ms adds one day.
		result.append("{ts '1970-01-01 00:00:00'} + ").append(hours).append("/24 + ").append(dataField).append("/1000/3600/24");
		return result.toString();
	}

	@Override
	public String getDateTimeAdjusting(String cordText, String dateTime, int hours) {
		StringBuilder pattern = new StringBuilder();
		pattern.append(dateTime).append(" + ").append(hours).append("/24");
		return pattern.toString();
	}

}
