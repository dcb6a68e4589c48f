package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.engine.ELTConfigManager;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.value.Value;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds queries to get messages guidelines.
 */
public class ELTMessageLogTableQueryBuilder
{
	/** SQL database. */
	private final SQLdb db;
	/** Columns we should select. */
	private final String[] selectColumns;
	/** Key fields. */
	private final IFieldMetaData[] keyFields;
	/** Name of logs table name. */
	private final String tableName;
	/** Name of application sharing id column. */
	private final String sharingColumn;
	/** Name of sequence number column. */
	private final String seqNumColumn;
	/** Status field name. */
	private final String statusColumn;
	/** Retry count column. */
    private final String retryCountColumn;
    /** Maximum number of conditions in the in clause. */
    private final int inlineKeyLimit = 20;
    /** Maximum number of values in the batch clause. */
    private final int batchSize = 5000;


	/**
	 * Create a new instance of this class.
	 *
	 * @param db SQL database.
	 * @param selectColumns columns we should select.
	 * @param keyFields key fields.
	 * @param tableName name of logs table name.
	 * @param sharingColumn name of application sharing id column.
	 * @param seqNumColumn name of sequence number column.
	 * @param statusColumn status field name.
	 * @param retryCountColumn retry count column.
	 */
    public ELTMessageLogTableQueryBuilder(
            SQLdb db,
            String[] selectColumns,
            IFieldMetaData[] keyFields,
            String tableName,
            String sharingColumn,
            String seqNumColumn,
            String statusColumn,
            String retryCountColumn)
    {
	    this.db = db;
	    this.selectColumns = selectColumns;
	    this.keyFields = keyFields;
	    this.tableName = tableName;
	    this.sharingColumn = sharingColumn;
	    this.seqNumColumn = seqNumColumn;
	    this.statusColumn = statusColumn;
	    this.retryCountColumn = retryCountColumn;
    }

	/**
	 * Build queries.
	 *
	 * @param appSharingId application id.
	 * @param minSeqNum Sequence number that selected messages must be below.
	 * @param keyValues Key field values.
	 * @param additionalCondition Additional condition.
	 *
	 * @return Built queries.
	 */
    public String[] buildQueries(
            String appSharingId,
            String minSeqNum,
            Collection<String> keyValues,
            String additionalCondition)
    {
        // Up to 20 key values go into one query with an IN list per key field; more are split into
        // batched queries.
        if (keyValues.size() > inlineKeyLimit)
            return buildBatchedQueries(appSharingId, minSeqNum, keyValues, additionalCondition);
        else
            return buildSingleQuery(appSharingId, minSeqNum, keyValues, additionalCondition);
    }

    /**
     * Build single query.
     *
     * @param appSharingId Application key.
     * @param minSeqNum Sequence number that selected messages must be below.
     * @param keyValues Key field values.
     * @param additionalCondition Additional condition.
     *
     * @return Built queries.
     */
    private String[] buildSingleQuery(String appSharingId,
                                    String minSeqNum,
                                    Collection<String> keyValues,
                                    String additionalCondition){
        String selectId = buildSelectList() + buildIdentifierList();

        StringBuilder query = new StringBuilder(selectId);
        query.append(buildFromClause());
        query.append(" WHERE ");

        if (ELTConfigManager.ALLOW_MESSAGE_LOG_TABLES_SHARING)
        {
            query.append(buildSharingFilter(appSharingId));
            query.append(" AND ");
        }

        query.append(buildSeqNumFilter(minSeqNum));
        query.append(" AND ");
        query.append(buildInClausesForAllFields(keyValues));
        query.append(" AND ");
        query.append(buildStatusFilter());

        appendOptionalCondition(additionalCondition, query);

        return new String[]{query.toString()};
    }

    /**
     * Build batched queries, one per key field and batch of key values.
     *
     * @param appSharingId Application key.
     * @param minSeqNum Sequence number that selected messages must be below.
     * @param keyValues Key field values.
     * @param additionalCondition Additional condition.
     *
     * @return Built queries.
     */
    private String[] buildBatchedQueries(String appSharingId,
                                    String minSeqNum,
                                    Collection<String> keyValues,
                                    String additionalCondition){
        List<String> queries = new ArrayList<String>();

        String selectId = buildSelectList() + buildIdentifierList();

        List<String> batch = new ArrayList<String>(batchSize);
        int currentBatchEntry = 0;

        // Each key field gets its own series of queries over all key values, so the result holds
        // keyFields.length times ceil(n / 5000) queries, e.g. 2 fields and 12000 values give 6.
        for(IFieldMetaData keyField : keyFields){
            for(String keyValue : keyValues){
                batch.add(keyValue);
                currentBatchEntry++;

                if(currentBatchEntry == batchSize){
                    addBatchQuery(appSharingId, minSeqNum, batch, additionalCondition, queries, selectId, keyField);

                    currentBatchEntry = 0;
                    batch.clear();
                }
            }
            // The partial last batch of a field is flushed here so it is never combined with
            // values for the next key field.
            if(!batch.isEmpty()){
                addBatchQuery(appSharingId, minSeqNum, batch, additionalCondition, queries, selectId, keyField);

                batch.clear();
            }

            // The counter is reset so each key field starts a fresh batch of up to 5000 values.
            currentBatchEntry = 0;
        }

        return queries.toArray(new String[queries.size()]);
    }

    /**
     * Build a batch query.
     *
     * @param appSharingId Application key.
     * @param minSeqNum Sequence number that selected messages must be below.
     * @param batch Batch values.
     * @param additionalCondition Additional condition.
     * @param queries Built queries.
     * @param selectId Select identifier list.
     * @param keyField Key field.
     */
    private void addBatchQuery(String appSharingId,
                                     String minSeqNum,
                                     List<String> batch,
                                     String additionalCondition,
                                     List<String> queries,
                                     String selectId,
                                     IFieldMetaData keyField){
        StringBuilder query = new StringBuilder(selectId);
        query.append(buildFromClause());
        query.append(" WHERE ");

        if (ELTConfigManager.ALLOW_MESSAGE_LOG_TABLES_SHARING)
        {
            query.append(buildSharingFilter(appSharingId));
            query.append(" AND ");
        }

        query.append(buildSeqNumFilter(minSeqNum));
        query.append(" AND ");
        query.append(buildInClause(batch, keyField));
        query.append(" AND ");
        query.append(buildStatusFilter());

        appendOptionalCondition(additionalCondition, query);

        queries.add(query.toString());
    }

    /**
     * Builds IN clauses for all key fields joined with OR.
     *
     * @param keyValues Key values.
     *
     * @return Key field condition.
     */
    private String buildInClausesForAllFields(Collection<String> keyValues){

        StringBuilder sb = new StringBuilder("(");

        // Fields are walked from last to first and joined with OR, so a row matches if any key
        // field has one of the values.
        for(int index = keyFields.length - 1; index >= 0; index--){
            // An empty key value collection produces "IN ()", which is not valid SQL.
            sb.append("(").append(keyFields[index].getIdentifier()).append(" IN (");
            boolean first = false;
            for(String keyValue : keyValues){
                if(first)
                    sb.append(", ");
                else
                    first = true;
                // Numeric fields get bare literals; other fields are quoted after
                // database-specific string conversion.
                if (Value.isTypeNumeric(keyFields[index].getType())){
                    sb.append(toSqlNumber(keyValue));
                }
                else{
                    sb.append("'").append(db.convertToSQLString(keyValue)).append("'");
                }
            }
            sb.append("))");
            if(index > 0)
                sb.append(" OR ");
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Builds IN clause.
     *
     * @param keyValues Key values.
     * @param keyField  Key field.
     *
     * @return In clause.
     */
    private String buildInClause(Collection<String> keyValues, IFieldMetaData keyField){
        StringBuilder sb = new StringBuilder("(");

        sb.append("(").append(keyField.getIdentifier()).append(" IN (");
        boolean first = false;
        for(String keyValue : keyValues){
            if(first)
                sb.append(", ");
            else
                first = true;
            if (Value.isTypeNumeric(keyField.getType())){
                sb.append(toSqlNumber(keyValue));
            }
            else{
                sb.append("'").append(db.convertToSQLString(keyValue)).append("'");
            }
        }
        sb.append("))");

        sb.append(")");

        return sb.toString();
    }

    /**
     * Converts a numeric key value into an SQL numeric literal.
     *
     * @param keyValue Key value.
     *
     * @return SQL numeric literal.
     *
     * @throws NumberFormatException if the key value is not a number.
     */
    private static String toSqlNumber(String keyValue){
        if (keyValue == null)
            return "NULL";
        // BigDecimal parses and re-renders the value, so non-numeric text raises
        // NumberFormatException instead of reaching the SQL, and "1E+3" becomes "1000".
        return new BigDecimal(keyValue.trim()).toPlainString();
    }

	/**
	 *
	 * @return	part of query for selecting columns
	 */
	private String buildSelectList()
	{
		boolean firstOne = false;

		StringBuilder queryBuff = new StringBuilder("SELECT ");
		for (String fieldName : selectColumns)
		{
			if (firstOne)
				queryBuff.append(", ");
			else
				firstOne = true;

			queryBuff.append(fieldName);
		}
		return queryBuff.toString();
	}

	/**
	 *
	 * @return	comma separated string of field id's
	 */
    private String buildIdentifierList()
    {
        StringBuilder keyColumnsBuff = new StringBuilder();
        for (IFieldMetaData keyField : keyFields)
        {
            // Each key column is prefixed with ", " because it follows the select list directly.
            keyColumnsBuff.append(", ").append(keyField.getIdentifier());
        }

        return keyColumnsBuff.toString();
    }


    /**
     * @return "from" clause
     */
    private String buildFromClause()
    {
        return " FROM " + tableName;
    }

    /**
     * @param appSharingId id of application using message log.
     *
     * @return sharing Id part of "where" clause
     */
    private String buildSharingFilter(String appSharingId)
    {
        return sharingColumn + '=' + Database.inquote(appSharingId);
    }

    /**
     * @param minSeqNum   Sequence Number
     *
     * @return seqnum "where" clause selecting messages below the given Sequence Number
     */
    private String buildSeqNumFilter(String minSeqNum)
    {
        return seqNumColumn + " < " + Database.inquote(minSeqNum);
    }

    /**
     * @return filter by status and retry count
     */
    private String buildStatusFilter()
    {
        // Rows with status NO match outright; rows with status YES match only while the retry
        // count is zero or more.
        return "((" + statusColumn + " = " + Database.inquote(Database.NO) + ") OR (" + this.retryCountColumn +
                       " >= 0 AND " + statusColumn + " = " + Database.inquote(Database.YES) + "))";
    }


    /**
     * Attaches <code>AND ( &lt;condition&gt; )</code> clause into <code>SELECT/UPDATE/DELETE</code>
     * <code>WHERE</code> clause.
     *
     * @param condition  condition.
     * @param whereClause  "WHERE" clause.
     */
    private static void appendOptionalCondition(
            String condition,
            StringBuilder whereClause)
    {
        // Null or whitespace-only conditions are skipped so no empty "AND ()" is produced.
        if (condition != null && condition.trim().length() > 0)
        {
            whereClause.append(" AND (").append(condition).append(")");
        }
    }



}
