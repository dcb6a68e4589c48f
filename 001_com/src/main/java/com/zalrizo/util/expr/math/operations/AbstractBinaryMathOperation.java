/*
 * Binary operations share one accept that hands the visitor this abstract type.
 */
package com.zalrizo.util.expr.math.operations;

import com.zalrizo.util.expr.visitor.IExprVisitor;

public abstract class AbstractBinaryMathOperation implements IBinaryMathOperation
{
	public void accept(IExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
