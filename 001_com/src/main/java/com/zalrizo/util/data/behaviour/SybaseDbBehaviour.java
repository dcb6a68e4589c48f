/*
 * Sybase behaviour whose SQL-building methods all throw UnsupportedOperationException; only the
 * duplicate-key, reconnect and deadlock checks return results. Because initialize throws right
 * after the base initialization, SQLdbBehaviourFactory.getSQLBehaviour never caches an instance
 * and passes the exception on to its caller.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.xml.XMLData;

import java.sql.SQLException;

public class SybaseDbBehaviour extends SQLdbBehaviour{

    @Override
    void initialize(XMLData behaviourData) {
        // Base initialization runs first, then the call always fails, so the factory's cache never
        // receives this behaviour.
        super.initialize(behaviourData);
        throw new UnsupportedOperationException();
    }

    public String substring(String inputValue, String substringStartIndex, String substringLength) {
        throw new UnsupportedOperationException();
    }
    
    public String indexOf(String input, String substr, String fromIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getListTablesQuery() {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    protected String getListViewsQuery() {
    	throw new UnsupportedOperationException();
    }    
    
    @Override
    protected String getTableExistsQuery(String tableName) {
        throw new UnsupportedOperationException();
    }    
    
    protected String getViewExistsQuery(String viewName)
    {
      throw new UnsupportedOperationException();
    }


    @Override
    protected String getCollationQuery() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getAllowedConnectionsNumberQuery() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String adjustSelectToRowLimitImpl(String query, int rowsLimit)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected String getCurrentSchema() {
      throw new UnsupportedOperationException();
    }
    
    protected String createUpdateQueryImpl(String sourceTable, String[] sourceKeyFields, String[] targetKeyFields,
            String targetTable, String[] sourceValueFields, String[] targetValueFields,
            String fromPart, String where, String additionalFilter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDuplicateKeyError(SQLException e)
    {
        // Matches SQLSTATE 23505, the SQL-standard code for unique-constraint violations; a null
        // SQLState gives false because the constant is the receiver of equals.
        return "23505".equals(e.getSQLState());
    }

    @Override
    public boolean isErrorRequiringReconnect(SQLException sqe)
    {
        // Any exception whose vendor error code is 0 counts as needing a reconnect, including one
        // built without a vendor code, since SQLException then reports 0.
        return 0 == sqe.getErrorCode();
    }
    
    @Override
    public boolean isDeadLockError(SQLException sqe)
    {
        // Only vendor error code 1205 is treated as a deadlock.
        return 1205 == sqe.getErrorCode();
    }

    @Override
    protected String getIndicesMetaDataQuery(String tableName)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getChangeColumnTypeQuery(String tableName, String columnName,
                                           String newDataType, boolean nullabilityChanged)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public String characterLength(String input) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected String getMaxVaracharSize()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String changeDatabaseInUrl(String jdbcUrl, String newDbName) throws SQLException
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public String getTimeStampToDateTimeConversion(String timeZoneOffset, String timestamp, int toServerOffset)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getDateTimeAdjusting(String timeZoneOffset,
                                       String dateValue, int clientTimeZoneOffset)
    {
      throw new UnsupportedOperationException();
    }
}
