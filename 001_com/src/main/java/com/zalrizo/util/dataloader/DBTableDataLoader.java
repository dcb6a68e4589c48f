package com.zalrizo.util.dataloader;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.SqlProvider;

/**
 * Data loader that load data from database table or view.
 */
public class DBTableDataLoader<T> implements IDataLoader<T> {

  /** RowMapper which creates report records from db result set on-the-fly */
  private RowMapper rowMapper;
  /** SQl helper used for data loading */
  private SQLHelper sqlHelper;
  /** SqlProvider from which initial sql statement must be taken */
  private SqlProvider sqlProvider;
  /** DataLoaderSpec which is source of this data loader */
  private DataLoaderSpec spec;

  /** @returns {@link #rowMapper} */
  public RowMapper getRowMapper() {
    return rowMapper;
  }

  /** Sets {@link #rowMapper} */
  public void setRowMapper(RowMapper rowMapper) {
    this.rowMapper = rowMapper;
  }

  /** @returns {@link #sqlHelper} */
  public SQLHelper getSqlHelper() {
    return sqlHelper;
  }

  /** Sets {@link #sqlHelper} */
  public void setSqlHelper(SQLHelper sqlHelper) {
    this.sqlHelper = sqlHelper;
  }

  /** @returns {@link #sqlProvider} */
  public SqlProvider getSqlProvider() {
    return sqlProvider;
  }

  /** Sets {@link #sqlProvider} */
  public void setSqlProvider(SqlProvider sqlProvider) {
    this.sqlProvider = sqlProvider;
  }


  /** @copydoc IDataLoader#getSpec() */
  @Override
  public DataLoaderSpec getSpec() {
    return spec;
  }

  /** Sets {@link #spec} */
  public void setSpec(DataLoaderSpec spec) {
    this.spec = spec;
  }

  /** @copydoc IDataLoader#load() */
  @Override
  @SuppressWarnings({"unchecked"})
  public List<T> load() throws Exception {
    // The try block makes sure the row mapper's memory is cleared even when the query fails.
    try {
      String sql = sqlProvider.getSql();
      // Null is passed as the query arguments, so the SQL text must have no parameter
      // placeholders.
      return (List<T>)sqlHelper.query(sql, null, new RowMapperResultSetExtractor(rowMapper));
    } finally {
      // Only mappers that implement IRowMapper are cleared; other mappers keep their state between
      // loads.
      if (rowMapper instanceof IRowMapper) {
        ((IRowMapper)rowMapper).clear();
      }
    }
  }

  /** RowMapper that can release the memory it uses */
  public static interface IRowMapper extends RowMapper {
    /** Clears all memory used by the mapper. */
    void clear();
  }
}
