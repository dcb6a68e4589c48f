/*
 * Generates SQL Server dialect SQL text for the shared behaviour base class, which calls these
 * overrides for catalog queries, row limits, update-from-join statements, string and date
 * expressions and connection URL edits. Each method only builds and returns a string and keeps no
 * state. Catalog lookups read INFORMATION_SCHEMA or the sys views, and date conversions count
 * seconds from a 1970-01-01 timestamp literal.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.xml.XMLData;

import java.sql.SQLException;

public class MssqlDbBehaviour extends SQLdbBehaviour {

	@Override
	void initialize(XMLData config) {
		super.initialize(config);
	}

	@Override
	protected String getListTablesQuery() {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'";
	}

	@Override
	protected String getListViewsQuery() {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS";		
	}

	@Override
	protected String getTableExistsQuery(String tableName) {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME='"+tableName+"'";
	}

	@Override
	protected String getViewExistsQuery(String viewName) {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME='"+viewName+"'";
	}

	@Override
	protected String getCollationQuery() {
		return "SELECT CONVERT(varchar, DATABASEPROPERTYEX((SELECT db_name()), 'Collation'))";
	}

	@Override
	protected String getAllowedConnectionsNumberQuery() {
		return "SELECT @@MAX_Connections";
	}

	@Override
	protected String adjustSelectToRowLimitImpl(String select, int maxRows) {
		// Skips the first six characters, the length of the leading SELECT keyword, so the input
		// must start with it: "SELECT a FROM t" with maxRows 10 becomes "SELECT TOP 10 a FROM t".
		int iselect = 6;
		return "SELECT TOP "+maxRows+select.substring(iselect);
	}

	public String getDropPrimaryKeyQuery(String tableName, String primaryKeyConstrainName) {
		return "ALTER TABLE "+tableName+" DROP CONSTRAINT "+primaryKeyConstrainName;
	}

	public String getTruncateTableQuery(String tableName, boolean useDeleteStatement) {
		return (useDeleteStatement ? "DELETE FROM " : "TRUNCATE TABLE ")+tableName;
	}

	@Override
	protected String createUpdateQueryImpl(String baseTable, String[] aggregateColumns, String[] primaryColumns, String updateTable, String[] sourceColumns, String[] updateColumns, String joinWhere, String updateWhere, String insertWhere) {
		// Builds UPDATE ... SET ... FROM base AS s, where each updateColumns[i] takes
		// sourceColumns[i], so updateColumns needs at least as many entries. The base table name
		// is text-replaced by s in joinWhere and updateWhere: base "src" with join "src.id=dst.id"
		// gives "FROM src AS s WHERE s.id=dst.id". insertWhere is appended unchanged. Both filters
		// must be non-null, and an empty one adds no AND clause.
		String sname = "s";
		StringBuffer update = new StringBuffer();
		update.append("UPDATE ").append(updateTable).append(" SET ");
		for (int i =0; i < sourceColumns.length; i++) {
			if (i>0) update.append(",");
			update.append(updateColumns[i]).append("=").append(addTableNameToField(sname,sourceColumns[i]));
		}
		update.append(" FROM ").append(baseTable).append(" AS ").append(sname).append(" WHERE ").append(joinWhere.replace(baseTable, sname));
		if (updateWhere.length() > 0) update.append(" AND (").append(updateWhere.replace(baseTable, sname)).append(")");
		if (insertWhere.length() > 0) update.append(" AND (").append(insertWhere).append(")");
		
		return update.toString();
	}

	@Override
	protected String getConcatOperator() {
		return " + ";
	}
	
	@Override
	public String substring(String string, String index, String length) {
		return "SUBSTRING("+string+","+index+","+length+")";
	}

	@Override
	public String indexOf(String string, String substring, String fromIndex) {
		// CHARINDEX takes the sought text first and the searched text second, the reverse of this
		// method's argument order. The start position is added only when fromIndex is non-empty.
		return "CHARINDEX(" + substring + ", " + string + (fromIndex != null && fromIndex.length() > 0 ? ","+fromIndex : "" ) + ")";
	}

	@Override
	protected String getCurrentSchema() {
		return "(SELECT SCHEMA_NAME())";
	}

	@Override
	protected String getIndicesMetaDataQuery(String tableName) {
		// Lists index name, column name and uniqueness for ordinary indexes, leaving out those
		// behind primary keys and unique constraints. Ordering by index id and then key column
		// position keeps each index's columns adjacent and in key order.
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT ind.name, col.name, ind.is_unique ");
		sqlBuilder.append("FROM sys.indexes AS ind ");
		sqlBuilder.append(" JOIN sys.index_columns AS ic ON ind.object_id = ic.object_id AND ind.index_id = ic.index_id ");
		sqlBuilder.append("JOIN sys.columns AS col ON ic.object_id = col.object_id and ic.column_id = col.column_id ");
		sqlBuilder.append("JOIN sys.tables AS t ON ind.object_id = t.object_id ");
		sqlBuilder.append("WHERE ind.is_primary_key = 0 AND ind.is_unique_constraint = 0 AND t.name='").append(tableName).append("' ");
		sqlBuilder.append("ORDER BY ind.index_id, ic.index_column_id");
		return sqlBuilder.toString();
	}

	public String getChangeColumnTypeQuery(String tableName, String column, String newType, boolean isNotNull) {
		return "ALTER TABLE "+tableName+" ALTER COLUMN "+column+" "+newType+(isNotNull ? "" : " NOT")+" NULL";
	}

	@Override
	public String getColumnTypeFromMetaData(String typeName, Long columnSize, Integer decimalDigits,
			Integer numPrecRadix) {
		// A VARCHAR whose reported size is -1 or Integer.MAX_VALUE is written as VARCHAR(MAX).
		// Every other type, and a null size, goes to the inherited mapping.
		if (typeName.equalsIgnoreCase("VARCHAR") && columnSize != null && (columnSize == -1 || columnSize == Integer.MAX_VALUE)) {
			return typeName+"(MAX)";
		}
		return super.getColumnTypeFromMetaData(typeName, columnSize, decimalDigits, numPrecRadix);
	}

	@Override
	public String characterLength(String str) {
		return "LEN("+str+")";
	}

	@Override
	protected String getMaxVaracharSize() {
		return "MAX";
	}

	public String getDropIndexQuery(String tableName, String indexName) {
		return "DROP INDEX "+tableName+"."+indexName;
	}

	@Override
	public String changeDatabaseInUrl(String url, String newDBName)
			throws SQLException {
		int idx = url.toLowerCase().indexOf(";database");
		String result;
		if (idx < 0) {
			if (!url.endsWith(";")) url += ";";
			result = url+"databaseName="+newDBName;
		} else {
			// skip escaped semicolons written as {;}
			int end = url.indexOf(";", idx+1);
			while( end > -1 && end+1 < url.length() && url.charAt(end-1)=='{' && url.charAt(end+1)=='}') {
				end = url.indexOf(";", end+1);
			}
			result = url.substring(0,idx)+";databaseName="+newDBName+(end > -1 ? url.substring(end, url.length()) : "");
		}
		return result;
	}

	@Override
	public String getTimeStampToDateTimeConversion(String converter,
			String dataField, int hours) {
		StringBuilder result = new StringBuilder();
		// dataField holds milliseconds. Dividing by 1000 gives seconds, and hours*3600 shifts by
		// whole hours, so hours 2 adds 7200 seconds to the 1970 epoch.
		result.append("DateAdd(\"s\",").append(dataField).append("/1000+(").append(hours).append(")*3600, ");
		result.append("{ts '1970-01-01 00:00:00'}");
		result.append(")");
		return result.toString();
	}

	@Override
	public String getDateTimeAdjusting(String cordText, String dateTime,
			int hours) {
		StringBuilder pattern = new StringBuilder();
		pattern.append("DateAdd(\"hh\",");
		pattern.append(hours).append(", ").append(dateTime).append(")");
		return pattern.toString();
	}

	@Override
	public String secondsOfDate(String datePart, boolean isDatetime2) {
		StringBuilder result = new StringBuilder();
		// Counts whole seconds from 1970-01-01 to the value. A datetime2 argument is first cast to
		// DATETIME through the inherited cast.
		result.append("DATEDIFF(ss, {ts '1970-01-01 00:00:00'}, ").append(isDatetime2 ? cast(datePart, "DATETIME") : datePart).append(")");
		return result.toString();
	}

}
