/*
 * Base for functions of one math argument. Both evaluate paths evaluate the argument against the
 * same scope or filler and hand its double to the subclass's calculate, so a subclass only
 * supplies a name and the formula. The unary operation is kept for the getter and toString only;
 * evaluate does not apply it.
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
 * Function of one math argument.
 */
public abstract class AbstractFunction implements IFunction, Cloneable {

	private IMathEvaluatable argument;
	private IUnaryOperation unaryOperation;

	protected AbstractFunction(IMathEvaluatable argument, IUnaryOperation unaryOperation) {
		this.argument = argument;
		this.unaryOperation = unaryOperation;
	}

	/**
	 * Name of the function as written in expressions.
	 */
	public abstract String getStringPresentation();

	/**
	 * Computes the function of the evaluated argument.
	 */
	protected abstract double calculate(double arg) throws ExprException;

	public IMathEvaluatable getArgument() {
		return argument;
	}

	public IUnaryOperation getUnaryOperation() {
		return unaryOperation;
	}

	public double evaluate(IValueProvider scope, INumberConverter numberConverter) throws ExprException {
		// Exceptions from evaluating the argument pass through unchanged; calculate runs only on a
		// successful result.
		return calculate(argument.evaluate(scope, numberConverter));
	}

	public double evaluate(IValueFiller valueFiller) throws ExprException {
		return calculate(argument.evaluate(valueFiller));
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	public IExpression clone() throws CloneNotSupportedException {
		AbstractFunction copy = (AbstractFunction) super.clone();
		// A null argument is allowed here; the copy then keeps null.
		if (argument != null)
			copy.argument = (IMathEvaluatable) argument.clone();
		return copy;
	}

	@Override
	public String toString() {
		// For example, ABS(x), prefixed with the unary operation's text when one is set.
		return (unaryOperation != null ? unaryOperation.toString() : "") + getStringPresentation() + "(" + argument + ")";
	}
}
