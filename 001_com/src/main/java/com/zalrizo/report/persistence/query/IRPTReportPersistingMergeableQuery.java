package com.zalrizo.report.persistence.query;

/**
 * Lets a batch combine queries that hit the same record before they run.
 */
public interface IRPTReportPersistingMergeableQuery extends IRPTReportPersistingQuery {
	/**
	 * @return record ID or null if not defined
	 */
	Object getRecordId();

	/**
	 * Try to merge argument query into this. Return:
	 * <br>- the query that replaces this one (the argument query is then dropped);
	 * <br>- null if argument query cannot be merged into this
	 */
	IRPTReportPersistingMergeableQuery merge(IRPTReportPersistingMergeableQuery query);
}
