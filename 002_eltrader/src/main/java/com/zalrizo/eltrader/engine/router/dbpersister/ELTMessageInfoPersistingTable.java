/*
 * Maps routing entries onto a four-column SQL table keyed by ClOrdId, storing the injected flag as
 * a string through Database and rebuilding entries from rows during recovery.
 */
package com.zalrizo.eltrader.engine.router.dbpersister;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.util.Pair;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLPersistingTable;
import com.zalrizo.util.data.SQLdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

class ELTMessageInfoPersistingTable extends SQLPersistingTable<String, ELTMessageInfo>
{
    private static final String CLORDID_COLUMN = "ClOrdId"; 
    private static final String[] COLUMN_NAMES = new String[] { CLORDID_COLUMN, "OrigClOrdId", "ConnectionName", 
                                                                "IsInjected" };
    
    private static final int[] COLUMN_TYPES = { 3, 3, 3, 11 };
    
    ELTMessageInfoPersistingTable(SQLdb database, Connection connection, String tableName) 
    													throws SQLException
    {
        super(database, connection, tableName);
        // Column order here fixes the parameter positions used by insert and the column indexes
        // read by createRecordData.
        initialize(COLUMN_NAMES, COLUMN_TYPES, CLORDID_COLUMN);
    }

    public void insert(String key, ELTMessageInfo value) throws SQLException
    {
        insertStatement_.setString(1, key);
        insertStatement_.setString(2, value.getOrigClOrdId());
        insertStatement_.setString(3, value.getConnectionName().getName());
        // The flag is written with Database.booleanToString and read back with
        // Database.stringToBoolean, so both sides must use that same pair.
        insertStatement_.setString(4, Database.booleanToString(value.isInjectedRequest()));
        insertStatement_.execute();
    }

    public int delete(String key) throws SQLException
    {
        deleteStatement_.setString(1, key);
        return deleteStatement_.executeUpdate();
    }
    
    public int update(String key, ELTMessageInfo value) throws SQLException
    {
    	// The routing persister puts a ClOrdId only when the map holds none, so rows are inserted
    	// and deleted rather than rewritten.
    	throw new UnsupportedOperationException("Update is not supported for message info table");
    }
    
    public Pair<String, ELTMessageInfo> createRecordData(ResultSet resultSet) throws SQLException
    {
    	// Recovered rows go through the four-argument constructor, so an OrigClOrdId equal to the
    	// ClOrdId becomes null again.
    	String clOrdid = resultSet.getString(1);
    	ELTConnectionName connectionName = new ELTConnectionName(resultSet.getString(3));
        return new Pair<String, ELTMessageInfo>(clOrdid, 
            new ELTMessageInfo(clOrdid, connectionName, resultSet.getString(2), 
             		Database.stringToBoolean(resultSet.getString(4))));
    }
}
