/*
 * Stores five last consumed message ids per connection name in one database table, with one row
 * per connection and one integer column per id kind. initialize parses an "alias:table" string,
 * looks up a failover database by the alias and builds the nested Table, which creates the table
 * if it does not exist. Every public getter and persist method then delegates to that Table. Reads
 * run a freshly prepared SELECT and return Integer.MIN_VALUE when nothing is stored. Writes try a
 * cached UPDATE and fall back to an INSERT, using a set of connection names already seen to choose
 * the first step.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ELTJdbcLastConsumedMessageIdPersister extends ELTAbstractLastConsumedMessageIdPersister
{
  static private final String configSeparator = ":";
  /**
   * Null until initialize succeeds, and every getter and persist call dereferences it, so
   * initialize must run first.
   */
  private Table m_table;


  public void initialize(String config) throws BadConfigInfoException, PersistentStorageException
  {
    if ((null == config) || (config.length() < 1))
    {
      throw new BadConfigInfoException("Configuration cannot be empty.");
    }

    int separatorIdx = config.indexOf(configSeparator);
    if (separatorIdx < 0)
    {
      String badConfigStr = "Configuration should be '<dbAlias" + configSeparator + "tableName>'";
      throw new BadConfigInfoException(badConfigStr);
    }

    // Only the first colon splits, so the table name may contain more colons; "main:ids" gives
    // alias "main" and table "ids".
    String dbNickName = config.substring(0, separatorIdx);
    String tableName = config.substring(separatorIdx + 1);
    // The Table constructor below may create the table, so initialize itself can fail with
    // PersistentStorageException.
    SQLdb db = Database.getFailoverDB(dbNickName);
    m_table = new Table(db, tableName);
  }




  /**
   * This and the four getters below pass connectionName.getName() as the row key, so each returns
   * Integer.MIN_VALUE when the connection has no row or that column is NULL.
   */
  public int getLastConsumedAdminMessageFromCounterPartyId(ELTConnectionName connectionName)
  throws PersistentStorageException
  {
    return m_table.getLastConsumedAdminMessageFromCounterPartyId(connectionName);
  }




  public int getLastConsumedAdminMessageToCounterPartyId(ELTConnectionName connectionName)
  throws PersistentStorageException
  {
    return m_table.getLastConsumedAdminMessageToCounterPartyId(connectionName);
  }




  public int getLastConsumedAppMessageFromCounterPartyId(ELTConnectionName connectionName)
  throws PersistentStorageException
  {
    return m_table.getLastConsumedAppMessageFromCounterPartyId(connectionName);
  }




  public int getLastConsumedAppMessageToCounterPartyId(ELTConnectionName connectionName)
  throws PersistentStorageException
  {
    return m_table.getLastConsumedAppMessageToCounterPartyId(connectionName);
  }




  public int getLastConsumedResentMessageId(ELTConnectionName connectionName)
  throws PersistentStorageException
  {
    return m_table.getLastConsumedResentMessageId(connectionName);
  }



  /**
   * This and the four persist methods below take the counterparty name as a plain string and use
   * it directly as the Connection key.
   */
  protected void persistAdminMessageFromCounterPartyId(String counterPartyName, int messageId)
  throws PersistentStorageException
  {
    m_table.persistAdminMessageFromCounterPartyId(counterPartyName, messageId);
  }




  protected void persistAdminMessageToCounterPartyId(String counterPartyName, int messageId)
  throws PersistentStorageException
  {
    m_table.persistAdminMessageToCounterPartyId(counterPartyName, messageId);
  }




  protected void persistAppMessageFromCounterPartyId(String counterPartyName, int messageId)
  throws PersistentStorageException
  {
    m_table.persistAppMessageFromCounterPartyId(counterPartyName, messageId);
  }




  protected void persistAppMessageToCounterPartyId(String counterPartyName, int messageId)
  throws PersistentStorageException
  {
    m_table.persistAppMessageToCounterPartyId(counterPartyName, messageId);
  }




  protected void persistResentMessageId(String counterPartyName, int messageId)
  throws PersistentStorageException
  {
    m_table.persistResentMessageId(counterPartyName, messageId);
  }




  /**
   * Column 0 is the Connection key and columns 1 to 5 each hold one message id kind. SELECT and
   * INSERT statements are prepared per call and closed, while the five UPDATE statements are
   * prepared once and kept open on the inherited connection.
   */
  private static class Table extends SQLTable
  {
    private static final boolean traceEnabled = false;

    private String insertPrefix;
    private String selectPrefix;
    /**
     * Names known to have a row, filled when a SELECT finds one or an INSERT is attempted;
     * persistValue uses it to skip the query that precedes a first insert.
     */
    private Set<String> knownConnections;


    /**
     * Slot i holds the UPDATE for columnNames[i + 1], so the five id columns fill slots 0 to 4.
     */
    private static final int statementSlots = 5;
    // One cached update statement per message id column.
    private PreparedStatement[] updateStatements = new PreparedStatement[statementSlots];


    private static final String[] columnNames =
    {
      "Connection",
      "ADMIN_FROM",
      "ADMIN_TO",
      "APP_FROM",
      "APP_TO",
      "RESENT"
    };

    /**
     * Sizes are passed one by one to db.mapValueTypeToSql to get each column's SQL type, in the
     * same order as columnNames.
     */
    private static final int[] columnSizes =
    {
      3, 1, 1, 1, 1, 1
    };

    private static final int COL_CONNECTION = 0;
    private static final int COL_ADMIN_FROM = 1;
    private static final int COL_ADMIN_TO = 2;
    private static final int COL_APP_FROM = 3;
    private static final int COL_APP_TO = 4;
    private static final int COL_RESENT = 5;


    public Table(SQLdb db, String tableName) throws PersistentStorageException
    {
      super(db, db.getConnection(), tableName, true);
      knownConnections = new HashSet<String>(PrimeNumbers.getNearestGreaterPrime(10));

      String[] columnTypes = new String[columnSizes.length];
      for (int i = 0, n = columnTypes.length; i < n; ++i)
      {
        columnTypes[i] = db.mapValueTypeToSql(columnSizes[i], 0);
      }

      // The key name is the table name followed by "Connection", e.g. "idsConnection" for table
      // "ids".
      String primaryKeyName = tableName + columnNames[COL_CONNECTION];
      String[] primaryKeyCols = new String[] { columnNames[COL_CONNECTION] };

      try
      {
        initialize(columnNames, columnTypes, primaryKeyName, primaryKeyCols);
        // The table is created only when missing, so an existing table is reused as it is.
        if (! db_.tableExists(tableName()))
        {
          create();
        }
      }
      catch (SQLException e)
      {
        throw new PersistentStorageException(e);
      }

      // Fixed once per table; buildInsertSql and buildSelectSql append the column-specific text to
      // these prefixes.
      insertPrefix = "INSERT INTO " + tableName() + " ( " + columnNames[COL_CONNECTION] + ", ";
      selectPrefix = " FROM " + tableName() + " WHERE ( " + columnNames[COL_CONNECTION] + "= ? )";
    }




    public Object createRecordData(ResultSet resultSet)
    {
      return null;
    }




    public final int getLastConsumedAdminMessageFromCounterPartyId(
      ELTConnectionName connectionName) throws PersistentStorageException
    {
      return queryValue(connectionName.getName(), columnNames[COL_ADMIN_FROM]);
    }




    public final int getLastConsumedAdminMessageToCounterPartyId(
      ELTConnectionName connectionName) throws PersistentStorageException
    {
      return queryValue(connectionName.getName(), columnNames[COL_ADMIN_TO]);
    }




    public final int getLastConsumedAppMessageFromCounterPartyId(
      ELTConnectionName connectionName) throws PersistentStorageException
    {
      return queryValue(connectionName.getName(), columnNames[COL_APP_FROM]);
    }




    public final int getLastConsumedAppMessageToCounterPartyId(
      ELTConnectionName connectionName) throws PersistentStorageException
    {
      return queryValue(connectionName.getName(), columnNames[COL_APP_TO]);
    }




    public final int getLastConsumedResentMessageId(
      ELTConnectionName connectionName) throws PersistentStorageException
    {
      return queryValue(connectionName.getName(), columnNames[COL_RESENT]);
    }




    public final void persistAdminMessageFromCounterPartyId(String counterPartyName, int messageId)
    throws PersistentStorageException
    {
      persistValue(counterPartyName, columnNames[COL_ADMIN_FROM], messageId);
    }




    public final void persistAdminMessageToCounterPartyId(String counterPartyName, int messageId)
    throws PersistentStorageException
    {
      persistValue(counterPartyName, columnNames[COL_ADMIN_TO], messageId);
    }




    public final void persistAppMessageFromCounterPartyId(String counterPartyName, int messageId)
    throws PersistentStorageException
    {
      persistValue(counterPartyName, columnNames[COL_APP_FROM], messageId);
    }




    public final void persistAppMessageToCounterPartyId(String counterPartyName, int messageId)
    throws PersistentStorageException
    {
      persistValue(counterPartyName, columnNames[COL_APP_TO], messageId);
    }




    public final void persistResentMessageId(String counterPartyName, int messageId)
    throws PersistentStorageException
    {
      persistValue(counterPartyName, columnNames[COL_RESENT], messageId);
    }




    // INSERT INTO table ( Connection, column ) VALUES ( ?, messageId )
    private final String buildInsertSql(String column, int messageId)
    {
      // The message id goes into the SQL text as a literal, so only the Connection value is a
      // bound parameter and each distinct id gives a different statement text.
      StringBuilder sqlText = new StringBuilder(insertPrefix);
      sqlText.ensureCapacity(100);
      sqlText.append(column);
      sqlText.append(" ) VALUES ( ?, ");
      sqlText.append(messageId);
      sqlText.append(" )");

      return sqlText.toString();
    }




    // Returns the cached update statement for the column, filled with the given values.
    final private PreparedStatement prepareUpdateStatement(String counterPartyName,
      String column, int messageId) throws SQLException
    {
      // indexOfInArray gives the column's position in columnNames, and subtracting 1 skips the
      // Connection column, so ADMIN_FROM (position 1) uses slot 0 and RESENT (position 5) uses
      // slot 4.
      int idx = UtilityFunctions.indexOfInArray(column, columnNames) - 1;

      // Prepared on the first write to each column and then reused by every later write to it.
      if (updateStatements[idx] == null)
      {
        // Our statement will look like the following:
        // "UPDATE table SET column = ? WHERE ( Connection = ? )"
        // Prepare the statement as a whole.
        StringBuilder buf = new StringBuilder();
        buf.append("UPDATE ").append(tableName()).append(" SET ").append(column).append(" = ? ");
        buf.append("WHERE ( ").append(columnNames[COL_CONNECTION]).append(" = ? )");

        PreparedStatement statement = connection_.prepareStatement(buf.toString());

        updateStatements[idx] = statement;
      }

      PreparedStatement statement = updateStatements[idx];

      // Fill in the parameter values.
      statement.setInt(1, messageId);
      // Both parameters are set again on each call, overwriting the values from the last use;
      // calls arrive only through synchronized persistValue, so two threads cannot fill the same
      // cached statement at once.
      statement.setObject(2, counterPartyName);

      return statement;
    }




    private final String buildSelectSql(String column)
    {
      StringBuilder sqlText = new StringBuilder("SELECT ");
      // SELECT column FROM table WHERE ( Connection= ? )
      sqlText.ensureCapacity(100);
      sqlText.append(column);
      sqlText.append(selectPrefix);

      return sqlText.toString();
    }




    /**
     * Writes one id column for one connection. Example: on the first write for an unknown "A" with
     * no row, the query returns Integer.MIN_VALUE and "A" stays unknown, so the code inserts
     * directly; a later write finds "A" in knownConnections and goes straight to UPDATE.
     */
    private final synchronized void persistValue(String counterName, String column, int messageId)
      throws PersistentStorageException
    {
      // Insert only when the connection is not known yet and has no stored value;
      // otherwise try an update first.
      boolean insertNeeded = (! knownConnections.contains(counterName))
        && (queryValue(counterName, column) == Integer.MIN_VALUE)
        && (! knownConnections.contains(counterName));

      // The repeated knownConnections test matters because queryValue has a side effect. When a
      // row exists but this column is NULL, it returns Integer.MIN_VALUE yet adds the name to the
      // set, so the row is updated instead of inserted a second time.
      if (! insertNeeded)
      {
        try
        {
          PreparedStatement statement = prepareUpdateStatement(counterName, column, messageId);

          // Zero rows changed means the connection has no row, so the code falls through to the
          // insert.
          insertNeeded = (statement.executeUpdate() == 0);
        }
        catch (SQLException e)
        {
          // In any exception case caused by update method call,
          // we try to run the insert statement
          ELTSystem.getLogFacility().warning().write(e);
          // Any SQLException from the update is logged as a warning and answered with an insert; a
          // failure of that insert is thrown as PersistentStorageException.
          insertNeeded = true;
        }
      }

      if (insertNeeded)
      {
        insertValue(counterName, column, messageId);
      }
    }




    /**
     * Reached only from persistValue, so it runs under the Table lock. The INSERT names just the
     * Connection column and the one id column.
     */
    private void insertValue(String counterName, String column, int messageId)
      throws PersistentStorageException
    {
      String insertText = buildInsertSql(column, messageId);
      // The name is recorded before the INSERT runs, so it stays in knownConnections even when the
      // INSERT throws.
      knownConnections.add(counterName);

      PreparedStatement statement = null;
      try
      {
        statement = connection_.prepareStatement(insertText,
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

        statement.setString(1, counterName);
        statement.executeUpdate();
      }
      catch (SQLException e)
      {
        throw new PersistentStorageException(e);
      }
      finally
      {
        if (statement != null)
        {
          // Close errors are ignored so they cannot replace the INSERT's result or exception.
          try { statement.close(); } catch (SQLException e) { /* ignore */ }
        }
      }
    }




    /**
     * Returns the stored int, or Integer.MIN_VALUE both when no row matches and when the column is
     * NULL, so callers cannot tell those two cases apart. A found row adds the connection to
     * knownConnections.
     */
    private final synchronized int queryValue(String connectionName, String column)
      throws PersistentStorageException
    {
      String selectText = buildSelectSql(column);
      ResultSet resultSet = null;
      PreparedStatement statement = null;

      try
      {
        statement = connection_.prepareStatement(selectText, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_UPDATABLE);

        statement.setString(1, connectionName);
        resultSet = statement.executeQuery();

        if (resultSet.next())
        {
          knownConnections.add(connectionName);

          int value = resultSet.getInt(1);
          // wasNull must be checked after getInt because JDBC returns 0 for SQL NULL; without it
          // an empty column would read as id 0.
          return (! resultSet.wasNull()) ? value : Integer.MIN_VALUE;
        }
        else
        {
          return Integer.MIN_VALUE;
        }
      }
      catch (SQLException e)
      {
        throw new PersistentStorageException(e);
      }
      finally
      {
        if (resultSet != null)
        {
          try { resultSet.close(); } catch (SQLException e) { /* ignore */ }
        }
        if (statement != null)
        {
          try { statement.close(); } catch (SQLException e) { /* ignore */ }
        }
      }
    }




    private static final void logDebug(String text)
    {
      ELTSystem.getLogFacility().debug().write("\n!!! " + text);
    }


  } // private nested class Table

}
