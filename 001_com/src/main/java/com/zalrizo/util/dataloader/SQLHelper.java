/*
 * Runs prepared-statement work over JDBC, opening a connection from the held SQLdb for each call
 * and closing the statement and connection afterwards. The query methods wrap parameter binding,
 * execution and result extraction in a callback. They hand that callback to execute, which creates
 * the statement, applies the fetch-size and max-rows settings and runs the callback. The static
 * close helpers log failures at warning level instead of throwing them, so cleanup in finally
 * blocks does not replace the caller's result or exception.
 */
package com.zalrizo.util.dataloader;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.SQLdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlProvider;

public class SQLHelper
{
  private SQLdb database;
  
  /**
   * Zero or less leaves the driver's default in place, because applyStatementSettings only sets
   * values above zero; the same holds for maxRows.
   */
  private int fetchSize = 0;
  private int maxRows = 0;

  public SQLHelper(SQLdb database)
  {
    this.database = database;
  }
  
  public void setFetchSize(int fetchSize)
  {
    this.fetchSize = fetchSize;
  }

  public int getFetchSize()
  {
    return fetchSize;
  }

  public void setMaxRows(int maxRows)
  {
    this.maxRows = maxRows;
  }

  public int getMaxRows()
  {
    return maxRows;
  }

  /**
   * For example, with fetchSize 0 and maxRows 500, only setMaxRows(500) is called on the
   * statement.
   */
  protected void applyStatementSettings(Statement stmt) throws SQLException
  {
    int fetchSize = getFetchSize();
    if (fetchSize > 0)
    {
      stmt.setFetchSize(fetchSize);
    }
    int maxRows = getMaxRows();
    if (maxRows > 0)
    {
      stmt.setMaxRows(maxRows);
    }
  }
  
  public Object execute(PreparedStatementCreator psc, PreparedStatementCallback action) throws SQLException
  {
    // Each call opens its own connection, and the finally block closes it whether the callback
    // returns or throws.
    Connection con = database.createConnection();      
    PreparedStatement ps = null;
    try
    {
      ps = psc.createPreparedStatement(con);
      applyStatementSettings(ps);
      return action.doInPreparedStatement(ps);
    }
    finally
    {
      // The statement is closed before its connection; ps is still null if createPreparedStatement
      // failed, and closeStatement skips null.
      closeStatement(ps);
      closeConnection(con);
    }
  }
  
  public static void closeConnection(Connection con)
  {
    if (con != null)
    {
      try
      {
        con.close();
      }
      catch (SQLException ex)
      {
        GlobalSystem.getLogFacility().warning().write("Could not close JDBC Connection", ex);
      }
      catch (Throwable ex)
      {
        // We don't trust the JDBC driver: It might throw RuntimeException or Error.
        GlobalSystem.getLogFacility().warning().write("Unexpected exception on closing JDBC Connection", ex);
      }
    }
  }

  public static void closeStatement(Statement stmt)
  {
    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException ex)
      {
        GlobalSystem.getLogFacility().warning().write("Could not close JDBC Statement", ex);
      }
      catch (Throwable ex)
      {
        // We don't trust the JDBC driver: It might throw RuntimeException or Error.
        GlobalSystem.getLogFacility().warning().write("Unexpected exception on closing JDBC Statement", ex);
      }
    }
  }

  public static void closeResultSet(ResultSet rs)
  {
    if (rs != null)
    {
      try
      {
        rs.close();
      }
      catch (SQLException ex)
      {
        GlobalSystem.getLogFacility().warning().write("Could not close JDBC ResultSet", ex);
      }
      catch (Throwable ex)
      {
        // We don't trust the JDBC driver: It might throw RuntimeException or Error.
        GlobalSystem.getLogFacility().warning().write("Unexpected exception on closing JDBC ResultSet", ex);
      }
    }
  }
  
  public Object query(PreparedStatementCreator creator, final PreparedStatementSetter pss,
      final ResultSetExtractor rse) throws SQLException
  {
    return execute(creator, new PreparedStatementCallback()
        {
          @Override
          public Object doInPreparedStatement(PreparedStatement ps)
              throws SQLException
          {
            ResultSet rs = null;
            try
            {
              // Binding is optional: the two-argument query passes null here, so the SQL then runs
              // without parameters set.
              if (pss != null)
              {
                pss.setValues(ps);
              }
              rs = ps.executeQuery();
              return rse.extractData(rs);
            }
            finally
            {
              // The ResultSet is closed as soon as the extractor returns, before execute closes
              // the statement and connection, so the extractor must read everything it needs from
              // it before returning.
              closeResultSet(rs);
            }
          }
        });
  }

  public Object query(PreparedStatementCreator psc, ResultSetExtractor rse)
      throws SQLException
  {
    return query(psc, null, rse);
  }
  
  public Object query(String sql, PreparedStatementSetter pss, ResultSetExtractor rse)
      throws SQLException
  {
    return query(new SimplePreparedStatementCreator(sql), pss, rse);
  }
  
  /**
   * Prepares the stored SQL text as given on the supplied connection; getSql returns the same text
   * through SqlProvider.
   */
  private static class SimplePreparedStatementCreator implements PreparedStatementCreator, SqlProvider {

    private final String sql;

    public SimplePreparedStatementCreator(String sql)
    {
      this.sql = sql;
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection con) throws SQLException
    {
      return con.prepareStatement(this.sql);
    }

    @Override
    public String getSql()
    {
      return this.sql;
    }

  }

}
