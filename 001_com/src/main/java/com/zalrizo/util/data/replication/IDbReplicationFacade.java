package com.zalrizo.util.data.replication;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Facade for managing replication of database tables.
 */
public interface IDbReplicationFacade {

  /**
   * Return list of tables, replicated by this replication mechanism.
   *
   * @param tableNamePattern SQL table name pattern. May be <code>null</code>.
   *
   * @return list of replicated tables. Never returns <code>null</code>
   *
   * @throws SQLException if any error.
   */
  List<String> getReplicatedTables(String tableNamePattern) throws SQLException;

  /**
   * Add specified tables to replication process.
   *
   * @param tableNames names of tables which must be replicated
   *
   * @throws SQLException if any error.
   */
  void addTablesToReplication(Collection<String> tableNames) throws SQLException;

  /**
   * Removes the named tables from the replication process. Failures on single tables are handled
   * by the implementation and may not stop the rest of the collection.
   */
  void removeTablesFromReplication(Collection<String> tableNames) throws SQLException;
}
