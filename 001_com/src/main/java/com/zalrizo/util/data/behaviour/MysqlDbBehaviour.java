/*
 * Generates MySQL dialect SQL text for the shared behaviour base class: catalog queries limited to
 * the connection's current database, LIMIT row limits, multi-table updates, CONCAT and POSITION
 * string expressions, interval date arithmetic and JDBC URL edits. Catalog queries embed the
 * (SELECT database()) subquery from getCurrentSchema. Primary key metadata named PRIMARY is given
 * a name built from its key columns. Full outer joins are emulated with a UNION ALL of a left and
 * a right join.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.SQLException;

public class MysqlDbBehaviour extends SQLdbBehaviour {

	@Override
	void initialize(XMLData config) {
		super.initialize(config);
	}
	
	@Override
	protected String getListTablesQuery() {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = "+getCurrentSchema();
	}

	@Override
	protected String getListViewsQuery() {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = "+getCurrentSchema();
	}

	@Override
	protected String getTableExistsQuery(String tableName) {
		// BINARY makes the name comparison byte-wise and case-sensitive, so "Orders" does not
		// match a table named "orders".
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = "+getCurrentSchema()+" AND BINARY TABLE_NAME='"+tableName+"'";
	}

	@Override
	protected String getViewExistsQuery(String viewName) {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = "+getCurrentSchema()+" AND BINARY TABLE_NAME='"+viewName+"'";
	}

	@Override
	protected String getCollationQuery() {
		return "SELECT DEFAULT_COLLATION_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = "+getCurrentSchema();
	}

	@Override
	protected String getAllowedConnectionsNumberQuery() {
		return "SELECT @@max_connections";
	}

	@Override
	protected String getCurrentSchema() {
		return "(SELECT database())";
	}

	@Override
	protected String adjustSelectToRowLimitImpl(String select, int maxRows) {
		return select+" LIMIT "+maxRows;
	}
	
	protected String createUpdateQueryImpl(String baseTable, String[] aggregateColumns, String[] primaryColumns, String updateTable, String[] sourceColumns, String[] updateColumns, String joinWhere, String updateWhere, String insertWhere) {
		StringBuffer update = new StringBuffer();
		// Multi-table UPDATE: "UPDATE src,dst SET dst.c=... WHERE joinWhere", where each
		// updateColumns[i] is set from sourceColumns[i] qualified with the base table. No alias is
		// introduced, so joinWhere and updateWhere are used as given. Non-empty updateWhere and
		// insertWhere are added as parenthesised AND terms.
		update.append("UPDATE ").append(baseTable).append(",").append(updateTable).append(" SET ");
		for (int i =0; i < sourceColumns.length; i++) {
			if (i>0) update.append(",");
			update.append(updateTable).append(".").append(updateColumns[i]).append("=").append(addTableNameToField(baseTable,sourceColumns[i]));
		}
		update.append(" WHERE ").append(joinWhere);
		if (updateWhere.length() > 0) update.append(" AND (").append(updateWhere).append(")");
		if (insertWhere.length() > 0) update.append(" AND (").append(insertWhere).append(")");
		
		return update.toString();
		
	}

	@Override
	public String concat(String... strings) {
		// In MySQL, || is not string concatenation by default, so the inherited result is wrapped
		// in the CONCAT function. getConcatOperator below supplies a comma between the arguments.
		return "CONCAT("+super.concat(strings)+")";
	}

	@Override
	protected String getConcatOperator() {
		return ", ";
	}

	@Override
	public String substring(String string, String index, String length) {
		return "SUBSTRING("+string+","+index+","+length+")";
	}

	@Override
	public String indexOf(String string, String substring, String fromIndex) {
		// POSITION has no start argument, so the search runs inside SUBSTRING(string, fromIndex)
		// and the result is shifted back by fromIndex-1. For example, a match at 3 in the
		// substring with fromIndex 5 gives 3-1+5 = 7. A miss returns 0 in the substring, which
		// NULLIF and COALESCE keep at 0.
		if (fromIndex == null || fromIndex.length() == 0)
			return "POSITION("+substring+" IN "+string+")";
		return "COALESCE(NULLIF(POSITION("+substring+" IN SUBSTRING("+string+","+fromIndex+")), 0) -1 + "+fromIndex+", 0)";
	}

	@Override
	public String cast(String valueExpression, String newType) {
		String type = newType.trim().toUpperCase();
		// Only target types that MySQL's CAST accepts go to the inherited cast. Any other type,
		// such as VARCHAR(10), returns the expression unchanged. The check is a prefix match on
		// the trimmed, upper-cased type, so "decimal(10,2)" passes.
		if (type.startsWith("BINARY")
				|| type.startsWith("CHAR")
				|| type.startsWith("DATE")
				|| type.startsWith("DATETIME")
				|| type.startsWith("DECIMAL")
				|| type.startsWith("SIGNED")
				|| type.startsWith("TIME")
				|| type.startsWith("UNSIGNED")) {
			return super.cast(valueExpression, newType);
		} else {
			return valueExpression;
		}
	}

	@Override
	public IPrimaryKeyMetaData getPrimaryKeyMetaData (Connection connection, String tableName) throws SQLException {
		IPrimaryKeyMetaData metadata = super.getPrimaryKeyMetaData(connection, tableName);
		//mysql uses a PRIMARY index name for a primary key, no matter how it is actually called. Generate PK names from column names
		if (metadata != null && "PRIMARY".equals(metadata.getName())) {
			// Example: key columns id and code give "id_code", and the result is "id_code_pk". The
			// name is cut to MAX_SQL_IDENTIFIER_LENGTH minus three so that appending "_pk" stays
			// within the limit. A null result from the base class is returned as is.
			String pkName = UtilityFunctions.arrayToString(metadata.getColumnNames(),"_");
			if (pkName.length() > SQL.MAX_SQL_IDENTIFIER_LENGTH - "_pk".length()) {
				pkName = pkName.substring(0, SQL.MAX_SQL_IDENTIFIER_LENGTH - "_pk".length());
			}
			metadata = new PrimaryKeyMetaData(pkName+"_pk", metadata.getColumnNames());
		}
		return metadata;
	}

	@Override
	protected String getIndicesMetaDataQuery(String tableName) {
		StringBuilder sqlBuilder = new StringBuilder();
		// NON_UNIQUE is 0 for unique indexes, so the CASE turns it into a 1-for-unique flag.
		// Ordering by SEQ_IN_INDEX keeps each index's columns together in key order.
		sqlBuilder.append("SELECT INDEX_NAME,COLUMN_NAME,CASE WHEN NON_UNIQUE=0 THEN 1 ELSE 0 END FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA=").append(getCurrentSchema());
		sqlBuilder.append(" AND TABLE_NAME= '").append(tableName).append("' ");
		sqlBuilder.append("AND INDEX_NAME<>'PRIMARY' ");
		sqlBuilder.append("ORDER BY INDEX_NAME,SEQ_IN_INDEX");
		return sqlBuilder.toString();
	}

	public String getChangeColumnTypeQuery(String tableName, String column, String newType, boolean isNotNull) {
		return "ALTER TABLE " + tableName + " MODIFY " + column + " " + newType + (isNotNull ? "" : " NOT") + " NULL;";
	}

	@Override
	public String characterLength(String str) {
		return "CHAR_LENGTH("+str+")";
	}

	@Override
	protected String getMaxVaracharSize() {
		// MySQL has no VARCHAR(MAX) form, so asking for the maximum size throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public String getDropIndexQuery(String tableName, String indexName) {
		return "ALTER TABLE "+tableName+" DROP INDEX "+indexName;
	}

	@Override
	public String changeDatabaseInUrl(String url, String newDBName)
			throws SQLException {
		
		int qi = url.indexOf("?");
		if (qi < 0) qi = url.length();
		
		int i = url.substring(0,qi).lastIndexOf("/");
		
		if (i < 0) { //there is no slash in the current url. Meaning no database name. just insert the name after last ':'
			i = url.substring(0,qi).lastIndexOf(":");
		} else if (url.charAt(i-1) == '/') { //it's like jdbc:mysql:/// and we need jdbc:mysql://
			url = url.substring(0, qi)+"/"+(qi == url.length() ? "" : url.substring(qi));
			i = qi++;
		}
		return url.substring(0, i+1)+newDBName+(qi == url.length() ? "" : url.substring(qi));
	}

	@Override
	public String getTimeStampToDateTimeConversion(String converter,
			String dataField, int hours) {
		StringBuilder result = new StringBuilder();
		// dataField is in milliseconds. Dividing by 1000 and adding hours*3600 gives the seconds
		// added to the epoch, so hours -1 subtracts 3600 seconds. The sum is cast to DATETIME.
		result.append("CAST({ts '1970-01-01 00:00:00'} + INTERVAL (").append(dataField).append("/1000+(").append(hours).append(")*3600) SECOND AS DATETIME)");
		return result.toString();
	}

	@Override
	public String getDateTimeAdjusting(String cordText, String dateTime,
			int hours) {
		StringBuilder pattern = new StringBuilder();
		pattern.append("DATE_ADD(");
		pattern.append(dateTime).append(", INTERVAL ").append(hours).append(" HOUR)");
		return pattern.toString();
	}

	@Override
	public String createFullJoinQuery(String columns, String leftTable, String rightTable, String joinCondition, String testColumn) {
		// MySQL has no FULL OUTER JOIN, so the left join is followed by the right join's rows
		// whose testColumn is NULL. If testColumn is null on a matched row, that row appears
		// twice.
		StringBuilder query = new StringBuilder("SELECT ");
		query.append(columns).append(" FROM ").append(leftTable).append(" LEFT OUTER JOIN ").append(rightTable);
		query.append(" ON ").append(joinCondition);
		query.append(" UNION ALL SELECT ");
		query.append(columns).append(" FROM ").append(leftTable).append(" RIGHT OUTER JOIN ").append(rightTable);
		query.append(" ON ").append(joinCondition);
		query.append(" WHERE ").append(testColumn).append(" IS NULL");
		return query.toString();
	}

}
