/*
 * Maps the per-connection id pairs onto a three-column SQL table keyed by ConnectionName, binding
 * and reading {sent id, received id} in the same order the routing persister indexes them, 0 for
 * sent and 1 for received.
 */
package com.zalrizo.eltrader.engine.router.dbpersister;

import com.zalrizo.util.Pair;
import com.zalrizo.util.data.SQLPersistingTable;
import com.zalrizo.util.data.SQLdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ELTMaxMessagesIdsPersistingTable extends SQLPersistingTable<String, int[]>
{
    private static final String CONNECTION_NAME_COLUMN = "ConnectionName"; 
    private static final String[] COLUMN_NAMES = new String[] { CONNECTION_NAME_COLUMN, 
                                                                "SentMsgId", "ReceivedMsgId" };
    
    private static final int[]         COLUMN_TYPES = { 3, 1, 1 };
    
    public ELTMaxMessagesIdsPersistingTable(SQLdb database, Connection connection, String tableName) 
    															throws SQLException
    {
        super(database, connection, tableName);
        // Column names, column types and the key column must stay aligned index by index.
        initialize(COLUMN_NAMES, COLUMN_TYPES, CONNECTION_NAME_COLUMN);
    }

    public void insert(String key, int[] value) throws SQLException
    {
        insertStatement_.setString(1, key);
        insertStatement_.setInt(2, value[0]);
        insertStatement_.setInt(3, value[1]);
        insertStatement_.execute();
    }

    public int delete(String key) throws SQLException
    {
        deleteStatement_.setString(1, key);
        return deleteStatement_.executeUpdate();
    }
    
    /**
     * The key is bound at positions 1 and 4 and the values at 2 and 3, so this order must match
     * the update statement prepared by initialize.
     */
    public int update(String key, int[] value) throws SQLException
    {
        updateStatement_.setString(1, key);
        updateStatement_.setInt(2, value[0]);
        updateStatement_.setInt(3, value[1]);
        updateStatement_.setString(4, key);
        return updateStatement_.executeUpdate();
    }
    
    public Pair<String, int[]> createRecordData(ResultSet resultSet) throws SQLException
    {
        String connectionName = resultSet.getString(1);
        // Columns 2 and 3 become array indexes 0 and 1, e.g. a row holding 100 and 250 gives {100,
        // 250}.
        int[] values = new int[] { resultSet.getInt(2), resultSet.getInt(3) };
        return new Pair<String, int[]>(connectionName, values);
    }
}
