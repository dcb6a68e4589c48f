/*
 * Base class for database dialects: it turns XML configuration and factory defaults into SQL type
 * templates, JDBC type lookups, error classifiers and identifier case folding, and builds the
 * generic SQL that subclasses can override. initialize must run before the other methods, since
 * the mapping, lookup and error fields stay null until it fills them. Subclasses supply dialect
 * queries through the abstract hooks, and a null query from a hook makes the matching public
 * method throw UnsupportedOperationException. Metadata readers run those queries and read result
 * columns by position. The error checks compare a SQLException against configured codes, states
 * and message fragments.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.failoverdb.SQLFailoverStatement;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public abstract class SQLdbBehaviour implements ISQLdbBehaviour {
	/**
	 * JDBC escape literal for the Unix epoch, for use by subclasses in date arithmetic.
	 */
	protected static final String EPOCH_START = "{ts '1970-01-01 00:00:00'}";
	
	/**
	 * System property read with Boolean.getBoolean; when it is true, mappings equal to the CLOB
	 * placeholder become "CLOB".
	 */
	private static final String oracleUsesClobProperty = "oracleUsesClob";
	/**
	 * System property giving the size used for placeholder mappings when CLOBs are off; it
	 * defaults to getMaxVaracharSize().
	 */
	private static final String oracleMessageSizeProperty = "oracleMessageSize";
	/**
	 * A type mapping must equal this text exactly to be replaced in initialize; a longer template
	 * containing it is not.
	 */
	private static final String clobSystemPropertyPlaceholder = "$(clobSystemProperty)";
	/**
	 * Kept as "$(typeSize)" while templates are resolved in initialize, so formatTypeMapping can
	 * substitute a concrete size later.
	 */
	private static final String TYPE_SIZE_PLACEHOLDER = "typeSize";
	
	/**
	 * XML names read by initialize: an ErrorList part holding Error parts with id, codes, messages
	 * and states attributes, plus a folding attribute on the root.
	 */
	private static final String ERROR_LIST_TAG = "ErrorList";
	private static final String ERROR_TAG = "Error";
	private static final String ID_ATTRIBUTE = "id";
	private static final String CODES_ATTRIBUTE = "codes";
	private static final String MESSAGES_ATTRIBUTE = "messages";
	private static final String STATES_ATTRIBUTE = "states";
	private static final String FOLDING_ATTRIBUTE = "folding";

	/**
	 * Error ids in the XML must match these constant names exactly, because Enum.valueOf is
	 * case-sensitive.
	 */
	private static enum Error {
		deadlock, dupKey, needReconnect;
	}

	/**
	 * The folding attribute accepts only "upper" or "lower".
	 */
	private static enum Folding {
		upper, lower;
	}

	/**
	 * Maps a Value type constant to an SQL type template, which may still contain $(typeSize).
	 */
	protected IntToObjectHashMap<String> typeMapping_;
	/**
	 * Maps a type-name prefix to a java.sql.Types constant, searched in descending
	 * case-insensitive key order.
	 */
	private TreeMap<String, Integer> jdbcTypes;
	/**
	 * An error kind missing from any of these three maps is simply not matched through that
	 * channel.
	 */
	private HashMap<Error, int[]> errorCodes;
	private HashMap<Error, String[]> errorStates;
	private HashMap<Error, String[]> errorMessages;
	/**
	 * Null means identifiers pass through unchanged.
	 */
	private Folding folding;
	/**
	 * True once any resolved type mapping is CLOB or BLOB, either forced by the system property or
	 * found by classifying a template.
	 */
	private boolean lobUsed;
	
	/**
	 * Order matters here: jdbcTypes has to be filled before the LOB scan, because that scan calls
	 * getNormalizedSqlType. Bad error ids, bad error codes and bad folding values all fail with
	 * BadConfigInfoException.
	 */
	void initialize(XMLData xml) {
		// sql type aliasing
		final HashMap<String, String> sqlTypeAliasing = new HashMap<String, String>(
				SQLdbBehaviourFactory.getInstance().getSqlTypeAliasing());
		SQLdbBehaviourFactory.fillSqlTypeAliasing(xml, sqlTypeAliasing);

		// The typeSize key is written back as "$(typeSize)" so it survives this pass; any other
		// key is replaced by its alias; an unknown key returns false.
		IValueFiller valuerFiller = new IValueFiller() {
			@Override
			public boolean fillValue(Object key, Value value) {
				if (TYPE_SIZE_PLACEHOLDER.equals(key)) {
					value.setType(Value.typeAlphaNumeric);
					value.setValue("$(" + key + ")");
					return true;
				}
				
				String typeName = sqlTypeAliasing.get(key);
				if (typeName != null) {
					value.setType(Value.typeAlphaNumeric);
					value.setValue(typeName);
					return true;
				}
				return false;
			}

		};
		IntToObjectHashMap<String> behavior = SQLdbBehaviourFactory.getInstance().getTypeMapping();
		typeMapping_ = new IntToObjectHashMap<String>(behavior.size());
		for (IntToObjectHashMap.Entry<String> e : behavior.entrySet()) {
			String sql = e.getValue();
			// Only templates containing a placeholder go through the formatter; the rest are
			// copied unchanged.
			if (sql.contains("$(")) {
				sql = TextFormatter.defaultFormat(sql, valuerFiller, null, false);
			}
			typeMapping_.put(e.getKey(), sql);
		}
		
		// The comparator reverses case-insensitive order, so a longer key such as "VARCHAR2" is
		// visited before its prefix "VARCHAR" when both exist. Keys that differ only in case
		// collapse into one entry.
		jdbcTypes = new TreeMap<String, Integer>(new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return String.CASE_INSENSITIVE_ORDER.compare(arg1, arg0);
			}
		});
		jdbcTypes.putAll(SQLdbBehaviourFactory.getInstance().getJdbcTypes());
		SQLdbBehaviourFactory.fillJdbcTypes(xml, jdbcTypes);
		
		// Computed at most once and reused for every placeholder entry.
		String oracleMessageSize = null;
		for(IntToObjectHashMap.Entry<String> e : typeMapping_.entrySet()) {
			if(e.getValue().equals(clobSystemPropertyPlaceholder)) {
				if(Boolean.getBoolean(oracleUsesClobProperty)) {
					e.setValue("CLOB");
					lobUsed = true;
				} else {
					if(oracleMessageSize == null) {
						// For example, -DoracleMessageSize=4000 puts "4000" into the alphanumeric
						// template in place of $(typeSize).
						oracleMessageSize = System.getProperty(oracleMessageSizeProperty, getMaxVaracharSize());
					}
					e.setValue(formatTypeMapping(Value.typeAlphaNumeric, oracleMessageSize));
				}
			} else if(!lobUsed) {
				int sqlType = getNormalizedSqlType(e.getValue());
				lobUsed = (sqlType == Types.CLOB) || (sqlType == Types.BLOB);
			}
		}
		
		errorCodes = new HashMap<SQLdbBehaviour.Error, int[]>();
		errorStates = new HashMap<SQLdbBehaviour.Error, String[]>();
		errorMessages = new HashMap<SQLdbBehaviour.Error, String[]>();
		// A missing ErrorList part leaves all three error maps empty, so no SQLException is ever
		// classified.
		XMLData partEL = xml.getDocumentPart(ERROR_LIST_TAG, true);
		if(partEL != null) {
			Iterator<XMLData> errorIt = partEL.getDocumentPartsByTagName(ERROR_TAG);
			while(errorIt.hasNext()) {
				partEL = errorIt.next();
				String errorIdStr = partEL.getAttributeStringValue(ID_ATTRIBUTE);
				Error errorId = null;
				try {
					errorId = Error.valueOf(errorIdStr);
				} catch (IllegalArgumentException e) {
					throw new BadConfigInfoException("Error id is unknown: " + errorIdStr);
				}
				// Messages and states are stored even when absent (null); codes are stored only
				// when at least one is given.
				errorMessages.put(errorId, partEL.getAttributeArrayValue(MESSAGES_ATTRIBUTE, (String[])null));
				errorStates.put(errorId, partEL.getAttributeArrayValue(STATES_ATTRIBUTE, (String[])null));
				String[] codesStrArr = partEL.getAttributeArrayValue(CODES_ATTRIBUTE, (String[])null);
				if(codesStrArr != null && codesStrArr.length > 0) {
					int[] codesArr = new int[codesStrArr.length];
					for(int i=0; i < codesStrArr.length; ++i) {
						try {
							// Each code must parse as a decimal int; a single bad entry fails the
							// whole configuration.
							codesArr[i] = Integer.valueOf(codesStrArr[i]);
						} catch (NumberFormatException e) {
							throw new BadConfigInfoException("Error code is invalid: " + codesStrArr[i]);
						}
					}
					errorCodes.put(errorId, codesArr);
				}
			}
		}
		// An absent attribute leaves folding null, so identifiers are not folded.
		String foldingStr = xml.getAttributeStringValue(FOLDING_ATTRIBUTE, null);
		if(foldingStr != null) {
			try {
				this.folding = Folding.valueOf(foldingStr);
			} catch (IllegalArgumentException e) {
				throw new BadConfigInfoException("Value of attribute \"" + FOLDING_ATTRIBUTE + "\" is invalid: " + foldingStr);
			}
		}
	}
	
	/**
	 * Default size string for CLOB placeholder mappings when the oracleUsesClob property is not
	 * set.
	 */
	protected abstract String getMaxVaracharSize();
	
	@Override
	public String[] listTables(Connection connection, String mask) {
		String query = getListTablesQuery();
		if(query == null) {
			throw new UnsupportedOperationException("Can't list tables in current DB");
		}
		return queryNames(connection, mask, query);
	}
	
	protected abstract String getListTablesQuery();
	
	@Override
	public String[] listViews(Connection connection, String mask) {
		String query = getListViewsQuery();
		if(query == null) {
			throw new UnsupportedOperationException("Can't list views in current DB");
		}
		return queryNames(connection, mask, query);
	}
	
	protected abstract String getListViewsQuery();
	
	/**
	 * The first column of each row is kept when it matches mask through isStringLike, in query
	 * order. An SQLException is logged and the names collected so far are returned, never thrown.
	 */
	private String[] queryNames(Connection connection, String mask,
			String query) {
		ArrayList<String> list = new ArrayList<String>();
		
		try {
			Statement st = connection.createStatement();
			try {
				ResultSet resultSet = st.executeQuery(query);
				while(resultSet.next()) {
					String name = resultSet.getString(1);
					if(UtilityFunctions.isStringLike(name, mask, true, true)) {
						list.add(name);
					}
				}
				resultSet.close();
			} finally {
				// A failure to close is ignored so it cannot replace the query's outcome.
				try { st.close(); } catch(SQLException e){}
			}
		} catch(SQLException e) {
			GlobalSystem.getLogFacility().error().write(e);			
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * For example, with folding upper, "orders" becomes "ORDERS". Names accepted by
	 * SQL.isSpecialName are left untouched in any mode.
	 */
	protected final String foldIdentifier(String identifier) {
		if(folding == null || SQL.isSpecialName(identifier)) {
			return identifier;
		}
		if(folding == Folding.upper) {
			return identifier.toUpperCase();
		}
		if(folding == Folding.lower) {
			return identifier.toLowerCase();
		}
		// Unreachable with the two current constants; it trips if another constant is added
		// without handling.
		throw new IllegalStateException();
	}
	
	@Override
	public boolean areIdentifiersFolded() {
		return folding != null;
	}
	
	@Override
	public boolean tableExists(Connection connection, String tableName) {
		// Uses the probe query instead of getTableExistsQuery.
		return tableExistsRough(connection, tableName);
	}
	
	/**
	 * "WHERE 0=1" returns no rows but still fails when the table is missing. Every SQLException,
	 * including permission or connection errors, reads as "doesn't exist". The name is inserted
	 * unfolded and unquoted. Failover statements are told not to log the expected failure.
	 */
	protected boolean tableExistsRough(Connection connection, String tableName) {
		try (Statement statement = connection.createStatement()) {
			if(statement instanceof SQLFailoverStatement) {
				((SQLFailoverStatement)statement).setDoNotLogFailed(true);
			}
			statement.executeQuery("SELECT * FROM " + tableName + " WHERE 0=1");
		} catch (SQLException e) {
			return false;
		}
		
		return true;
	}
	
	protected abstract String getTableExistsQuery(String tableName);
	
	@Override
	public boolean viewExists(Connection connection, String viewName) {
		// The view name is folded before the dialect query is built.
		String query = getViewExistsQuery(foldIdentifier(viewName));
		if(query == null) {
			throw new UnsupportedOperationException("Can't explore view existence in current DB");
		}
		return queryExists(connection, query);
	}
	
	protected abstract String getViewExistsQuery(String viewName);

	/**
	 * A failed query is logged and reported as false.
	 */
	private boolean queryExists(Connection connection, String query) {
		boolean ret = false;
		
		try {
			ret = hasRows(connection, query);
		} catch(SQLException e) {
			GlobalSystem.getLogFacility().error().write(e);			
		}
		
		return ret;
	}
	
	/**
	 * True only when the query returns at least one row.
	 */
	private boolean hasRows(Connection connection, String query)
			throws SQLException {
		try (Statement st = connection.createStatement()) {
			ResultSet resultSet = st.executeQuery(query);
			boolean next = resultSet.next();
			resultSet.close();
			return next;
		}
	}

	@Override
	public String getCollation(Connection connection) {
		String collationQuery = getCollationQuery();
		// Unlike the listing methods, a null query here yields null rather than an exception.
		return (collationQuery != null) ?
			(String)queryFirstValue(connection, collationQuery)
		:
			null;
	}
	
	protected abstract String getCollationQuery();
	
	@Override
	public int getMaxAllowedConnectionsNumber(Connection connection) {
		String query = getAllowedConnectionsNumberQuery();
		// The result is -1 when the dialect has no query, when the query fails (without logging)
		// or returns nothing, or when the value isn't an integer; for example, a value whose
		// toString is "150" gives 150.
		int ret = -1;
		if(query != null) {
			Object connNumber = queryValue(connection, query, true);
			if(connNumber != null) {
				try {
					ret = Integer.valueOf(connNumber.toString());
				} catch(NumberFormatException e) {
					GlobalSystem.getLogFacility().error().write(e);			
				}
			}
		}
		return ret;
	}
	
	private Object queryFirstValue(Connection connection, String query) {
		return queryValue(connection, query, false);
	}
	
	/**
	 * Returns the first row's value only when the result has exactly one column; otherwise it
	 * returns null. With quiet set, SQL errors are dropped without logging.
	 */
	private Object queryValue(Connection connection, String query, boolean quiet) {
		Object ret = null;
		Statement st = null;
		try {
			st = connection.createStatement();
			ResultSet resultSet = st.executeQuery(query);
			if(resultSet.getMetaData().getColumnCount() == 1 && resultSet.next()) {
				ret = resultSet.getObject(1);
			}
		} catch(SQLException e) {
			if(!quiet) {
				GlobalSystem.getLogFacility().error().write(e);			
			}
		} finally {
			if(st != null) {
				try {
					st.close();
				} catch (SQLException e) {}
			}
		}
		return ret;
	}
	
	protected abstract String getAllowedConnectionsNumberQuery();

	@Override
	public final String adjustSelectToRowLimit(String select, int rowLimit) {
		// Leading whitespace is trimmed and the check is case-insensitive, so "  select * from t"
		// passes, but a newline right after SELECT fails because a space is required. Subclasses
		// receive the trimmed text.
		String adjusted = select.trim();
		if(!adjusted.toUpperCase().startsWith("SELECT ")) {
			throw new IllegalArgumentException("SELECT query is invalid: " + adjusted);
		}
		return adjustSelectToRowLimitImpl(adjusted, rowLimit);
	}

	protected abstract String adjustSelectToRowLimitImpl(String select, int rowLimit);
	
	@Override
	public String getDropPrimaryKeyQuery(String tableName, String constraintName) {
		// The default ignores constraintName.
		return "ALTER TABLE " + tableName + " DROP PRIMARY KEY";
	}
	
	@Override
	public String getCreatePrimaryKeyQuery(String tableName, String constraintName, String[] fields) {
		// Only the field names go through SQL.adjustNames; the table and constraint names are used
		// as given.
		return "ALTER TABLE " + tableName + " ADD CONSTRAINT " +
				constraintName + " PRIMARY KEY (" + UtilityFunctions.arrayToString(SQL.adjustNames(fields), ",") + ")";
	}

	@Override
	public String getCreateIndexQuery(String tableName, String indexName, String[] fieldNames,
			boolean unique) {
		return "CREATE " + (unique?"UNIQUE ":"") + "INDEX " + indexName + 
			" ON " + tableName + " ( " + UtilityFunctions.arrayToString(SQL.adjustNames(fieldNames), ",") + " )";
	}
	
	@Override
	public String getTruncateTableQuery(String tableName, boolean cascade) {
		// The default ignores cascade.
		return "TRUNCATE TABLE " + tableName;
	}
	
	/**
	 * Holds one row of column metadata; a null length, precision or scale stands for SQL NULL.
	 */
	protected static class ColumnMetaData implements IColumnMetaData {
		String name_;
		int ordinalPosition_;
		Object columnDefault_;
		boolean isNullable_;
		String dataType_;
		Long charachterMaxLength_;
		Integer numericPresision_;
		Integer numericScale_;
		public ColumnMetaData(String name, int ordinalPosition,
				boolean isNullable, String dataType, Long charachterMaxLength,
				Integer numericPresision, Integer numericScale,
				Object columnDefault) { 
			this.name_ = name;
			this.ordinalPosition_ = ordinalPosition;
			this.columnDefault_ = columnDefault;
			this.isNullable_ = isNullable;
			this.dataType_ = dataType;
			this.charachterMaxLength_ = charachterMaxLength;
			this.numericPresision_ = numericPresision;
			this.numericScale_ = numericScale;
		}
		@Override
		public String getName() {
			return name_;
		}
		@Override
		public int getOrdinalPosition() {
			return ordinalPosition_;
		}
		@Override
		public Object getColumnDefault() {
			return columnDefault_;
		}
		@Override
		public boolean isNullable() {
			return isNullable_;
		}
		@Override
		public String getDataType() {
			return dataType_;
		}
		@Override
		public Long getCharachterMaxLength() {
			return charachterMaxLength_;
		}
		@Override
		public Integer getNumericPresision() {
			return numericPresision_;
		}
		@Override
		public Integer getNumericScale() {
			return numericScale_;
		}
	}
	
	@Override
	public IColumnMetaData[] getColumnsMetaData(Connection con, String tableName) throws SQLException {
		String query = getColumnsMetaDataQuery(foldIdentifier(tableName));
		if(query == null) {
			throw new UnsupportedOperationException("Can't get column data in current DB");
		}

		ArrayList<ColumnMetaData> list = new ArrayList<ColumnMetaData>();
		Statement st = con.createStatement();
		try {
			ResultSet resultSet = st.executeQuery(query);
			while(resultSet.next()) {
				// getLong and getInt return 0 for SQL NULL, so wasNull is checked right after each
				// read to keep NULL distinct from zero.
				Long charachterMaxLength = resultSet.getLong(5);
				if(resultSet.wasNull()) {
					charachterMaxLength = null;
				}
				Integer numericPrecision = resultSet.getInt(6);
				if(resultSet.wasNull()) {
					numericPrecision = null;
				}
				Integer numericScale = resultSet.getInt(7);
				if(resultSet.wasNull()) {
					numericScale = null;
				}
				list.add(new ColumnMetaData(resultSet.getString(1),
						resultSet.getInt(2),
						getMetaDataYes().equals(resultSet.getString(3)),
						resultSet.getString(4),
						charachterMaxLength,
						numericPrecision,
						numericScale,
						resultSet.getObject(8)));
			}
			resultSet.close();
		} finally {
			try { st.close(); } catch(SQLException e) {}
		}
		
		return list.toArray(new ColumnMetaData[list.size()]);
	}
	
	/**
	 * Token that IS_NULLABLE must equal for a column to count as nullable.
	 */
	protected String getMetaDataYes() {
		return "YES";
	}
	
	/**
	 * The table name is placed inside quotes, but the schema is appended raw, so getCurrentSchema
	 * must return a complete SQL expression such as a quoted literal.
	 */
	protected String getColumnsMetaDataQuery(String tableName) {
		String schema = getCurrentSchema();
		return "SELECT " +
			"COLUMN_NAME,ORDINAL_POSITION,IS_NULLABLE,DATA_TYPE," +
			"CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION,NUMERIC_SCALE,COLUMN_DEFAULT " +
			"FROM INFORMATION_SCHEMA.COLUMNS " +
			"WHERE TABLE_NAME ='" + tableName + "'" + (schema == null ? "" : " AND TABLE_SCHEMA=" + schema) + " " +
			"ORDER BY ORDINAL_POSITION";
	}
	
	protected static class PrimaryKeyMetaData extends NamedColumnList implements IPrimaryKeyMetaData {
		public PrimaryKeyMetaData(String name, String[] columnNames) {
			super(name, columnNames);
		}
	}
	
	@Override
	public IPrimaryKeyMetaData getPrimaryKeyMetaData(Connection con, String tableName) throws SQLException {
		String query = getPrimaryKeyMetaDataQuery(foldIdentifier(tableName));
		if(query == null) {
			throw new UnsupportedOperationException("Can't get primary key data for current DB");
		}
		String pkName = null;
		ArrayList<String> pkColumns = new ArrayList<String>();
		Statement st = con.createStatement();
		try {
			ResultSet resultSet = st.executeQuery(query);
			while(resultSet.next()) {
				if(pkName == null) {
					pkName = resultSet.getString(1);
				}
				pkColumns.add(resultSet.getString(2));
			}
			resultSet.close();
		} finally {
			try { st.close(); } catch(SQLException e) {}
		}
		if(pkName == null || pkColumns.size() == 0) {
			return null;
		} else {
			return new PrimaryKeyMetaData(pkName, 
					pkColumns.toArray(new String[pkColumns.size()]));
		}
	}

	/**
	 * Ordering by ORDINAL_POSITION keeps the columns in key order within each constraint.
	 */
	protected String getPrimaryKeyMetaDataQuery(String tableName) {
		String schema = getCurrentSchema();
		return "SELECT " +
			"CONSTRAINT_NAME,COLUMN_NAME " +
			"FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE " +
			"WHERE TABLE_NAME='" + tableName + "'" +
			(schema == null ? "" : " AND TABLE_SCHEMA=" + schema) +
			" AND EXISTS (" +
				"SELECT * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS " +
				"WHERE CONSTRAINT_NAME=INFORMATION_SCHEMA.KEY_COLUMN_USAGE.CONSTRAINT_NAME AND CONSTRAINT_TYPE='PRIMARY KEY'" +
			") " +
			"ORDER BY CONSTRAINT_NAME,ORDINAL_POSITION";
	}

	protected static class IndexMetaData extends NamedColumnList implements IIndexMetaData {
		private boolean unique;
		public IndexMetaData(String name, String[] columnNames, boolean unique) {
			super(name, columnNames);
			this.unique = unique;
		}
		@Override
		public boolean isUnique() {
			return unique;
		}
	}
	
	@Override
	public IIndexMetaData[] getIndicesMetaData(Connection con, String tableName) throws SQLException {
		String query = getIndicesMetaDataQuery(foldIdentifier(tableName));
		if(query == null) {
			throw new UnsupportedOperationException("Can't get indices data for current DB");
		}
		ArrayList<IndexMetaData> list = new ArrayList<IndexMetaData>();
		
		String oldIndexName = null;
		ArrayList<String> indexColumns = new ArrayList<String>();
		boolean indexUnique = false;
		Statement st = con.createStatement();
		try {
			ResultSet resultSet = st.executeQuery(query);
			while(resultSet.next()) {
				String indexName = resultSet.getString(1);
				if(oldIndexName != null && !indexName.equals(oldIndexName)) {
					list.add(new IndexMetaData(oldIndexName,
							indexColumns.toArray(
									new String[indexColumns.size()]), indexUnique));
					// Clearing is safe because toArray has already copied the names for the
					// finished index.
					indexColumns.clear();
				}
				oldIndexName = indexName;
				indexColumns.add(resultSet.getString(2));
				indexUnique = resultSet.getBoolean(3);
			}
			resultSet.close();
		} finally {
			try { st.close(); } catch(SQLException e) {}
		}
		// Flushes the last group, which the loop never emits itself.
		if(oldIndexName != null) {
			list.add(new IndexMetaData(oldIndexName,
					indexColumns.toArray(
							new String[indexColumns.size()]), indexUnique));
		}
		
		return list.toArray(new IndexMetaData[list.size()]);
	}

	protected abstract String getIndicesMetaDataQuery(String tableName);

	protected abstract String getCurrentSchema();

	@Override
	public String getColumnTypeFromMetaData(String dataType,
			Long charachterMaxLength, Integer numericPresision,
			Integer numericScale) {
		if(dataType.equalsIgnoreCase("VARCHAR") ||
				dataType.equalsIgnoreCase("VARCHAR2")) {
			if(charachterMaxLength != null) {
				return dataType + "(" + charachterMaxLength + ")";
			}
		} else if(dataType.equalsIgnoreCase("DECIMAL") ||
				dataType.equalsIgnoreCase("NUMBER")) {
			if(numericPresision != null) {
				return dataType + "(" + numericPresision + "," + 
						((numericScale != null) ? numericScale : 0) + ")";
			}
		}
		return dataType;
	}

	protected abstract String createUpdateQueryImpl(String sourceTable, String[] groupedFields,
			String[] grouppingFields, 
			String targetTable, String[] sourceFields, 
			String[] intoFields,
			String joinCondition, String rowIsDifferentCondition,
			String criteria);

	@Override
	public final String createUpdateQuery(String sourceTable, String[] groupedFields,
			String[] grouppingFields, 
			String targetTable, String[] sourceFields, 
			String[] intoFields,
			String joinCondition, String rowIsDifferentCondition,
			String criteria) {
		// Both field lists must be non-empty and of equal length.
		if(sourceFields.length != intoFields.length || sourceFields.length == 0) {
			throw new IllegalArgumentException(
					"Source fields count should equal to target fields count and don't equal to 0 to create update query");
		} else if((groupedFields == null || grouppingFields == null) &&
				groupedFields != grouppingFields) {
			throw new IllegalArgumentException("Both grouped fields and groupers should be defined or omitted.");
		}
		// Source fields go through adjustNameArray so expression templates survive, while target
		// and grouping fields are always adjusted.
		return createUpdateQueryImpl(sourceTable, 
				(groupedFields != null ? SQL.adjustNames(groupedFields) : groupedFields), 
				(grouppingFields != null ? SQL.adjustNames(grouppingFields) : grouppingFields), 
						targetTable,
						adjustNameArray(sourceFields), SQL.adjustNames(intoFields), 
						joinCondition, rowIsDifferentCondition, criteria);
	}
	
	/**
	 * Entries containing "$(" are treated as templates and left as written; all others are
	 * adjusted as plain names.
	 */
	private static String[] adjustNameArray(String[] fields) {
		String[] adjusted = new String[fields.length];
		for(int i = 0; i < fields.length; ++i) {
			adjusted[i] = fields[i].contains("$(") ? 
					fields[i] : SQL.adjustName(fields[i]);
		}
		return adjusted;
	}
	
	@Override
	public String concat(String... target) {
		if(target.length < 2) {
			throw new IllegalArgumentException("At least two parameters should be specified for concat");
		}
		StringBuilder builder = new StringBuilder();
		String concat = getConcatOperator();
		for(int i = 0; i < target.length; ++i) {
			if(i > 0) {
				builder.append(concat);
			}
			builder.append(target[i]);
		}
		return builder.toString();
	}
	
	protected String getConcatOperator() {
		return " || ";
	}
	
	@Override
	public String indexOf(String toFind, String fromString) {
		// Passes null as the third argument.
		return indexOf(toFind, fromString, null);
	}
	
	@Override
	public String cast(String value, String type) {
		return "CAST("+value+" AS "+type+")";
	}
	
	@Override
	public char getQuoteEscapingChar() {
		// The default escape is the quote itself, so a single quote is written as two.
		return '\'';
	}
	
	@Override
	public String secondsOfDate(String date, boolean flag) {
		throw new UnsupportedOperationException("Not implemented yet");
	}
	
	/**
	 * Stores the given column array itself, with no copy.
	 */
	private static class NamedColumnList {
		private String name;
		private String[] columnNames;
		public NamedColumnList(String name, String[] columnNames) {
			this.name = name;
			this.columnNames = columnNames;
		}
		public String getName() {
			return name;
		}
		public String[] getColumnNames() {
			return columnNames;
		}
	}

	/**
	 * A field with placeholders has each key given to ValueFiller, which returns the table prefix
	 * plus the adjusted name. A plain field gets the prefix without adjustment. A blank or null
	 * table name adds no prefix.
	 */
	protected static String addTableNameToField(String tableName, String field) {
		if(field.contains("$(")) {
			return TextFormatter.defaultFormat(field, new ValueFiller(tableName));
		} else {
			return (tableName != null && !tableName.trim().isEmpty()) ? 
					tableName + '.' + field
				:
					field;
		}
	}

	/**
	 * fillValue always returns true, so every key it is given gets a value.
	 */
	private static class ValueFiller implements IValueFiller {
		private String prefix;
		public ValueFiller(String tableName) {
			this.prefix = (tableName != null && !tableName.trim().isEmpty()) ? 
					tableName + '.'
				:
					"";
		}
		
		@Override
		public boolean fillValue(Object name, Value value) {
			value.setType(Value.typeAlphaNumeric);
			value.setValue(prefix + SQL.adjustName(name.toString()));
			return true;
		}
	}

	@Override
	public final String mapValueTypeToSql(int valueType, int size) {
		return formatTypeMapping(valueType, String.valueOf(size));
	}
	
	/**
	 * An unknown value type throws; otherwise $(typeSize) is replaced, so a template
	 * "VARCHAR($(typeSize))" with "255" gives "VARCHAR(255)".
	 */
	private String formatTypeMapping(int valueType, String sizeStr) {
		String sql = typeMapping_.get(valueType);
		if(sql == null) {
			throw new IllegalArgumentException("SQL type mapping for valueType " + 
						Value.convertTypeToString(valueType) + " is unknown");
		}
		return sql.replace("$(" + TYPE_SIZE_PLACEHOLDER + ")", sizeStr);
	}

	@Override
	public final int getNormalizedSqlType(String sqlType) {
		for (Map.Entry<String, Integer> entry : jdbcTypes.entrySet()) {
			if(sqlType.toLowerCase().startsWith(entry.getKey().toLowerCase())) {
				return entry.getValue();
			}
		}
		GlobalSystem.getLogFacility().error().write("SQL type '" 
				+ sqlType + "' is unknown. It will be treated as java.sql.Types.VARCHAR");
		return Types.VARCHAR;
	}
	
	@Override
	public final int getNormalizedSqlType(ResultSetMetaData rsmd, int column) throws SQLException {
		// Builds text shaped like a declared type, for example DECIMAL with precision 10 and scale
		// 2 gives "DECIMAL(10,2)", so the same prefix lookup applies.
		return getNormalizedSqlType(rsmd.getColumnTypeName(column) + '(' + 
					rsmd.getPrecision(column) + 
					',' + rsmd.getScale(column) + ')');
	}
	
	@Override
	public boolean isDuplicateKeyError(SQLException ex) {
		return matchesError(Error.dupKey, ex);
	}

	@Override
	public boolean isErrorRequiringReconnect(SQLException ex) {
		return matchesError(Error.needReconnect, ex);
	}
	
	@Override
	public boolean isDeadLockError(SQLException ex) {
		return matchesError(Error.deadlock, ex);
	}
	
	/**
	 * Checks vendor codes first, then SQLState, then message fragments by substring; the first hit
	 * wins.
	 */
	private boolean matchesError(Error error, SQLException ex) {
		int[] codes = errorCodes.get(error);
		if(codes != null && UtilityFunctions.indexOfInArray(ex.getErrorCode(), codes) > -1) {
			return true;
		}
		String[] states = errorStates.get(error);
		if(states != null && UtilityFunctions.indexOfInArray(ex.getSQLState(), states) > -1) {
			return true;
		}
		String[] messages = errorMessages.get(error);
		if(messages != null) {
			for(String m : messages) {
				if(ex.getMessage().contains(m)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void setTransactionIsolation(Connection con, int isolationLevel) throws SQLException {
		con.setTransactionIsolation(isolationLevel);
	}
	
	@Override
	public final boolean isLobUsed() {
		return lobUsed;
	}
	
	@Override
	public String getDropIndexQuery(String table, String index) {
		// The default ignores the table name.
		return "DROP INDEX " + index;
	}
	
	@Override
	public String createFullJoinQuery(String toFields, String firstTable, 
			String secondTable, String on, String using) {
		// The default ignores the using argument and always emits an ON clause.
		StringBuilder builder = new StringBuilder("SELECT ");
		builder.append(toFields).append(" FROM ").append(firstTable).
					append(" FULL OUTER JOIN ").append(secondTable);
		builder.append(" ON ").append(on);
		return builder.toString();
	}
}
