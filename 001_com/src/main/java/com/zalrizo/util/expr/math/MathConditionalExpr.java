/*
 * Chooses between two numeric sub-expressions with a boolean condition, like the ternary operator.
 * Each evaluate overload first evaluates the condition with the same scope or filler, then
 * evaluates only the chosen branch, so the other branch's lookups and errors never happen. It
 * reports no unary operation, so MathExpr pushes its result unchanged.
 */
package com.zalrizo.util.expr.math;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.bool.IEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;

public class MathConditionalExpr implements IMathEvaluatable, IMathExprElement
{
	private IEvaluatable condition = null;
	private IMathEvaluatable ifTrueExpr = null;
	private IMathEvaluatable ifFalseExpr = null;
	
	public MathConditionalExpr(IEvaluatable condition, IMathEvaluatable ifTrueExpr, IMathEvaluatable ifFalseExpr)
	{
		this.condition = condition;
		this.ifFalseExpr = ifFalseExpr;
		this.ifTrueExpr = ifTrueExpr;
	}
	
	public IEvaluatable getCondition() {
		return condition;
	}
	
	public IMathEvaluatable getIfTrueExpression() {
		return ifTrueExpr;
	}

	public IMathEvaluatable getIfFalseExpression() {
		return ifFalseExpr;
	}
	
	public double evaluate(IValueProvider scope, INumberConverter numberConverter) throws ExprException {
		return condition.evaluate(scope) ? ifTrueExpr.evaluate(scope, numberConverter) : ifFalseExpr.evaluate(scope, numberConverter);
	}

	public double evaluate(IValueFiller valueFiller) throws ExprException {
		return condition.evaluate(valueFiller) ? ifTrueExpr.evaluate(valueFiller) : ifFalseExpr.evaluate(valueFiller);
	}

	/**
	 * Always null, so a unary operation cannot be attached to a conditional itself.
	 */
	public IUnaryOperation getUnaryOperation() {
		return null;
	}

	/**
	 * Replaces the condition and both branches with their own clones, so evaluating the copy never
	 * touches the original's field buffers. The condition is cast to IExpression, so it must be
	 * one for cloning to succeed.
	 */
	public MathConditionalExpr clone() throws CloneNotSupportedException {
		MathConditionalExpr clone = (MathConditionalExpr)super.clone();
		clone.condition = (IEvaluatable)((IExpression)this.condition).clone();
		clone.ifFalseExpr = (IMathEvaluatable)((IExpression)this.ifFalseExpr).clone(); 
		clone.ifTrueExpr = (IMathEvaluatable)((IExpression)this.ifTrueExpr).clone();
		return clone;
	}
	
	public void accept(IExprVisitor visitor) {
		visitor.visit(this);	
	}

}
