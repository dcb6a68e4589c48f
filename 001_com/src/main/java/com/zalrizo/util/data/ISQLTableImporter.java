package com.zalrizo.util.data;

/**
 * Interface to handle data from table.
 * This interface is applicable only to normal table models without any transformation and extension to the columns. 
 * 
 */
public interface ISQLTableImporter {
	/**
	 * Default event handler for a case when import has started with specified table name.
	 * @param tableName Import table name.
	 * @return True if import can continue for the table, false otherwise (e.g. table does not exist or it is in illegal state).
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	boolean onImportStarted(String tableName) throws Exception;

	/**
	 * Default event handler for a case when meta data importing has started.
	 * @param tableName Import table name.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onFormatDataStarted(String tableName) throws Exception;
	/**
	 * Default event handler for a case when column meta data should be imported.
	 * @param columnIndex Index of column.
	 * @param columnLabel Label of column.
	 * @param columnType Type of column.
	 * @param columnLength Max length of column.
	 * @param precision Result set precision.
	 * @param scale Result set scale.
	 * @param nullable True if the column is nullable, false otherwise.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onColumnMetaData(int columnIndex, String columnLabel, String columnType, Long columnLength, Integer precision, Integer scale,
			boolean nullable) throws Exception;
	/**
	 * Default event handler for a case when primary key meta data should be imported.
	 * @param primaryKeyName Name of the primary key.
	 * @param primaryKeyColumns Names of the columns the primary key consists of.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onPrimaryKeyMetaData(String primaryKeyName, String[] primaryKeyColumns) throws Exception;
	/**
	 * Default event handler for a case when index meta data should be imported.
	 * @param indexName Name of the index.
	 * @param indexColumns Names of the columns the index consists of.
	 * @param indexUnique True if the table is unique, false otherwise.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onIndexMetaData(String indexName, String[] indexColumns, boolean indexUnique) throws Exception;
	/**
	 * Default event handler for a case when meta data importing has finished successfully.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onFormatDataFinished() throws Exception;

	/**
	 * Default event handler for a case when importing table data has started.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onTableDataStarted() throws Exception;
	/**
	 * Default event handler for a case when importing row data has started.
	 * @throws Exception If an exception occurs, the row data won't be imported.
	 */
	void onRowDataStarted() throws Exception;
	/**
	 * Default event handler for a case when importing cell data should be imported.
	 * @param columnIndex Index of the column in the data table.
	 * @param sqlType SQL type of the column (a java.sql.Types code).
	 * @param value Value to be imported into the data table.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onCellData(int columnIndex, int sqlType, Object value) throws Exception;
	/**
	 * Default event handler for a case when importing row data has finished successfully.
	 * @throws Exception If an exception occurs, the row data won't be imported.
	 */
	void onRowDataFinished() throws Exception;
	/**
	 * Default event handler for a case when importing table data has finished successfully.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onTableDataFinished() throws Exception;
	/**
	 * Default event handler for a case when import has finished.
	 * @throws Exception If an exception occurs, the data for this table won't be imported.
	 */
	void onImportFinished() throws Exception;
}
