package com.zalrizo.util.dataloader;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

import org.springframework.jdbc.core.SqlProvider;

/**
 * Data loader builder that builds data loader for loading data from db table or views.
 * It takes next parameters:
 *  <ul>
 *    <li><b>dbAlias</b> - database alias, from which records must be build
 *    <li><b>tableName</b> - name of table or view in this database
 *    <li><b>metaData</b> - report table metadata id, from which field name and type will be read.
 *    <li><b>postprocessMultivalue</b> - "true" if string value must be post-processed
 *                                       to multi-value. Optional, "false" by default
 *    <li><b>multivalueSeparator</b> - separator of multivalue parts in string representation,
 *                               optional.
 *    <li><b>trimmedFields</b> - list of fields whose string values
 *                               must be trimmed. Optional.
 *    <li><b>customPostprocessors</b> - list of custom value post-processors. Optional.
 *  </ul>
 * Primary keys are taken from the spec.
 */
public class DBTableDataLoaderBuilder implements IDataLoaderBuilder<RPTDefaultRecord> {

  /** Parameter name for setting alias of database from which records must be loaded. */
  private static final String dbAliasParameter = "dbAlias";
  /** Parameter name for setting name of table or view that must be loaded. */
  private static final String tableNameParameter = "tableName";
  /** Parameter name for setting id of report table metadata, according which report records must be built.*/
  private static final String metaDataParameter = "metaData";
  /** Parameter name that says if string values must be post-processed with Multivalue wrapper */
  private static final String postprocessMultivalueParameter = "postprocessMultivalue";
  /** Parameter name that says string values in which separator must be post-processed to be multivalue */
  private static final String multivalueSeparatorParameter = "multivalueSeparator";
  /** Parameter name that contains list of trimmed fields */
  private static final String trimmedFieldsParameter = "trimmedFields";
  /** Parameter name for setting list of custom postprocessors. */
  private static final String customPostprocessorsParameter = "customPostprocessors";

  /** @copydoc IDataLoaderBuilder#build(DataLoaderSpec) */
  @Override
  public DBTableDataLoader<RPTDefaultRecord> build(DataLoaderSpec spec) throws Exception {
    String dbAlias = spec.getParameters().get(dbAliasParameter);
    if ((dbAlias == null) || dbAlias.isEmpty()) {
      logError("DBTableDataLoaderBuilder \"" + spec.getName() + "\", empty parameter: " + dbAliasParameter);
      return null;
    }
    SQLdb db = Database.getFailoverDB(dbAlias);
    if (db == null) {
      logError("DBTableDataLoaderBuilder \"" + spec.getName() + "\", no database for alias: " + dbAlias);
      return null;
    }

    String tableName = spec.getParameters().get(tableNameParameter);
    if ((tableName == null) || tableName.isEmpty()) {
      logError("DBTableDataLoaderBuilder \"" + spec.getName() + "\", empty parameter: " + tableNameParameter);
      return null;
    }
    // The name must match an existing table or view in the database, or the loader is not built.
    if (!db.tableExists(tableName) && !db.viewExists(tableName)) {
      logError("DBTableDataLoaderBuilder \"" + spec.getName() + "\", there are no table " + tableName + " in database with alias " + dbAlias);
      return null;
    }


    // A spec without primary keys is skipped silently; no error is logged.
    String[] primaryKeys = spec.getPrimaryKeys();
    if (primaryKeys == null) {
      return null;
    }

    String metaDataParameterValue = spec.getParameters().get(metaDataParameter);
    if ((metaDataParameterValue == null) || metaDataParameterValue.isEmpty()) {
      logError("DBTableDataLoaderBuilder \"" + spec.getName() + "\", empty parameter: " + metaDataParameter);
      return null;
    }
    // The metadata must exist and define at least one field, because the record context is built
    // from all of its fields.
    IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataParameterValue, IRPTTableMetaData.class);
    if ((metaData == null) || (metaData.getFieldsMetaData() == null) || (metaData.getFieldsMetaData().getFieldCount() == 0)) {
      logError("DBTableDataLoaderBuilder \"" + spec.getName() + "\", there are no or empty table metadata with id : " +
              metaDataParameterValue);
      return null;
    }

    IRPTRecordContext recordContext = RPTUtilityFunctions.createRecordContext(
        metaData.getFieldsMetaData(), metaData.getFieldsMetaData().getAllFieldIds());
    // A missing primary key field is only logged; the loader is still built.
    for (String primaryKey : primaryKeys) {
      if (recordContext.getFieldIndex(primaryKey) == -1) {
        logError("DBTableDataLoaderBuilder \"" + spec.getName() +
                     "\", there are no primary field \"" + primaryKey +
                     "\" definition in metadata with id : " + metaDataParameterValue);
      }
    }

    // Parsed with Boolean.parseBoolean, so a missing value means false.
    boolean postprocessMultivalue = Boolean.parseBoolean(spec.getParameters().get(postprocessMultivalueParameter));
    String multivalueSeparator = spec.getParameters().get(multivalueSeparatorParameter);
    String trimmedFields = spec.getParameters().get(trimmedFieldsParameter);
    String customPostprocessorsString = spec.getParameters().get(customPostprocessorsParameter);
    IValuePostprocessor customPostprocessors = DataLoaderUtil.parseCustomPostprocessors(customPostprocessorsString);

    // Order of application: trim first, then multivalue splitting, then the custom postprocessors.
    IValuePostprocessor postprocessor = DataLoaderUtil.createCompoundPostprocessor(
            DataLoaderUtil.createValueTrimPostprocessor(trimmedFields),
            DataLoaderUtil.createMultivalueStringValuePostprocessor(postprocessMultivalue, multivalueSeparator),
            customPostprocessors);

    DBTableDataLoader<RPTDefaultRecord> result = new DBTableDataLoader<RPTDefaultRecord>();
    result.setSqlHelper(new SQLHelper(db));
    result.setSqlProvider(new TableNameSqlProvider(tableName));
    result.setRowMapper(new RPTDefaultRecordRowMapper(recordContext, metaDataParameterValue, db, primaryKeys, postprocessor));
    result.setSpec(spec);
    return result;
  }

  /** Sql provider that selects all rows of the table */
  public static class TableNameSqlProvider implements SqlProvider {
    private String tableName;

    public TableNameSqlProvider(String tableName) {
      if ((tableName == null) || tableName.isEmpty()) {
        throw new IllegalArgumentException("The tableName can't be empty");
      }
      this.tableName = tableName;
    }

    /** @copydoc SqlProvider#getSql() */
    @Override
    public String getSql() {
      // The table name is appended as given, without quoting. For example, a table named orders
      // gives select * from orders.
      StringBuilder result = new StringBuilder("select * from ").append(tableName);
      return result.toString();
    }
  }

  /** Wrapper for logging of message to log facility */
  private void logError(String message) {
    GlobalSystem.getLogFacility().error().write(message);
  }
}
