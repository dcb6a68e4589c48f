/*
 * Base for functions without arguments. Both evaluate methods ignore the scope, converter and
 * filler and return calculate(), so the result depends only on subclass state, the clock or the
 * time zone. The unary operation is kept for the getter and toString only.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;

/**
 * Function without math arguments; its value does not depend on the fields.
 */
public abstract class AbstractNoArgsFunction implements IFunction, Cloneable {

	private IUnaryOperation unaryOperation;

	protected AbstractNoArgsFunction() {
		// Leaves the unary operation null, so toString prints just the name followed by ().
		this(null);
	}

	protected AbstractNoArgsFunction(IUnaryOperation unaryOperation) {
		this.unaryOperation = unaryOperation;
	}

	public abstract String getStringPresentation();

	protected abstract double calculate() throws ExprException;

	public IUnaryOperation getUnaryOperation() {
		return unaryOperation;
	}

	public double evaluate(IValueProvider scope, INumberConverter numberConverter) throws ExprException {
		return calculate();
	}

	public double evaluate(IValueFiller valueFiller) throws ExprException {
		return calculate();
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	public IExpression clone() throws CloneNotSupportedException {
		// A shallow copy suffices because there is no argument tree; subclass fields are shared
		// with the copy.
		return (IExpression) super.clone();
	}

	@Override
	public String toString() {
		return (unaryOperation != null ? unaryOperation.toString() : "") + getStringPresentation() + "()";
	}
}
