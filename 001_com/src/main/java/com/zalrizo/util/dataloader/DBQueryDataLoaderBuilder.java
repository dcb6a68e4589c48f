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
 * Data loader builder that builds data loaders for building report records from a database query.
 * It takes next parameters:
 *  <ul>
 *    <li><b>dbAlias</b> - database alias, from which records must be build
 *    <li><b>query</b> - query which must be executed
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
public class DBQueryDataLoaderBuilder implements IDataLoaderBuilder<RPTDefaultRecord> {

  /** Parameter name for setting alias of database from which records must be loaded. */
  private static final String dbAliasParameter = "dbAlias";
  /** Parameter name for setting query for building list of the report table records. */
  private static final String queryParameter = "query";
  /** Parameter name for setting id of report table metadata, according which report records must be built.*/
  private static final String metaDataParameter = "metaData";
  /**
   * Parsed with Boolean.parseBoolean, so any value other than true, ignoring case, and a missing
   * value both mean false.
   */
  private static final String postprocessMultivalueParameter = "postprocessMultivalue";
  private static final String multivalueSeparatorParameter = "multivalueSeparator";
  private static final String trimmedFieldsParameter = "trimmedFields";
  /** Parameter name for setting list of custom postprocessors. */
  private static final String customPostprocessorsParameter = "customPostprocessors";

  /** @copydoc IDataLoaderBuilder#build(DataLoaderSpec) */
  @Override
  public DBTableDataLoader<RPTDefaultRecord> build(DataLoaderSpec spec) throws Exception {
    String dbAlias = spec.getParameters().get(dbAliasParameter);
    if ((dbAlias == null) || dbAlias.isEmpty()) {
      logError(DBQueryDataLoaderBuilder.class.getName() + " \"" + spec.getName() + "\", empty parameter: " + dbAliasParameter);
      return null;
    }
    // A missing alias or an unknown database makes the builder return null after logging, so the
    // registry skips this loader.
    SQLdb db = Database.getFailoverDB(dbAlias);
    if (db == null) {
      logError(DBQueryDataLoaderBuilder.class.getName() + " \"" + spec.getName() + "\", no database for alias: " + dbAlias);
      return null;
    }

    String query = spec.getParameters().get(queryParameter);
    if ((query == null) || query.isEmpty()) {
      logError(DBQueryDataLoaderBuilder.class.getName() + " \"" + spec.getName() + "\", empty parameter: " + queryParameter);
      return null;
    }


    // A spec without primary keys is skipped silently; no error is logged.
    String[] primaryKeys = spec.getPrimaryKeys();
    if (primaryKeys == null) {
      return null;
    }

    String metaDataParameterValue = spec.getParameters().get(metaDataParameter);
    if ((metaDataParameterValue == null) || metaDataParameterValue.isEmpty()) {
      logError(DBQueryDataLoaderBuilder.class.getName() + " \"" + spec.getName() + "\", empty parameter: " + metaDataParameter);
      return null;
    }
    // The metadata must exist and define at least one field, because the record context is built
    // from all of its fields.
    IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataParameterValue, IRPTTableMetaData.class);
    if ((metaData == null) || (metaData.getFieldsMetaData() == null) || (metaData.getFieldsMetaData().getFieldCount() == 0)) {
      logError(DBQueryDataLoaderBuilder.class.getName() + " \"" + spec.getName() + "\", there are no or empty table metadata with id : " +
              metaDataParameterValue);
      return null;
    }

    IRPTRecordContext recordContext = RPTUtilityFunctions.createRecordContext(
        metaData.getFieldsMetaData(), metaData.getFieldsMetaData().getAllFieldIds());
    // A missing primary key field is only logged; the loader is still built.
    for (String primaryKey : primaryKeys) {
      if (recordContext.getFieldIndex(primaryKey) == -1) {
        logError(DBQueryDataLoaderBuilder.class.getName() + " \"" + spec.getName() +
                     "\", there are no primary field \"" + primaryKey +
                     "\" definition in metadata with id : " + metaDataParameterValue);
      }
    }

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
    // The query is used exactly as configured.
    result.setSqlProvider(new SimpleQuerySqlProvider(query));
    result.setRowMapper(new RPTDefaultRecordRowMapper(recordContext, metaDataParameterValue, db, primaryKeys, postprocessor));
    result.setSpec(spec);
    return result;
  }

  /** Sql provider that returns initial query */
  public static class SimpleQuerySqlProvider implements SqlProvider {
    private String query;

    public SimpleQuerySqlProvider(String query) {
      // Rejects null and empty queries when the provider is created, so getSql never returns an
      // empty statement.
      if ((query == null) || query.isEmpty()) {
        throw new IllegalArgumentException("The query can't be empty");
      }
      this.query = query;
    }

    /** @copydoc SqlProvider#getSql() */
    @Override
    public String getSql() {
      return query;
    }
  }

  /** Wrapper for logging of message to log facility */
  private void logError(String message) {
    GlobalSystem.getLogFacility().error().write(message);
  }

}
