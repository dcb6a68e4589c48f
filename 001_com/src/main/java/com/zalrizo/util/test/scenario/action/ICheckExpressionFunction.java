/*
 * Contract for check-expression functions: evaluatable, printable expressions that must be
 * initialized with their call name and arguments before use.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.expr.math.functions.IFunction;
import com.zalrizo.util.expr.visitor.ExprToStringVisitor;

public interface ICheckExpressionFunction extends IFunction, ExprToStringVisitor.IToStringExprVisitable {

	void initialize(String functionName, Object... arguments);

}
