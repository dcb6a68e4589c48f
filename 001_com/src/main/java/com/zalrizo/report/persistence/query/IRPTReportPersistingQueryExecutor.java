package com.zalrizo.report.persistence.query;

import com.zalrizo.util.IInitializable;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.IWrapper;

import java.util.Collection;

/**
 * An interface to execute the given queries in bulk.
 */
public interface IRPTReportPersistingQueryExecutor extends IInitializable, IUninitializer,
		IWrapper<IRPTReportPersistingQueryExecutor> {

	/**
	 * Executes all the queries on backend
	 *
	 * @param reportPersistingQueries - list of queries to execute
	 */
	public void execute(Collection<IRPTReportPersistingQuery> reportPersistingQueries) ;

	/**
	 * True when no queries are waiting to run.
	 */
	public boolean isEmpty();
	
	public int getSize();

	/**
	 * Passes all pending queries to visitor.visit method.
	 * Queries are not removed from list being iterated.
     */
	void visitQueries(IRPTReportPersistingQueryVisitor visitor);
}
