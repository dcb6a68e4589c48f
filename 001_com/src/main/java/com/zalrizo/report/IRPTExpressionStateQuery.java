/*
 * State query defined by an expression string; deriveQuery returns a query with another
 * expression.
 */
package com.zalrizo.report;

public interface IRPTExpressionStateQuery extends IRPTStateQuery {

    public String getExpression();

    public IRPTExpressionStateQuery deriveQuery(String newExpression);
}
