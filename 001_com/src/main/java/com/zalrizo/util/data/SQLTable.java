package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.behaviour.HsqlDbBehaviour;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

/**
 * This class helps in management of SQL tables.
 */
public class SQLTable<RecordData> {
    
    //                                                    
    // d a t a   m e m b e r s
    //                                                    

    public static final String PRIMARY_KEY_CONSTRAINT_SUFFIX = "_pk";
    
    protected SQLdb db_;
    
    protected Connection connection_;
    
    /**
     * Field names are held in adjusted form, while field types are kept exactly as given.
     */
    protected String[] fieldNames_;
    
    protected String[] fieldTypes_;
    
    private String tableName;
    
    private String primaryIndexName;

    private String[] primaryKeyFields;
    
    private String indexName;

    private String[] indexFields;
    
    /**
     * Only makeSELECT_ALL_ORDER and makeSELECT_ALL_WHERE_ORDER read this flag; every other query
     * ignores it.
     */
    private boolean dirtyRead = false;
    
    //                                                    
    // c o n s t r u c t i o n
    //                                                    

    /**
     * @param db
     * @param name
     */
    public SQLTable(SQLdb db, String name) {
        // getConnection is called before the null check, so a null db gives a NullPointerException
        // here instead of an IllegalArgumentException.
        this(db, db.getConnection(), name);
    }

    /**
     * @param db
     * @param connection
     * @param name
     */
    protected SQLTable(SQLdb db, Connection connection, String name) {
        this(db, connection, name, true);
    }
    
    /**
     * @param db
     * @param connection
     * @param name
     * @param useGlobalNameSpace
     */
    public SQLTable(SQLdb db, Connection connection, String name, boolean useGlobalNameSpace) {
        // A closed connection, an empty name, or a failure of isClosed itself is rejected with an
        // IllegalArgumentException that carries no message.
        try {
            if (null == db || null == connection || connection.isClosed() ||
            	null == name || 0 == name.length())
                throw new IllegalArgumentException();
	    } catch (SQLException e) {
	        throw new IllegalArgumentException();
	    }
	    // init data members 
	    db_ = db;
	    connection_ = connection;
	    // The global name space adjustment applies only to the table name; index names are
	    // adjusted separately in initialize.
	    tableName = useGlobalNameSpace ? UtilityFunctions.adjustForGlobalNameSpace(name) : name;
	}
	
	/**
     * @param db
     * @param name
	 * @param fieldNames
	 * @param fieldTypes
     * @param primaryIndexName
	 * @param primaryKeyFields
     * @throws SQLException
	 */
	protected SQLTable(SQLdb db, String name, 
				    String[] fieldNames, String[] fieldTypes, 
                    String primaryIndexName, String[] primaryKeyFields) throws SQLException {
		this(db, db.getConnection(), name, fieldNames, fieldTypes, primaryIndexName, primaryKeyFields, true);
	}

    /**
     * @param db
     * @param name
     * @param fieldNames
     * @param fieldTypes
     * @param primaryIndexName
     * @param primaryKeyFields
     * @param globalnamespacing
     * @throws SQLException
     */
    public SQLTable(SQLdb db, String name, 
                    String[] fieldNames, String[] fieldTypes, 
                    String primaryIndexName, String[] primaryKeyFields,
                    boolean globalnamespacing) throws SQLException {
        this(db, db.getConnection(), name, fieldNames, fieldTypes, primaryIndexName, primaryKeyFields, globalnamespacing);
    }

    /**
	 * @param db
	 * @param connection
	 * @param name
	 * @param fieldNames
	 * @param fieldTypes
	 * @param primaryIndexName
	 * @param primaryKeyFields
     * @param globalnamespacing
	 * @throws SQLException
	 */
	protected SQLTable(SQLdb db, Connection connection, String name, 
				    String[] fieldNames, String[] fieldTypes, 
	                String primaryIndexName, String[] primaryKeyFields,
                    boolean globalnamespacing) throws SQLException {
	    this(db, connection, name, globalnamespacing);
	    initialize(fieldNames, fieldTypes, primaryIndexName, primaryKeyFields, null, null, globalnamespacing);
	}

	/**
	 * @return the table name
	 */
	public String tableName() {
		return tableName;
	}
	
	public String name() {
		return tableName();
	}
	
	/**
	 * This method is called inside of constructors and basically constitutes a second phase of construction.
	 * It is done intentionally because full initialization of the table must be done with participation of
	 * an implementation-specific overriden methods, so it is not possible to include it into constructor.
	 * 
	 * @param fieldNames
	 * @param fieldTypes
	 * @param primaryIndexName
	 * @param primaryKeyFields
	 * @throws SQLException
	 */
	protected void initialize(String[] fieldNames, String[] fieldTypes, 
	                        String primaryIndexName, String[] primaryKeyFields) throws SQLException {
	    initialize(fieldNames, fieldTypes, primaryIndexName, primaryKeyFields, null, null, true);
	}
	
	/**
     * This method is called inside of constructors and basically constitutes a second phase of construction.
     * It is done intentionally because full initialization of the table must be done with participation of
     * an implementation-specific overriden methods, so it is not possible to include it into constructor.
     * The secondary index is only set up together with a primary index.
     * 
     * @param fieldNames
     * @param fieldTypes
     * @param primaryIndexName
     * @param primaryKeyFields
     * @param indName
     * @param indexFieldNames
     * @param globalnamespacing
     * @throws SQLException
     */
    protected void initialize(String[] fieldNames, String[] fieldTypes, 
                            String primaryIndexName, String[] primaryKeyFields,
                            String indName, String[] indexFieldNames, boolean globalnamespacing) throws SQLException {
    	// perform standard checks and adjustments
    	if (null == fieldNames || null == fieldTypes || 0 == fieldNames.length || 
    		fieldNames.length != fieldTypes.length)
    		throw new IllegalArgumentException();
    	// object table's arrays
    	fieldNames_ = new String[fieldNames.length];
    	for (int i = 0; i < fieldNames.length; i++) {
    		fieldNames_[i] = SQL.adjustName(fieldNames[i]);
			SQL.checkFieldName(fieldNames_[i]);
    	}
    	fieldTypes_ = new String[fieldTypes.length];
    	for (int i = 0; i < fieldTypes.length; i++) {
    		fieldTypes_[i] = fieldTypes[i];
    	}
    	// set primary, key and index data
    	if (null == primaryIndexName || 0 == primaryIndexName.length()) {
    		this.primaryIndexName = null;
    		this.primaryKeyFields = null;
    		// todo check that primary key fields are defined in the field's set
    		return;
    	} else {
            this.primaryIndexName = SQL.adjustName(primaryIndexName);
            // When no key fields are given, the key defaults to a single field named like the
            // index. For example, index "ID" gives key field "ID".
            if (null == primaryKeyFields || 0 == primaryKeyFields.length) {
                // primary key consists of a single field named as the index
                this.primaryKeyFields = new String[1];
                this.primaryKeyFields[0] = this.primaryIndexName;
            } else {
                // primary key consists of multiple key fields
                this.primaryKeyFields = new String[primaryKeyFields.length];
                for (int i = 0; i < primaryKeyFields.length; i++) {
                    this.primaryKeyFields[i] = SQL.adjustName(primaryKeyFields[i]);
                }
            }
		    // The name space adjustment comes after the key fields are derived, so a defaulted key
		    // field keeps the unadjusted name while the index name is adjusted.
		    this.primaryIndexName = globalnamespacing ? UtilityFunctions.adjustForGlobalNameSpace(this.primaryIndexName) : this.primaryIndexName;
    	}
	    if (null == indName || 0 == indName.length()) {
	        this.indexName = null;
	        this.indexFields = null;
	    } else {
	        // The defaulting and the late name space adjustment work the same way as for the
	        // primary index above.
	        this.indexName = SQL.adjustName(indName);
            if (null == indexFieldNames || 0 == indexFieldNames.length) {
                // index consists of a single field
                this.indexFields = new String[1];
                this.indexFields[0] = this.indexName;
            } else {
                // index consists of multiple fields
                this.indexFields = new String[indexFieldNames.length];
                for (int i = 0; i < indexFieldNames.length; i++) {
                    this.indexFields[i] = SQL.adjustName(indexFieldNames[i]);
                }
            }
            this.indexName = globalnamespacing ? UtilityFunctions.adjustForGlobalNameSpace(this.indexName) : this.indexName;
	    }
    }
	
	//                                                    
	// p u b l i c   i n t e r f a c e 
	//                                                    
	
	/**
	 * This method creates the table and, when a primary index name is set, a unique index
	 * on the primary key fields.
	 * 
	 * @throws SQLException
	 */
	public void create() throws SQLException {
		// create the table with its index
        Statement stmt = connection_.createStatement();
		// Table and unique index are created through the same statement, in this order, because
		// the index needs the table to exist.
		db_.executeUpdate(stmt, makeCREATE_TABLE());
		if (null != primaryIndexName && 0 < primaryIndexName.length())
			db_.executeUpdate(stmt, makeCREATE_PRIMARY_INDEX());
		stmt.close();
	}
	
	/**
	 * This method clears table's contents. It can be used instead of <code>DROP TABLE; CREATE TABLE</code>.<br>
	 * This method returns total number of all rows deleted.
	 * 
	 * @throws SQLException
	 */
	public int clear() throws SQLException {
		int cleared = 0;
		// clear the contents 
		Statement stmt = connection_.createStatement();
		cleared = db_.executeUpdate(stmt, makeDELETE_ALL());
		stmt.close();
		return cleared;
	}
	
	/**
	 * Creates primary key for this table.
	 * 
	 * @throws SQLException
	 */
	public void createPrimaryKey() throws SQLException {
		// The constraint is named after the table, for example table "ORDERS" gives "ORDERS_pk".
		// Without key fields only a warning is logged and nothing is executed.
		if (primaryKeyFields != null){
			Statement stmt = connection_.createStatement();
			db_.executeUpdate(stmt, make_CREATE_PRIMARY_KEY());
			stmt.close();
		} else
			GlobalSystem.getLogFacility().warning().write(
					0, "Cannot create primary key for " + tableName + " log table: primary key fields are not set");
	}

    /**
     * @param indName
     * @param indexFieldNames
     * @throws SQLException
     */
    public void createIndex(String indName, String[] indexFieldNames) 
    throws SQLException {
        if (null != indName && 
            null != indexFieldNames && indexFieldNames.length != 0) {
        	// Only the index name is checked; the field names go to the behaviour as given.
        	SQL.checkIdentifier(indName);
            Statement stmt = connection_.createStatement();
    		db_.executeUpdate(stmt, db_.getBehaviour().getCreateIndexQuery(tableName, indName, indexFieldNames, false /* not unique */));
            stmt.close();
        } else {
            GlobalSystem.getLogFacility().warning().write(0, 
                    "Cannot create index for " + tableName + " log table: index name or fields are not set");
        }
    }
	
	/**
	 * Allows or denies dirty reads on the table if supported by the underlying DB. Initially the flag it set to <code>false</code>.
	 * @param allow
	 */
	public void setDirtyRead(boolean allow) {
	    dirtyRead = allow;
	}
	
	/**
	 * This method drops the table.
	 * 
	 * @throws SQLException
	 */
	public int drop() throws SQLException {
		int result = 0;
        Statement stmt = connection_.createStatement();
		result = db_.executeUpdate(stmt, makeDROP_TABLE());
		stmt.close();
		return result;
	}

	/**
	 * @param values
	 * @throws SQLException
	 */
	public int insertRow(String[] values) throws SQLException {
		int result = 1;
		Statement stmt = connection_.createStatement();
		String query = makeINSERT_INTO(values);
		result = db_.executeUpdate(stmt, query);
		stmt.close();
		return result;
	}
	
	/**
	 * Runs a prepared insert and returns its row count; a failed insert (the row already exists)
	 * counts as 0 rows, so that the caller updates the existing row instead.
	 */
	protected static int executeInsertOrZero(PreparedStatement insertStatement) {
		// Any SQLException counts as 0 rows, not only a duplicate key, and the exception itself is
		// discarded.
		try {
			return insertStatement.executeUpdate();
		} catch (SQLException e) {
			return 0;
		}
	}

	public int deleteRows(String[] fieldNames, String[] operators, String[] values) throws SQLException {
		int result = 1;
		Statement stmt = connection_.createStatement();
		String query = makeDELETE_WHERE(fieldNames, operators, values);
        result = db_.executeUpdate(stmt, query);
		stmt.close();
		return result;
	}
	
	public int updateRows(String[] fieldNames, String[] values, String[] whereFieldNames, String[] whereOperators, String[] whereValues) throws SQLException {
		int result = 1;
		Statement stmt = connection_.createStatement();
		String query = makeUPDATE_WHERE(fieldNames, values, whereFieldNames, whereOperators, whereValues);
        result = db_.executeUpdate(stmt, query);
		stmt.close();
		return result;
	}
	
	public int updateRows(String[] fieldNames, String[] values, String whereInFieldName, String[] whereInValues) throws SQLException {
		int result = 1;
		Statement stmt = connection_.createStatement();
		String query = makeUPDATE_WHERE_IN(fieldNames, values, whereInFieldName, whereInValues);
        result = db_.executeUpdate(stmt, query);
		stmt.close();
		return result;
	}

	//                                                    
	// p r i v a t e   m e t h o d s
	//                                                    
	
	//
	// query makers
	//
    
	private String makeCREATE_TABLE() throws SQLException{
		// create the table creating sql (create table name (...)
		String[] tdef = new String[fieldNames_.length];
		for (int i = 0; i < tdef.length; i++) {
			// Primary key columns are declared NOT NULL and every other column NULL.
			tdef[i] = new StringBuilder().append(SQL.adjustName(fieldNames_[i])).append(" ").append(fieldTypes_[i]).append((isPrimaryKeyField(fieldNames_[i]) ? " NOT NULL" : " NULL")).toString();
		}
		String columns = new StringBuilder().append("( ").append(makeCsString(tdef, false)).append(" )").toString();
		// the CACHED modifier is added for HSQLDB only
		String prefix = "CREATE " + (db_.getBehaviour() instanceof HsqlDbBehaviour ? "CACHED " : "") + "TABLE ";
		SQL.checkTableName(tableName);		
		return  prefix + (tableName) + " " + columns;
	}
	
	protected String make_CREATE_PRIMARY_KEY() throws SQLException{
        String constraintName = tableName + PRIMARY_KEY_CONSTRAINT_SUFFIX;
		SQL.checkIdentifier(constraintName);
		return db_.getBehaviour().getCreatePrimaryKeyQuery(tableName, constraintName, primaryKeyFields);
	}
	
	protected String makeCREATE_PRIMARY_INDEX() throws SQLException{
		SQL.checkIdentifier(primaryIndexName);
		return db_.getBehaviour().getCreateIndexQuery(tableName, primaryIndexName, null != primaryKeyFields ? primaryKeyFields : new String[] {primaryIndexName}, true /* unique */);
	}
	
	
	private String makeDROP_TABLE() {
		return new StringBuilder().append("DROP TABLE ").append(tableName).toString();
	}

	protected String makeSELECT_ALL() {
	    return new StringBuilder().append("SELECT * FROM ").append(tableName).toString();
	}
	protected String makeSELECT_ALL_ORDER(String[] orderFields, boolean asc) {
	    String orderClause = "";
	    if (null != orderFields) {
	        String orderSpec = makeCsString(orderFields, true);
	        // The direction keyword follows the whole list, so SQL applies it to the last field
	        // only; earlier fields keep ascending order.
	        orderClause = new StringBuilder().append(" ORDER BY ").append(orderSpec).append(asc ? " ASC" : " DESC").toString();
	    }
	    String query = new StringBuilder().append("SELECT * FROM ").append(tableName).toString();
	    // The NOLOCK hint is appended after the table name and before ORDER BY.
	    if (dirtyRead) {
	        // the NOLOCK hint requests a dirty read of the table
	        query += " (NOLOCK) " + orderClause;
	    } else {
	        query += orderClause;
	    }
	    return query;
	}
	
	/**
	 * Builds a query selecting all fields of the rows matching the given conditions.
	 * 
	 * @param fieldNames
	 * @param operators
	 * @param values
	 * @return
	 */
	protected String makeSELECT_ALL_WHERE(String[] fieldNames, String[] operators, String[] values) {
		String where = makeWHERE(fieldNames, operators, values);
		return new StringBuilder().append("SELECT * FROM ").append(tableName).append(where).toString();
	}
	
	/**
	 * This SELECT query is useful when only part of the fields should be extracted
	 */
	protected String makeSELECT_WHERE(String[] fieldNames, String[] whereFieldNames, String[] operators, String[] whereValues) {
		String where = makeWHERE(whereFieldNames, operators, whereValues);
		return new StringBuilder().append("SELECT ").append(makeCsString(fieldNames, true)).append(" FROM ").append(tableName).append(where).toString();
	}
	
	protected String makeSELECT_WHERE_ORDER(String[] fieldNames, String[] whereFieldNames, String[] operators, String[] whereValues, String[] orderByFields, boolean asc) {
		String orderClause = "";
		String where = makeWHERE(whereFieldNames, operators, whereValues);
	    if (null != orderByFields) {
	        String orderSpec = makeCsString(orderByFields, true);
	        orderClause = new StringBuilder().append(" ORDER BY ").append(orderSpec).append(asc ? " ASC" : " DESC").toString(); 
	    }
	    
		return new StringBuilder().append("SELECT ").append(makeCsString(fieldNames, false)).
		    append(" FROM ").
		    append(tableName).
		    append(where).
		    append(orderClause).
		    toString();
	}
	
	protected String makeSELECT_ALL_WHERE_ORDER(String where, String[] orderByFields, boolean asc) {
		// The condition may come with or without a leading "WHERE". For example, "A=1" and "WHERE
		// A=1" both become " WHERE A=1". The check is case-sensitive.
		String orderClause = "";
	    // prefix where statement with the WHERE               
		if (! where.startsWith("WHERE")) {
			where = " WHERE " + where;
		} else {
			where = " " + where;
		}
	    if (null != orderByFields) {
	        String orderSpec = makeCsString(orderByFields, true);
	        orderClause = new StringBuilder().append(" ORDER BY ").append(orderSpec).append(asc ? " ASC" : " DESC").toString(); 
	    }
		String query = new StringBuilder().append("SELECT * FROM ").append(tableName).toString();
        if (dirtyRead) {
            // the NOLOCK hint requests a dirty read of the table
            query += " (NOLOCK) " + where + orderClause;
        } else {
            query += where + orderClause;
        }
		return query;
	}
	
	protected String makeSELECT_WHERE_IN(String[] fieldNames, String inFieldName, String[] inValues) { 
		StringBuffer fieldSb = new StringBuffer(64);
		// Selected field names and IN values are used verbatim; only the IN field name is
		// adjusted.
		for (int i = 0; i < fieldNames.length; i++) {
			if (i > 0)
				fieldSb.append(",");
			fieldSb.append(fieldNames[i]);
		}
		StringBuffer whereSb = new StringBuffer(64);
		// 1) build WHERE INFIELDNAME IN ( sql-string ) 
		whereSb.append(" WHERE " + SQL.adjustName(inFieldName) + " IN ( ");
		for (int i = 0; i < inValues.length; i++) {
			if (i > 0)
				whereSb.append(",");
			whereSb.append(inValues[i]);
		}
		// close bracket
		whereSb.append(" )");
		// returned text is like "SELECT name,sk FROM tableName WHERE inField IN ( ... )"
		return new StringBuilder().append("SELECT ").append(fieldSb).append(" FROM ").append(tableName).append(whereSb.toString()).toString();
	}

	protected String makeSELECT_ALL_WHERE_IN(String inFieldName, String[] inValues) { 
		StringBuffer whereSb = new StringBuffer(64);
		// 1) build WHERE INFIELDNAME IN ( sql-string ) 
		whereSb.append(" WHERE " + SQL.adjustName(inFieldName) + " IN ( ");
		for (int i = 0; i < inValues.length; i++) {
			if (i > 0)
				whereSb.append(",");
			whereSb.append(inValues[i]);
		}
		// close bracket
		whereSb.append(" )");
		// returned text is like "SELECT * FROM tableName WHERE inField IN ( ... )"
		return new StringBuilder().append("SELECT * FROM ").append(tableName).append(whereSb.toString()).toString();
	}

	public String makeDELETE_ALL() {
		return new StringBuilder().append("DELETE FROM ").append(tableName).toString();
	}
	
	public String makeDELETE_WHERE(String[] fieldNames, String[] operators, String[] values) {
        String where = makeWHERE(fieldNames, operators, values);
		return new StringBuilder().append("DELETE FROM ").append(tableName).append(where).toString();
	}
	
	public String makeUPDATE_WHERE(String[] fieldNames, String[] values, String[] whereFieldNames, String[] whereOperators, String[] whereValues) {
		StringBuffer setClause = new StringBuffer(64);
		// set <fieldname> = <value>, ...
		setClause.append(" SET ");
		// Names and values are paired by index, so values must be at least as long as fieldNames.
		// Values are inserted verbatim, including "?" placeholders.
		for (int i = 0; i < fieldNames.length; i++) {
			if (i > 0)
				setClause.append(",");
			setClause.append(SQL.adjustName(fieldNames[i])).append("=").append(values[i]);
		}
        String whereClause = makeWHERE(whereFieldNames, whereOperators, whereValues);
        return new StringBuilder().append("UPDATE ").append(tableName).append(setClause.toString()).append(whereClause).toString();
	}
	
	public String makeUPDATE_WHERE_IN(String[] fieldNames, String[] values, String inFieldName, String[] inValues) {
		StringBuffer setClause = new StringBuffer(64);
		// set <fieldname> = <value>, ...
		setClause.append(" SET ");
		// Unlike makeUPDATE_WHERE, the SET field names here are not adjusted.
		for (int i = 0; i < fieldNames.length; i++) {
			if (i > 0)
				setClause.append(",");
			setClause.append(fieldNames[i]).append("=").append(values[i]);
		}
		StringBuffer whereClause = new StringBuffer(64);
		// 2) build WHERE INFIELDNAME IN ( sql-string ) 
		whereClause.append(" WHERE " + SQL.adjustName(inFieldName) + " IN ( ");
		for (int i = 0; i < inValues.length; i++) {
			if (i > 0)
				whereClause.append(",");
			whereClause.append(inValues[i]);
		}
		// close bracket
		whereClause.append(" )");
		// returned text is like "UPDATE tableName SET fld1=val1,fld2=val2 WHERE inField IN ( ... )"
		return new StringBuilder().append("UPDATE ").append(tableName).append(setClause.toString()).append(whereClause.toString()).toString();
	}
	
	/**
	 * Values are positional and must follow the table's column order. Null entries are dropped and
	 * "true"/"false" become 1/0.
	 */
	public String makeINSERT_INTO(String[] values) {
		String where = " ( " + makeCsString(values, false) + " ) ";
		return new StringBuilder().append("INSERT INTO ").append(tableName).append(" VALUES ").append(where).toString();
	}
	
	public String makeINSERT_INTO(String[] fieldNames, String[] values) {
		// Null entries are dropped from each list independently, so names and values stay paired
		// only if both have nulls at the same positions.
		String csFieldNames = " ( " + makeCsString(fieldNames, true) + " ) ";
		String csValues = " ( " + makeCsString(values, false) + " ) ";
		return new StringBuilder().append("INSERT INTO ").append(tableName).append(csFieldNames).append(" VALUES ").append(csValues).toString();
	}
	
	public String makeINSERT_INTO_SELECT_FROM(String sourceTable) {
		return makeINSERT_INTO_SELECT_FROM(sourceTable, null);
	}
	
	public String makeINSERT_INTO_SELECT_FROM(String sourceTable, String[] fieldNames) {
	    String query;
		// Without a field list the source columns must match the target's column order. The source
		// table name is never adjusted.
		if (null != fieldNames) {
	        String csFieldNames = makeCsString(fieldNames, true);
	        query = new StringBuilder().
	            append("INSERT INTO ").append(tableName).append(" ( ").append(csFieldNames).append(" ) ").  
	            append("SELECT ").append(csFieldNames).append(" FROM ").append(sourceTable).toString();
	    } else {
            query = new StringBuilder().append("INSERT INTO ").append(tableName).append(" SELECT * FROM ").append(sourceTable).toString();
	    }
	    return query;
	}
	
	public String makeINSERT_INTO(IRecordData record) {
		return makeINSERT_INTO(record.fieldNames(), record.fieldValues());
	}


    /**
     * This returns "" when any array is null or the lengths differ. Entries with a null operator
     * are skipped and the rest are joined with AND. The result starts with a space so it can
     * follow the table name directly. For example, {"A","B"}, {"=",null}, {"1","2"} gives " WHERE
     * A = 1" with A adjusted. Values are inserted verbatim, so callers quote literals themselves.
     */
    public static String makeWHERE(String[] fieldNames, String[] operators, String[] values) {
        if (null != fieldNames && null != operators && null != values&&
            fieldNames.length == operators.length  && fieldNames.length == values.length) {
            
            StringBuilder builder = new StringBuilder(64);
            for (int i = 0; i < fieldNames.length; i++) {
                if (null != operators[i]) {
                    if (builder.length() > 0) builder.append(" AND ");
                    builder.append(SQL.adjustName(fieldNames[i])).append(" ").append(operators[i]).append(" ").append(values[i]);
                }
            }
            if (builder.length() > 0) builder.insert(0, " WHERE ");
            return builder.toString();
        }
        return "";
    }
    
    
    //
    // data access methods
    //
	
	/**
	 * This method saves a supplied record set to the database returning the number of affected records.
	 *  
	 * @param recordSet
	 * @return number of affected rows
	 * @throws SQLException
	 */
	public int save(IRecordDataSet<IRecordData> recordSet) throws SQLException {
		// statements
		Statement stmt = connection_.createStatement();
		// execute a bunch of sql's
		int result = 0;
		// One statement is reused for every record, and the result is the sum of the insert
		// counts.
		Enumeration<IRecordData> records = recordSet.elements();
		while (records.hasMoreElements()) {
			result += db_.executeUpdate(stmt, makeINSERT_INTO(records.nextElement()));
		}
		// close and return
		stmt.close();
		return result;
	}
	
	/**
	 * This method must be overridden in specific realization 
	 * 
	 * @param resultSet
	 * @return
	 * @throws SQLException
	 */
	public RecordData createRecordData(ResultSet resultSet) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This method allows caller providing a livetime <code>ResultSet</code> as an argument.
	 * Usage of externally-created iterable record sets is bound to implementation-specific behaviour and
	 * should be used with care from the client side.
	 * 
	 * @param resultSet
	 * @param recordSet
	 * @return number of loaded records
	 * @throws SQLException
	 */
	public int load(ResultSet resultSet, IRecordDataSet<RecordData> recordSet) throws SQLException {
		final String logText = new StringBuilder(64).append("Loading ").append(tableName).append(" to '").append(recordSet.name()).append('\'').toString();
		GlobalSystem.getLogFacility().info().write(0, logText, "...");
		// process the resultset
		int result = 0;
		Object recordData = null;
		// Progress is logged every 100 rows up to 1000, then every 1000 up to 10000, then every
		// 10000, and so on. Each time the count reaches rpl, the step grows tenfold.
		boolean next = resultSet.next();
		int rpd/*rowsPerDot*/ = 100;
		int rpl/*rowsPerLine*/ = rpd * 10;
		while (next) {
			try {
				// read a new portion of data and create a record for it
				recordData = createRecordData(resultSet);
				// add new record into the data set specified by the user
				recordSet.addElement((RecordData)recordData);
				result++;
			} catch (Exception e) {
				GlobalSystem.getLogFacility().error().write(recordSet, logText, ": ", "failed to add loaded record data: ", recordData, "\n", e);
			}
			// print some info
			if (result % rpd == 0) GlobalSystem.getLogFacility().info().write(0, logText, ": ", result);
			if (result >= rpl) {
				rpd = rpl;
				rpl *= 10;
			}
			next = resultSet.next();
		}
		GlobalSystem.getLogFacility().info().write(0, logText, ": ", "done, ", new Integer(result), " records loaded.");
		return result;
	}

	/**
	 * @param recordSet
	 * @return number of loaded records
	 * @throws SQLException
	 */
	public int load(IRecordDataSet<RecordData> recordSet) throws SQLException {
	    String query = makeSELECT_ALL();
		// statements
		Statement stmt = connection_.createStatement();
		int result = 0;
		ResultSet resultSet = db_.executeQuery(stmt, query);
		// The result set is not closed here; closing the statement closes it as well, as JDBC
		// requires.
		result = load(resultSet, recordSet);
		// close and return
		stmt.close();
		return result;
	}
	
	//                                                    
	// h e l p e r   m e t h o d s
	//                                                    
	
	/**
	 * Multithreaded-safe implementation of concatenating field names or value strings with comma.
	 * Uses <code>StringBuilder</code> underlying.
	 * 
	 * @param fields
	 * @param adjustFields
	 * @return
	 */
	protected static String makeCsString(String[] fields, boolean adjustFields) {
		// A null array gives "". For example, {"a", null, "TRUE"} with adjustFields false gives
		// "a,1".
		if (fields == null) return "";
		StringBuilder sb = new StringBuilder(64);
		for (int i = 0; i < fields.length; i++) {
		    // Null entries are skipped entirely rather than written as NULL, so positions after
		    // them shift left.
		    if (fields[i] == null) continue;
			if (sb.length() > 0) sb.append(",");
			// Boolean mapping applies only to values; with adjustFields set, entries are treated
			// as names and only adjusted.
			if (adjustFields) {
				sb.append(SQL.adjustName(fields[i]));
			} else {
			    // pay special attention to boolean values
			    if (fields[i].equalsIgnoreCase("true"))
			        sb.append("1");
			    else if (fields[i].equalsIgnoreCase("false"))
			        sb.append("0");
			    else
			        sb.append(fields[i]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * @param name
	 * @return
	 */
	protected boolean isPrimaryKeyField(String name) {
	    // With no key fields this is always false. The name is compared against the adjusted key
	    // names.
	    return (null != primaryKeyFields && UtilityFunctions.indexOfInArray(name, primaryKeyFields) >= 0);
	}

	//                                                    
	// s t a t i c    m e t h o d s
	//                                                    
	
	/**
	 * Returns <code>adjusted</code> name of the table field.
	 * 
	 * @see com.zalrizo.util.data.SQL#adjustName(String)
	 * @deprecated this operation is performed by the <code>SQL.adjustName()</code>,
	 * thus this method is redundant.
	 * 
	 * @param fieldName
	 * @return
	 */
	@Deprecated
	public static String adjustName(final String fieldName) {
		return SQL.adjustName(fieldName);
	}

	/**
	 * Function prepares IN clause for the WHERE fragment in SQL. The string is like ' WHERE field IN
	 * ('a','b')'.
	 * Field name is automatically adjusted.
	 * 
	 * @param fieldName
	 * @param strings
	 * @return
	 */
	public static String makeWHERE_IN(String fieldName, String[] strings) {
	    return makeInClause(fieldName, strings, true);
	}

	/**
	 * Function prepares IN clause for the SQL. The string is like 'field IN
	 * ('a','b')'.
	 * Field name is automatically adjusted.
	 * 
	 * @param fieldName
	 * @param strings
	 * @return
	 */
	public static String makeIN(String fieldName, String[] strings) {
	    return makeInClause(fieldName, strings, false);
	}
    
    /**
     * Function prepares IN clause for the SQL. The string is like 'field IN
     * ('a','b')'.
     * Field name is automatically adjusted.
     * 
     * @param fieldName
     * @param chars
     * @return
     */
    public static String makeIN(String fieldName, char[] chars) {
        StringBuilder builder  = new StringBuilder(64)
                .append(SQL.adjustName(fieldName))
                .append(" IN ")
                .append("(");
        for (int i = 0; i < chars.length; i++) {
            // Each character is quoted through Database.inquote, as strings are in makeInClause.
            builder.append(i > 0 ? "," : "").append(Database.inquote(chars[i]));
        }
        return builder.append(")").toString();
    }
	
	/**
	 * @param fieldName
	 * @param strings
	 * @param withWhere
	 * @return
	 */
	private static String makeInClause(String fieldName, String[] strings, boolean withWhere) {
	    StringBuilder sb = new StringBuilder(64);
	    // in (...)
	    if (withWhere) {
	        sb.append(" WHERE ");
	    }
	    // The field name is adjusted and each value is passed through Database.inquote. With
	    // withWhere the result starts with " WHERE " so it can follow the table name.
	    sb.append(SQL.adjustName(fieldName)).append(" IN ").append("(");
	    for (int i = 0; i < strings.length; i++) {
	        sb.append(i > 0 ? "," : "").append(Database.inquote(strings[i]));
	    }
	    return sb.append(")").toString();
	}
	
	/**
	 * @param where
	 * @return
	 */
	public String makeDELETE_WHERE(String where) {
		// The where text is appended directly, so it must start with a space, as makeWHERE and
		// makeWHERE_IN results do.
		return new StringBuilder().append("DELETE FROM ").append(tableName).append(where).toString();
	}

	/**
	 * Performs delete by the specified criteria
	 * 
	 * @param fieldName
	 * @param values
	 * @return
	 * @throws SQLException
	 */
	public int deleteRows(String fieldName, String[] values) throws SQLException {
		int result = 1;
		String query = makeDELETE_WHERE(makeWHERE_IN(fieldName, values));
		Statement stmt = connection_.createStatement();
        result = db_.executeUpdate(stmt, query);
		stmt.close();
		return result;
	}

    /**
     * @return the db
     */
    public SQLdb getDb() {
        return db_;
    }
    
    /**
     * @return true only if underlying table exists
     */
    public boolean exists() {
    	return db_.tableExists(tableName());
    }
    
}
