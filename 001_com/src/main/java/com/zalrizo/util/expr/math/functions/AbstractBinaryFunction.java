/*
 * Base for functions of two math arguments. Both evaluate methods evaluate argument1, then
 * argument2, in the same scope or filler, and pass the two doubles to the subclass's calculate.
 * The unary operation is kept only for the getter and toString; neither evaluate method applies
 * it. Clone copies both argument trees, so the copy and the original share no argument nodes.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;

/**
 * Function of two math arguments.
 */
public abstract class AbstractBinaryFunction implements IFunction, Cloneable {

	private IMathEvaluatable argument1;
	private IMathEvaluatable argument2;
	private IUnaryOperation unaryOperation;

	protected AbstractBinaryFunction(IMathEvaluatable argument1, IMathEvaluatable argument2, IUnaryOperation unaryOperation) {
		this.argument1 = argument1;
		this.argument2 = argument2;
		this.unaryOperation = unaryOperation;
	}

	public abstract String getStringPresentation();

	protected abstract double calculate(double arg1, double arg2) throws ExprException;

	public IMathEvaluatable getArgument1() {
		return argument1;
	}

	public IMathEvaluatable getArgument2() {
		return argument2;
	}

	public IUnaryOperation getUnaryOperation() {
		return unaryOperation;
	}

	public double evaluate(IValueProvider scope, INumberConverter numberConverter) throws ExprException {
		// Argument1 is always evaluated first. An ExprException from either argument stops
		// evaluation before calculate runs.
		return calculate(argument1.evaluate(scope, numberConverter), argument2.evaluate(scope, numberConverter));
	}

	public double evaluate(IValueFiller valueFiller) throws ExprException {
		return calculate(argument1.evaluate(valueFiller), argument2.evaluate(valueFiller));
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	public IExpression clone() throws CloneNotSupportedException {
		AbstractBinaryFunction copy = (AbstractBinaryFunction) super.clone();
		// Both arguments must be set, because clone calls clone on each without a null check.
		copy.argument1 = (IMathEvaluatable) argument1.clone();
		copy.argument2 = (IMathEvaluatable) argument2.clone();
		return copy;
	}

	@Override
	public String toString() {
		// Prints the unary operation, if any, then the name and both arguments, for example MIN(a,
		// b).
		return (unaryOperation != null ? unaryOperation.toString() : "") + getStringPresentation() + "(" + argument1 + ", " + argument2 + ")";
	}
}
