/*
 * One-argument numeric operation that expression visitors can also visit.
 */
package com.zalrizo.util.expr.math.operations;

import com.zalrizo.util.expr.visitor.IExprVisitable;

public interface IUnaryOperation extends IExprVisitable
{
	double perform(double arg);
}
