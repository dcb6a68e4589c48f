/*
 * Makes chosen queries fail before a batch is passed to the delegate. It scans the batch for a
 * field value or SQL text starting with FAIL_ followed by a number N. It then replaces the query
 * N-1 places after the marked one with an ErrorQuery that throws SQLException but keeps the
 * original kind, record ID and connection, so a failover executor downstream records that record
 * as failed.
 */
package com.zalrizo.report.persistence.failover;

import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryExecutor;
import com.zalrizo.report.persistence.query.RPTReportPersistingAbstractPreparedQuery;
import com.zalrizo.report.persistence.query.RPTReportPersistingQueryExecutorWrapper;
import com.zalrizo.report.persistence.query.RPTReportPersistingSQLQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RPTFailoverPersistingDBTestQueryExecutor extends RPTReportPersistingQueryExecutorWrapper {

	public static final String FAIL_PREFIX = "FAIL_";

	public RPTFailoverPersistingDBTestQueryExecutor(IRPTReportPersistingQueryExecutor delegate) {
		super(delegate);
	}

	@Override
	public void execute(Collection<IRPTReportPersistingQuery> reportPersistingQueries) {
		int count = 0;
		for (IRPTReportPersistingQuery query : reportPersistingQueries) {
			if (query instanceof RPTReportPersistingAbstractPreparedQuery) {
				RPTReportPersistingAbstractPreparedQuery rptquery = (RPTReportPersistingAbstractPreparedQuery) query;
				for (String value : rptquery.getStringFieldValues()) {
					if (value != null && value.startsWith(FAIL_PREFIX)) {
						value = value.substring(FAIL_PREFIX.length());
						// Example: the third query (count 2) carries FAIL_2, giving index 2 + 2 -
						// 1 = 3, so the fourth query is replaced; FAIL_1 targets the marked query
						// itself. The rest of the value must parse as an integer.
						reportPersistingQueries = replaceQueryWithError(reportPersistingQueries, count + Integer.parseInt(value) - 1);
						super.execute(reportPersistingQueries);
						return;
					}
				}
			} else if (query instanceof RPTReportPersistingSQLQuery) {
				String stringQuery = ((RPTReportPersistingSQLQuery) query).toString();
				int index = stringQuery.indexOf(FAIL_PREFIX);
				if (index >= 0) {
					// Only the single character after the prefix is read as a digit, so this form
					// reaches at most nine places ahead.
					reportPersistingQueries = replaceQueryWithError(reportPersistingQueries, count + (stringQuery.charAt(index + FAIL_PREFIX.length()) - '0') - 1);
					// Only the first marker found has effect; the altered batch is executed once
					// below.
					break;
				}
			}
			count++;
		}

		super.execute(reportPersistingQueries);
	}

	private static Collection<IRPTReportPersistingQuery> replaceQueryWithError(
			Collection<IRPTReportPersistingQuery> reportPersistingQueries, int queryIndex) {
		// The batch is copied into a list, leaving the caller's collection unchanged. The target
		// index must lie within the batch, and that query must implement
		// IRPTFailoverPersistingQuery.
		List<IRPTReportPersistingQuery> squery = new ArrayList<IRPTReportPersistingQuery>(reportPersistingQueries);
		squery.set(queryIndex, new ErrorQuery((IRPTFailoverPersistingQuery<?>) squery.get(queryIndex)));
		return squery;
	}

	private static class ErrorQuery implements IRPTFailoverPersistingQuery<Object> {

		private final IRPTFailoverPersistingQuery<?> delegate;

		public ErrorQuery(IRPTFailoverPersistingQuery<?> delegate) {
			this.delegate = delegate;
		}

		@Override
		public QueryType getFailoverQueryType() {
			return delegate.getFailoverQueryType();
		}

		@Override
		public Object getFailoverRecordId() {
			return delegate.getFailoverRecordId();
		}

		@Override
		public int execute() throws SQLException {
			throw new SQLException("Test exception");
		}

		@Override
		public Connection getConnection() throws SQLException {
			return delegate.getConnection();
		}
	}

}
