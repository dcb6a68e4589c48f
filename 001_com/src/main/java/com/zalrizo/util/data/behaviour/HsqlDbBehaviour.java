/*
 * Supplies HSQLDB-specific SQL text to the shared SQLdbBehaviour base: catalog queries against
 * INFORMATION_SCHEMA for tables, views, indexes and collation, row limits with TOP, MERGE-based
 * updates from another table, and string, length and date expressions. Most methods only build
 * strings. The schema filter from getCurrentSchema is spliced into each catalog query, which
 * confines every lookup to the session's current schema.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.xml.XMLData;

import java.sql.SQLException;

public class HsqlDbBehaviour extends SQLdbBehaviour
{
	/** For preparing types for column creation */
	private static String varcharTypeName = "CHARACTER VARYING";

	@Override
	void initialize(final XMLData xmlDescriptor)
	{
		super.initialize(xmlDescriptor);
	}

	@Override
	protected String getListTablesQuery()
	{
		// The schema part is the unquoted function CURRENT_SCHEMA, so the comparison is evaluated
		// by the database; the BASE TABLE filter leaves views out.
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE' AND TABLE_SCHEMA=" + getCurrentSchema();
	}

	@Override
	protected String getListViewsQuery()
	{
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=" + getCurrentSchema();
	}

	@Override
	protected String getTableExistsQuery(String tableName)
	{
		// The table name is placed as-is inside single quotes, so it has to match the name exactly
		// as the catalog stores it.
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE' AND TABLE_SCHEMA=" + getCurrentSchema() + " AND TABLE_NAME='" + tableName + "'";
	}

	@Override
	protected String getViewExistsQuery(String viewName)
	{
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=" + getCurrentSchema() + " AND TABLE_NAME='" + viewName + "'";
	}

	@Override
	protected String getCurrentSchema()
	{
		// no parentheses
		return "CURRENT_SCHEMA";
	}

	@Override
	protected String getCollationQuery()
	{
		// Builds one value from the collation and character set of the CHARACTER_DATA domain
		// joined by an underscore, followed by _CI when the session's IGNORECASE setting is true
		// and _CS otherwise; DISTINCT over DOMAINS collapses the repeated rows to one.
		return "SELECT DISTINCT CONCAT((SELECT CONCAT(COLLATION_NAME, '_', CHARACTER_SET_NAME) FROM INFORMATION_SCHEMA.DOMAINS WHERE DOMAIN_CATALOG='PUBLIC' AND DOMAIN_NAME='CHARACTER_DATA')," + "(SELECT CASEWHEN(\"VALUE\"='true','_CI','_CS') FROM INFORMATION_SCHEMA.SYSTEM_SESSIONINFO WHERE \"KEY\"='IGNORECASE')) FROM INFORMATION_SCHEMA.DOMAINS";
	}

	@Override
	protected String getAllowedConnectionsNumberQuery()
	{
		// HSQLDB gets no query for the connection limit here.
		return null;
	}

	@Override
	protected String adjustSelectToRowLimitImpl(String query, int rowLimit)
	{
		// Drops the first six characters, the SELECT keyword, and puts SELECT TOP n in their
		// place: with limit 10, "SELECT a FROM t" becomes "SELECT TOP 10 a FROM t". The query must
		// start with exactly those six letters.
		return "SELECT TOP " + rowLimit + query.substring(6);
	}

	@Override
	public String getTruncateTableQuery(final String tableName, final boolean cascade)
	{
		// Uses DELETE FROM whatever value cascade holds.
		return "DELETE FROM " + tableName;
	}

	/*
	 * Builds a query of the form
	 * MERGE INTO target USING source AS s ON (join) AND (match) AND (extra)
	 * WHEN MATCHED THEN UPDATE SET target.column=s.value,...
	 */
	@Override
	protected String createUpdateQueryImpl(String sourceTable, String[] sourceColumns, String[] targetColumns, String targetTable, String[] updateValues, String[] updateColumns, String joinCondition, String matchCondition, String extraCondition)
	{
		// remove table name from source part for this prefix
		String tableAlias = "s";
		// Every occurrence of the source table name in the join and match conditions is replaced
		// by the alias s, since the MERGE refers to the source only through that alias; the extra
		// condition is copied unchanged. Match and extra conditions must be non-null, and an empty
		// one is left out.
		StringBuffer query = new StringBuffer();

		query	.append("MERGE INTO ").append(targetTable).append(" USING ")
				.append(sourceTable).append(" AS ").append(tableAlias)
				.append(" ON (").append(joinCondition.replace(sourceTable, tableAlias)).append(")");

		if (matchCondition.length() > 0)
		{
			query.append(" AND (").append(matchCondition.replace(sourceTable, tableAlias)).append(")");
		}
		if (extraCondition.length() > 0)
		{
			query.append(" AND (").append(extraCondition).append(")");
		}
	
		query.append(" WHEN MATCHED THEN UPDATE SET ");

		// updateValues and updateColumns are paired by index, so updateColumns needs at least as
		// many entries as updateValues.
		for (int i=0; i<updateValues.length; i++)
		{
			if (i > 0)
			{
				query.append(",");
			}
			query	.append(targetTable).append(".").append(updateColumns[i]).append("=")
					.append(addTableNameToField(tableAlias, updateValues[i]));
		}

		return query.toString();
	}

	@Override
	public String substring(String value, String from, String length)
	{
		return "SUBSTRING(" +value+ " FROM " + from + " FOR " + length + ")";
	}

	@Override
	public String indexOf(String string, String searched, String fromIndex)
	{
		// searches in the substring starting at fromIndex and shifts the position back to the whole string
		if (fromIndex == null || fromIndex.length() == 0)
			return "POSITION(" + searched + " IN " + string + ")";
		// Searches from fromIndex and shifts the 1-based hit back to the whole string: searching
		// 'c' in 'abcabc' from 3 finds position 1 in 'cabc', and 1 - 1 + 3 = 3. A miss gives 0,
		// which NULLIF turns into NULL and COALESCE back into 0, rather than fromIndex - 1.
		return "COALESCE(NULLIF(POSITION(" + searched + " IN SUBSTRING(" +string+ " FROM " +fromIndex+ ")), 0) -1 + " +fromIndex+ ", 0)";
	}

	@Override
	public String getColumnTypeFromMetaData(String columnTypeName, Long characteMaxLength, Integer numericPresision, Integer numericScale)
	{
		// CHARACTER VARYING with a known length gets it appended, e.g. 255 gives CHARACTER
		// VARYING(255); any other type, or a varchar without a length, goes to the base class.
		if (columnTypeName.equalsIgnoreCase(varcharTypeName) && characteMaxLength != null)
		{
			columnTypeName  += "(" + characteMaxLength.intValue() + ")";
		}
		else
		{
			columnTypeName = super.getColumnTypeFromMetaData(columnTypeName, characteMaxLength, numericPresision, numericScale);
		}
		
		return columnTypeName;
	}

	/**
	 * Lists index name, column name and uniqueness flag of the table's indexes.
	 */
	@Override
	protected String getIndicesMetaDataQuery(String tableName)
	{
		// NON_UNIQUE 'false' becomes 1, so the third column is 1 for unique indexes; ordering by
		// index name and ordinal position keeps each index's columns together and in key order.
		return new StringBuilder().append("SELECT INDEX_NAME,COLUMN_NAME,CASE WHEN NON_UNIQUE='false' THEN 1 ELSE 0 END FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE TABLE_SCHEM=")
				.append(getCurrentSchema()).append(" AND ")
				.append("TABLE_NAME='").append(tableName).append("' ")
				.append("ORDER BY INDEX_NAME,ORDINAL_POSITION").toString();
	}

	@Override
	public String getChangeColumnTypeQuery(String tableName, String columnName, String newType, boolean nullable)
	{
		// The statement carries only the new type; the nullable argument does not enter it.
		return new StringBuilder().append("ALTER TABLE ").append(tableName)
				.append(" ALTER COLUMN ").append(columnName).append(" ").append(newType).toString();
	}

	@Override
	public String characterLength(String value)
	{
		return "CHARACTER_LENGTH(" +value+ ")";
	}

	@Override
	protected String getMaxVaracharSize()
	{
		// The largest Java int serves as the varchar size limit.
		return String.valueOf(Integer.MAX_VALUE);
	}

	@Override
	public String changeDatabaseInUrl(String url, String databaseName) throws SQLException
	{
		// Always fails, as the connection URL cannot be pointed at another database.
		throw new SQLException("Multiple databases are not possible in HSQLDB.");
	}
	
	@Override
	public String getTimeStampToDateTimeConversion(String name, String column, int hoursToAdd)
	{
		// The column value divided by 2000 is added as seconds twice to the start of 1970, then
		// hoursToAdd hours are added; name does not enter the expression.
		return new StringBuilder().append("{ts '1970-01-01 00:00:00'} + (").append(column).append("/2000) SECOND + (")
				.append(column).append("/2000) SECOND + ").append("(").append(hoursToAdd).append(") HOUR").toString();
	}

	@Override
	public String getDateTimeAdjusting(String name, String column, int hoursToAdd)
	{
		return column + " + (" + hoursToAdd + ") HOUR";
	}
}
