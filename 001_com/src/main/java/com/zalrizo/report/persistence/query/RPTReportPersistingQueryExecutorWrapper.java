/*
 * Forwards every executor call to a delegate, so subclasses can override single steps such as
 * execute.
 */
package com.zalrizo.report.persistence.query;

import com.zalrizo.util.xml.XMLData;

import java.util.Collection;

/**
 * A decorator that passes all calls to the wrapped query executor.
 */
public class RPTReportPersistingQueryExecutorWrapper implements IRPTReportPersistingQueryExecutor {
	private IRPTReportPersistingQueryExecutor delegate;
	
	/**
	 * Leaves the delegate null; setQueryExecutor must be called before any other method is used.
	 */
	public RPTReportPersistingQueryExecutorWrapper() {
	}
	
	public RPTReportPersistingQueryExecutorWrapper(IRPTReportPersistingQueryExecutor queryExecutor) {
		delegate = queryExecutor;
	}

	public void setQueryExecutor(IRPTReportPersistingQueryExecutor queryExecutor) {
		this.delegate = queryExecutor;
	}

	public void execute(Collection<IRPTReportPersistingQuery> reportPersistingQueries) {
		this.delegate.execute(reportPersistingQueries);
	}

	public boolean isEmpty() {
		return delegate.isEmpty();
	}
	
	public int getSize() {
		return delegate.getSize();
	}

	public void initialize(XMLData xmlData) {
		delegate.initialize(xmlData);
	}

	public void uninitialize() {
		delegate.uninitialize();
	}

	/**
	 * Returns the innermost executor: each wrapper in a chain forwards the call until an executor
	 * that returns itself is reached.
	 */
	public IRPTReportPersistingQueryExecutor unwrap() {
		return delegate.unwrap();
	}

	public void visitQueries(IRPTReportPersistingQueryVisitor visitor) {
		delegate.visitQueries(visitor);
	}
}
