/*
 * Callback that receives each pending query an executor passes to it.
 */
package com.zalrizo.report.persistence.query;

public interface IRPTReportPersistingQueryVisitor {
	void visit(IRPTReportPersistingQuery query);
}
