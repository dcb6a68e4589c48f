/*
 * Marks a report persisting query with its kind (insert, update or delete) and the record ID it
 * affects.
 */
package com.zalrizo.report.persistence.failover;

import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;

public interface IRPTFailoverPersistingQuery<ID> extends IRPTReportPersistingQuery {
	public enum QueryType {
		Insert, Update, Delete
	}
	
	QueryType getFailoverQueryType();
	ID getFailoverRecordId();
}
