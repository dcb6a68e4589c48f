package com.zalrizo.util.data;

import com.zalrizo.util.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

public abstract class SQLPersistingTable<K, Record> extends SQLTable<Pair<K, Record>> {
	//                                                    
	// d a t a   m e m b e r s
	//                                                    
	
	protected PreparedStatement insertStatement_;
	
	protected PreparedStatement updateStatement_;
	
	protected PreparedStatement deleteStatement_;
	
	//                                                    
	// c o n s t r u c t i o n
	//                                                    
	
	/**
	 * @param db
	 * @param name
	 */
	protected SQLPersistingTable(SQLdb db, String name) {
		super(db, name);
	}
	
	/**
	 * @param db
	 * @param connection
	 * @param name
	 */
	protected SQLPersistingTable(SQLdb db, Connection connection, String name) {
	    super(db, connection, name);
	}
	
	/**
	 * Second phase of construction: sets up the table definition with a unique index on the key field,
	 * creates the table when it doesn't exist and prepares the insert, update and delete statements.
	 * 
	 * @param fieldNames
	 * @param valueTypes
	 * @param keyFieldName
	 * @throws SQLException
	 */
	protected void initialize(String[] fieldNames, int[] valueTypes, String keyFieldName) throws SQLException {
        // The key field name is passed as given; the base initialize adjusts it the same way as
        // the field names, so it must name one of fieldNames.
        String[] keyFields = new String[] {keyFieldName};
	    
        // The index name is built from the table name, which is already adjusted, so global name
        // spacing is off here to avoid adjusting it twice. The primary index is created unique and
        // no secondary index is set.
        initialize(fieldNames, convertValueTypesToDbTypes(fieldNames, valueTypes), tableName() + "_IDX", keyFields, null /* no additional index*/, null, false);
        
		// create table (if it doesn't exist) together with its primary index
		if (!exists()) {
		    create();
		}
		
		// create all needed sql's
		String[] wholeValues = new String[fieldNames.length];
		// Every column is bound with a "?" placeholder in fieldNames order. For n fields, insert
		// takes parameters 1..n, update takes 1..n for SET plus n+1 for the key, and delete takes
		// the key as parameter 1.
		Arrays.fill(wholeValues, "?");
		insertStatement_ = connection_.prepareStatement(makeINSERT_INTO(fieldNames, wholeValues));
		updateStatement_ = connection_.prepareStatement(
		        makeUPDATE_WHERE(fieldNames, wholeValues, keyFields, new String[] {"="}, new String[] {"?"})
		        );
		deleteStatement_ = connection_.prepareStatement(
		        makeDELETE_WHERE(keyFields, new String[] {"="}, new String[] {"?"})
		        );
	}

    //
    // h e l p e r s
    //
    
	protected String[] convertValueTypesToDbTypes(String[] fieldNames, int[] valueTypes) {
		String[] dbValueTypes = new String[valueTypes.length];
		for (int i = 0; i < valueTypes.length; i++) {
		    dbValueTypes[i] = convertValueTypeToDbType(fieldNames[i], valueTypes[i]);
		}
		return dbValueTypes;
	}
	
	/**
	 * Every field maps to the same SQL type shape: precision 0, length 255, not a key. Subclasses
	 * override this to size or type single columns.
	 */
	protected String convertValueTypeToDbType(String fieldName, int valueType) {
		return getDb().mapValueTypeToSql(valueType, 0/*precision*/, 255/*length*/, false/*key*/);
	}
	
	//                                                    
	// p u b l i c   i n t e r f a c e 
	//                                                    

	public abstract void insert(K key, Record value) throws SQLException;
	
	public abstract int delete(K key) throws SQLException;
	
	public abstract int update(K key, Record value) throws SQLException;
	
}
